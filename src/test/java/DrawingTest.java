import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 2D pieces the game draws with: animations, split sprites and the pixel buffer. */
public class DrawingTest {
	@BeforeClass
	public static void start() {
		Host.startToMainMenu();
	}

	private static int drawn(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// Drops the alpha and keeps the 24-bit colour of the top-left pixel.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * A new Graphics draws in black by default, so this fills the image black.
	 */
	private static Image black() {
		Image image = Image.createImage(32, 16);
		image.getGraphics().fillRect(0, 0, 32, 16);
		return image;
	}

	/** An image with no tile data plays as one frame and draws. */
	@Test
	public void anAnimationWithoutTileDataPlaysAndDraws() throws Exception {
		Animation animation = new Animation(65560, -1);
		animation.play(0, 1);
		animation.advance(200);
		assertTrue(animation.finished);
		Image image = black();
		animation.draw(image.getGraphics(), 0, 0);
		// The pixel is no longer black, so the frame was drawn.
		assertEquals(0xE0C040, drawn(image));
	}

	/** An 8 pixel wide sprite split into 3 frames gives 3 frames. */
	@Test
	public void aSpriteSplitsIntoTheFramesAskedFor() {
		assertEquals(3, new Sprite(65536).split(3).length);
	}

	/** The pixel buffer filled with opaque white draws white. */
	@Test
	public void thePixelBufferDrawsOpaqueWhite() {
		// Fills 32x1 pixels with alpha FF, so they draw fully opaque over black.
		PixelBuffer.init(32, 1, 0xFFFFFFFF);
		Image image = black();
		PixelBuffer.drawPixels(image.getGraphics(), 0, 0, 32, 1);
		assertEquals(0xFFFFFF, drawn(image));
	}
}
