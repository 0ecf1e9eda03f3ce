import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The board model: map, units, cursor, selection and turn state, as static fields. setup builds
 * the level GameLogic.init names from its script, start begins play, and handleInput runs the
 * cursor, the selection and the moves of the side to play, or the computer's turn. attack runs a
 * fight by Unit's rules and opens the battle scene; resume takes the fallen off the board.
 */
public class GameModel {
  // map: tileset theme, size and cell codes (row * width + column, 255 = empty)
  public static int theme;
  public static int mapWidth, mapHeight;
  public static byte[] tileMap;
  public static byte[] entrancePosition, exitPosition;
  public static int markerTileX, markerTileY, markerOffsetX, markerOffsetY;
  public static int panelY;
  
  // tables per unit type; unitStats[type][variant][column]
  public static byte[][][] unitStats;
  public static int[] attackRange, hitPoints;
  public static short[] nameIds;
  public static boolean[] hasStats, passable;
  
  // units[type]; unitGrid[side][slot]
  public static Unit[] units;
  public static Unit[][] unitGrid;
  public static int unitCount;
  public static int[] chosenSlot = {-1, -1};
  public static Unit selectedUnit, targetUnit, focusUnit;
  public static int animatingUnit;
  public static boolean animating;
  public static int[] unitCounts, unitFlags;
  public static int unitIndex;
  public static int skinIndex;
  public static Unit[] items;
  public static int itemCount;
  public static byte selectedItemType;
  
  // players: playerTypes 0 = human
  public static int currentPlayer;
  public static int[] playerTypes = new int[2];
  public static int[] counters = new int[2];
  public static int[] options;
  
  // cursor, selection and paths; cursorMode 0 = free, 1 = a unit selected to move, 2 = its path
  // chosen (showMoveRange and showAttackRange) or aiming an attack (showAttackRange alone)
  public static int cursorX, cursorY;
  public static int cursorMode;
  public static int hoverIndex;
  public static byte[] pathStart;
  public static byte[][] movePath;
  public static byte[][] rangeGrid;
  public static boolean showMoveRange, showAttackRange, showTargetRange, showSpecialRange;
  public static GameCell selectedCell;
  public static byte[][][] cellRules;
  public static byte[][] path;
  public static Unit[] targets;
  
  // turn and phases
  public static int phase, subPhase;
  public static boolean loopActive, visible;
  
  // combat
  public static int candidateCount;
  public static Unit[] activeUnits;
  public static int frameCounter;
  public static boolean combatPending;
  public static String[] damageTexts;
  public static int[] damageTimers, damageOffsets;
  public static int[][] unitEffects;
  
  // the candidate list of markUnitsInRange, and the lists saveState keeps
  private static Unit[] candidates;
  private static Vector savedCandidates = new Vector();
  // the computer side: ms until its next unit plays, and the target the moving unit will attack
  private static int computerDelay;
  private static Unit computerTarget;
  // a battle scene is open: resume ends the attacker's selection
  private static boolean battle;
  
  // slot of each unit type in its side's row of unitGrid
  private static int[] slots;
  // switches {x, y, value, state}; anchors {x, y}; path nodes [anchor][path][step] {x, y}
  private static byte[][] switches;
  private static byte[][] anchors;
  private static byte[][][][] pathNodes;
  // the side that last reached each anchor and path node, -1 = none
  private static byte[] anchorOwners;
  private static byte[][][] nodeOwners;
  // string indices of the script's texts (opcode 16), shown in turn once play starts
  private static short[] messageIds;
  private static int messageCount, messageIndex;
  // spec panel of the unit view: the unit it shows, and how far it still has to slide in (pixels)
  private static Unit trackedUnit;
  private static int trackOffset;
  private static final int[] STEP_X = {0, 0, -1, 1};
  private static final int[] STEP_Y = {-1, 1, 0, 0};
  
  public static int getBoardArea() {
    return mapWidth * mapHeight;
  }
  
  // the tile code of the cell, which is also its row of the terrain table (DataLoader.terrain)
  public static byte terrainAt(int col, int row) {
    // Row-major: with width 10, column 3 of row 2 is cell 23. Nothing checks the column against
    // the width.
    return tileMap[row * mapWidth + col];
  }
  
  // column 0: move cost on foot, 1: defence bonus, 2: move cost flying; a cost of 0 = impassable
  public static int terrainValue(int terrain, int column) {
    return DataLoader.terrain[terrain][column];
  }
  
  public static int findSlot(int type) {
    return slots[type];
  }
  
  // true when the unit is present and usable; accepts null
  public static boolean isActive(Unit unit) {
    return unit != null && unit.active;
  }
  
  // the selected unit once it has moved and waits for its command, else null
  public static Unit getCurrentUnit() {
    int type = findActiveUnit();
    // A unit's type is also its index in units.
    return type == -1 ? null : units[type];
  }
  
  // the type of the unit that has moved and waits for its command, -1 = none
  public static int findActiveUnit() {
    // The unit has moved and not yet acted, and no unit is animating; during a move this stays -1.
    if (selectedUnit != null && selectedUnit.hasMoved() && !selectedUnit.acted && animatingUnit == -1) {
      return selectedUnit.type;
    }
    return -1;
  }
  
  public static int findItem(String label) {
    return -1;
  }
  
  // fills the candidate list (candidateCount, getUnit) with the units on the board that are not
  // of the side nor self, at a distance from minRange to range of (x, y); true when there is one
  public static boolean markUnitsInRange(int x, int y, int range, int minRange, Unit self, int side) {
    candidateCount = 0;
    for (int type = 0; type < units.length; type++) {
      Unit unit = units[type];
      // Manhattan distance: (1, 2) to (4, 0) is 5.
      int distance = Math.abs(unit.gridX - x) + Math.abs(unit.gridY - y);
      if (unit.active && unit != self && unit.side != side && distance >= minRange && distance <= range) {
        // candidates is sized to units.length in setup, so it never overflows. Each call
        // overwrites the list, which is why saveState and restoreState exist.
        candidates[candidateCount++] = unit;
      }
    }
    return candidateCount > 0;
  }
  
