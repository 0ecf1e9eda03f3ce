import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardCommandTest {
	@BeforeClass
	public static void start() {
		Host.startToMainMenu();
	}

	/** After a move, fire opens the command menu with what the unit can do; Transform ends its action in its other form. */
	@Test
	public void theCommandMenuOffersWhatAMovedUnitCanDoAndTransformEndsItsAction() {
		Host.play(0, 0);
		// Two rights from the start cell (1,7) reach the scout at (3,7).
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		// One up and fire move the scout to (3,6).
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameModel.findActiveUnit() == 6);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.screenState == 10);
		assertSame(GameScreen.itemsMenu, GameScreen.currentMenu);
		assertEquals(GameScreen.strings[GameModel.nameIds[6]], GameScreen.itemsMenu.items[0]);
		// Move, Transform, Unit info, Next unit, Wait, Undo move and End turn; no Attack with no
		// enemy in range
		boolean[] offered = new boolean[12];
		// Indexes follow the menu's item slots, and slot 0 is the unit's name.
		offered[0] = offered[2] = offered[5] = offered[6] = offered[8] = offered[9] = offered[11] = true;
		assertTrue(Arrays.equals(offered, GameScreen.itemsMenu.enabled));
		assertTrue(GameModel.showMoveRange); // Move is highlighted: its range from the new cell
		// The scout's 5 moves, less the 1 used to reach (3,6), leave 4 there.
		assertEquals(4, GameModel.rangeGrid[3][6]);
		Host.press(Host.DOWN);
		assertEquals(GameScreen.strings[14], GameScreen.itemsMenu.labels[GameScreen.itemsMenu.selected]);
		// Transform ends the action at once: back to play (100) with no unit selected.
		Host.press(Host.FIRE);
		assertEquals(100, GameScreen.screenState);
		assertEquals(1, GameModel.units[6].variant);
		assertEquals(0, GameModel.units[6].minPower); // the scout's travel form has no power
		assertTrue(GameModel.units[6].acted);
		assertNull(GameModel.selectedUnit);
	}

	/** Unit info after the Attack preview: closed, it leaves the unit selected with its move range, and a move follows it. */
	@Test
	public void unitInfoLeavesTheSelectedUnitWithItsMoveRange() {
		Host.play(0, 0);
		Unit skyguard = GameModel.units[17], sentry = GameModel.units[7];
		// Moved by hand, the sentry puts an enemy in the skyguard's range, so Attack is offered.
		sentry.gridX = 5; // in the skyguard's range
		sentry.gridY = 5;
		// Four rights from (1,7) reach the skyguard at (5,7).
		for (int i = 0; i < 4; i++) {
			Host.press(Host.RIGHT);
		}
		Host.press(Host.FIRE);
		assertSame(skyguard, GameModel.selectedUnit);
		// Copies each column, because the Attack preview may rewrite rangeGrid and the check needs
		// the move range as it was.
		byte[][] range = new byte[8][];
		for (int col = 0; col < 8; col++) {
			range[col] = GameModel.rangeGrid[col].clone();
		}
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.screenState == 10);
		// The loop compares with !=, so it relies on the label being the same object as
		// strings[20].
		while (GameScreen.itemsMenu.labels[GameScreen.itemsMenu.selected] != GameScreen.strings[20]) {
			Host.press(Host.DOWN); // past Attack, whose preview marks its range
		}
		Host.press(Host.FIRE);
		assertEquals(1, GameLogic.state);
		// The right soft key closes the unit view and goes back to the board.
		Host.press(Host.RIGHT_SOFT);
		assertEquals(0, GameLogic.state);
		assertTrue(GameModel.showMoveRange);
		assertTrue(Arrays.deepEquals(range, GameModel.rangeGrid));
		// One right and five ups go from (5,7) to (6,2), which is 6 steps, inside the skyguard's 6
		// moves.
		Host.press(Host.RIGHT);
		for (int i = 0; i < 5; i++) {
			Host.press(Host.UP);
		}
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameModel.findActiveUnit() == 17);
		assertEquals(6, skyguard.gridX);
		assertEquals(2, skyguard.gridY);
	}
}
