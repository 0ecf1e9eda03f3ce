/**
 * Holds one static boolean flag shared program-wide, false until something sets it.
 */
public class GameState {
  public static boolean launchPending;
}
