import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.LicenseServer;

public class DemoLimitsTest {
	@Test
	public void introCountsPlaysLeftAndTheTimeLimitEndsPlayWithTheUpsell() throws Exception {
		// Serves the licence check on local port 18081; the finally block stops it.
		HttpServer licence = LicenseServer.start(18081);
		try {
			Host.startToMainMenu("demo.jad");
			Host.press(Host.DOWN);
			Host.press(Host.FIRE);
			// Compared by identity against the string the menu was built from.
			Host.waitFor(() -> GameScreen.currentMenu.items[0] == GameScreen.strings[97]);
			assertEquals("This is the demo. You have 3 plays left. Each play lasts half a minute. Buy the full game to play on.",
					String.join(" ", GameScreen.currentMenu.labels));
			Host.press(Host.FIRE);
			Host.waitFor(() -> GameScreen.screenState == 100);
			// Starting a play counts it.
			assertEquals(1, GameScreen.recordPlayCount);
			// skips the opening scroll and closes its messages
			Host.waitFor(() -> { Host.press(Host.LEFT_SOFT); return GameLogic.state == 0; });
			Host.waitFor(() -> DemoManager.timeLimit < 30000);
			// skips to the last frames of the half minute between two ticks
			Host.act(() -> DemoManager.timeLimit = 120);
			// with the time up, play ends in the upsell without a key
			Host.waitFor(() -> GameScreen.currentMenu.items[0] == GameScreen.strings[67]);
			assertEquals("The time of this play is up.", String.join(" ", GameScreen.currentMenu.labels));
			// While the upsell is shown, the board ignores keys and the cursor stays.
			int cursorX = GameModel.cursorX;
			Host.press(Host.RIGHT);
			assertEquals(cursorX, GameModel.cursorX);
			assertSame(GameScreen.strings[67], GameScreen.currentMenu.items[0]);
			// The right soft key leaves the game.
			Host.press(Host.RIGHT_SOFT);
			Host.waitFor(() -> !GameScreen.running);
		} finally {
			licence.stop(0);
		}
	}
}
