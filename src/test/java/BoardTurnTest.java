import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTurnTest {
	private static void endTurnFromTheMenu() {
		Host.press(Host.UP); // from the first unit (1,7) to the empty cell above it
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.itemsMenu && GameScreen.screenState == 10);
		// On an empty cell the menu opens with strings[23], End turn, selected.
		assertEquals(GameScreen.strings[23], GameScreen.itemsMenu.labels[GameScreen.itemsMenu.selected]);
		Host.press(Host.FIRE);
		assertEquals(1, GameModel.currentPlayer);
		// Waits out the computer's turn and closes each battle scene it opens.
		while (GameModel.currentPlayer == 1) {
			if (GameLogic.state == 1) {
				Host.press(Host.FIRE); // closes the battle scene
			}
			Host.sleep(100);
		}
	}

	/**
	 * Sums morale over the side's first unitCount slots.
	 */
	private static int morale(int side) {
		int sum = 0;
		for (int slot = 0; slot < GameModel.unitCount; slot++) {
			sum += GameModel.unitGrid[side][slot].morale;
		}
		return sum;
	}

	/** End turn: the computer's units move toward the player's; next turn they attack; then play passes back. */
	@Test
	public void afterEndTurnTheComputerMovesTowardAndAttacksThenPassesPlayBack() {
		Host.startToMainMenu();
		Host.play(0, 0);
		Unit warlord = GameModel.units[2];
		int rowBefore = warlord.gridY;
		endTurnFromTheMenu();
		assertTrue(warlord.gridY > rowBefore); // toward the player's units on the bottom row
		assertTrue(warlord.acted);
		// Three units at 100 each make 300.
		assertEquals(300, morale(0)); // out of reach on the first turn
		// counters[0] counts side 0's turns, so its second turn has begun.
		assertEquals(2, GameModel.counters[0]);
		assertEquals(1, GameModel.counters[1]);
		assertFalse(GameModel.units[0].acted);
		endTurnFromTheMenu();
		assertTrue(morale(0) < 300);
		assertEquals(3, GameModel.counters[0]);
	}
}
