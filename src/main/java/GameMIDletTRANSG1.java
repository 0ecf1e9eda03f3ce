/*
 * Starts the game as a MIDlet and, on the first start only, reads application properties to choose
 * how to launch. When the MRC property is off, the game screen is built at once. When it is on, a
 * LicenseCheckTask thread checks the license through LicenseScreen and then either builds the game
 * screen or shows an access-denied form. Pause, resume and destroy only flip static flags on
 * GameScreen. readAppProperty relies on the instance stored by the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class GameMIDletTRANSG1 extends MIDlet {
	/**
	 * Set in the constructor; readAppProperty dereferences it, so it must not be called before the
	 * MIDlet is constructed.
	 */
	public static GameMIDletTRANSG1 instance;
	private GameScreen gameScreen;
	public LoadingCanvas loadingCanvas;
	public static boolean firstStart = true;
	
	public static boolean mrcEnabled = false;
	public static boolean demoEnabled = false;
	
	public static String carrierDeviceId;
	public static String mrcServer;
	public static String gameVersion = "1.0";
	public static int mrcGameId;
	public static byte carrierId;
	public boolean sceneReleased;
	
	public GameMIDletTRANSG1() {
		GameMIDletTRANSG1.instance = this;

		loadingCanvas = new LoadingCanvas();
	}

	public void startApp() {
		// Later calls to startApp, such as a resume after pauseApp, skip setup and only clear the
		// paused flag.
		if (firstStart) {
			firstStart = false;
			
			String s = readAppProperty("Glu-Mrc-Enabled");
			if (s != null) {
				// Only "true" in any letter case enables it; a missing property leaves it false.
				mrcEnabled = s.toLowerCase().equals("true");
			}
			if (mrcEnabled) {
				s = readAppProperty("Glu-Demo-Enabled");
				if (s != null) {
					demoEnabled = s.toLowerCase().equals("true");
				}

				carrierDeviceId = readAppProperty("CarrierDeviceId");
				mrcServer       = readAppProperty("MRC-Server");
				
				s = readAppProperty("Glu-Mrc-Game-Id"); 
				// A non-numeric value throws NumberFormatException out of startApp.
				if (s != null) { mrcGameId = Integer.parseInt(s); }

				s = readAppProperty("Glu-Cingular-MRC-Exp-Code");
				if (s != null) { Integer.parseInt(s); }

				s = readAppProperty("CarrierId");
				// Without the property, the carrier id defaults to 2.
				if (s == null) { s = "02"; }
				carrierId = Byte.parseByte(s);
			
				// Returning here skips the unpause below; gameScreen is assigned later on the
				// task's thread.
				new Thread(new LicenseCheckTask(this)).start();
				return;
			}
			else {
				gameScreen = new GameScreen(this);
				loadingCanvas = null;
			}
		}

		if (gameScreen != null) {
			GameScreen.paused = false;
		}
	}

	public void pauseApp() {
		if (gameScreen != null) {
			// Runs only once a game screen exists, so a pause during the license check changes
			// nothing.
			GameScreen.timedOut = true;
			GameScreen.paused = true;
			
			FontRegistry.handleCommand(1);
		}
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.running = false;
	}

	public static String readAppProperty(String key) {
		String s = instance.getAppProperty(key);
		// Surrounding whitespace is removed; an absent property stays null.
		return s != null ? s.trim() : null;
	}

	/**
	 * Runs the license check off the UI thread and also handles the OK command on the denial form.
	 */
	class LicenseCheckTask implements Runnable, CommandListener {
		public Form form;
		public GameMIDletTRANSG1 midlet = null;
		public Command okCommand;
		
		public LicenseCheckTask(GameMIDletTRANSG1 midlet) {
			this.midlet = midlet;
		}
		
		public final void run() {
			LicenseScreen l = new LicenseScreen(
					mrcServer, mrcGameId, carrierId, carrierDeviceId, GameMIDletTRANSG1.gameVersion, midlet);
			int licenseState = l.checkLicense();
			
			// Any other state counts as a valid license.
			if (licenseState == 1 || licenseState == -1) { // license expired or could not be validated
				// In demo mode a failed or expired license still starts the game, with demoEnabled
				// left true.
				if(demoEnabled) {
					gameScreen = new GameScreen(this.midlet);
					return;
				}

				form = new Form("Access Denied");
			
				if (licenseState == 1) { // license expired
					form.append("License expired");
				}		
				else {
					form.append("There was a problem validating your license. Please make sure that network access is allowed for this game.");		
				}

				okCommand = new Command("OK", 1, 1);
				form.addCommand(okCommand);
		   		form.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(form);
			}
			else {
				// A valid license turns demo mode off even if the property enabled it.
				demoEnabled = false;
				gameScreen = new GameScreen(this.midlet);
			}
		}

		public final void commandAction(Command c, Displayable d) {
			if (c == okCommand) {
				// notifyDestroyed does not call destroyApp, so GameScreen.running is not cleared
				// on this path.
				midlet.notifyDestroyed();
			}
		}
	}
}
