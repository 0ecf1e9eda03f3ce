import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughSoundPromptAndTitleToMainMenu() {
		Host.start("game.jad");
		Host.waitFor(() -> GameScreen.screenState == 10);
		assertSame(GameScreen.settingsMenu, GameScreen.currentMenu);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.screenState == 2);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.mainMenu);
		assertEquals(GameScreen.strings[4], GameScreen.mainMenu.labels[GameScreen.mainMenu.selected]);
		assertTrue(GameScreen.stateMenu != null && GameScreen.yesNoMenu.labels[0] == GameLogic.scripts[2][0]);
	}
}
