import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public class Render3D {
	public static Graphics3D graphics3D;
	public static Background background;
	/**
	 * Used as the background colour whenever colour clearing is enabled.
	 */
	private static int clearColor = 16711935;
	private static int renderPriority = 0;
	
	public static final void init() {
		graphics3D = Graphics3D.getInstance();
	}
	
	public static final void renderScene(Graphics g, Renderable scene) {
		// Every renderScene call must be paired with release, since the target stays bound until
		// releaseTarget.
		graphics3D.bindTarget(g, true, renderPriority);
		scene.render(graphics3D);
	}
	
	public static final void clear() {
		graphics3D.clear(background);
	}
	
	/**
	 * Bit 1 enables depth clearing and bit 2 colour clearing; both are reset first, so flags 0
	 * clears nothing.
	 */
	public static final void configureBackground(int flags) {
		if (background == null) {
			background = new Background();
		}
		
		background.setColor(clearColor);
		background.setDepthClearEnable(false);
		background.setColorClearEnable(false);
		
		if ((flags & 1) != 0) {
			background.setDepthClearEnable(true);
		}
		
		if ((flags & 2) != 0) {
			background.setColorClearEnable(true);
		}
	}
	
	public static final void release() {
		graphics3D.releaseTarget();
	}
}
