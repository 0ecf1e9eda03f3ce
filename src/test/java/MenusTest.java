import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The menus around play in one started MIDlet: sound, help and about, the save slots and the
 * level choice, exit and a restart in the same phone (the RecordStore stays), then reset.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	/**
	 * The tests run in name order and build on one another. Test a leaves vibration off, c and d
	 * leave a used slot, and e reads both back. This holds GameScreen.strings and is read again
	 * after the restart.
	 */
	private static String[] s;

	@BeforeClass
	public static void start() {
		Host.startToMainMenu();
		s = GameScreen.strings;
	}

	private static void waitForMenu(ChoiceList menu) {
		// Keys pressed while a menu is still sliding in, or before it is current, would not reach
		// it.
		Host.waitFor(() -> GameScreen.screenState == 10 && GameScreen.currentMenu == menu && !GameScreen.animating);
	}

	/** Moves the selection of the current menu to the row showing the label, then confirms it. */
	private static void choose(String label) {
		ChoiceList menu = GameScreen.currentMenu;
		// Labels are compared by identity: a row must hold the very String from
		// GameScreen.strings, not an equal copy.
		for (int tries = 0; menu.labels[menu.selected] != label; tries++) {
			// Gives up after one round of presses, so a missing label fails instead of looping.
			assertTrue("no row " + label, tries < menu.size());
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE);
	}

	/** From play: the level's texts closed, the in-game menu's Quit and Yes lead to the main menu. */
	private static void quitToMainMenu() {
		Host.waitFor(() -> GameScreen.screenState == 100);
		Host.waitFor(() -> {
			// Presses inside the wait until the board is back (state 0): left soft ends the
			// opening text (state 4), and fire closes each text after it.
			Host.press(GameLogic.state == 4 ? Host.LEFT_SOFT : Host.FIRE);
			return GameLogic.state == 0;
		});
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.optionsMenu);
		choose(s[3]);
		waitForMenu(GameScreen.quitMenu);
		choose(s[84]);
		waitForMenu(GameScreen.mainMenu);
	}

	private static String label(ChoiceList menu, int row) {
		return menu.labels[row];
	}

	/** Record 1 of the game's RecordStore: {saves, plays, music, vibration}. */
	private static boolean[] settingsRecord() throws Exception {
		// Two ints are skipped before the two booleans. getRecord returns its own array, so the
		// store can be closed before reading.
		RecordStore store = RecordStore.openRecordStore("TFAWAKENING", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		in.readInt();
		in.readInt();
		return new boolean[] { in.readBoolean(), in.readBoolean() };
	}

	/** Music on turns vibration off and vibration on turns music off; each change is saved. */
	@Test
	public void a_theSoundMenuKeepsMusicAndVibrationApartAndSavesEachChange() throws Exception {
		choose(s[5]);
		waitForMenu(GameScreen.soundMenu);
		ChoiceList sound = GameScreen.soundMenu;
		// the prompt's No: music off, vibration as it was (on)
		assertSame(s[76], label(sound, 0));
		assertSame(s[77], label(sound, 1));
		// The prompt in startToMainMenu left music off and vibration on.
		assertArrayEquals(new boolean[] { false, true }, settingsRecord());
		Host.press(Host.FIRE); // music on: vibration goes off
		assertSame(s[75], label(sound, 0));
		assertSame(s[78], label(sound, 1));
		assertArrayEquals(new boolean[] { true, false }, settingsRecord());
		Host.press(Host.DOWN);
		Host.press(Host.FIRE); // vibration on: music goes off
		assertSame(s[76], label(sound, 0));
		assertSame(s[77], label(sound, 1));
		assertArrayEquals(new boolean[] { false, true }, settingsRecord());
		Host.press(Host.FIRE); // vibration off: music stays off
		assertSame(s[76], label(sound, 0));
		assertSame(s[78], label(sound, 1));
		assertArrayEquals(new boolean[] { false, false }, settingsRecord());
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.mainMenu);
	}

	/** Help offers four text pages; About shows the JAD's version and the version tag. */
	@Test
	public void b_helpShowsFourPagesAndAboutTheVersion() {
		choose(s[6]);
		waitForMenu(GameScreen.helpTopicsMenu);
		ChoiceList[] pages = { GameScreen.howToPlayMenu, GameScreen.controlsMenu, GameScreen.unitsMenu, GameScreen.terrainMenu };
		for (int page = 0; page < 4; page++) {
			choose(GameScreen.helpTopicsMenu.labels[page]);
			waitForMenu(pages[page]);
			assertEquals(2, pages[page].kind);
			assertTrue(pages[page].labels[0].length() > 0);
			Host.press(Host.RIGHT_SOFT);
			waitForMenu(GameScreen.helpTopicsMenu);
		}
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.mainMenu);
		choose(s[7]);
		Host.waitFor(() -> GameScreen.currentMenu.items[0] == s[81]);
		String about = String.join(" ", GameScreen.currentMenu.labels);
		assertTrue(about, about.contains("Version 1.0.0"));
		assertTrue(about, about.contains("TRANSG1_20081212-1359_J"));
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.mainMenu);
	}

	/** A used slot offers Load and New; New on it asks first, and Yes starts campaign 1 anew. */
	@Test
	public void c_aUsedSlotOffersLoadOrNewAndNewAsksBeforeStartingOver() {
		// Play is row 0; the selection is set directly instead of pressing.
		GameScreen.mainMenu.selected = 0;
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.saveSlotMenu); // every slot empty: straight to the new-game slots
		assertSame(s[27], GameScreen.saveSlotMenu.items[0]);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state == 4); // the opening text of level 0
		assertEquals(0, GameLogic.level);
		assertEquals(0, GameLogic.campaign);
		quitToMainMenu();
		// A last level makes the slot count as used. The No below must keep the 5, and Yes must
		// reset it to 0.
		GameScreen.currentSlot().lastLevel = 5;
		GameScreen.saveCurrentSlot();
		choose(s[4]);
		waitForMenu(GameScreen.stateMenu);
		assertTrue(GameScreen.stateMenu.enabled[0] && GameScreen.stateMenu.enabled[1]);
		choose(s[27]);
		waitForMenu(GameScreen.saveSlotMenu);
		// s[35] labels a used slot and s[34] an empty one.
		assertSame(s[35], label(GameScreen.saveSlotMenu, 0));
		assertSame(s[34], label(GameScreen.saveSlotMenu, 1));
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.overwriteSlotMenu);
		choose(s[85]);
		waitForMenu(GameScreen.saveSlotMenu);
		assertEquals(5, GameScreen.currentSlot().lastLevel);
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.overwriteSlotMenu);
		choose(s[84]);
		Host.waitFor(() -> GameLogic.state == 4);
		assertEquals(0, GameScreen.currentSlot().lastLevel);
		quitToMainMenu();
	}

	/**
	 * Load: campaign 2 waits for a visit and skirmish for a completed campaign; campaign 2's
	 * stages are capped at the slot's last stage; the level labels are the scripts' names; the
	 * skirmish map goes through the player and option menus to campaign 2 of GameLogic.
	 */
	@Test
	public void d_loadOffersTheCampaignsAndLevelsTheSlotHasReached() {
		choose(s[4]);
		waitForMenu(GameScreen.stateMenu);
		choose(s[28]);
		waitForMenu(GameScreen.saveSlotMenu);
		assertSame(s[28], GameScreen.saveSlotMenu.items[0]);
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.confirmYesNoMenu);
		// Campaign 2 (s[30]) and skirmish (s[31]) are still locked here, so each opens a text page
		// (kind 2) instead of a level list.
		choose(s[30]);
		Host.waitFor(() -> GameScreen.currentMenu.items[0] == s[30] && GameScreen.currentMenu.kind == 2);
		assertEquals(s[32], String.join(" ", GameScreen.currentMenu.labels));
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.confirmYesNoMenu);
		choose(s[31]);
		Host.waitFor(() -> GameScreen.currentMenu.items[0] == s[31] && GameScreen.currentMenu.kind == 2);
		assertEquals(s[33], String.join(" ", GameScreen.currentMenu.labels));
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.confirmYesNoMenu);

		GameProgress slot = GameScreen.currentSlot();
		slot.visited = true;
		slot.lastStage = 2;
		slot.completed = true;
		// Stores 3, 9 and 4 as the min, max and best values at [1][1]; test e reads them back
		// after the restart.
		slot.recordResult(1, 1, 3, 9, 4);
		GameScreen.saveCurrentSlot(); // as a won level saves it
		choose(s[30]);
		waitForMenu(GameScreen.gameModeMenu);
		ChoiceList levels = GameScreen.gameModeMenu;
		// With lastStage 2, stages 0 to 2 are enabled: three rows.
		assertEquals(3, levels.countEnabled());
		for (int stage = 0; stage < 3; stage++) {
			assertSame(GameLogic.scripts[1][stage], levels.labels[stage]);
		}
		assertEquals("Stage 3", levels.labels[2]);
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.confirmYesNoMenu);
		choose(s[31]);
		waitForMenu(GameScreen.mapMenu);
		// A completed campaign opens all five maps; row 4's label is "Map 5".
		assertEquals(5, GameScreen.mapMenu.countEnabled());
		assertEquals("Map 5", GameScreen.mapMenu.labels[4]);
		// Row 3 leads to level 3 of campaign 2 once the option and player menus are passed.
		choose(GameScreen.mapMenu.labels[3]);
		waitForMenu(GameScreen.optionMenu);
		choose(s[63]);
		waitForMenu(GameScreen.playersMenu);
		choose(s[40]);
		Host.waitFor(() -> GameScreen.screenState == 100);
		assertEquals(3, GameLogic.level);
		assertEquals(2, GameLogic.campaign);
		quitToMainMenu();
	}

	/** Exit asks (No is the default); Yes ends the MIDlet. Started again, the settings and slot are read back. */
	@Test
	public void e_exitAsksEndsTheMidletAndARestartReadsTheRecordsBack() throws Exception {
		choose(s[8]);
		waitForMenu(GameScreen.exitMenu);
		assertSame(s[85], label(GameScreen.exitMenu, GameScreen.exitMenu.selected));
		// Moves from the default No up to Yes.
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMIDletTRANSG1.instance);
		assertFalse(GameScreen.running);

		// launched again on the same phone: a new MIDlet object reads the RecordStore; the
		// statics its start-up reads get the values a new VM gives them
		GameMIDletTRANSG1 first = GameMIDletTRANSG1.instance;
		// The statics start-up reads are reset to the values a new VM gives them; otherwise the
		// restart would take the running game's values.
		GameMIDletTRANSG1.firstStart = true;
		GameScreen.screenState = -1;
		GameScreen.savedScreenState = 0;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Host.waitFor(() -> GameMIDletTRANSG1.instance != first && GameScreen.screenState == 10);
		s = GameScreen.strings; // read anew
		Host.press(Host.DOWN);
		Host.press(Host.FIRE); // No: music off, vibration as saved
		Host.waitFor(() -> GameScreen.screenState == 2);
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.mainMenu);
		assertSame(s[78], GameScreen.soundMenu.labels[1]); // vibration off, from test a
		assertTrue(GameScreen.stateMenu.enabled[0]);
		choose(s[4]);
		waitForMenu(GameScreen.stateMenu);
		choose(s[28]);
		waitForMenu(GameScreen.saveSlotMenu);
		assertSame(s[35], label(GameScreen.saveSlotMenu, 0));
		// Row 2 was never played, so it shows the empty label.
		assertSame(s[34], label(GameScreen.saveSlotMenu, 2));
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.confirmYesNoMenu);
		GameProgress slot = GameScreen.currentSlot();
		assertTrue(slot.visited && slot.completed);
		assertEquals(2, slot.lastStage);
		// Still 0 from the New and Yes in test c.
		assertEquals(0, slot.lastLevel);
		assertArrayEquals(new int[] { 3, 9, 4 }, new int[] { slot.minValues[1][1], slot.maxValues[1][1], slot.bestValues[1][1] });
		// Results never recorded read back as -1.
		assertEquals(-1, slot.bestValues[1][0]);
		assertEquals(-1, slot.minValues[0][16]);
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.stateMenu);
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.mainMenu);
	}

	/** Reset asks, then empties the three slots: Play goes straight to the new-game slots. */
	@Test
	public void f_resetEmptiesTheSlots() {
		waitForMenu(GameScreen.mainMenu);
		choose(s[399]);
		waitForMenu(GameScreen.resetDataMenu);
		choose(s[84]);
		waitForMenu(GameScreen.mainMenu);
		// With every slot empty, Load is disabled.
		assertFalse(GameScreen.stateMenu.enabled[0]);
		choose(s[4]);
		waitForMenu(GameScreen.saveSlotMenu);
		for (int slot = 0; slot < 3; slot++) {
			assertSame(s[34], label(GameScreen.saveSlotMenu, slot));
		}
	}
}
