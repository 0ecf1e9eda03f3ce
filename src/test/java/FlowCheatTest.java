/*
 * Writes a temporary copy of game.jad with the cheats attribute turned on, starts from it, and
 * types four codes during level 1. After each code it checks what changed in the current save slot
 * or the counter. Each code is a run of key presses that ends in *.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FlowCheatTest {
	private static void type(int... keyCodes) {
		for (int keyCode : keyCodes) {
			Host.press(keyCode);
		}
	}

	/** With Glu-Cheats-Enable, the four codes typed in play act on the slot's progress and the counter. */
	@Test
	public void theCheatCodesUnlockLevelsStagesAllProgressAndSetTheCounter() throws Exception {
		// deleteOnExit removes the copy when the JVM ends.
		File jad = File.createTempFile("cheats", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
		Files.write(jad.toPath(), text.replace("Glu-Cheats-Enable: false", "Glu-Cheats-Enable: true").getBytes("UTF-8"));
		Host.startToMainMenu(jad.getPath());
		Host.play(0, 0);
		GameProgress slot = GameScreen.currentSlot();
		type(51, 54, 51, 55, 52, 54, 54, 42); // 3 6 3 7 4 6 6 *
		assertEquals(16, slot.lastLevel);
		assertFalse(slot.visited);
		type(56, 54, 56, 52, 52, 42); // 8 6 8 4 4 *
		assertEquals(7, slot.lastStage);
		assertTrue(slot.visited);
		assertFalse(slot.completed);
		type(50, 54, 54, 56, 55, 42); // 2 6 6 8 7 *
		assertEquals(50, GameModel.counters[0]);
		// The counter code opens a message (state 6), which fire must close before the last code
		// is typed.
		assertEquals(6, GameLogic.state);
		assertTrue(GameScreen.strings[167].startsWith(GameLogic.currentList.labels[0]));
		Host.press(Host.FIRE);
		assertEquals(0, GameLogic.state);
		type(55, 56, 50, 56, 55, 42); // 7 8 2 8 7 *
		assertTrue(slot.completed);
	}
}
