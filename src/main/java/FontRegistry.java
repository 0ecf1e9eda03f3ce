import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Base canvas of GameScreen: screen size, key codes, the font tables read by BitmapFontCache,
 * and sound and vibration.
 */
public abstract class FontRegistry extends Canvas {
	public static int screenWidth;
	public static int screenHeight;
	// Milliseconds without a frame that count as idle; 0 turns idle detection off.
	public static int idleThreshold = 0;
	/**
	 * Returned by leftSoftKeyId and rightSoftKeyId.
	 */
	public static int leftKeyCode = -6;
	public static int rightKeyCode = -7;
	public static int backKeyCode = -8;
	// Bitmap fonts are off: every slot draws with a system font, so no font resources are read.
	public static boolean bitmapFontsEnabled = false;
	public static boolean fontsLoaded = false;
	public static Font[] fonts = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
	// Per font slot: {index into fonts, RGB colour or -1 for the current colour}.
	public static int[] fontSettings = { 0, 0xFFFFFF, 1, 0xFFFFFF, 1, 0xFFFFFF, 0, 0xFFFFFF, 1, 0xFFFFFF, 1, 0xFFFFFF };
	// Per font: {top, bottom} padding in pixels.
	public static int[] padding = { 0, 0, 0, 0 };
	// Per font slot: 0 bitmap font, -1 default font, other system font.
	public static int[] fontType = { 1, 1, 1, 1, 1, 1 };
	// Bitmap-font tables, unused while every fontType is a system font.
	public static int[] fontSpecs = { 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1 };
	public static int[] resourceIds = { -1, -1 };
	// Direction-key names put into help string 49.
	public static String[] directionKeyNames = { "UP", "DOWN", "LEFT", "RIGHT" };
	private static Player music;
	private static Player effect;

	public FontRegistry() {
		// Full-screen mode gives the canvas the whole display, soft-key area included.
		setFullScreenMode(true);
	}

	public void paint(Graphics g) {
	}

	/**
	 * 1 stops the music. 0 (start-up) and 4 need no work, since a player is made for each sound.
	 * Always returns 0.
	 */
	public static int handleCommand(int code) {
		// The null check makes a stop with no music playing do nothing.
		if (code == 1 && music != null) {
			music.close();
			music = null;
		}
		return 0;
	}

	/**
	 * 5 plays sound n while music is on (GameScreen.musicEnabled). Below 5 it is music (0
	 * menus, 3 opening scroll, 4 play): it loops, replaces the music playing and is kept in
	 * GameScreen.currentMusic for the resume. From 5 on it is a one-shot effect. Sounds are
	 * /sound<n>.wav; one that cannot play is skipped.
	 */
	public static void handleCommand(int code, int n) {
		// Other codes are ignored; with music off nothing plays, and currentMusic stays as it was.
		if (code != 5 || !GameScreen.musicEnabled) {
			return;
		}
		boolean isMusic = n < 5;
		if (isMusic) {
			// The old music stops before the new one starts, so only one loop plays.
			handleCommand(1);
			GameScreen.currentMusic = n;
		} else if (effect != null) {
			// Only one effect player is held: the previous one is closed even if it is still
			// sounding.
			effect.close();
		}
		try {
			// A missing resource or a device that cannot play it makes this throw, and the catch
			// below skips the sound.
			Player player = Manager.createPlayer(FontRegistry.class.getResourceAsStream("/sound" + n + ".wav"), "audio/x-wav");
			if (isMusic) {
				// -1 loops until the player is closed.
				player.setLoopCount(-1);
				music = player;
			} else {
				// Kept before start, so a player whose start fails is still closed by the next
				// effect.
				effect = player;
			}
			player.start();
		} catch (Throwable t) {
		}
	}

	// 1 comes once the language's strings are loaded: its fonts count as loaded from then on.
	public static void handleCommand(int code, String language) {
		if (code == 1) {
			// Once set, it is never cleared here.
			fontsLoaded = true;
		}
	}

	// Vibrates while vibration is on (GameScreen.vibrateEnabled).
	public static void vibrate(int ms) {
		if (GameScreen.vibrateEnabled) {
			Display.getDisplay(GameMIDletTRANSG1.instance).vibrate(ms);
		}
	}

	public static int leftSoftKeyId() {
		return leftKeyCode;
	}

	public static int rightSoftKeyId() {
		return rightKeyCode;
	}
}
