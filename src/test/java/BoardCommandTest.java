import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class BoardCommandTest {
	/** After a move, fire opens the command menu with what the unit can do; Transform ends its action in its other form. */
	@Test
	public void theCommandMenuOffersWhatAMovedUnitCanDoAndTransformEndsItsAction() {
		Host.startToMainMenu();
		Host.play(0, 0);
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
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
		offered[0] = offered[2] = offered[5] = offered[6] = offered[8] = offered[9] = offered[11] = true;
		assertTrue(Arrays.equals(offered, GameScreen.itemsMenu.enabled));
		assertTrue(GameModel.showMoveRange); // Move is highlighted: its range from the new cell
		assertEquals(4, GameModel.rangeGrid[3][6]);
		Host.press(Host.DOWN);
		assertEquals(GameScreen.strings[14], GameScreen.itemsMenu.labels[GameScreen.itemsMenu.selected]);
		Host.press(Host.FIRE);
		assertEquals(100, GameScreen.screenState);
		assertEquals(1, GameModel.units[6].variant);
		assertEquals(0, GameModel.units[6].minPower); // the scout's travel form has no power
		assertTrue(GameModel.units[6].acted);
		assertNull(GameModel.selectedUnit);
	}
}