  public static Unit getUnit(int index) {
    return candidates[index];
  }
  
  // push and pop the candidate list
  public static void saveState() {
    // A copy, so later calls that refill candidates leave it as it was saved.
    Unit[] saved = new Unit[candidateCount];
    System.arraycopy(candidates, 0, saved, 0, candidateCount);
    savedCandidates.addElement(saved);
  }
  
  public static void restoreState() {
    // Calls must pair with saveState: on an empty stack lastElement throws NoSuchElementException.
    Unit[] saved = (Unit[]) savedCandidates.lastElement();
    savedCandidates.removeElementAt(savedCandidates.size() - 1);
    System.arraycopy(saved, 0, candidates, 0, saved.length);
    candidateCount = saved.length;
  }
  
  public static int getAnchorCount() {
    return anchors.length;
  }
  
  public static byte[] getAnchorPosition(int anchor) {
    return anchors[anchor];
  }
  
  public static byte getPathCount(int anchor) {
    return (byte) pathNodes[anchor].length;
  }
  
  public static byte getPathLength(int anchor, int path) {
    return (byte) pathNodes[anchor][path].length;
  }
  
  public static byte[] getPathNodePosition(int anchor, int path, int step) {
    return pathNodes[anchor][path][step];
  }
  
  public static boolean isPathNodeReached(int anchor, int path, int step) {
    return nodeOwners[anchor][path][step] != -1;
  }
  
  public static int getSwitchCount() {
    return switches.length;
  }
  
  // {x, y, ?, state}
  public static byte[] getSwitch(int index) {
    return switches[index];
  }
  
  // the unit's move or animation has ended on (col, row): what it reached there takes effect
  public static void onUnitArrived(int col, int row) {
    // Cleared first, so findActiveUnit can report the unit that just moved.
    animatingUnit = -1;
    LevelScene3D.clearFollowedUnit();
    Unit unit = unitAt(col, row);
    if (unit != null) {
      reachCell(unit);
    }
    cursorX = col;
    cursorY = row;
    cursorMode = 0;
    showMoveRange = showAttackRange = false;
    // The move's range and path are dropped before the meshes rebuild from them.
    clearRange();
    clearPath();
    LevelScene3D.updateRangeMesh();
    LevelScene3D.updatePathMesh();
  }
  
  // command-menu preview: the move range of the unit on the cell
  public static void applyCell(GameCell cell) {
    computeRange(unitAt(cell.col, cell.row));
  }
  
  public static void clearCell(GameCell cell) {
    clearRange();
  }
  
  // command-menu preview: the cells the unit on the cell can attack, from its minimum range to its range
  public static void markCell(GameCell cell) {
    Unit unit = unitAt(cell.col, cell.row);
    // getAccuracy serves as the minimum distance here, as it does in aim.
    markDistance(cell.col, cell.row, unit.getAccuracy(), unit.getRange());
  }
  
  // command-menu preview: the cells within the range of the unit on the cell
  public static void toggleCell(GameCell cell) {
    Unit unit = unitAt(cell.col, cell.row);
    markDistance(cell.col, cell.row, 0, unit.getRange());
  }
  
  // a tap on the map: the first tap moves the cursor there, a tap on the cursor acts as fire
  public static void selectTile(int col, int row) {
    // Taps do nothing during a move or while the computer plays.
    if (animatingUnit != -1 || playerTypes[currentPlayer] != 0) {
      return;
    }
    if (col == cursorX && row == cursorY) {
      fire();
    } else if (cursorMode == 1 || cursorMode == 2 || findActiveUnit() == -1) {
      moveCursor(col - cursorX, row - cursorY);
    }
  }
  
  // the unit view moved on to this unit: the board cursor follows it
  public static void moveTo(Unit unit) {
    cursorX = unit.gridX;
    cursorY = unit.gridY;
  }
  
  public static void drawScore(Graphics graphics, int palette, String left, String right, boolean highlight) {
    int font = highlight ? 4 : 0;
    int height = BitmapFontCache.heights[font] + 8;
    GameScreen.drawPanel(graphics, 0, 0, FontRegistry.screenWidth, height, null, palette);
    BitmapFontCache.drawString(font, graphics, left, 6, 4, Graphics.LEFT | Graphics.TOP);
    BitmapFontCache.drawString(font, graphics, right, FontRegistry.screenWidth - 6, 4, Graphics.RIGHT | Graphics.TOP);
  }
  
  // the unit view's spec panel: name, moves, range, power and defence of GameLogic.currentItem
  public static void drawSpecPanel(Graphics graphics) {
    Unit unit = GameLogic.currentItem;
    String[] lines = {
      GameScreen.strings[nameIds[unit.type]],
      GameScreen.strings[223] + unit.getMaxMoves(),
      GameScreen.strings[224] + unit.getRange(),
      GameScreen.strings[225] + unit.minPower + "-" + unit.maxPower,
      GameScreen.strings[226] + unit.defense
    };
    int lineHeight = BitmapFontCache.heights[0];
    int height = lines.length * lineHeight + 14;
    // A new unit restarts the slide: an offset of height + 24 puts the panel's top at
    // screenHeight, just off the bottom.
    if (unit != trackedUnit) {
      trackedUnit = unit;
      trackOffset = height + 24;
    }
    int y = FontRegistry.screenHeight - height - 24 + trackOffset;
    GameScreen.drawPanel(graphics, 8, y, FontRegistry.screenWidth - 16, height, null, 0);
    for (int i = 0; i < lines.length; i++) {
      BitmapFontCache.drawString(0, graphics, lines[i], 16, y + 7 + i * lineHeight, Graphics.LEFT | Graphics.TOP);
    }
  }
  
  // slides the spec panel in, 1 pixel per 4 ms
  public static void advanceTrack(int delta) {
    // Integer division: a 60 ms tick moves it 15 pixels, and ticks under 4 ms move it none.
    trackOffset = Math.max(0, trackOffset - delta / 4);
  }
  
