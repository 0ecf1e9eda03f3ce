import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;

public class Render3D {
	public static Graphics3D graphics3D;
	public static Background background;
	/**
	 * Used as the background colour whenever colour clearing is enabled.
	 */
	private static int clearColor = 0xFF00FF;
	private static int renderHints = 0;
	/**
	 * The screen size, set by initialize. The camera's aspect ratio and projection use it.
	 */
	public static int viewportWidth;
	public static int viewportHeight;
	private static Light ambientLight;
	private static Light directionalLight;
	
	public static final void init() {
		graphics3D = Graphics3D.getInstance();
	}
	
	public static final void initialize() {
		viewportWidth = FontRegistry.screenWidth;
		viewportHeight = FontRegistry.screenHeight;
	}
	
	/**
	 * A white ambient light and a white light shining along -Z, set again for every frame.
	 */
	public static final void setupLights() {
		if (ambientLight == null) {
			// 128 is Light.AMBIENT; a new Light is directional.
			ambientLight = new Light();
			ambientLight.setMode(128);
			directionalLight = new Light();
		}
		graphics3D.resetLights();
		graphics3D.addLight(ambientLight, null);
		graphics3D.addLight(directionalLight, null);
	}
	
	public static final void renderScene(Graphics g, ViewCamera scene) {
		// Every renderScene call must be paired with release, since the target stays bound until
		// releaseTarget.
		graphics3D.bindTarget(g, true, renderHints);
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
