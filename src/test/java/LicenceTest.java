/*
 * Runs the MIDlet from licence.jad against a LicenseServer listening on port 18081. The test
 * checks that the refusal shows an "Access Denied" form before any GameScreen exists, then fires
 * the form's first command and waits until the MIDlet is no longer current. The server is stopped
 * in finally, so the port is freed even when an assertion fails.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import server.LicenseServer;

public class LicenceTest {
	@Test
	public void refusedLicenceShowsTheDenialFormAndOkEndsTheMidlet() throws Exception {
		HttpServer licence = LicenseServer.start(18081);
		try {
			Host.start("licence.jad");
			Host.waitFor(() -> Display.getDisplay(GameMIDletTRANSG1.instance).getCurrent() instanceof Form);
			Form form = (Form) Display.getDisplay(GameMIDletTRANSG1.instance).getCurrent();
			assertEquals("Access Denied", form.getTitle());
			assertEquals("License expired", ((StringItem) form.get(0)).getText());
			assertNull(GameScreen.instance);
			// The form's commands are read through reflection, with setAccessible opening the
			// declared method.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			Command ok = (Command) ((Vector) commands.invoke(form)).elementAt(0);
			MIDletBridge.getMIDletAccess(GameMIDletTRANSG1.instance).getDisplayAccess().commandAction(ok, form);
			Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMIDletTRANSG1.instance);
		} finally {
			licence.stop(0);
		}
	}
}
