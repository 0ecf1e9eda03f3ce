import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 3D board, the battle scene and the unit viewer as the M3G stand-in receives them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Scene3DTest {
	@BeforeClass
	public static void start() {
		Host.startToMainMenu();
	}

	private static Object field(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Waits long enough for at least one frame to be rendered after the last change.
	 */
	private static Vector frame() {
		Host.sleep(150);
		return Graphics3D.getInstance().lastFrame;
	}

	private static Node node(ResourceGroup group) {
		// The group's first object is the node that is drawn.
		return (Node) group.objects[0];
	}

	/** The board draws its terrain and unit models; the camera follows the cursor; a move walks the model cell by cell; Restart builds a new board. */
	@Test
	public void a_theBoardIsDrawnFollowsTheCursorAnimatesAMoveAndIsRebuiltOnRestart() {
		Host.play(0, 0);
		ResourceGroup[] chunks = (ResourceGroup[]) field(LevelScene3D.class, "chunkGroups");
		AnimatedModel[] views = (AnimatedModel[]) field(LevelScene3D.class, "objectViews");
		Node chunk = node(chunks[0]);
		Vector frame = frame();
		assertTrue(frame.contains(chunk));
		for (Unit unit : GameModel.units) {
			// A type's model is drawn exactly when a unit of that type is active.
			assertEquals(unit.active, frame.contains(node(views[unit.type].meshGroup)));
		}
		int targetZ = (Integer) field(LevelScene3D.class, "targetZ");
		for (int i = 0; i < 3; i++) {
			Host.press(Host.UP);
		}
		// Three presses up must move the camera's target back along z.
		assertTrue((Integer) field(LevelScene3D.class, "targetZ") < targetZ);
		for (int i = 0; i < 3; i++) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE); // the scout on (3, 7)
		Host.press(Host.LEFT);
		Host.press(Host.UP);
		assertTrue(frame().contains(node((ResourceGroup) field(LevelScene3D.class, "highlightGroup2")))); // the path
		Host.press(Host.FIRE); // to (2, 6)
		AnimatedModel scout = views[6];
		Set<Integer> positions = new HashSet<Integer>();
		do {
			// always on the line between two cells, never across
			assertTrue(scout.originX % 32 == 0 || scout.originZ % 32 == 0);
			// X and Z are packed into one int key. More than two distinct positions means steps
			// between the cells were drawn.
			positions.add(scout.originX * 1000 + scout.originZ);
			Host.sleep(10);
		} while (GameModel.animatingUnit != -1);
		assertTrue(positions.size() > 2);
		frame();
		assertEquals(2 * 32, scout.originX);
		assertEquals(7 * 32, scout.originZ);
		// Buffers in use before the restart. The rebuilt board must use the same number, so a
		// restart leaks none.
		int slots = 0;
		for (boolean used : Renderer3D.inUse) {
			slots += used ? 1 : 0;
		}
		Host.press(Host.RIGHT_SOFT); // undo the move
		Host.press(Host.RIGHT_SOFT); // drop the selection
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.optionsMenu && !GameScreen.animating);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE); // Restart
		Host.waitFor(() -> GameScreen.currentMenu == GameScreen.restartLevelMenu && !GameScreen.animating);
		Host.press(Host.UP);
		Host.press(Host.FIRE); // Yes
		Host.waitFor(() -> GameScreen.screenState == 100);
		assertNull(chunks[0].objects); // unloaded
		assertFalse(frame().contains(chunk));
		assertTrue(frame().contains(node(((ResourceGroup[]) field(LevelScene3D.class, "chunkGroups"))[0])));
		for (boolean used : Renderer3D.inUse) {
			slots -= used ? 1 : 0;
		}
		assertEquals(0, slots);
	}

	/** An attack that takes the target's last morale: the score counts down, the winner is shown, the scene finishes and the board is back. */
	@Test
	public void b_theBattleScenePlaysToItsEndAndReturnsToTheBoard() {
		Host.play(0, 0);
		Unit sentry = GameModel.units[7];
		// With morale 5, one attack takes the last of it, so the score counts down from 5 to 0 and
		// the scene ends.
		sentry.setMorale(5);
		Host.act(() -> GameModel.attack(GameModel.units[0], sentry));
		String states = "", scores = "";
		boolean highlighted = false;
		// State 1 lasts as long as the battle scene runs.
		while (GameLogic.state == 1) {
			String state = "" + GameScene.state, score = (String) field(GameScene.class, "rightLabel");
			// Each scene state and each score is recorded once per change, which gives "01237" for
			// the states.
			if (!states.endsWith(state)) {
				states += state;
			}
			if (!scores.endsWith(score)) {
				scores += score;
			}
			ResourceGroup highlight = (ResourceGroup) field(GameScene.class, "highlightGroup");
			// The highlight has to be drawn at some point during scene state 3.
			highlighted |= GameScene.state == 3 && Graphics3D.getInstance().lastFrame.contains(node(highlight));
			Host.sleep(10);
		}
		assertEquals("01237", states);
		assertTrue(scores, scores.startsWith("5") && scores.endsWith("0") && scores.length() > 2);
		assertTrue(highlighted);
		assertTrue(GameScene.isFinished());
		assertNull(GameLogic.currentItem);
		assertTrue(frame().contains(node(((ResourceGroup[]) field(LevelScene3D.class, "chunkGroups"))[0])));
	}

	/** The unit viewer draws the unit's model; left from the first unit wraps to the other side's last and loads its model. */
	@Test
	public void c_theUnitViewerShowsTheModelAndBrowsesAcrossTheSides() {
		Host.play(0, 0);
		// 35 is the key code of #; on the commander it opens the unit viewer (state 8).
		Host.press(35); // # on the commander
		assertEquals(8, GameScene.state);
		ResourceGroup model = (ResourceGroup) field(GameScene.class, "leftPlayer");
		Node shown = node(model);
		assertTrue(frame().contains(shown));
		Host.press(Host.LEFT);
		// Left from the first unit goes to the last unit of the other side.
		assertSame(GameModel.unitGrid[1][GameModel.unitCount - 1], GameLogic.currentItem);
		assertNull(model.objects); // released
		Vector frame = frame();
		assertFalse(frame.contains(shown));
		assertTrue(frame.contains(node((ResourceGroup) field(GameScene.class, "leftPlayer"))));
		Host.press(Host.FIRE);
		assertEquals(0, GameLogic.state);
	}

	/** A level after another in the same run draws all its units, of types the first lacked too. */
	@Test
	public void d_aLaterLevelDrawsAllItsUnits() {
		// Level 13 follows level 0 in the same JVM; its unit types need models that level 0 never
		// loaded.
		Host.play(13, 0);
		AnimatedModel[] views = (AnimatedModel[]) field(LevelScene3D.class, "objectViews");
		Vector frame = frame();
		for (Unit unit : GameModel.units) {
			assertEquals(unit.active, frame.contains(node(views[unit.type].meshGroup)));
		}
	}

	/** A model played backwards with loop count 0 repeats forever, as forward play does. */
	@Test
	public void e_aModelPlayedBackwardsForeverKeepsPlaying() {
		Host.play(0, 0);
		AnimatedModel view = (AnimatedModel) field(LevelScene3D.class, "progressView");
		boolean[] finished = new boolean[1];
		Host.act(() -> {
			// Loop count 0, played backwards. After a long advance, finished must stay false.
			view.setSequence(0, 0, true);
			view.advance(1000);
			finished[0] = view.finished;
		});
		assertFalse(finished[0]);
	}

	/** A board of more faces than one terrain chunk holds is built in several chunks, each with its columns. */
	@Test
	public void f_aLargeBoardIsBuiltInSeveralChunks() {
		Host.play(0, 0);
		Host.act(() -> {
			// 60 by 40 cells give more faces than one chunk holds, so the board is split into
			// several chunks.
			GameModel.mapWidth = 60;
			GameModel.mapHeight = 40;
			GameModel.tileMap = new byte[60 * 40];
			LevelScene3D.load();
		});
		ResourceGroup[] chunks = (ResourceGroup[]) field(LevelScene3D.class, "chunkGroups");
		assertTrue(chunks.length > 1);
		for (ResourceGroup chunk : chunks) {
			assertTrue(((Mesh) node(chunk)).getVertexBuffer().getVertexCount() > 0);
		}
	}

	/** Quads that repeat the source take their slice by column and row; an axis that does not repeat keeps its whole range. */
	@Test
	public void g_repeatedTilesTakeTheirSliceByColumnAndRow() {
		byte[][] colors = new byte[2][];
		Host.act(() -> {
			ResourceGroup source = ResourceGroup.create(false);
			source.loadTextureWithTexCoords(65588, new byte[] { -128, -128, -128, 126, 126, -128, 126, 126 }, 16, true);
			for (int strip = 0; strip < 2; strip++) {
				int slot = Renderer3D.createBuffer(source, 16);
				Renderer3D.emitStrip(new int[] { 0 }, 4, 2, strip == 0 ? 4 : 1, 2, 128, 0, 0, 128, 0, 128);
				// Taken before the slot is released.
				colors[strip] = Renderer3D.texCoordData;
				Renderer3D.release(slot);
			}
		});
		for (int quad = 0; quad < 16; quad++) { // a 2 by 2 repeat over 4 by 4 quads
			// Each quad takes 8 bytes, two per corner, so byte 0 is u and byte 1 is v. u
			// alternates by column and v by row: quad 5 (column 1, row 1) gives -1 and -1, and
			// quad 2 gives -128 and -128.
			assertEquals(quad % 2 == 0 ? -128 : -1, colors[0][quad * 8]);
			assertEquals(quad / 4 % 2 == 0 ? -128 : -1, colors[0][quad * 8 + 1]);
		}
		// With one row of quads, v does not repeat and keeps the source's whole range, from -128
		// to 126.
		assertEquals(-128, colors[1][1]); // 4 by 1 quads over a source 2 by 2
		assertEquals(126, colors[1][3]);
	}
}
