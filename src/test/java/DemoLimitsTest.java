import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.LicenseServer;

public class DemoLimitsTest {
	@Test
	public void introCountsPlaysLeftAndTheTimeLimitEndsPlayWithTheUpsell() throws Exception {
		HttpServer licence = LicenseServer.start(18081);
		try {
			Host.startToMainMenu("demo.jad");
			Host.press(Host.DOWN);
			Host.press(Host.FIRE);
			Host.waitFor(() -> GameScreen.currentMenu.items[0] == GameScreen.strings[97]);
			assertEquals("This is the demo. You have 3 plays left. Each play lasts half a minute. Buy the full game to play on.",
					String.join(" ", GameScreen.currentMenu.labels));
			Host.press(Host.FIRE);
			Host.waitFor(() -> GameScreen.screenState == 100);
			assertEquals(1, GameScreen.recordPlayCount);
			// skips the opening scroll and closes its messages
			Host.waitFor(() -> { Host.press(Host.LEFT_SOFT); return GameLogic.state == 0; });
			Host.waitFor(() -> DemoManager.timeLimit < 30000);
			DemoManager.timeLimit = 120; // skip to the last frames of the half minute
			Host.waitFor(() -> GameScreen.timeExpired);
			// the menu key pauses play; with the time up the upsell shows instead of the menu
			Host.press(Host.RIGHT_SOFT);
			Host.waitFor(() -> GameScreen.currentMenu.items[0] == GameScreen.strings[67]);
			assertEquals("The time of this play is up.", String.join(" ", GameScreen.currentMenu.labels));
			Host.press(Host.RIGHT_SOFT);
			Host.waitFor(() -> !GameScreen.running);
		} finally {
			licence.stop(0);
		}
	}
}
