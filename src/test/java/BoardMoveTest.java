import static org.junit.Assert.*;

import org.junit.Test;

public class BoardMoveTest {
	/** Select the scout, point its path, move it cell by cell, undo with back, cancel with back. */
	@Test
	public void aSelectedUnitMovesAlongItsPathAndBackUndoesTheMove() {
		Host.startToMainMenu();
		Host.play(0, 0);
		Unit scout = GameModel.units[6];
		// Two rights from (1,7) reach the scout at (3,7).
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		assertSame(scout, GameModel.selectedUnit);
		assertTrue(GameModel.showMoveRange);
		Host.press(Host.UP);
		Host.press(Host.UP);
		Host.press(Host.FIRE); // water: no move
		assertFalse(scout.isMoving());
		// One down and three lefts point at (0,6).
		Host.press(Host.DOWN);
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		// around the unit on (1,7) and through the rough ground on (1,6)
		byte[][] expected = { { 2, 7 }, { 2, 6 }, { 1, 6 }, { 0, 6 }, { -1, -1 } };
		// The rows end at the {-1, -1} marker after the last cell.
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], GameModel.movePath[i]);
		}
		Host.press(Host.FIRE);
		Host.waitFor(() -> scout.offsetX != 0 || scout.offsetY != 0);
		Host.waitFor(() -> GameModel.animatingUnit == -1);
		assertEquals(0, scout.gridX);
		assertEquals(6, scout.gridY);
		// The path costs 1 + 1 + 2 (rough) + 1 = 5, which is all the scout's moves.
		assertEquals(0, scout.remainingMoves());
		assertEquals(6, GameModel.findActiveUnit());
		// The first back undoes the move and gives the moves back; the second cancels the
		// selection.
		Host.press(Host.RIGHT_SOFT);
		assertEquals(3, scout.gridX);
		assertEquals(7, scout.gridY);
		assertEquals(5, scout.remainingMoves());
		assertEquals(1, GameModel.cursorMode);
		Host.press(Host.RIGHT_SOFT);
		assertNull(GameModel.selectedUnit);
		assertFalse(GameModel.showMoveRange);
	}
}
