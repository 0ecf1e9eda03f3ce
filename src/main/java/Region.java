/*
 * Rectangular screen region carrying a kind and a list of values.
 */
public class Region {
	public byte kind;
	public int x;
	public int y;
	public int width;
	public int height;
	public int[] values;
	public boolean active;

	/* Constructs a simple region */
	public Region(byte kind) {
		this.kind = kind;
	}

	/* Constructs a region from an existing region */
	public Region(Region region) {
		kind = region.kind;
		x = region.x;
		y = region.y;
		width = region.width;
		height = region.height;
		// Copies the values rather than sharing them. The source must have non-null values, which
		// the byte constructor does not set.
		values = new int[region.values.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = region.values[i];
		}
		active = region.active;
	}

	/* Checks for the point intersection. */
	public final boolean contains(int x, int y) {
		int right = this.x + width;
		int bottom = this.y + height;
		// Edges are half-open: with x 0 and width 10, 9 is inside and 10 is not.
		if (x < this.x || x >= right || y < this.y || y >= bottom) {
			return false;
		}
		return true;
	}
	
	/* Creates a region holding a single value */
	public static Region fromValue(int value) {
		// Kind is 0, and position and size stay 0.
		Region region = new Region((byte) 0);
		region.values = new int[] { value };
		return region;
	}
}
