import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Taps on the menus as MicroEmulator delivers them to the canvas, the WAP item as a text page,
 * and pause and resume through the canvas's hide and show notifications.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTouchTest {
	@BeforeClass
	public static void start() throws Exception {
		// wap.jad without the push type: the WAP item is a text page
		List<String> jad = new ArrayList<>();
		for (String line : Files.readAllLines(new File("wap.jad").toPath())) {
			if (!line.startsWith("Glu-Wap-Type")) {
				jad.add(line);
			}
		}
		File file = File.createTempFile("wap-text", ".jad");
		// The copy is removed when the test JVM ends.
		file.deleteOnExit();
		Files.write(file.toPath(), jad);
		Host.start(file.getPath());
		Host.waitFor(() -> GameScreen.screenState == 10);
	}

	private static void tap(int x, int y) {
		Host.sleep(200);
		// Press and release come back to back, as a tap does, with the waits around them for the
		// game loop.
		GameScreen.instance.pointerPressed(x, y);
		GameScreen.instance.pointerReleased(x, y);
		Host.sleep(200);
	}

	/** Taps the middle of the touch area that the test picks: a visible row or a key's area. */
	private static void tapArea(int kind, int value) {
		// Kind 0 is a key's area, with the key code in values[0]; kind 1 is a visible row, with
		// its row index in values[0].
		for (Object element : GameScreen.touchAreas) {
			Region area = (Region) element;
			if (area.kind == kind && area.values[0] == value) {
				tap(area.x + area.width / 2, area.y + area.height / 2);
				return;
			}
		}
		// A row scrolled out of view has no area, so it fails here too.
		fail("no touch area " + kind + "/" + value);
	}

	private static void waitForMenu(ChoiceList menu) {
		Host.waitFor(() -> GameScreen.screenState == 10 && GameScreen.currentMenu == menu && !GameScreen.animating);
	}

	/** A tap selects a row, a second tap confirms it; the arrows and soft keys act as keys. */
	@Test
	public void a_tapsSelectAndConfirmRowsAndTheArrowsAndSoftKeysActAsKeys() {
		tapArea(1, 0); // the sound prompt's Yes: selected...
		assertEquals(0, GameScreen.soundPromptMenu.selected);
		assertEquals(10, GameScreen.screenState);
		tapArea(1, 0); // ...then confirmed
		Host.waitFor(() -> GameScreen.screenState == 2);
		assertTrue(GameScreen.musicEnabled);
		// The title has no rows, so any point on it goes on to the main menu.
		tap(120, 40); // anywhere on the title
		waitForMenu(GameScreen.mainMenu);
		ChoiceList main = GameScreen.mainMenu;
		tapArea(0, Host.DOWN); // the down arrow
		assertEquals(1, main.selected);
		tapArea(0, Host.UP); // the up arrow
		assertEquals(0, main.selected);
		// The WAP item takes row 1 here, which puts Sound on row 2.
		tapArea(1, 2);
		assertSame(GameScreen.strings[5], main.labels[main.selected]);
		tapArea(1, 2);
		waitForMenu(GameScreen.soundMenu);
		tapArea(0, FontRegistry.rightSoftKeyId()); // back
		waitForMenu(GameScreen.mainMenu);
		tapArea(0, FontRegistry.leftSoftKeyId()); // confirm: Sound again
		waitForMenu(GameScreen.soundMenu);
		tapArea(0, FontRegistry.rightSoftKeyId());
		waitForMenu(GameScreen.mainMenu);
	}

	/** With a WAP menu label and no push type, the item shows the JAD's text page. */
	@Test
	public void b_theWapItemShowsItsTextPage() {
		ChoiceList main = GameScreen.mainMenu;
		assertEquals("More games", main.labels[1]);
		main.selected = 0;
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.wapMenu);
		assertEquals("More games", GameScreen.wapMenu.items[0]);
		assertEquals("Find more games on your phone's games page.", String.join(" ", GameScreen.wapMenu.labels));
		Host.press(Host.RIGHT_SOFT);
		waitForMenu(GameScreen.mainMenu);
	}

	/** Hidden, the game stops updating; shown again it is on the same menu, or in play on its menu. */
	@Test
	public void c_hiddenTheGameStopsAndComesBackToTheSameScreen() {
		GameScreen.instance.hideNotify();
		assertTrue(GameScreen.paused);
		// No frame may be counted during the 300 ms hidden.
		int frames = GameScreen.frameCounter;
		Host.sleep(300);
		assertEquals(frames, GameScreen.frameCounter);
		GameScreen.instance.showNotify();
		Host.waitFor(() -> GameScreen.frameCounter > frames);
		assertSame(GameScreen.mainMenu, GameScreen.currentMenu);
		assertEquals(10, GameScreen.screenState);

		GameScreen.mainMenu.selected = 0;
		Host.press(Host.FIRE);
		waitForMenu(GameScreen.saveSlotMenu);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state == 4);
		GameScreen.instance.hideNotify();
		int playFrames = GameScreen.frameCounter;
		Host.sleep(300);
		assertEquals(playFrames, GameScreen.frameCounter);
		GameScreen.instance.showNotify();
		waitForMenu(GameScreen.optionsMenu); // play waits in its menu
		assertEquals(4, GameLogic.state);
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor(() -> GameScreen.screenState == 100);
		// In state 4, left soft ends the opening text; the level's texts (state 6) follow.
		Host.press(Host.LEFT_SOFT);
		Host.waitFor(() -> GameLogic.state == 6); // the opening text went on to the level's texts
	}
}
