import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The move range of level 1's units (rangeGrid: moves left on each cell reached, -1 = none). */
public class BoardRulesTest {
	@BeforeClass
	public static void level1() {
		Host.startToMainMenu();
		Host.play(0, 0);
	}

	/**
	 * Applying a cell that holds one of the player's units fills rangeGrid with that unit's range.
	 */
	private static byte[][] rangeOf(int col, int row) {
		GameCell cell = new GameCell();
		cell.col = col;
		cell.row = row;
		GameModel.applyCell(cell);
		// Returns GameModel's own grid, indexed [col][row].
		return GameModel.rangeGrid;
	}

	/** The scout (5 moves, on foot) at (3,7). */
	@Test
	public void walkersStopAtWallsWaterUnitsRoughGroundAndTheirMoves() {
		byte[][] range = rangeOf(3, 7);
		// The unit's own cell keeps all 5 moves; -1 marks cells it cannot reach.
		assertEquals(5, range[3][7]);
		assertEquals(-1, range[5][6]); // wall
		assertEquals(-1, range[2][5]); // water
		assertEquals(-1, range[1][7]); // own unit
		assertEquals(-1, range[5][7]);
		assertEquals(1, range[1][6]); // rough ground costs 2
		assertEquals(0, range[3][4]); // the last move
		assertEquals(-1, range[3][3]);
	}

	/** The skyguard (6 moves, flying) at (5,7). */
	@Test
	public void flyersCrossWaterAndRoughGroundButNotWalls() {
		byte[][] range = rangeOf(5, 7);
		assertEquals(1, range[6][3]); // water
		assertEquals(2, range[7][5]); // rough ground costs 1
		assertEquals(-1, range[5][6]); // wall
		assertEquals(-1, range[5][5]);
		assertEquals(-1, range[3][7]); // own unit
	}
}
