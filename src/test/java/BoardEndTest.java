import static org.junit.Assert.*;

import org.junit.Test;

public class BoardEndTest {
	/** A unit whose morale is gone leaves the board after the battle; with the last enemy gone the level ends in victory. */
	@Test
	public void theLastEnemyAtNoMoraleLeavesTheBoardAndTheLevelIsWon() {
		Host.startToMainMenu();
		Host.play(0, 0);
		// Releases units 2 and 3 so the sentry is the last enemy left.
		GameModel.units[2].release();
		GameModel.units[3].release();
		Unit commander = GameModel.units[0], sentry = GameModel.units[7];
		sentry.gridX = 0;
		sentry.gridY = 7;
		// At 3 morale any hit ends the sentry, since damage is never under 5.
		sentry.setMorale(3);
		Host.act(() -> GameModel.attack(commander, sentry));
		assertEquals(0, sentry.morale);
		assertTrue(sentry.active); // until the battle scene closes
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state != 1);
		assertFalse(sentry.active);
		assertFalse(GameModel.passable[7]);
		assertEquals(7, GameModel.phase);
		assertEquals(GameScreen.strings[194], GameLogic.currentList.labels[0]);
	}
}
