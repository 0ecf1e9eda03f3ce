import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a level, messages, the unit view and the in-game menu, in one started MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
	/**
	 * All tests share one MIDlet, and NAME_ASCENDING keeps a_ to f_ in order because later tests
	 * depend on earlier state.
	 */
	@BeforeClass
	public static void start() {
		Host.startToMainMenu();
	}

	/** Every unit of the side loses its morale; back on the board (resume) they leave it. */
	private static void defeat(int side) {
		for (Unit unit : GameModel.unitGrid[side]) {
			if (unit != null) {
				unit.setMorale(0);
			}
		}
		GameModel.resume();
	}

	private static void waitForMenu(ChoiceList menu) {
		// Waiting for !animating lets the menu's transition finish, so key presses reach the menu.
		Host.waitFor(() -> GameScreen.screenState == 10 && GameScreen.currentMenu == menu && !GameScreen.animating);
	}

	/** New game, every enemy defeated: Victory!, the result menu, and Load now offers level 2. */
	@Test
	public void a_aWonLevelIsSavedAndTheLevelMenuOffersTheNext() {
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.saveSlotMenu);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state == 4);
		Host.press(Host.LEFT_SOFT);
		Host.closeTexts();
		// Defeating side 1 brings up Victory, strings[194].
		defeat(1);
		assertEquals(6, GameLogic.state);
		assertEquals(GameScreen.strings[194], GameLogic.currentList.labels[0]);
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.gameOverMenu);
		// Levels count from 0, so lastLevel 1 means the win opened level 2.
		assertEquals(1, GameScreen.currentSlot().lastLevel);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.mainMenu);
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.stateMenu);
		Host.press(Host.FIRE); // Load
		waitForMenu(GameScreen.saveSlotMenu);
		Host.press(Host.FIRE); // slot 1, read back from the RecordStore
		waitForMenu(GameScreen.confirmYesNoMenu);
		Host.press(Host.FIRE); // campaign 1
		waitForMenu(GameScreen.gameModeMenu);
		// Level 2 is offered and level 3 is not yet.
		assertTrue(GameScreen.gameModeMenu.enabled[1]);
		assertFalse(GameScreen.gameModeMenu.enabled[2]);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.screenState == 100);
		// GameLogic.level 1 is the second level.
		assertEquals(1, GameLogic.level);
	}

	/** All own units lost: Defeat!, and Restart in the result menu plays the level again. */
	@Test
	public void b_aLostLevelIsPlayedAgainFromTheResultMenu() {
		Host.play(0, 0);
		defeat(0);
		assertEquals(GameScreen.strings[195], GameLogic.currentList.labels[0]);
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.gameOverMenu);
		while (GameScreen.gameOverMenu.selected != 0) {
			Host.press(Host.UP); // Main menu stays selected from the first test
		}
		Host.press(Host.FIRE);
		Host.closeTexts();
		assertEquals(100, GameScreen.screenState);
		assertTrue(GameModel.units[0].active);
		assertEquals(100, GameModel.units[0].morale);
	}

	/** The rules of a recorded win: the last level of a campaign opens the next; a loss records nothing. */
	@Test
	public void c_winsOpenTheNextLevelOrCampaignAndLossesRecordNothing() {
		GameProgress slot = GameScreen.currentSlot();
		// Starts these rules from an emptied slot.
		slot.reset();
		Host.play(16, 0);
		defeat(0);
		// A loss leaves the level's minValues entry at -1, as reset left it.
		assertEquals(-1, slot.minValues[0][16]);
		Host.play(16, 0);
		defeat(1);
		assertEquals(0, slot.lastLevel); // the last level opens no further level...
		assertTrue(slot.visited); // ...but the second campaign
		// A win records the side's unit count for the level in maxValues.
		assertEquals(GameModel.unitCounts[0], slot.maxValues[0][16]);
		assertEquals(0, slot.bestValues[0][16]);
		assertTrue(slot.minValues[0][16] > 0);
		// Winning level index 7 of campaign 2 marks the slot completed and leaves lastStage at 0.
		Host.play(7, 1);
		defeat(1);
		assertEquals(0, slot.lastStage);
		assertTrue(slot.completed);
		// A win on level index 2 sets lastStage to 3, the next level.
		Host.play(2, 1);
		defeat(1);
		assertEquals(3, slot.lastStage);
		Host.play(0, 1);
		defeat(1);
		assertEquals(3, slot.lastStage); // an earlier win does not close a level
	}

	private static int scrollOffset() throws Exception {
		// scrollOffset is private, so it is read through reflection.
		Field field = GameLogic.class.getDeclaredField("scrollOffset");
		field.setAccessible(true);
		return field.getInt(null);
	}

	/** A text longer than the balloon: down scrolls a line, up back, fire pages, then closes. */
	@Test
	public void d_aLongMessageScrollsWithTheKeysAndClosesBackToTheBoard() throws Exception {
		Host.play(0, 0);
		StringBuffer text = new StringBuffer();
		// Thirty words make more than 8 lines and at most 16, so more than one page but fewer than
		// three.
		for (int i = 0; i < 30; i++) {
			text.append("word").append(i).append(' ');
		}
		GameLogic.showMessage(text.toString());
		int lines = GameLogic.currentList.size();
		assertTrue(lines > 8 && lines <= 16);
		Host.press(Host.DOWN);
		assertEquals(1, scrollOffset());
		Host.press(Host.UP);
		assertEquals(0, scrollOffset());
		Host.press(Host.FIRE);
		// Fire turns a whole page of 8 lines, and fire on the last page closes the text.
		assertEquals(8, scrollOffset());
		assertEquals(6, GameLogic.state);
		Host.press(Host.FIRE);
		assertEquals(0, GameLogic.state);
	}

	/** # on a unit opens the unit view; right shows the next unit; back or fire closes it. */
	@Test
	public void e_theUnitViewOpensFromTheBoardBrowsesAndCloses() {
		Host.play(0, 0);
		Host.press(35); // # on the commander at (1, 7)
		assertEquals(1, GameLogic.state);
		assertEquals(8, GameScene.state);
		assertSame(GameModel.units[0], GameLogic.currentItem);
		Host.press(Host.RIGHT);
		// Right shows the next slot of side 0.
		assertSame(GameModel.unitGrid[0][1], GameLogic.currentItem);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(0, GameLogic.state);
		Host.press(35);
		assertEquals(1, GameLogic.state);
		Host.press(Host.FIRE);
		assertEquals(0, GameLogic.state);
	}

	/** The right soft key opens the options menu: back returns to play, Restart plays the level again, Quit leaves it. */
	@Test
	public void f_theOptionsMenuOpensDuringPlayAndReturnsToPlay() {
		Host.play(0, 0);
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.optionsMenu);
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor(() -> GameScreen.screenState == 100);
		Host.press(Host.RIGHT);
		// The cursor moves from column 1 to 2, so the board takes keys again.
		assertEquals(2, GameModel.cursorX); // play goes on
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.optionsMenu);
		// Two downs from the top reach Restart, and three reach Quit.
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE); // Restart
		waitForMenu(GameScreen.restartLevelMenu);
		Host.press(Host.UP);
		Host.press(Host.FIRE); // Yes
		Host.closeTexts();
		assertEquals(1, GameModel.cursorX); // the level from its start
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.optionsMenu);
		for (int i = 0; i < 3; i++) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE); // Quit
		waitForMenu(GameScreen.quitMenu);
		Host.press(Host.UP);
		Host.press(Host.FIRE); // Yes
		waitForMenu(GameScreen.mainMenu);
	}
}
