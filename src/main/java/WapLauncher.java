/**
 * Opens a URL in the phone's browser through the MIDlet.
 */
public class WapLauncher {
	// Read only by the music resume after GameScreen's interrupt screen (state 4).
	public static boolean enabled = true;

	/**
	 * Passes the URL to the running MIDlet's platformRequest, and any exception it throws reaches
	 * the caller.
	 */
	public static void launch(String url) throws Exception {
		GameMIDletTRANSG1.instance.platformRequest(url);
	}
}
