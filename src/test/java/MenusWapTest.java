import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenusWapTest {
	/**
	 * A brand image in the JAR shows before the title; the push WAP item asks, hands its URL to the
	 * phone and the game ends.
	 */
	@Test
	public void brandSplashThenTitleAndThePushWapItemLaunchesItsUrlAndExits() throws Exception {
		Vector<String> requests = new Vector<>();
		// Collects the emulator's message texts; the URL the game hands to the phone shows up in
		// one of them.
		Message.addListener((level, title, text, error) -> requests.add(text));
		Host.start("wap.jad");
		Host.waitFor(() -> GameScreen.screenState == 10);
		Host.press(Host.FIRE);
		// State 5 is the brand splash shown before the title.
		Host.waitFor(() -> GameScreen.screenState == 5);
		long shown = System.currentTimeMillis();
		assertEquals(1, GameScreen.brandIndex);
		Host.waitFor(() -> GameScreen.screenState == 2); // brand1.png is missing
		// A brand image that is missing is still waited on for its full time before the title
		// shows.
		assertTrue(System.currentTimeMillis() - shown > 1500);
		assertEquals(2, GameScreen.brandIndex);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.mainMenu);
		assertEquals("More games", GameScreen.mainMenu.labels[1]);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.wapMenu);
		assertEquals("Leave the game and open the games page?", String.join(" ", GameScreen.wapMenu.labels));
		// Fire answers the question with its default, leave, and the game ends.
		Host.press(Host.FIRE);
		Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMIDletTRANSG1.instance);
		Host.waitFor(() -> requests.toString().contains("http://wap.example.com/games"));
	}
}
