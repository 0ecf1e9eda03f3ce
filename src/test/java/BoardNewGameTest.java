import static org.junit.Assert.*;

import org.junit.Test;

public class BoardNewGameTest {
	/**
	 * Play, then an empty slot: the opening text, the level's texts, then level 1's board. Each
	 * level is set up from its script: level 3 of campaign 2 has its own map and units.
	 */
	@Test
	public void newGameOpensTheBoardOfLevelOneAfterItsTextsAndALevelIsSetUpFromItsScript() {
		Host.startToMainMenu();
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.saveSlotMenu);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state == 4);
		// The left soft key skips the opening text.
		Host.press(Host.LEFT_SOFT);
		Host.waitFor(() -> GameLogic.state == 6);
		assertEquals("Level 1", GameLogic.currentList.labels[0]);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state == 6 && GameLogic.currentList.labels[0].startsWith("Our"));
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state == 0);
		assertEquals(8, GameModel.mapWidth);
		// tileMap is row by row with width 8, so index 2*8+6 is column 6, row 2.
		assertEquals(3, GameModel.tileMap[2 * 8 + 6]);
		assertEquals(3, GameModel.unitCount);
		// unitGrid is indexed by side, then slot; unitCount is the number of slots per side.
		assertEquals(6, GameModel.unitGrid[0][1].type);
		assertEquals(1, GameModel.units[2].side);
		assertFalse(GameModel.units[4].active);
		assertEquals(1, GameModel.cursorX);
		assertEquals(7, GameModel.cursorY);
		assertEquals(1, GameModel.playerTypes[1]);
		// Host.play takes the level, then the campaign, both counted from 0; the new level
		// replaces the whole board.
		Host.play(2, 1);
		assertEquals(9, GameModel.mapWidth);
		assertEquals(10, GameModel.mapHeight);
		assertEquals(1, GameModel.theme);
		assertEquals(4, GameModel.unitCount);
		assertEquals(2, GameModel.unitGrid[0][0].type);
		assertEquals(0, GameModel.unitGrid[1][0].type);
		assertEquals(8, GameModel.exitPosition[0]);
	}
}
