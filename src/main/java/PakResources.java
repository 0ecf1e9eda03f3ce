/*
 * Loads binary resources either from loose ".res" files or from numbered ".pak" archives. An id
 * packs a pak number and an entry index. A pak is read fully into memory, and only one stays
 * cached at a time; opening another pak replaces it. Name lookups hash the name and search only
 * the pak that is currently open.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class PakResources {
	private static DataInputStream pakStream;
	/**
	 * Parallel to entries: slot k holds the hash of entry k.
	 */
	private static int[] entryHashes;
	private static byte[][] entries;
	/**
	 * -1 means no pak is loaded.
	 */
	private static int currentPak = -1;

	public static byte[] loadResourceById(int id) {
		if (id == -1) { return null; }
		
		// low 16 bits: entry index, high 16 bits: pak number (0 = loose .res file)
		int index = id & 0x0000FFFF;
		// For example, 0x00020005 gives pak 2, entry 5; id 7 gives pak 0, so "7.res" is read.
		int pakId = id>>16 & 0xFFFF;

		try {
			if (pakId == 0) {
				return readResource(index + ".res", true);
			}

			if (currentPak != pakId) { // this pak file is not open
				openPak(pakId);
			}
			
			// An out-of-range index, or entries left null by a failed open, throws here and yields
			// null.
			return entries[index];
		}
		catch(Exception exception) {
			return null;
		}
	}
	
	public static byte[] loadResourceByName(String name) {
		// Finds a name only after some id has opened its pak; if two entries share the hash, the
		// first one wins.
		int id = findIdByHash(name.hashCode());
		if (id != -1) { return loadResourceById(id); }
		
		return null;
	}

	public static int findIdByHash(int hash) {
		if (currentPak == -1) { return -1; }
		
		for(int k = 0; k < entryHashes.length; ++k) {
			if (entryHashes[k] == hash) {
				// For example, pak 3 and k 4 rebuild the id 0x00030004.
				return currentPak<<16 | k;
			}
		}
		
		return -1;
	}

	public static byte[] loadFile(String fileName) {
		return readResource(fileName, false);
	}

	private static byte[] readResource(String fileName, boolean skipHeader) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
		   	// A missing file makes the stream null; the exception that follows is caught and
		   	// returns null.
		   	InputStream inputStream = GameScreen.midlet.getClass().getResourceAsStream(
		   			(new StringBuffer()).append("/").append(fileName).toString());
			if (skipHeader) {
				// skip the 4-byte header
				inputStream.skip(4L);
			}
			int j = 0;
			// Copies one byte at a time until end of stream.
			while ((j = inputStream.read()) != -1) {
				stream.write(j);
			}
			inputStream.close();
			return stream.toByteArray();
		}
		catch(Exception exception) {
			return null;
		}
	}

	private static void closePak() {
		currentPak = -1;
		entryHashes = null;
		entries = null;
		
		try {
			if (pakStream != null) {
				pakStream.close();
				pakStream = null;
			}
		}
		catch(Exception exception) { }
	}
	
	private static void openPak(int pakId) {
		int[] offsets = null;
		if (currentPak != -1) { closePak(); }
		
		currentPak = pakId;
		// A pak that fails to load is closed again, so no pak is current and lookups give -1 or null
		pakStream = new DataInputStream(GameScreen.midlet.getClass().getResourceAsStream((new StringBuffer("/")).append(pakId).append(".pak").toString()));

		try {
			short count;
			// The layout is a short count, then count records of hash, offset and size ints, then
			// the entry data read in table order using each size.
			offsets = new int[count = pakStream.readShort()];
			int[] sizes = new int[count];
			entryHashes = new int[count];

			for(int k = 0; k < count; ++k) {
				entryHashes[k] = pakStream.readInt();
				offsets[k] = pakStream.readInt();
				sizes[k] = pakStream.readInt();
			}

			entries = new byte[count][];

			for(int k = 0; k < count; ++k) {
				entries[k] = new byte[sizes[k]];
				pakStream.readFully(entries[k]);
			}

			pakStream.close();
			return;
		}
		catch(Exception ioexception) {
			closePak();
			return;
		}
	}
}
