/**
 * Answers whether touch input is available by asking GameScreen.instance whether it has pointer
 * events.
 */
public class Touch {
  public static boolean isActive() {
    return GameScreen.instance.hasPointerEvents();
  }
}
