import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host (surefire forks one JVM
 * per test class, so every class starts from a new phone with an empty in-memory RecordStore)
 * and presses keys on the game's canvas as the phone does.
 */
public class Host {
	/**
	 * The digit keys 2, 8, 4, 6 and 5 by their MIDP key codes (Canvas.KEY_NUM2 is 50), and the two
	 * soft keys by negative codes.
	 */
	public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static void start(String jad) {
		// The system class loader loads the MIDlet, so the GameScreen and GameLogic statics the
		// tests read are the ones the running game uses.
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDletTRANSG1", "--propertiesjad", jad });
	}

	/** Starts the game and answers the sound prompt until the main menu shows. */
	public static void startToMainMenu() {
		startToMainMenu("game.jad");
	}

	public static void startToMainMenu(String jad) {
		start(jad);
		waitFor(() -> GameScreen.screenState == 10);
		press(FIRE);
		waitFor(() -> GameScreen.screenState == 2);
		press(FIRE);
		waitFor(() -> GameScreen.currentMenu == GameScreen.mainMenu);
	}

	/** The level of the campaign on the board, its two texts closed. */
	public static void play(int level, int campaign) {
		// no ticks while the level is built, as when startLevel builds it on the game's thread
		GameScreen.screenState = 3;
		// Lets a tick already running finish before init rebuilds the level under it.
		sleep(100);
		GameLogic.init(level, campaign, false, false, false);
		GameScreen.screenState = 100;
		closeTexts();
	}

	/** Runs the action on the board between two ticks of the game loop, as the game's thread would. */
	public static void act(Runnable action) {
		GameScreen.paused = true;
		// Gives a tick already in progress time to end before the action touches the board.
		sleep(150);
		action.run();
		GameScreen.paused = false;
	}

	public static void closeTexts() {
		for (int i = 0; i < 2; i++) {
			waitFor(() -> GameLogic.state == 6);
			press(FIRE);
		}
		waitFor(() -> GameLogic.state == 0);
	}

	public static void press(int keyCode) {
		// The waits give the game loop time to see the key down, and to see it up before the next
		// press.
		sleep(200);
		GameScreen.instance.keyPressed(keyCode);
		sleep(200);
		GameScreen.instance.keyReleased(keyCode);
	}

	public static void waitFor(BooleanSupplier condition) {
		// Gives up after 20 seconds, naming the screen state it was stuck in.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in screen state " + GameScreen.screenState);
			}
			sleep(30);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so callers, lambdas included, need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
