/*
 * Decodes a named resource into static tables: load chooses which fields to fill from the name and
 * reads them with the length-prefixed helpers below, whose counts are each one unsigned byte, so
 * each array holds 0 to 255 entries. A failed read is printed, and fields not yet assigned keep
 * their previous values.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/*
 * Loads binary data tables (terrain, unit animations, water tiles) from named resources.
 */
public class DataLoader {
	public static byte[][] terrain;
	public static byte[] unitAnimations;
	public static byte[][] waterTiles;
	public static byte[][] waterMasks;
	
	public static void load(String name) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(PakResources.loadResourceByName(name)));
			if (name == "terrain.bin") {
				terrain = readByteArrays(in);
			}
			else if (name == "unit_animations_3d.bin") {
				unitAnimations = readBytes(in);
			}
			else if (name == "tileset_water_tiles.bin") {
				waterTiles = readByteArrays(in);
				// The second and fourth tables are read only to move the stream past them.
				readByteArrays(in);
				waterMasks = readByteArrays(in);
				readByteArrays(in);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* Reads a length-prefixed byte array */
	public static byte[] readBytes(DataInputStream in) throws Exception {
		// At end of stream read returns -1, so the negative size throws and load catches it.
		byte[] data = new byte[in.read()];
		in.readFully(data);
		return data;
	}
	
	/* Reads a length-prefixed short array */
	public static short[] readShorts(DataInputStream in) throws Exception {
		short[] data = new short[in.read()];
		for (int i = 0; i < data.length; i++) {
			data[i] = in.readShort();
		}
		return data;
	}
	
	/* Reads a length-prefixed table of length-prefixed byte arrays */
	public static byte[][] readByteArrays(DataInputStream in) throws Exception {
		byte[][] arr = new byte[in.read()][];
		for (int i = 0; i < arr.length; i++) {
			int len = in.read();
			arr[i] = new byte[len];
			for (int j = 0; j < len; j++) {
				arr[i][j] = in.readByte();
			}
		}
		return arr;
	}
}
