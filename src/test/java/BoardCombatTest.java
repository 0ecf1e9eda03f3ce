import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Unit's combat rules on level 1's units, placed by hand. */
public class BoardCombatTest {
	static Unit commander, scout, skyguard, sentry;

	@BeforeClass
	public static void level1() {
		Host.startToMainMenu();
		Host.play(0, 0);
		commander = GameModel.units[0];
		scout = GameModel.units[6];
		skyguard = GameModel.units[17];
		sentry = GameModel.units[7];
	}

	/**
	 * Sets the cell directly and restores full morale, because every test shares these units.
	 */
	private static void place(Unit unit, int col, int row) {
		unit.gridX = (byte) col;
		unit.gridY = (byte) row;
		unit.setMorale(100);
	}

	/**
	 * Resets the target to 100 before the roll, so its morale afterwards shows exactly the damage
	 * dealt.
	 */
	private static int hit(Unit attacker, Unit target) {
		target.setMorale(100);
		attacker.planAttack(target);
		return attacker.scoreDamage(target);
	}

	/** Commander (power 20-30, +3 against a non-healer) on the sentry (defence 8, plain ground): 15 to 24, scaled by morale, never under 5. */
	@Test
	public void damageIsTheRollPlusBonusLessDefenceScaledByMoraleWithAFloorOf5() {
		place(commander, 1, 7);
		place(sentry, 0, 7);
		// Two columns from the commander, the scout gives it no support bonus.
		place(scout, 3, 7);
		for (int i = 0; i < 50; i++) {
			commander.setMorale(100);
			int damage = hit(commander, sentry);
			assertTrue(damage >= 15 && damage <= 24);
			assertEquals(100 - damage, sentry.morale);
			// At half morale the same roll is halved: 15 to 24 becomes 7 to 12.
			commander.setMorale(50);
			damage = hit(commander, sentry);
			assertTrue(damage >= 7 && damage <= 12);
			assertEquals(5, hit(sentry, commander)); // 12-17 against defence 15
		}
		// Leaves the commander at full morale for the other tests.
		commander.setMorale(100);
	}

	/** An ally with the support column next to the attacker adds 15 to its attack and to its defence. */
	@Test
	public void anAdjacentSupportingAllyAdds15ToAttackAndDefence() {
		place(sentry, 0, 4);
		place(scout, 0, 5);
		// With the commander far away, the scout gets only its base bonus of 2 and no defence.
		place(commander, 3, 7);
		assertEquals(2, scout.getBonus(sentry));
		assertEquals(0, scout.defenseVs(sentry));
		place(commander, 1, 6); // diagonal
		assertEquals(17, scout.getBonus(sentry));
		assertEquals(15, scout.defenseVs(sentry));
		// Puts the commander back on its start cell for the other tests.
		place(commander, 1, 7);
	}

	@Test
	public void roughGroundDefends10AndPlainGroundNothing() {
		place(commander, 1, 7);
		place(sentry, 1, 6);
		assertEquals(10, sentry.defenseVs(commander));
		place(sentry, 0, 7);
		assertEquals(0, sentry.defenseVs(commander));
	}

	/** The sentry (counters, range 1) strikes back when attacked next to it, not from the skyguard's range of 2. */
	@Test
	public void aTargetCountersOnlyWhenItCanAndTheAttackerIsInItsRange() {
		place(commander, 1, 7);
		place(scout, 3, 7);
		place(skyguard, 2, 5);
		place(sentry, 0, 5);
		// From (2,5) to (0,5) is 2 cells, outside the sentry's range of 1, so it cannot strike
		// back.
		Host.act(() -> GameModel.attack(skyguard, sentry));
		assertTrue(sentry.morale < 100);
		assertEquals(100, skyguard.morale);
		Host.press(Host.FIRE); // closes the battle scene
		Host.waitFor(() -> GameLogic.state != 1);
		// Readies the skyguard again so it can attack a second time.
		skyguard.resetTurn();
		place(sentry, 1, 5);
		Host.act(() -> GameModel.attack(skyguard, sentry));
		assertTrue(skyguard.morale < 100);
		Host.press(Host.FIRE);
		Host.waitFor(() -> GameLogic.state != 1);
		// Moves both units out of the way, since the tests can run in any order.
		place(skyguard, 5, 7);
		place(sentry, 1, 1);
	}

	/** End turn passes play to side 1 and back; a side's units are ready again at its turn. */
	@Test
	public void endTurnAlternatesTheSidesAndReadiesTheUnitsOfTheSideToPlay() {
		// the computer does not play its turn meanwhile
		Host.act(() -> {
			scout.markActed();
			int turns = GameModel.counters[0];
			GameModel.runAction(12);
			assertEquals(1, GameModel.currentPlayer);
			assertEquals(3, GameModel.phase); // the computer plays
			assertTrue(scout.acted);
			GameModel.runAction(12);
			assertEquals(0, GameModel.currentPlayer);
			assertEquals(0, GameModel.phase);
			assertFalse(scout.acted);
			// After a full round, only side 0's turn counter has gone up by one.
			assertEquals(turns + 1, GameModel.counters[0]);
		});
	}
}
