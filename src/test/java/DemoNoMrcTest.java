/*
 * Starts the MIDlet once from a demo descriptor that sets no play or time limit, then runs two
 * tests in name order, because the second starts from the main menu that the first returns to. A
 * message listener keeps the text of the last info message, so the exit test can check what the
 * confirm key asked the phone to open.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** demo-nomrc.jad: a demo without licence check, no play or time limit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoNoMrcTest {
	/**
	 * Volatile because the listener may write it on another thread while the test's waitFor loop
	 * reads it.
	 */
	static volatile String request;

	@BeforeClass
	public static void start() {
		// the headless host reports a platformRequest as an info message
		Message.addListener((level, title, text, e) -> request = text);
		Host.startToMainMenu("demo-nomrc.jad");
	}

	@Test
	public void a_introLeavesOutThePartsOfTheLimitsThatAreNotSet() {
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu.items[0] == GameScreen.strings[97]);
		assertEquals("This is the demo. Buy the full game to play on.", String.join(" ", GameScreen.currentMenu.labels));
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.mainMenu);
	}

	@Test
	public void b_exitShowsTheUpsellAndConfirmOpensTheDemoUrl() {
		// Labels are compared by reference to the shared string, and the nine-press bound stops
		// the loop if Exit is never reached.
		for (int i = 0; i < 9 && GameScreen.mainMenu.labels[GameScreen.mainMenu.selected] != GameScreen.strings[8]; i++) Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.exitMenu);
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.waitFor(() -> DemoManager.action == 6);
		assertEquals("Get the full game now?", String.join(" ", GameScreen.currentMenu.labels));
		Host.press(Host.LEFT_SOFT);
		// Waits on both the MIDlet stopping and the request being reported, since either may come
		// first.
		Host.waitFor(() -> !GameScreen.running && request != null);
		assertTrue(request, request.endsWith(": http://127.0.0.1:18082/full-game"));
	}
}
