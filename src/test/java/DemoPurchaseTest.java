/*
 * Runs the demo's purchase path against local licence and purchase servers. With the play count
 * forced to the limit, Play leads to the upsell, the offer list, phone-number entry, a length
 * check, and a failed purchase whose query the purchase server records. Each step waits on
 * DemoManager.action before it reads the screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.LicenseServer;
import server.PurchaseServer;

public class DemoPurchaseTest {
	/**
	 * Each character goes to Host.press as a key code, so a digit arrives as its character code.
	 */
	static void type(String digits) {
		for (char c : digits.toCharArray()) Host.press(c);
	}

	static String text() {
		return String.join(" ", GameScreen.currentMenu.labels);
	}

	@Test
	public void playLimitUpsellLeadsToThePhoneNumberAndAnUnpaidPurchaseFails() throws Exception {
		HttpServer licence = LicenseServer.start(18081), purchase = PurchaseServer.start(18082);
		try {
			Host.startToMainMenu("demo.jad");
			// Set after start-up, so the next Play sees all plays used.
			GameScreen.recordPlayCount = 3; // as read from the RMS of a phone that has played all three runs
			Host.press(Host.DOWN);
			Host.press(Host.FIRE);
			Host.waitFor(() -> GameScreen.currentMenu.items[0] == GameScreen.strings[67]);
			assertEquals("You have used all the plays of the demo.", text());
			Host.press(Host.LEFT_SOFT);
			Host.waitFor(() -> DemoManager.action == 7);
			assertEquals("Unlimited play, one payment Subscribe monthly", text());
			Host.press(Host.DOWN);
			Host.press(Host.LEFT_SOFT);
			Host.waitFor(() -> DemoManager.action == 8);
			// Nine digits only, shown in three groups of three.
			type("555123456");
			assertEquals("(555)123-456", GameScreen.currentMenu.labels[0]);
			Host.press(Host.LEFT_SOFT);
			Host.waitFor(() -> DemoManager.action == 9);
			assertEquals("The phone number must have 10 digits.", text());
			Host.press(Host.RIGHT_SOFT);
			Host.waitFor(() -> DemoManager.action == 8);
			// The tenth digit adds to the nine already typed, which gives the number in the
			// recorded query.
			type("7");
			Host.press(Host.LEFT_SOFT);
			Host.waitFor(() -> DemoManager.action == 11);
			assertEquals("The purchase failed. No payment was made.", text());
			assertEquals("type=mrc&gid=1&phNo=5551234567&placeHolder=null", PurchaseServer.lastQuery);
			Host.press(Host.LEFT_SOFT);
			Host.waitFor(() -> !GameScreen.running);
		} finally {
			// Stopped in finally so both ports are free even when an assertion fails.
			licence.stop(0);
			purchase.stop(0);
		}
	}
}
