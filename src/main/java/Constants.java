/*
 * Shared integer constants.
 */
public class Constants {
	/**
	 * Static but not final, so any code can change it.
	 */
	public static int UNSET = -1;
}
