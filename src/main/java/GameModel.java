import javax.microedition.lcdui.Graphics;

/**
 * The board model: map, units, cursor, selection and turn state, as static fields. For now it
 * only declares what its callers use; the bodies are placeholders.
 */
public class GameModel {
  // map: tileset theme, size and cell codes (row * width + column, 255 = empty)
  public static int theme;
  public static int mapWidth, mapHeight;
  public static byte[] tileMap;
  public static byte[] entrancePosition, exitPosition;
  public static int markerTileX, markerTileY, markerOffsetX, markerOffsetY;
  public static int panelY;
  
  // tables per unit type; lists3[type][variant][column]
  public static byte[][][] lists3;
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
  
  // cursor, selection and paths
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
  
  public static int getBoardArea() {
    return mapWidth * mapHeight;
  }
  
  public static byte terrainAt(int col, int row) {
    return 0;
  }
  
  public static int terrainValue(int terrain, int column) {
    return 0;
  }
  
  public static int findSlot(int type) {
    return 0;
  }
  
  // true when the unit is present and usable; accepts null
  public static boolean isDisabled(Unit unit) {
    return false;
  }
  
  public static Unit getCurrentUnit() {
    return null;
  }
  
  public static int findActiveUnit() {
    return -1;
  }
  
  public static int findItem(String label) {
    return -1;
  }
  
  // fills the candidate list (candidateCount, getUnit)
  public static boolean markUnitsInRange(int x, int y, int range, int minRange, Unit self, int side) {
    return false;
  }
  
  public static Unit getUnit(int index) {
    return null;
  }
  
  // push and pop the candidate list
  public static void saveState() {
  }
  
  public static void restoreState() {
  }
  
  public static int getAnchorCount() {
    return 0;
  }
  
  public static byte[] getAnchorPosition(int anchor) {
    return null;
  }
  
  public static byte getPathCount(int anchor) {
    return 0;
  }
  
  public static byte getPathLength(int anchor, int path) {
    return 0;
  }
  
  public static byte[] getPathNodePosition(int anchor, int path, int step) {
    return null;
  }
  
  public static boolean isPathNodeReached(int anchor, int path, int step) {
    return false;
  }
  
  public static int getSwitchCount() {
    return 0;
  }
  
  // {x, y, ?, state}
  public static byte[] getSwitch(int index) {
    return null;
  }
  
  public static void onUnitArrived(int col, int row) {
  }
  
  public static void applyCell(GameCell cell) {
  }
  
  public static void clearCell(GameCell cell) {
  }
  
  public static void markCell(GameCell cell) {
  }
  
  public static void toggleCell(GameCell cell) {
  }
  
  public static void selectTile(int col, int row) {
  }
  
  public static void moveTo(Unit unit) {
  }
  
  public static void drawScore(Graphics graphics, int palette, String left, String right, boolean highlight) {
  }
  
  public static void drawMap(Graphics graphics) {
  }
  
  public static void advanceTrack(int delta) {
  }
  
  public static void setup(boolean keepA, boolean keepB) {
  }
  
  public static void start() {
  }
  
  public static void finish() {
  }
  
  public static void resume() {
  }
  
  public static void updateView() {
  }
  
  public static void centerOn(int col, int row) {
  }
  
  public static void updateLabels() {
  }
  
  public static boolean runAction(int action) {
    return false;
  }
  
  public static void handleInput(int delta) {
  }
  
  public static void draw(Graphics graphics) {
  }
}