  // builds the level GameLogic.init named (level index GameLogic.level of campaign
  // GameLogic.campaign) by running its script's commands; keepA is option 0, keepB puts a
  // human on side 1
  public static void setup(boolean keepA, boolean keepB) {
    short[][] commands = GameLogic.loadScript(GameLogic.campaign, GameLogic.level);
    // The tables load once and stay for later levels.
    if (unitStats == null) {
      loadTables();
    }
    options = new int[] {keepA ? 1 : 0};
    playerTypes[0] = 0;
    playerTypes[1] = keepB ? 0 : 1;
    theme = GameLogic.campaign;
    skinIndex = theme;
    entrancePosition = new byte[2];
    exitPosition = new byte[2];
    switches = new byte[0][];
    anchors = new byte[0][];
    chosenSlot[0] = chosenSlot[1] = -1;
    messageIds = new short[commands.length];
    messageCount = 0;
    unitCounts = new int[2];
    unitFlags = new int[2];
    for (int i = 0; i < commands.length; i++) {
      short[] command = commands[i];
      // Order matters: opcode 3 must come before 15 and 17, which write into the map and units it
      // makes. Other opcodes are skipped.
      switch (command[0]) {
        case 3:
          buildBoard(command[1], command[2]);
          break;
        case 15:
          // command[1] is the cell count, at most width * height; the codes follow from
          // command[2].
          for (int cell = 0; cell < command[1]; cell++) {
            tileMap[cell] = (byte) command[2 + cell];
          }
          break;
        // A unit list goes to side 1 once side 0 has units, so after an empty first list the next
        // list goes to side 0 too. Entries are triples from command[2]: a type, then two values
        // for Unit.setup.
        case 17:
          // the first unit list is side 0's, the second side 1's
          int side = unitCounts[0] == 0 ? 0 : 1;
          for (int entry = 2; entry < command.length; entry += 3) {
            Unit unit = units[command[entry]];
            unit.side = (byte) side;
            unit.setup(command[entry + 1], command[entry + 2]);
            // The slot is the unit's order within its side.
            slots[unit.type] = unitCounts[side]++;
            passable[unit.type] = true;
            LevelScene3D.showObject(unit.type);
          }
          break;
        case 18:
          entrancePosition = new byte[] {(byte) command[1], (byte) command[2]};
          break;
        case 19:
          exitPosition = new byte[] {(byte) command[1], (byte) command[2]};
          break;
        case 21:
          // Four values a switch, from command[2].
          switches = new byte[command[1]][4];
          for (int entry = 0; entry < switches.length; entry++) {
            for (int value = 0; value < 4; value++) {
              switches[entry][value] = (byte) command[2 + entry * 4 + value];
            }
          }
          break;
        case 7:
          readAnchors(command);
          break;
        case 16:
          // messageIds has one place for each command, so it cannot overflow.
          messageIds[messageCount++] = command[1];
          break;
      }
    }
    // Rows are as long as the bigger side; the smaller side's row ends in nulls, which nextUnit,
    // beginTurn and playComputer skip.
    unitCount = Math.max(unitCounts[0], unitCounts[1]);
    unitGrid = new Unit[2][unitCount];
    for (int type = 0; type < units.length; type++) {
      if (units[type].active) {
        unitGrid[units[type].side][slots[type]] = units[type];
      }
    }
    damageTexts = new String[units.length];
    damageTimers = new int[units.length];
    damageOffsets = new int[units.length];
    unitEffects = new int[0][4];
    candidates = new Unit[units.length];
    activeUnits = new Unit[units.length];
    frameCounter = 0;
    counters[0] = counters[1] = 0;
    targets = null;
    computerTarget = null;
    battle = false;
  }
  
  // begins play: side 0 to move, the cursor on its first unit, the script's texts still to show
  public static void start() {
    currentPlayer = 0;
    unitIndex = currentPlayer;
    phase = 0;
    subPhase = 0;
    cursorMode = 0;
    hoverIndex = -1;
    animatingUnit = -1;
    selectedUnit = focusUnit = targetUnit = null;
    showMoveRange = showAttackRange = showTargetRange = showSpecialRange = false;
    // Side 0 must have a unit in slot 0; beginTurn then moves the cursor to its first active unit.
    cursorX = unitGrid[currentPlayer][0].gridX;
    cursorY = unitGrid[currentPlayer][0].gridY;
    messageIndex = 0;
    // The panel starts below the screen.
    panelY = FontRegistry.screenHeight;
    visible = true;
    loopActive = true;
    animating = true;
    // Old touch areas go first, so only the board area remains.
    GameScreen.clearTouchAreas();
    addBoardArea();
    beginTurn();
  }
  
  // taps on the board (touch area kind 2) go to selectTile
  public static void addBoardArea() {
    Region board = new Region((byte) 2);
    board.width = FontRegistry.screenWidth;
    board.height = FontRegistry.screenHeight;
    GameScreen.addTouchArea(board);
  }
  
  // the level has ended (GameLogic.startTransition): play stops
  public static void finish() {
    // Phase 7 keeps handleInput from playing the computer's turn and resume from starting a second
    // transition.
    phase = 7;
    subPhase = 0;
    deselect();
    // A level of the first two campaigns that side 0 won, with units left and none on side 1, is
    // recorded in the save slot: the ticks of play (the fewest kept), the units left (the most
    // kept) and the units lost (the fewest kept). It opens the next level; the last level of the
    // first campaign opens the second (visited), the last of the second the skirmish (completed).
    int[] left = unitsLeft();
    int campaign = GameLogic.campaign;
    int level = GameLogic.level;
    // Only a clean win counts: side 0 has units left and side 1 has none.
    if (campaign < 2 && left[0] > 0 && left[1] == 0) {
      GameProgress progress = GameScreen.currentSlot();
      progress.recordResult(campaign, level, GameLogic.stepCount, left[0], unitCounts[0] - left[0]);
      if (campaign == 0 && level + 1 < GameLogic.getKeyCountA()) {
        progress.lastLevel = Math.max(progress.lastLevel, level + 1);
      } else if (campaign == 0) {
        progress.visited = true;
      } else if (level + 1 < GameLogic.getKeyCountB()) {
        progress.lastStage = Math.max(progress.lastStage, level + 1);
      } else {
        progress.completed = true;
      }
      GameScreen.saveCurrentSlot();
    }
  }
  
