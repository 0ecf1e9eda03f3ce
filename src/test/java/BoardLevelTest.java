import static org.junit.Assert.*;

import org.junit.Test;

public class BoardLevelTest {
	/** init(level, campaign): level 3 of campaign 2 loads its own map and units. */
	@Test
	public void initLoadsTheLevelOfTheCampaignItNames() {
		Host.startToMainMenu();
		GameLogic.init(2, 1, false, true, false);
		assertEquals(9, GameModel.mapWidth);
		assertEquals(10, GameModel.mapHeight);
		assertEquals(1, GameModel.theme);
		assertEquals(4, GameModel.unitCount);
		assertEquals(2, GameModel.unitGrid[0][0].type);
		assertEquals(0, GameModel.unitGrid[1][0].type);
		assertEquals(8, GameModel.exitPosition[0]);
		assertEquals(0, GameModel.playerTypes[1]);
	}
}
