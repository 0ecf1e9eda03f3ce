import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class LicenceNetworkTest {
	@Test
	public void withTheServerStoppedTheFirstRunIsLetThroughAndTheNextIsDenied() {
		// nothing listens on licence.jad's MRC-Server
		Host.start("licence.jad");
		Host.waitFor(() -> GameScreen.screenState == 10);
		// The check failed, yet the sound prompt (state 10) was reached: the first run goes on
		// without the server.
		assertTrue(LicenseScreen.failed);
		// the next run: the MIDlet starts again on the same phone, its RMS_MRC record kept
		GameMIDletTRANSG1.firstStart = true;
		GameMIDletTRANSG1.instance.startApp();
		Host.waitFor(() -> Display.getDisplay(GameMIDletTRANSG1.instance).getCurrent() instanceof Form);
		Form form = (Form) Display.getDisplay(GameMIDletTRANSG1.instance).getCurrent();
		assertEquals("Access Denied", form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().startsWith("There was a problem validating your license."));
	}
}