  // back on the board after the battle scene or the unit view: a unit whose morale is gone leaves
  // the board, and the level ends when a side has no unit left
  public static void resume() {
    for (int type = 0; type < units.length; type++) {
      Unit unit = units[type];
      // Only active units are released, so a unit leaves the board once.
      if (unit.active && unit.morale == 0) {
        unit.release();
        // Released units no longer count as passable.
        passable[type] = false;
        // its model gives way to a flat wreck where it stood
        targetUnit = unit;
        // Each removed unit is set as targetUnit before the update, so with several only the last
        // one stays there.
        LevelScene3D.updateHiddenObjects();
      }
    }
    if (battle) {
      battle = false;
      // The attacker's selection ends only after a battle, not after the unit view.
      deselect();
    }
    int[] left = unitsLeft();
    // 196 when both sides are empty, 195 when only side 0 is, 194 when only side 1 is.
    if (phase != 7 && (left[0] == 0 || left[1] == 0)) {
      GameLogic.startTransition(left[0] == 0 ? (left[1] == 0 ? 196 : 195) : 194);
    }
  }
  
  public static void updateView() {
    LevelScene3D.updateRangeMesh();
    LevelScene3D.updatePathMesh();
  }
  
  public static void centerOn(int col, int row) {
    cursorX = col;
    cursorY = row;
  }
  
  public static void updateLabels() {
  }
  
  // a command-menu entry (GameLogic.isEnabled); true returns to the board
  public static boolean runAction(int action) {
    Unit unit = focusUnit;
    switch (action) {
      case 0: // transform: the unit's action ends in its other form
        unit.toggleForm();
        unit.markActed();
        deselect();
        break;
      case 2: // attack: aim at a unit in range
        aim(unit);
        break;
      case 8: // unit info, the board behind it as before the menu opened
        GameLogic.startItems();
        GameLogic.startItem(unit);
        break;
      case 9: // next unit: the next one of the side that can still act
        Unit next = nextUnit(unit);
        deselect();
        select(next);
        break;
      case 12: // end turn
        endTurn();
        break;
      case 3: // move
        select(unit);
        break;
      case 10: // undo the move
        // The move is undone before resetTurn and select, so the range is computed from the
        // restored cell.
        unit.restoreState();
        unit.resetTurn();
        select(unit);
        break;
      case 13: // wait: the unit's action ends where it stands
        unit.markActed();
        deselect();
        break;
      case 14: // cancel the selection
        deselect();
        break;
    }
    // Always true: every action returns to the board.
    return true;
  }
  
  // runs every tick in board state: the moving unit, the script's texts, then the keys
  public static void handleInput(int delta) {
    // A moving unit takes the whole tick: no texts or keys until it arrives.
    if (animatingUnit != -1) {
      Unit unit = units[animatingUnit];
      if (unit.isMoving()) {
        unit.updateMove(delta);
        if (!unit.isMoving()) {
          // onUnitArrived runs first, so the arrival takes effect before the computer's unit
          // attacks from its new cell.
          onUnitArrived(unit.gridX, unit.gridY);
          if (playerTypes[currentPlayer] != 0) {
            computerAct(unit);
          }
        }
      }
    } else if (messageIndex < messageCount) {
      // One text a tick; all of them show before any keys are read.
      GameLogic.showMessage(GameScreen.strings[messageIds[messageIndex++]]);
    } else if (GameScreen.screenState == 100 && playerTypes[currentPlayer] == 0) {
      readKeys();
    } else if (GameScreen.screenState == 100 && phase != 7) {
      playComputer(delta);
    }
    updateMarker();
    // damage texts rise 20 pixels a second while they show
    for (int type = 0; type < damageTimers.length; type++) {
      if (damageTimers[type] > 0) {
        damageTimers[type] -= delta;
        // 16.16 fixed point at delta / 50 pixels a millisecond, 20 a second: a 60 ms tick adds
        // 78643, about 1.2 pixels.
        damageOffsets[type] += (delta << 16) / 50;
      }
    }
  }
  
  public static void draw(Graphics graphics) {
    // the 3D board first, one 60 ms tick a frame; the 2D parts go over it
    LevelScene3D.update(60);
    LevelScene3D.render(graphics);
  }
  
  // the tables of pak 1: terrain.bin, unit_stats.bin (two rows a type, one a variant) and
  // unit_types.bin (rows attackRange, hitPoints, nameIds); all read as DataLoader.readByteArrays
  private static void loadTables() {
    DataLoader.load("terrain.bin");
    byte[][] rows = readTable("unit_stats.bin");
    // Two rows a type; an odd last row is ignored.
    unitStats = new byte[rows.length / 2][][];
    for (int type = 0; type < unitStats.length; type++) {
      unitStats[type] = new byte[][] {rows[type * 2], rows[type * 2 + 1]};
    }
    rows = readTable("unit_types.bin");
    attackRange = new int[unitStats.length];
    hitPoints = new int[unitStats.length];
    nameIds = new short[unitStats.length];
    hasStats = new boolean[unitStats.length];
    for (int type = 0; type < unitStats.length; type++) {
      attackRange[type] = rows[0][type];
      hitPoints[type] = rows[1][type];
      // Read unsigned, so ids run 0..255.
      nameIds[type] = (short) (rows[2][type] & 255);
      // variant 1 has stats when it has power
      hasStats[type] = unitStats[type][1][3] > 0;
    }
  }
  
  private static byte[][] readTable(String name) {
    try {
      // Any failure gives null.
      return DataLoader.readByteArrays(new DataInputStream(new ByteArrayInputStream(PakResources.loadResourceByName(name))));
    } catch (Exception e) {
      return null;
    }
  }
  
