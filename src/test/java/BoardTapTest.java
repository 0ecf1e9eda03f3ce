import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTapTest {
	/** Taps the tile as the phone delivers a tap to the canvas: the middle of the points the board maps to it. */
	private static void tap(int col, int row) {
		Host.sleep(200);
		int x = 0, y = 0, count = 0;
		for (int pointY = 0; pointY < FontRegistry.screenHeight; pointY++) {
			for (int pointX = 0; pointX < FontRegistry.screenWidth; pointX++) {
				if (LevelScene3D.screenToTile(pointX, pointY) == (col << 16 | row)) {
					x += pointX;
					y += pointY;
					count++;
				}
			}
		}
		// Divides by count, so the tile must map to at least one screen point, or this throws
		// ArithmeticException.
		GameScreen.instance.pointerPressed(x / count, y / count);
		Host.sleep(200);
	}

	/**
	 * The first tap on a tile points at it, and the second acts on it.
	 */
	private static void tapTwice(int col, int row) {
		tap(col, row);
		tap(col, row);
	}

	/**
	 * On a new game's first level, after the opening text is skipped, taps move the scout onto a
	 * path node: it is reached; Wait from its command menu gives the taps back to the board, which
	 * moves the skyguard onto the switch.
	 */
	@Test
	public void unitsTappedOntoAPathNodeAndASwitchReachThem() {
		Host.startToMainMenu();
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.saveSlotMenu);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state == 4);
		Host.press(Host.LEFT_SOFT);
		Host.closeTexts();
		tapTwice(3, 7);
		assertSame(GameModel.units[6], GameModel.selectedUnit);
		tapTwice(3, 4);
		Host.waitFor(() -> GameModel.findActiveUnit() == 6);
		assertEquals(4, GameModel.units[6].gridY);
		assertTrue(GameModel.isPathNodeReached(0, 0, 0));
		assertFalse(GameModel.isPathNodeReached(0, 0, 1));
		tap(3, 4);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.itemsMenu && GameScreen.screenState == 10);
		while (GameScreen.itemsMenu.labels[GameScreen.itemsMenu.selected] != GameScreen.strings[13]) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE); // Wait
		// After Wait, no touch area of kind 1 is left, so taps reach the board again.
		for (Object area : GameScreen.touchAreas) {
			assertNotEquals(1, ((Region) area).kind);
		}
		// Field 3 of switch 0 is 1 before the skyguard reaches the switch and 0 after.
		assertEquals(1, GameModel.getSwitch(0)[3]);
		tapTwice(5, 7);
		tapTwice(6, 6);
		Host.waitFor(() -> GameModel.findActiveUnit() == 17);
		assertEquals(0, GameModel.getSwitch(0)[3]);
	}
}
