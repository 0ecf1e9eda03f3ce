import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTapTest {
	private static void tapTwice(int col, int row) {
		GameModel.selectTile(col, row);
		GameModel.selectTile(col, row);
	}

	/** Taps move the scout onto a path node and the skyguard onto the switch: both are reached. */
	@Test
	public void unitsTappedOntoAPathNodeAndASwitchReachThem() {
		Host.startToMainMenu();
		GameLogic.init(0, 0, false, false, false);
		tapTwice(3, 7);
		tapTwice(3, 4);
		while (GameModel.animatingUnit != -1) {
			GameModel.handleInput(60);
		}
		assertEquals(4, GameModel.units[6].gridY);
		assertTrue(GameModel.isPathNodeReached(0, 0, 0));
		assertFalse(GameModel.isPathNodeReached(0, 0, 1));
		GameModel.runAction(13);
		assertEquals(1, GameModel.getSwitch(0)[3]);
		tapTwice(5, 7);
		tapTwice(6, 6);
		while (GameModel.animatingUnit != -1) {
			GameModel.handleInput(60);
		}
		assertEquals(0, GameModel.getSwitch(0)[3]);
	}
}