  // opcode 3: the board and all unit types, off the board until a unit list places them
  private static void buildBoard(int width, int height) {
    mapWidth = width;
    mapHeight = height;
    tileMap = new byte[width * height];
    // rangeGrid is indexed [col][row], while cellRules is [row][col].
    rangeGrid = new byte[width][height];
    // One entry a cell: a path never covers more than width * height - 1 cells, so the -1 after it
    // always fits.
    movePath = new byte[width * height][2];
    pathStart = new byte[2];
    cellRules = new byte[height][width][4];
    selectedCell = new GameCell();
    // One Unit a type, at the type's index.
    units = new Unit[unitStats.length];
    slots = new int[units.length];
    passable = new boolean[units.length];
    for (int type = 0; type < units.length; type++) {
      units[type] = Unit.create(type);
    }
    clearRange();
    clearPath();
  }
  
  // opcode 7: anchorCount, then per anchor x, y, pathCount, and per path nodeCount, nodeCount x (x, y)
  private static void readAnchors(short[] command) {
    anchors = new byte[command[1]][];
    pathNodes = new byte[anchors.length][][][];
    anchorOwners = new byte[anchors.length];
    nodeOwners = new byte[anchors.length][][];
    int next = 2;
    for (int anchor = 0; anchor < anchors.length; anchor++) {
      anchors[anchor] = new byte[] {(byte) command[next], (byte) command[next + 1]};
      anchorOwners[anchor] = -1;
      pathNodes[anchor] = new byte[command[next + 2]][][];
      nodeOwners[anchor] = new byte[pathNodes[anchor].length][];
      next += 3;
      for (int path = 0; path < pathNodes[anchor].length; path++) {
        pathNodes[anchor][path] = new byte[command[next++]][];
        nodeOwners[anchor][path] = new byte[pathNodes[anchor][path].length];
        for (int step = 0; step < pathNodes[anchor][path].length; step++) {
          pathNodes[anchor][path][step] = new byte[] {(byte) command[next], (byte) command[next + 1]};
          nodeOwners[anchor][path][step] = -1;
          next += 2;
        }
      }
    }
  }
  
  private static Unit unitAt(int col, int row) {
    for (int type = 0; type < units.length; type++) {
      // The first active unit on the cell; inactive ones are ignored.
      if (units[type].active && units[type].gridX == col && units[type].gridY == row) {
        return units[type];
      }
    }
    return null;
  }
  
  // one key a tick: arrows move the cursor, fire selects or confirms, back cancels or undoes
  private static void readKeys() {
    // Key flags are checked in priority order, and only the first one set acts this tick.
    if (cursorMode == 0 && findActiveUnit() != -1) {
      // a moved unit waits: fire opens its commands, back undoes the move
      if (GameScreen.testKeyFlag(16) || GameScreen.testKeyFlag(64)) {
        fire();
      } else if (GameScreen.testKeyFlag(128)) {
        focusUnit = selectedUnit;
        runAction(10);
      }
    } else if (GameScreen.testKeyFlag(1)) {
      moveCursor(0, -1);
    } else if (GameScreen.testKeyFlag(2)) {
      moveCursor(0, 1);
    } else if (GameScreen.testKeyFlag(4)) {
      moveCursor(-1, 0);
    } else if (GameScreen.testKeyFlag(8)) {
      moveCursor(1, 0);
    } else if (GameScreen.testKeyFlag(16)) {
      fire();
    } else if (showMoveRange && cursorMode != 0 && GameScreen.testKeyFlag(128)) {
      deselect();
    } else if (cursorMode == 2 && GameScreen.testKeyFlag(128)) {
      cancelAim();
    } else if (cursorMode == 0 && GameScreen.testKeyFlag(128)) {
      // the menu key (the right soft key, hint 6) pauses play in the options menu
      GameLogic.onIdle();
    } else if (GameScreen.testKeyFlag(8192) && unitAt(cursorX, cursorY) != null) {
      // # shows the unit on the cursor in the unit view (help text 49)
      GameLogic.startItem(unitAt(cursorX, cursorY));
    }
    Unit hovered = unitAt(cursorX, cursorY);
    hoverIndex = hovered == null ? -1 : hovered.type;
  }
  
