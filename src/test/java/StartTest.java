/*
 * Drives the game from launch through the sound prompt (FIRE) and title screen (FIRE) to the main
 * menu, checking each state and sampling the painted title pixel.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughSoundPromptAndTitleToMainMenu() {
		Host.start("game.jad");
		Host.waitFor(() -> GameScreen.screenState == 10);
		assertSame(GameScreen.soundPromptMenu, GameScreen.currentMenu);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.screenState == 2);
		// the title image, one of three at random, fills the screen behind the title
		Image screen = Image.createImage(240, 320);
		Host.act(() -> GameScreen.instance.paint(screen.getGraphics()));
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 120, 100, 1, 1);
		// Masking with 0xffffff drops the alpha byte so only RGB is compared; the hex string is
		// the failure message.
		assertTrue(Integer.toHexString(pixel[0]), Arrays.asList(0x304878, 0x487830, 0x783048).contains(pixel[0] & 0xffffff));
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.mainMenu);
		assertEquals(GameScreen.strings[4], GameScreen.mainMenu.labels[GameScreen.mainMenu.selected]);
		assertTrue(GameScreen.stateMenu != null && GameScreen.mapMenu.labels[0] == GameLogic.scripts[2][0]);
	}
}
