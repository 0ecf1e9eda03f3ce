/**
 * Holds one static clear method with an empty body, so calling it changes nothing.
 */
public class Effects {
  public static void clear() {
  }
}
