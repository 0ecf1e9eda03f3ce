import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Validates the game license with a remote server while showing a status message.
 */
public class LicenseScreen extends Canvas {
	public String serverUrl;	// license server url
	public String userId;		// user identifier for this game installation
	public String version;		// application version
	public int gameId;			// id of this game
	public byte channel;		// channel id
	public static GameMIDletTRANSG1 midlet;
	
	public int width, height;
	public String message; 			// label
	public int checkInterval = 10; 	// runs between authorizations
	public int status = 0;
	public static boolean failed = false; 	// previous authorization attempt failed
	public static int runCount = 0; 	 	// amount of runs since last authorization
	public static boolean offline = false;
	
	/* Public constructor */
	public LicenseScreen(String serverUrl, int gameId, byte channel, String userId, String version, GameMIDletTRANSG1 midlet) {
		this.serverUrl = serverUrl;
		this.gameId = gameId;
		this.channel = channel;
		this.userId = userId;
		this.version = version;
		LicenseScreen.midlet = midlet;
		
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		message = "";
		
		// get check frequency
		String freq = GameMIDletTRANSG1.readAppProperty("Glu-Mrc-Check-Frequency");
		if (freq != null) {
			// A non-numeric property throws NumberFormatException out of the constructor.
			checkInterval = Integer.parseInt(freq);
		}
		
		// get expire grace period
		freq = GameMIDletTRANSG1.readAppProperty("Glu-Mrc-Grace-Runs-Allowed");
		if (freq != null) {
			int gp = Integer.parseInt(freq);
		}
		
		Display.getDisplay(LicenseScreen.midlet).setCurrent(this);
	}

	/* Returns the validity state of the game */
	public final int checkLicense() {
		if(version.equals("128"))
			setMessage("Validating Demo...");
		else
			setMessage("Validating License...");
		GameScreen.loadMusicSettings();

		// perform a status check, if allowed 
		boolean sendStatus = (failed || offline || runCount >= checkInterval);
		status = 0;
		if (sendStatus) {	
			status = requestStatus();
			// -1 means every attempt failed. 1 forces a recheck. Any other value, including 2,
			// 6001 and 6002, resets the counters.
			switch (status) {
				case -1:
					// outside demo mode, the first failure is still accepted
					if (!GameMIDletTRANSG1.demoEnabled && !failed) {
						status = 0;
					}
					failed = true;
					break;
				case 1:
					// force a check on the next run
					runCount = checkInterval + 1;
					break;
				default: // authorized
					failed = false;
					runCount = 1;
			}
		} else {
			runCount++;
		}
		
		GameScreen.saveMusicSettings();
		return status;
	}
	
	/* Requests the license status from the server and interprets the response, retrying up to three times */
	private int requestStatus() {
		HttpConnection conn = null;
		InputStream connIn = null;
		int numRetries = 0; 
		// The demo tag is sent only when both flags are set.
		String demoType = (GameMIDletTRANSG1.demoEnabled && GameMIDletTRANSG1.mrcEnabled) ? "type=demo&" : "";
		
		while (true) {
			try {
				// connect
				conn = (HttpConnection) Connector.open(serverUrl + "?" + demoType + "uid=" + userId + "&cid=" + channel + "&gid=" + gameId + "&ver=" + version);
				conn.setRequestMethod(HttpConnection.GET);
				conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Connection", "close");
				
				// process response
				if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
					// A non-200 response is retried. The third failed attempt returns -1.
					if (++numRetries > 2) {
						return -1;
					}
					continue;
				}
				connIn = conn.openInputStream();
				// The first byte is a status digit. For '3', bytes 2 to 5 hold a four-digit code;
				// a non-numeric code throws and counts as a failed attempt.
				byte[] data = new byte[6];
				connIn.read(data);
				switch (data[0]) {
					case '0':
					case '1':
					case '2':
						return data[0] - '0';
					case '3': {
						// extended status follows the first two bytes
						int extended = Integer.parseInt(new String(data, 2, data.length - 2));
						if (extended == 6001 || extended == 6002) {
							return extended;
						}
						break;
					}
				}
				// An unknown status is retried. After the third attempt its digit value is
				// returned as is, so '5' gives 5.
				if (++numRetries > 2) {
					return data[0] - '0';
				}
			} catch (Exception e) {
				if (++numRetries > 2) {
					return -1;
				}
			}
			finally {
				try {
					if (conn != null) {
						conn.close();
					}
					if (connIn != null) {
						connIn.close();
					}
				} catch (Exception e) {
					// A return here replaces whatever the try block returned, so a failed close
					// yields 2.
					return 2;
				}
			}
		}
	}
	
	/* Draws validation messages */
	private void setMessage(String message) {
		this.message = message;
		repaint();
		serviceRepaints();
	}
	
	/* Canvas - Notifying */
	public final void showNotify() {
	}
	
	/* Canvas - Drawing */
	public final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xf3ce00); 
		g.drawString(message, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
	}
	
	/* Canvas - Resizing */
	public final void sizeChanged(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
