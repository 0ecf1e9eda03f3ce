/**
 * A mutable board position: GameModel.openCommands copies the cursor column and row into one.
 */
public class GameCell {
  public int row, col;
}