  private static void moveCursor(int dx, int dy) {
    int col = cursorX + dx;
    int row = cursorY + dy;
    // Moves off the board are ignored.
    if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
      return;
    }
    cursorX = col;
    cursorY = row;
    if (showMoveRange && cursorMode != 0) {
      clearPath();
      // A path is built only to a reachable empty cell; otherwise movePath stays cleared and the
      // mode falls back to 1.
      if (rangeGrid[col][row] >= 0 && unitAt(col, row) == null) {
        buildPath(col, row);
      }
      // the view draws a path in mode 2 with showAttackRange, and colours the range by the flags
      cursorMode = movePath[0][0] == -1 ? 1 : 2;
      showAttackRange = cursorMode == 2;
      LevelScene3D.updateRangeMesh();
      LevelScene3D.updatePathMesh();
    }
  }
  
  // fire on the cursor: select an own unit that can still act, move the selected one, or open
  // the command menu (of a moved unit, of the selected one on its own cell, or of none)
  private static void fire() {
    Unit unit = unitAt(cursorX, cursorY);
    // While aiming, fire attacks only a listed target; anywhere else it does nothing.
    if (cursorMode == 2 && !showMoveRange) {
      if (unit != null && isAmong(unit, targets, targets.length)) {
        attack(selectedUnit, unit);
      }
    } else if (cursorMode == 0 && findActiveUnit() != -1) {
      openCommands(selectedUnit);
    } else if (cursorMode == 0) {
      if (unit != null && unit.side == currentPlayer && !unit.acted) {
        select(unit);
      } else {
        openCommands(unit);
      }
    } else if (unit == selectedUnit) {
      openCommands(unit);
    } else if (unit == null && rangeGrid[cursorX][cursorY] >= 0) {
      unit = selectedUnit;
      unit.startMove(cursorX, cursorY, rangeGrid, movePath);
      animatingUnit = unit.type;
      LevelScene3D.setFollowedUnit(unit);
    }
  }
  
  // the unit is selected to move: its range shows, and the path follows the cursor
  private static void select(Unit unit) {
    selectedUnit = focusUnit = unit;
    cursorX = unit.gridX;
    cursorY = unit.gridY;
    cursorMode = 1;
    pathStart[0] = unit.gridX;
    pathStart[1] = unit.gridY;
    computeRange(unit);
    clearPath();
    showMoveRange = true;
    showAttackRange = false;
    LevelScene3D.updateRangeMesh();
    LevelScene3D.updatePathMesh();
  }
  
  private static void deselect() {
    selectedUnit = focusUnit = null;
    cursorMode = 0;
    showMoveRange = showAttackRange = showSpecialRange = false;
    clearRange();
    clearPath();
    LevelScene3D.updateRangeMesh();
    LevelScene3D.updatePathMesh();
  }
  
  // the command menu for the unit (null: none), with what it can do now
  private static void openCommands(Unit unit) {
    focusUnit = unit;
    selectedCell.col = cursorX;
    selectedCell.row = cursorY;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        // {tile code, side of the unit there, its type, moves it can still make this turn}
        Unit there = unitAt(col, row);
        byte[] rule = cellRules[row][col];
        rule[0] = tileMap[row * mapWidth + col];
        rule[1] = there == null ? -1 : there.side;
        rule[2] = there == null ? -1 : there.type;
        // 0 where no own unit there can still move.
        rule[3] = there == null || there.side != currentPlayer || there.acted || there.done ? 0 : there.remainingMoves();
      }
    }
    // an own unit that has not acted can move while it has moves, attack a unit in range, change
    // form, wait, or give way to the next unit; any unit can be viewed
    boolean own = unit != null && unit.side == currentPlayer && !unit.acted;
    boolean canMove = own && !unit.done && unit.remainingMoves() > 0;
    boolean canAttack = own && unit.tryAttack();
    GameLogic.updateOptions(own, own, canMove, canAttack, false, false, unit != null, own && nextUnit(unit) != unit, false, getCurrentUnit() != null);
  }
  
  // the next unit of the side to play after this one (in slot order) that has not acted, or
  // this one when there is no other
  private static Unit nextUnit(Unit unit) {
    int slot = findSlot(unit.type);
    for (int step = 1; step <= unitCount; step++) {
      // The modulo wraps past the last slot, and step unitCount comes back to the unit itself.
      Unit next = unitGrid[currentPlayer][(slot + step) % unitCount];
      if (next != null && next.active && !next.acted) {
        return next;
      }
    }
    return unit;
  }
  
  // Attack from the command menu: the cells in the unit's range show, and the cursor goes to
  // the first unit it can attack; fire on one attacks it, back returns to the unit
  private static void aim(Unit unit) {
    unit.tryAttack();
    targets = new Unit[candidateCount];
    // targets keeps the candidate list as it stands after tryAttack, before later calls refill it.
    System.arraycopy(candidates, 0, targets, 0, candidateCount);
    selectedUnit = unit;
    pathStart[0] = unit.gridX;
    pathStart[1] = unit.gridY;
    markDistance(unit.gridX, unit.gridY, unit.getAccuracy(), unit.getRange());
    clearPath();
    cursorMode = 2;
    showMoveRange = showSpecialRange = false;
    showAttackRange = true;
    // openCommands offers attack only when tryAttack succeeds, so targets has at least one entry.
    cursorX = targets[0].gridX;
    cursorY = targets[0].gridY;
    LevelScene3D.updateRangeMesh();
    LevelScene3D.updatePathMesh();
  }
  
  
  /**
   * Backs out of aiming: a moved unit goes back to waiting for its command, an unmoved one to
   * choosing its move.
   */
  private static void cancelAim() {
    Unit unit = selectedUnit;
    showAttackRange = false;
    if (unit.hasMoved()) {
      cursorMode = 0;
      cursorX = unit.gridX;
      cursorY = unit.gridY;
      clearRange();
      LevelScene3D.updateRangeMesh();
    } else {
      select(unit);
    }
  }
  
  // The attacker hits the target by Unit's rules (planAttack, then scoreDamage); a target that
  // survives and has the attacker in its own range strikes back if it can counter. The battle
  // scene shows both, and resume takes away a unit whose morale is gone.
  public static void attack(Unit attacker, Unit target) {
    // Morale before the fight, for the battle scene.
    int attackerMorale = attacker.morale;
    int targetMorale = target.morale;
    frameCounter = 0;
    attacker.planAttack(target);
    int damage = attacker.scoreDamage(target);
    // -1 means no counter; hasMoreRounds follows from it.
    int counter = -1;
    // The target strikes back only if it survived, can counter, and the attacker is in its range;
    // the checks short-circuit, so isAmong reads candidates as they stand after target.attackUnit.
    if (target.morale > 0 && target.canCounter() && target.attackUnit(attacker) && isAmong(attacker, candidates, candidateCount)) {
      target.planAttack(attacker);
      counter = target.scoreDamage(attacker);
    }
    attacker.markActed();
    showDamage(target, damage);
    if (counter != -1) {
      showDamage(attacker, counter);
    }
    selectedUnit = attacker;
    targetUnit = target;
    battle = true;
    cursorX = target.gridX;
    cursorY = target.gridY;
    showAttackRange = showMoveRange = false;
    cursorMode = 0;
    clearRange();
    clearPath();
    // the battle scene: the attacker on the left strikes first
    GameLogic.setComparison(attacker, target, true, false, 0, 0, attacker.step, target.step, false, false);
    GameLogic.leftScore = attackerMorale;
    GameLogic.rightScore = targetMorale;
    GameLogic.leftRound = damage;
    GameLogic.rightRound = counter;
    GameLogic.isSingle = true;
    GameLogic.hasMoreRounds = counter != -1;
    GameLogic.isFinalRound = target.morale == 0;
    GameLogic.leftWon = attacker.morale == 0;
    Sprite.levelLoading = true;
    GameScene.reset();
    GameLogic.state = 1;
    Sprite.levelLoading = false;
  }
  
  // the active units of each side
  private static int[] unitsLeft() {
    int[] left = new int[2];
    for (int type = 0; type < units.length; type++) {
      if (units[type].active) {
        left[units[type].side]++;
      }
    }
    return left;
  }
  
  // whether the unit is among the first count of the list
  private static boolean isAmong(Unit unit, Unit[] list, int count) {
    for (int index = 0; index < count; index++) {
      if (list[index] == unit) {
        return true;
      }
    }
    return false;
  }
  
  private static void showDamage(Unit unit, int damage) {
    damageTexts[unit.type] = "-" + damage;
    // 1500 ms of rising text, about 30 pixels.
    damageTimers[unit.type] = 1500;
    damageOffsets[unit.type] = 0;
  }
  
  // the side to play passes its turn to the other
  private static void endTurn() {
    deselect();
    currentPlayer = 1 - currentPlayer;
    beginTurn();
  }
  
  // the side to play gets its units back and counts a turn; the cursor goes to its first unit
  private static void beginTurn() {
    counters[currentPlayer]++;
    unitIndex = currentPlayer;
    // Runs backwards, so the cursor ends on the active unit with the lowest slot.
    for (int slot = unitCount - 1; slot >= 0; slot--) {
      Unit unit = unitGrid[currentPlayer][slot];
      if (unit != null && unit.active) {
        unit.resetTurn();
        cursorX = unit.gridX;
        cursorY = unit.gridY;
      }
    }
    // the computer's turn is phase 3 (its hint shows), a busy sub-phase
    boolean computer = playerTypes[currentPlayer] != 0;
    phase = computer ? 3 : 0;
    subPhase = computer ? 1 : 0;
    // The first computer unit plays 500 ms after the turn begins, the rest 400 ms apart.
    computerDelay = 500;
  }
  
  // The computer side plays one unit at a time: the first that has not acted moves toward and
  // attacks a unit of the other side; when all have acted, its turn ends.
  private static void playComputer(int delta) {
    // The delay counts down across ticks; nothing happens until it runs out.
    if ((computerDelay -= delta) > 0) {
      return;
    }
    computerDelay = 400;
    for (int slot = 0; slot < unitCount; slot++) {
      Unit unit = unitGrid[currentPlayer][slot];
      if (unit != null && unit.active && !unit.acted) {
        planMove(unit);
        return;
      }
    }
    // Ends the turn only when no unit of the side is left to act.
    endTurn();
  }
  
  // Of the cells the unit can reach, the one from which it can do the most damage (tried with
  // planAttack and scoreDamage, the morale given back), else the one nearest to a unit of the
  // other side; it moves there, then attacks (computerAct).
  private static void planMove(Unit unit) {
    // select computes the range and sets pathStart, which buildPath below needs.
    select(unit);
    int startX = unit.gridX;
    int startY = unit.gridY;
    int bestX = startX;
    int bestY = startY;
    int bestDamage = -1;
    // Starting from the current distance, the unit moves only to get strictly closer; with no
    // enemy left it is Integer.MAX_VALUE.
    int bestDistance = nearestEnemy(unit);
    computerTarget = null;
    for (int col = 0; col < mapWidth; col++) {
      for (int row = 0; row < mapHeight; row++) {
        // Unreachable cells and cells of other units are skipped; the unit's own cell is tried.
        if (rangeGrid[col][row] < 0 || unitAt(col, row) != null && unitAt(col, row) != unit) {
          continue;
        }
        // The unit is put on each cell to test it and put back after the loop, before the move.
        unit.gridX = (byte) col;
        unit.gridY = (byte) row;
        if (unit.tryAttack()) {
          for (int index = 0; index < candidateCount; index++) {
            Unit target = candidates[index];
            int damage = tryDamage(unit, target);
            // Strictly greater, so on a tie the first cell in the scan (by column, then row) wins;
            // an attack doing 0 still beats no attack.
            if (damage > bestDamage) {
              bestDamage = damage;
              computerTarget = target;
              bestX = col;
              bestY = row;
            }
          }
        } else if (computerTarget == null && nearestEnemy(unit) < bestDistance) {
          bestDistance = nearestEnemy(unit);
          bestX = col;
          bestY = row;
        }
      }
    }
    unit.gridX = (byte) startX;
    unit.gridY = (byte) startY;
    if (bestX != startX || bestY != startY) {
      buildPath(bestX, bestY);
      unit.startMove(bestX, bestY, rangeGrid, movePath);
      animatingUnit = unit.type;
      LevelScene3D.setFollowedUnit(unit);
    } else {
      computerAct(unit);
    }
  }
  
  // the damage the unit would do to the target now; the target's morale is given back
  private static int tryDamage(Unit unit, Unit target) {
    // Only morale, waitTime and moveDelay are put back.
    byte morale = target.morale;
    int waitTime = target.waitTime;
    int moveDelay = target.moveDelay;
    frameCounter = 0;
    unit.planAttack(target);
    int damage = unit.scoreDamage(target);
    target.morale = morale;
    target.waitTime = waitTime;
    target.moveDelay = moveDelay;
    return damage;
  }
  
  // the computer's unit has arrived: it attacks its target if it still can, else it waits
  private static void computerAct(Unit unit) {
    // Checked again on arrival: the target may be gone, or out of range from where the unit
    // stopped.
    if (computerTarget != null && computerTarget.active && unit.tryAttack() && isAmong(computerTarget, candidates, candidateCount)) {
      attack(unit, computerTarget);
    } else {
      unit.markActed();
      deselect();
    }
    computerTarget = null;
  }
  
  // the distance from the unit to the nearest unit of the other side
  private static int nearestEnemy(Unit unit) {
    int nearest = Integer.MAX_VALUE;
    for (int type = 0; type < units.length; type++) {
      if (units[type].active && units[type].side != unit.side) {
        nearest = Math.min(nearest, Math.abs(units[type].gridX - unit.gridX) + Math.abs(units[type].gridY - unit.gridY));
      }
    }
    return nearest;
  }
  
  // rangeGrid: the moves the unit has left on each cell it can reach this turn, -1 elsewhere.
  // Each step costs the terrain's move cost for the unit (flying or not); a cost of 0 and any
  // other unit block the way.
  private static void computeRange(Unit unit) {
    clearRange();
    // A unit marked done gets 0 moves, so it cannot leave its cell.
    rangeGrid[unit.gridX][unit.gridY] = unit.done ? 0 : unit.remainingMoves();
    // Repeats full scans until nothing improves; values only grow, so it ends.
    for (boolean changed = true; changed;) {
      changed = false;
      for (int col = 0; col < mapWidth; col++) {
        for (int row = 0; row < mapHeight; row++) {
          // Cells with no moves left spread no further.
          for (int step = 0; step < 4 && rangeGrid[col][row] > 0; step++) {
            int x = col + STEP_X[step];
            int y = row + STEP_Y[step];
            if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
              continue;
            }
            int cost = moveCost(unit, x, y);
            // Only a better remaining count is written, and another unit's cell blocks. With 3
            // moves left and a cost of 2, the neighbour gets 1.
            if (cost > 0 && rangeGrid[col][row] - cost > rangeGrid[x][y] && unitAt(x, y) == null) {
              rangeGrid[x][y] = (byte) (rangeGrid[col][row] - cost);
              changed = true;
            }
          }
        }
      }
    }
  }
  
  private static int moveCost(Unit unit, int col, int row) {
    // Read unsigned; a code past the terrain table's rows costs 0 and blocks.
    int terrain = terrainAt(col, row) & 255;
    if (terrain >= DataLoader.terrain.length) {
      return 0;
    }
    return terrainValue(terrain, unit.isFlying() ? 2 : 0);
  }
  
  // movePath: the cells from the step after pathStart to (col, row), then -1, walking back along
  // rangeGrid to the neighbour the cheapest way came from
  private static void buildPath(int col, int row) {
    int length = 0;
    // Cells are packed as col << 8 | row, so coordinates must stay under 256. This pass only
    // counts the steps back to pathStart.
    for (int cell = col << 8 | row; cell != (pathStart[0] << 8 | pathStart[1]); length++) {
      cell = previousCell(cell >> 8, cell & 255);
    }
    int cell = col << 8 | row;
    // Filled from the end back; movePath[length] keeps the -1 that clearPath wrote.
    for (int step = length - 1; step >= 0; step--) {
      movePath[step][0] = (byte) (cell >> 8);
      movePath[step][1] = (byte) (cell & 255);
      cell = previousCell(cell >> 8, cell & 255);
    }
  }
  
  private static int previousCell(int col, int row) {
    // The cost of entering this cell: the neighbour with exactly that many more moves left is
    // where the way came from. With 3 left there and a cost of 2, this cell holds 1.
    int cost = moveCost(selectedUnit, col, row);
    for (int step = 0; step < 4; step++) {
      int x = col + STEP_X[step];
      int y = row + STEP_Y[step];
      // On a tie, the first neighbour in up, down, left, right order wins.
      if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && rangeGrid[x][y] - cost == rangeGrid[col][row]) {
        return x << 8 | y;
      }
    }
    return -1;
  }
  
  // rangeGrid: 0 on the cells at a distance from minimum to maximum of (col, row), -1 elsewhere
  private static void markDistance(int col, int row, int minimum, int maximum) {
    for (int x = 0; x < mapWidth; x++) {
      for (int y = 0; y < mapHeight; y++) {
        int distance = Math.abs(x - col) + Math.abs(y - row);
        rangeGrid[x][y] = (byte) (distance >= minimum && distance <= maximum ? 0 : -1);
      }
    }
  }
  
  private static void clearRange() {
    for (int col = 0; col < mapWidth; col++) {
      for (int row = 0; row < mapHeight; row++) {
        rangeGrid[col][row] = -1;
      }
    }
  }
  
  private static void clearPath() {
    for (int step = 0; step < movePath.length; step++) {
      movePath[step][0] = movePath[step][1] = -1;
    }
  }
  
  // the unit stopped on its cell: a switch there is pressed, an anchor or path node there
  // passes to its side
  private static void reachCell(Unit unit) {
    for (int index = 0; index < switches.length; index++) {
      // A state other than 0 is unpressed; a switch is pressed once and stays so.
      if (switches[index][0] == unit.gridX && switches[index][1] == unit.gridY && switches[index][3] != 0) {
        switches[index][3] = 0;
        LevelScene3D.placeSwitches();
      }
    }
    for (int anchor = 0; anchor < anchors.length; anchor++) {
      // The scene is updated only when the owner changes.
      if (anchors[anchor][0] == unit.gridX && anchors[anchor][1] == unit.gridY && anchorOwners[anchor] != unit.side) {
        anchorOwners[anchor] = unit.side;
        LevelScene3D.setPathState(anchor, unit.side);
      }
      for (int path = 0; path < pathNodes[anchor].length; path++) {
        for (int step = 0; step < pathNodes[anchor][path].length; step++) {
          byte[] node = pathNodes[anchor][path][step];
          if (node[0] == unit.gridX && node[1] == unit.gridY && nodeOwners[anchor][path][step] != unit.side) {
            nodeOwners[anchor][path][step] = unit.side;
            LevelScene3D.setPathNodeState(anchor, path, step, unit.side);
          }
        }
      }
    }
  }
  
  // the HUD marker: on the moving unit during a move, else on the cursor
  private static void updateMarker() {
    Unit unit = animatingUnit == -1 ? null : units[animatingUnit];
    markerTileX = unit == null ? cursorX : unit.gridX;
    markerTileY = unit == null ? cursorY : unit.gridY;
    markerOffsetX = unit == null ? 0 : unit.offsetX;
    markerOffsetY = unit == null ? 0 : unit.offsetY;
  }
}
