import static org.junit.Assert.*;

import org.junit.Test;

public class BoardAttackTest {
	/** The commander moves next to the sentry and attacks it from the command menu: the battle scene shows both, morale falls on both sides. */
	@Test
	public void aUnitMovedNextToAnEnemyAttacksItAndTakesItsCounter() {
		Host.startToMainMenu();
		Host.play(0, 0);
		Host.act(() -> GameModel.runAction(12)); // the computer's first turn brings the sentry to (1,4)
		Host.waitFor(() -> GameModel.currentPlayer == 0);
		Unit commander = GameModel.units[0], sentry = GameModel.units[7];
		assertEquals(4, sentry.gridY);
		// Fire on the commander at (1,7) selects it, and two ups point at (1,5), which is next to
		// the sentry at (1,4).
		Host.press(Host.FIRE);
		Host.press(Host.UP);
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		// Waits for the move to end with the commander still the active unit.
		Host.waitFor(() -> GameModel.findActiveUnit() == 0);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.itemsMenu && GameScreen.screenState == 10);
		assertTrue(GameScreen.itemsMenu.enabled[1]); // Attack
		// One step down from where the command menu opens selects Attack here.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(2, GameModel.cursorMode);
		assertTrue(GameModel.showAttackRange);
		assertEquals(4, GameModel.cursorY); // on the sentry
		// Fire on the sentry starts the battle: state 1, with the attacker and the target held by
		// GameLogic.
		Host.press(Host.FIRE);
		assertEquals(1, GameLogic.state);
		assertSame(commander, GameLogic.currentItem);
		assertSame(sentry, GameLogic.secondaryItem);
		Host.waitFor(() -> GameScene.state != 0);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state == 0);
		assertTrue(sentry.morale < 100);
		assertTrue(commander.morale < 100); // the sentry counters
		// The sentry started at 100, so its damage text is the morale it lost.
		assertEquals("-" + (100 - sentry.morale), GameModel.damageTexts[7]);
		assertTrue(commander.acted);
		assertNull(GameModel.selectedUnit);
	}
}
