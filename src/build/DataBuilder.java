import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.imageio.ImageIO;

/**
 * Build-time generator: turns the plain sources in src/main/data into the binary resources the
 * game reads from the JAR root. Run as: java DataBuilder.java <data dir> <output dir>.
 *
 * lang.txt -> /lang.dat: int32 count, then count x writeUTF. A java.util.Properties file whose
 * keys are string indices; an index left out becomes "".
 *
 * pak1.txt -> /1.pak: int16 count, then count x {int32 name hash, int32 offset, int32 size}, then
 * the bodies in table order. One line per entry, "index name source":
 *   png W H [RRGGBB]  a paletted PNG of one flat colour, fully transparent without a colour
 *   script FILE       a level script, see script()
 *   file PATH         the file copied as it is
 *   table FILE        binary data written out from numbers, see table()
 * Entries not listed are empty. PATH and FILE are relative to the data dir.
 *
 * sounds.txt -> one silent placeholder WAV (8 kHz, 8-bit mono) a line, "name milliseconds".
 *
 * images.txt -> one placeholder PNG a line, "name W H [RRGGBB]", as png above.
 */
public class DataBuilder {

	/**
	 * Any missing source file or malformed number stops the build with an exception; outputs
	 * already written stay.
	 */
	public static void main(String[] args) throws IOException {
		Path data = Path.of(args[0]);
		Path out = Path.of(args[1]);
		Files.createDirectories(out);
		writeLang(data.resolve("lang.txt"), out.resolve("lang.dat"));
		writePak(data, data.resolve("pak1.txt"), out.resolve("1.pak"));
		for (String[] f : lines(data.resolve("sounds.txt"))) {
			// Eight samples a millisecond at 8 kHz and one byte a sample: 250 ms gives 2000 data
			// bytes.
			int samples = Integer.parseInt(f[1]) * 8;
			// The 44-byte header (12 bytes of RIFF, 24 of fmt, 8 of data header) comes first, then
			// the samples.
			ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
			// The RIFF size counts everything after its own 8 bytes: 44 + samples - 8. The fmt
			// chunk is 16 bytes.
			wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16);
			// PCM (1), one channel, 8000 samples a second, 8000 bytes a second, 1-byte blocks, 8
			// bits a sample.
			wav.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
			wav.put("data".getBytes()).putInt(samples);
			// 8-bit PCM is unsigned, so 128 is the silent midpoint; the loop fills exactly the
			// bytes left after the header.
			while (wav.hasRemaining()) {
				wav.put((byte) 128);
			}
			Files.write(out.resolve(f[0]), wav.array());
		}
		for (String[] f : lines(data.resolve("images.txt"))) {
			Files.write(out.resolve(f[0]), png(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f.length > 3 ? f[3] : null));
		}
	}

	/**
	 * Keys must be decimal integers, spaces around them allowed; a key that is not a number
	 * throws, and a negative one is out of bounds.
	 */
	private static void writeLang(Path src, Path dst) throws IOException {
		Properties table = new Properties();
		try (Reader reader = Files.newBufferedReader(src, StandardCharsets.UTF_8)) {
			table.load(reader);
		}
		int count = 0;
		for (String key : table.stringPropertyNames()) {
			// count is the highest index + 1, so keys 0, 2 and 5 give 6 strings with 1, 3 and 4
			// empty; an empty file gives 0.
			count = Math.max(count, Integer.parseInt(key.trim()) + 1);
		}
		String[] strings = new String[count];
		for (String key : table.stringPropertyNames()) {
			strings[Integer.parseInt(key.trim())] = table.getProperty(key);
		}
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(dst.toFile()))) {
			o.writeInt(count);
			for (String s : strings) {
				// writeUTF takes strings up to 65535 encoded bytes and throws beyond that.
				o.writeUTF(s == null ? "" : s);
			}
		}
	}

	private static void writePak(Path data, Path manifest, Path dst) throws IOException {
		List<String> names = new ArrayList<>();
		List<byte[]> bodies = new ArrayList<>();
		for (String[] f : lines(manifest)) {
			int index = Integer.parseInt(f[0]);
			// Pads with empty entries up to the index, so lines may come in any order; a later
			// line for the same index replaces the earlier one.
			while (names.size() <= index) {
				names.add("");
				bodies.add(new byte[0]);
			}
			names.set(index, f[1]);
			if (f[2].equals("png")) {
				bodies.set(index, png(Integer.parseInt(f[3]), Integer.parseInt(f[4]), f.length > 5 ? f[5] : null));
			} else if (f[2].equals("script")) {
				bodies.set(index, script(data.resolve(f[3])));
			} else if (f[2].equals("table")) {
				bodies.set(index, table(data.resolve(f[3])));
			} else if (f[2].equals("file")) {
				bodies.set(index, Files.readAllBytes(data.resolve(f[3])));
			} else {
				throw new IOException("unknown source: " + String.join(" ", f));
			}
		}
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(dst.toFile()))) {
			// The count is written as 16 bits, so the entry count must fit in them.
			o.writeShort(names.size());
			// Offsets are from the start of the file: the 2-byte count plus 12 bytes an entry, so
			// with 3 entries the first body starts at 38.
			int offset = 2 + names.size() * 12;
			for (int i = 0; i < names.size(); ++i) {
				// Entries are keyed by String.hashCode of the name, not by the name itself.
				o.writeInt(names.get(i).hashCode());
				o.writeInt(offset);
				o.writeInt(bodies.get(i).length);
				offset += bodies.get(i).length;
			}
			for (byte[] body : bodies) {
				o.write(body);
			}
		}
	}

	/** A paletted PNG (PLTE, plus tRNS when transparent) of one colour. */
	private static byte[] png(int w, int h, String rgb) throws IOException {
		// With no colour, palette entry 0 is black with alpha 0.
		int c = rgb == null ? 0 : Integer.parseInt(rgb, 16);
		// Entry 0 is the colour and entry 1 opaque black; a new image is all index 0, so only
		// entry 0 shows.
		byte[] r = { (byte) (c >> 16), 0 }, g = { (byte) (c >> 8), 0 }, b = { (byte) c, 0 };
		byte[] a = { (byte) (rgb == null ? 0 : 255), (byte) 255 };
		IndexColorModel palette = new IndexColorModel(1, 2, r, g, b, a);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, palette);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * One script as GameLogic.loadScripts reads it: byte scriptCount (1), byte commandCount, then
	 * each command as big-endian shorts. Source: one command per line, opcode then arguments.
	 */
	private static byte[] script(Path src) throws IOException {
		List<String[]> commands = lines(src);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeByte(1);
		// writeByte keeps the low 8 bits, so the count only reads back right up to 255 commands.
		o.writeByte(commands.size());
		for (String[] command : commands) {
			for (String value : command) {
				// Every field, opcode included, is one 16-bit short; only the low 16 bits of a
				// value are written.
				o.writeShort(Integer.parseInt(value));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Binary data from whitespace-separated numbers: N is one byte (-128..255), sN a big-endian
	 * short and iN a big-endian int.
	 */
	private static byte[] table(Path src) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		for (String[] line : lines(src)) {
			for (String value : line) {
				if (value.startsWith("s")) {
					o.writeShort(Integer.parseInt(value.substring(1)));
				} else if (value.startsWith("i")) {
					o.writeInt(Integer.parseInt(value.substring(1)));
				} else {
					// Only the low 8 bits are written, so 255 and -1 give the same byte.
					o.writeByte(Integer.parseInt(value));
				}
			}
		}
		return bytes.toByteArray();
	}

	/** The whitespace-separated fields of each line, skipping blank lines and # comments. */
	private static List<String[]> lines(Path src) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(src, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				// The line is trimmed first, so the split never yields an empty first field.
				result.add(line.split("\\s+"));
			}
		}
		return result;
	}
}
