import javax.microedition.lcdui.Graphics;

/*
 * Single-color pixel buffer drawn with drawRGB.
 */
public class PixelBuffer {
	private static int[] pixels;
	private static int fillColor = 0xFFFFFFFF;
	
	private static void allocate(int w, int h) {
		pixels = new int[w * h];
		// A new array already holds zeros, so marking the fill color as 0 lets fill(0) skip the
		// loop.
		fillColor = 0;
	}
	
	public static void init(int w, int h, int color) {
		allocate(w, h);
		fill(color);
	}
	
	public static void fill(int color) {
		// Skips the loop when the buffer already holds this color.
		if (color == fillColor) {
			return;
		}
		for (int i = 0; i < pixels.length; ++i) {
			pixels[i] = color;
		}
		fillColor = color;
	}
	
	// scan length 0 repeats the first row, which is enough for a single color
	public static void drawPixels(Graphics g, int x, int y, int w, int h) {
		g.drawRGB(pixels, 0, 0, x, y, w, h, true);
	}
}
