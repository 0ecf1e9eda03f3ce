/*
 * Builds and draws the 3D board of a level and keeps it animated: load reads the theme's tile data
 * and turns GameModel's tile map into chunked terrain meshes, water quads, edge markers, range and
 * path overlays, unit models and path-node sprites, and unload disposes of them again. Each frame
 * the caller runs update, which eases the camera toward the cursor or a followed unit, advances
 * every model and animation, and re-sorts the shared draw order by depth; render then draws the
 * backdrop, the visible terrain chunks and every draw-order entry from back to front. All state is
 * static, so one board exists at a time. The drawOrder entry ids index one flat range: unit
 * models, then anchor sprites, path-node sprites, path connector shapes and the four button
 * models. updateObjects, initDrawOrder, sortByDepth and render all rely on that layout.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public class LevelScene3D {
    /**
     * Created by load and set to null by unload, so a non-null camera is how load detects a board
     * still in place.
     */
    public static ViewCamera camera;

    /**
     * Lower and upper bounds for the camera target's z, from computeViewBounds. layoutRange clamps
     * to them so the screen rows used in that computation keep seeing the map.
     */
    private static float scrollMinZ;
    private static float scrollMaxZ;
    /**
     * Half-widths of ground seen along the top and the bottom limit rays of the screen. viewRangeX
     * drives chunk culling and the margin size, and viewRangeY the x clamp of the camera target.
     */
    private static int viewRangeX;
    private static int viewRangeY;
    /**
     * Current eye position. moveCamera eases it toward a goal and hands it to the ViewCamera.
     */
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    /**
     * Current look-at point, eased by moveTarget. render's backdrop scroll and screenToTile read
     * it, not the eye position.
     */
    private static int targetX;
    private static int targetY;
    private static int targetZ;
    /**
     * Five bytes per tile value of the map: four face codes, index 0 the top, 1 the face at z+32,
     * 2 the face at x, 3 the face at x+32, then the height in steps of 32 units.
     */
    private static byte[] tileCodes;
    /**
     * Number of tile entries in tileCodes. A face code at or above it refers to a pair in
     * tileSubdata rather than to a single code.
     */
    private static int tileCodeCount;
    /**
     * Code pairs for two-part faces. Example: with tileCodeCount 40, code 42 yields entries 4 and
     * 5.
     */
    private static byte[] tileSubdata;
    /**
     * These five tables, down to tileFrameCounts, are indexed by GameModel.theme.
     */
    private static final int[] tileTextureIds = {
        65592, 65572, 65568
    };
    private static final int[] tileDataIds = {
        65661, 65659, 65660
    };
    private static final int[] backdropIds = {
        65606, 65605, 65604
    };
    private static final int[] waterTextureIds = {
        65591, 65571, 65567
    };
    /**
     * Frames per water cycle. It is also the wrap point of frameCounters and scrollFrame.
     */
    private static final int[] tileFrameCounts = {
        8, 4, 8
    };
    /**
     * Width and height byte pairs per tile at the front, followed by each tile's width*height
     * two-byte entries, as loadTileData lays them out.
     */
    private static byte[] tileIndexData;
    private static int tileIdCount;
    /**
     * The terrain is split into chunkCount meshes of chunkColumns columns each, the last one
     * taking the remaining columns. layoutRange repeats the same split to cull.
     */
    private static int chunkCount;
    private static int chunkColumns;
    /**
     * Parallel per-chunk arrays: the built group, the buffer handle that Renderer3D.setPositions
     * addresses, and the visibility flag that render checks.
     */
    private static ResourceGroup[] chunkGroups;
    private static ResourceGroup groundGroup;
    private static boolean[] chunkVisible;
    private static int[] chunkHandles;
    /**
     * Per water tile slot: the vertex count reached before its faces were written, and the chunk
     * holding them. Together they let updateWaterTile address one vertex of that tile.
     */
    private static int[] tileHandles;
    private static int[] tileChunks;
    /**
     * Width in pixels of the margin added on each side, and the column count including both
     * margins.
     */
    private static int marginWidth;
    private static int totalColumns;
    /**
     * Map size in tiles, copied from GameModel when the terrain is built.
     */
    private static int levelWidth;
    private static int levelHeight;
    private static ResourceGroup decorGroup;
    private static ResourceGroup waterGroup;
    /**
     * Buffer holding the hopping water quads, four vertices each, followed by the animated faces.
     * decorGroup is the group built from it.
     */
    private static int waterHandle;
    /**
     * Scratch arrays: the four vertices of one water quad, and one vertex of a terrain face.
     */
    private static short[] quadVertices;
    private static short[] triVertices;
    /**
     * Number of water quads that hop between water tiles: one for every seven water tiles, rounded
     * down.
     */
    private static int tileQuadCount;
    /**
     * Per hopping quad, the frames shown at its current tile. When the count reaches frameCount
     * the quad moves.
     */
    private static int[] frameCounters;
    /**
     * Three bytes per water tile: the quad covering it, with -1 marking a free slot, then the tile
     * x and y.
     */
    private static byte[] waterTileIndex;
    private static int waterTileTotal;
    /**
     * Accumulated delta toward the next 250-unit water step. The remainder is carried over.
     */
    private static int animTimer;
    private static int frameCount;
    /**
     * Texture scroll step of the water group, wrapping at frameCount.
     */
    private static int scrollFrame;
    private static int markerHandle;
    /**
     * Positions of the five rising marker quads, three shorts for each of their 20 vertices. The
     * colors are four bytes for each of all 24 vertices in the marker buffer.
     */
    private static short[] markerVertices;
    private static byte[] markerColors;
    private static ResourceGroup sunGroup;
    private static Transform sunTransform;
    /**
     * drawOrder holds entry ids sorted by drawDepth. drawDepth is indexed by entry id, not by
     * position in drawOrder.
     */
    private static int[] drawOrder;
    private static int[] drawDepth;
    /**
     * Sizes of the entry ranges that make up drawOrder: unit models, anchor sprites, path nodes
     * (also the number of connector shapes) and buttons.
     */
    private static int fixedObjectCount;
    private static int dynamicObjectCount;
    private static int animalCount;
    private static int buttonCount;
    /**
     * One mode shared by the terrain, water and range appearances.
     */
    private static PolygonMode polygonMode;
    private static AnimatedModel hud;
    private static byte currentHudState;
    /**
     * These models are not cleared by unload, so a slot filled for one level is reused by the
     * next.
     */
    private static AnimatedModel[] objectViews;
    private static AnimatedModel[] buttonViews;
    private static AnimatedModel rightCharacterView;
    private static AnimatedModel leftCharacterView;
    private static AnimatedModel progressView;
    private static AnimatedModel secondaryView;
    private static AnimatedModel secondaryBadgeView;
    private static AnimatedModel primaryBadgeView;
    private static AnimatedModel primaryBadgeViewAlt;
    /**
     * One per anchor or path node, showing the mesh of the left or right character view.
     */
    private static SpritePoolEntry[] characterSprites;
    /**
     * Per unit slot, a sprite using the progress view's mesh. It is drawn in place of the model
     * while the slot is hidden.
     */
    private static SpritePoolEntry[] objectSprites;
    private static Transform[] spriteTransforms;
    /**
     * True while a unit slot is drawn as its objectSprites entry instead of its model.
     */
    private static boolean[] objectHidden;
    private static ResourceGroup shadowGroupA;
    private static ResourceGroup shadowGroupB;
    private static ResourceGroup rangeGroup;
    private static ResourceGroup highlightGroup;
    private static int highlightMeshHandle;
    private static short[] highlightVertices;
    private static byte[] highlightTexCoords;
    private static ResourceGroup highlightGroup2;
    private static int gridHandle;
    private static short[] gridVertices;
    /**
     * Set by buildRangeMeshes. The first render draws both overlay groups once and clears it.
     */
    private static boolean firstFrame;
    /**
     * When set, updateCamera tracks this unit instead of the cursor.
     */
    private static Unit followedUnit;
    private static ResourceGroup sunOverlayA;
    private static ResourceGroup sunOverlayB;
    private static ResourceGroup iconGroupA;
    private static ResourceGroup iconGroupB;
    private static ResourceGroup arrowMeshA;
    private static ResourceGroup arrowMeshB;
    private static ResourceGroup arrowGroupA;
    private static ResourceGroup arrowGroupB;
    /**
     * Parallel to characterSprites. setPathState and setPathNodeState set its mesh to an overlay
     * or icon group, and render skips an entry while its mesh is null.
     */
    private static SpritePoolEntry[] characterSpriteList;
    /**
     * Two 48-byte color tables from the color resource. They feed the overlay meshes and the icon
     * segment colors.
     */
    private static byte[] iconPatternA;
    private static byte[] iconPatternB;
    /**
     * Three 96-byte vertex color sets for connector shapes, four bytes per vertex: 0 for a new
     * shape, then 1 and 2 chosen by owner.
     */
    private static byte[][] palettes;
    /**
     * Per connector shape, its buffer handle and built group, indexed by node number minus
     * dynamicObjectCount.
     */
    private static int[] shapeHandles;
    private static ResourceGroup[] shapeGroups;
    /**
     * x and z of each anchor's or node's overlay point, kept so that pulseHighlight can rebuild
     * the transform with a vertical bob.
     */
    private static short[] spriteOffsets;
    /**
     * Cycles from 0 to 19, one step per update.
     */
    private static int pulseCounter = 0;
    /**
     * Sum of update deltas since load. It drives the overlay pulse.
     */
    private static int elapsedTime;
    private static AppearanceHolder blendLook;
    private static Sprite backdrop;
    /**
     * One per unit slot, null where GameModel.units has no unit.
     */
    private static Animation[] progressBars;

    /**
     * Runs once, before the first level or battle scene. The pools hold every mesh and sprite of a
     * level, with room for the models that are kept from one level to the next.
     */
    public static final void initRenderer() {
        // The mesh renderer and the sprite pool get the same capacity of 160.
        Renderer3D.allocate(160);
        SpritePoolEntry.initPool(160);
        Render3D.init();
        Render3D.configureBackground(1);
        Render3D.initialize();
    }

    /**
     * Builds the board of the level GameModel holds, after its setup and start. A board still
     * loaded from the level before is unloaded first.
     */
    public static final void load() {
        if (LevelScene3D.camera != null) {
            unload();
        }
        DataLoader.load("unit_animations_3d.bin");
        DataLoader.load("tileset_water_tiles.bin");
        // Fills tileCodes, tileSubdata, tileIndexData, the icon patterns and the palettes.
        // buildTerrain, buildMarkerMeshes and the palette loop below all read them, so this call
        // must come first.
        loadTileData(LevelScene3D.tileDataIds[GameModel.theme]);
        LevelScene3D.polygonMode = new PolygonMode();
        LevelScene3D.polygonMode.setShading(164);
        LevelScene3D.camera = new ViewCamera();
        Cutscene.initialize();
        // Both counts start at zero, so the first initDrawOrder, which runs before buildPaths,
        // covers only unit models and buttons.
        LevelScene3D.animalCount = 0;
        LevelScene3D.dynamicObjectCount = 0;
        // Created before buildTerrain, because computeViewBounds reads the backdrop's height.
        LevelScene3D.backdrop = new Sprite(LevelScene3D.backdropIds[GameModel.theme]);
        // An exception from any texture load is caught here, and load goes on with the groups
        // created so far.
        try {
            LevelScene3D.groundGroup = ResourceGroup.create(false);
            LevelScene3D.groundGroup.loadTexture(LevelScene3D.tileTextureIds[GameModel.theme], 1, false);
            LevelScene3D.groundGroup.setTileSize(32, 32);
            LevelScene3D.waterGroup = ResourceGroup.create(false);
            LevelScene3D.rangeGroup = ResourceGroup.create(false);
            LevelScene3D.waterGroup.loadTexture(LevelScene3D.waterTextureIds[GameModel.theme], 1, false);
            LevelScene3D.waterGroup.setTileSize(32, 32);
            LevelScene3D.rangeGroup.loadTexture(65562, 32, true);
            LevelScene3D.rangeGroup.setTileSize(32, 32);
        }
        catch (Exception ex) {
        }
        // One blended appearance, reused by the edge markers, the connector shapes and the overlay
        // and icon meshes.
        LevelScene3D.blendLook = AppearanceHolder.createWithMode(1);
        // These builders depend on their order. createMarkerMesh sets markerHandle for
        // initMarkers, and loadObjectViews sets fixedObjectCount and buttonCount for
        // initDrawOrder. buildRangeMeshes needs rangeGroup from above, and buildMarkerMeshes needs
        // the icon patterns from loadTileData.
        buildTerrain();
        createMarkerMesh();
        initMarkers();
        loadObjectViews();
        initDrawOrder();
        buildRangeMeshes();
        buildMarkerMeshes();
        // Per-theme color. Its top, middle and low bytes go into the first three bytes of vertices
        // 4 to 7 and 16 to 19 of all three palettes, and the fourth byte of each of those vertices
        // is left as loaded.
        int groundColor = GameModel.theme == 1 ? 6743865 : 5990008;
        for (int palette = 0; palette <= 2; ++palette) {
            for (int offset = 0; offset < 16; offset += 4) {
                LevelScene3D.palettes[palette][16 + offset] = (byte)(groundColor >> 16);
                LevelScene3D.palettes[palette][16 + offset + 1] = (byte)(groundColor >> 8);
                LevelScene3D.palettes[palette][16 + offset + 2] = (byte)(groundColor >> 0);
                LevelScene3D.palettes[palette][64 + offset] = (byte)(groundColor >> 16);
                LevelScene3D.palettes[palette][64 + offset + 1] = (byte)(groundColor >> 8);
                LevelScene3D.palettes[palette][64 + offset + 2] = (byte)(groundColor >> 0);
            }
        }
        LevelScene3D.elapsedTime = 0;
        // Rate 256 moves the target and the eye all the way at once, to the map centre. The eye
        // sits 400 above the target and 400 further along z, the 45-degree view that
        // computeViewBounds and screenToTile assume.
        moveTarget(GameModel.mapWidth * 32 / 2, 0, GameModel.mapHeight * 32 / 2, 256);
        moveCamera(GameModel.mapWidth * 32 / 2, 400, GameModel.mapHeight * 32 / 2 + 400, 256);
        // The paths need the draw order laid out again once they are built.
        buildPaths();
        initDrawOrder();
        // The switch and door models already exist from loadObjectViews. These calls position them
        // and enable them.
        placeSwitches();
        placeDoor(2);
        placeDoor(3);
    }

    /**
     * Builds the terrain in two passes over the map. The first pass counts faces per column and
     * counts water tiles; the second emits each chunk's faces through Renderer3D and records the
     * water tile slots. Tile value 255 marks an empty cell. Margin columns on both sides repeat
     * the outermost map columns. On theme 1, faces whose code matches a water mask are written to
     * a separate animated vertex array instead.
     */
    private static final void buildTerrain() {
        AppearanceHolder terrainLook = AppearanceHolder.bindTexture(LevelScene3D.groundGroup, 0);
        terrainLook.appearance.setPolygonMode(LevelScene3D.polygonMode);
        LevelScene3D.levelWidth = GameModel.mapWidth;
        LevelScene3D.levelHeight = GameModel.mapHeight;
        byte[] tileMap = GameModel.tileMap;
        // The view ranges must be known before the margin can be sized.
        computeViewBounds();
        // The camera target's x is clamped viewRangeY inside each edge, while culling reaches
        // viewRangeX, so margin columns cover the difference, rounded up, plus one. Example:
        // viewRangeX 200 and viewRangeY 120 give 79/32+1 = 3, then 4 columns of 128 pixels in all.
        int margin = (LevelScene3D.viewRangeX - LevelScene3D.viewRangeY - 1) / 32 + 1;
        ++margin;
        LevelScene3D.marginWidth = margin * 32;
        LevelScene3D.totalColumns = LevelScene3D.levelWidth + margin * 2;
        // Reused for each tile: the codes of its four faces, with one or two parts each.
        int[][] sideTiles = new int[4][];
        int[] columnFaces = new int[LevelScene3D.totalColumns];
        int totalFaces = 0;
        LevelScene3D.waterTileTotal = 0;
        int animatedFaces = 0;
        LevelScene3D.frameCount = LevelScene3D.tileFrameCounts[GameModel.theme];
        byte waterTypeCount = GameLogic.getWaterTileCount(GameModel.theme);
        byte animatedCount = 0;
        // Only theme 1 has animated faces. Elsewhere animatedCount stays 0 and the mask loops
        // never run.
        if (GameModel.theme == 1) {
            animatedCount = GameLogic.getWaterMaskCount();
        }
        // First pass: count the faces of every column and the water tiles
        for (int column = margin; column < LevelScene3D.totalColumns - margin; ++column) {
            int x = column - margin;
            for (int row = 0; row < LevelScene3D.levelHeight; ++row) {
                int cell = row * LevelScene3D.levelWidth + x;
                // The mask gives a value from 0 to 255, with 255 an empty cell.
                int tile = tileMap[cell] & 255;
                for (int type = 0; type < waterTypeCount; ++type) {
                    if (GameLogic.getWaterTile(GameModel.theme, type) == tile) {
                        ++LevelScene3D.waterTileTotal;
                        break;
                    }
                }
                if (tile != 255) {
                    // Adds one for the top face. The checks below add side faces, each counting
                    // its one or two parts.
                    ++columnFaces[column];
                    byte height = LevelScene3D.tileCodes[tile * 5 + 4];
                    for (int side = 0; side < 4; ++side) {
                        byte code;
                        // A code at or above tileCodeCount expands to two parts from tileSubdata,
                        // so one face may add two.
                        if ((code = LevelScene3D.tileCodes[tile * 5 + side]) >= LevelScene3D.tileCodeCount) {
                            sideTiles[side] = new int[2];
                            for (int part = 0; part < 2; ++part) {
                                sideTiles[side][part] = LevelScene3D.tileSubdata[(code - LevelScene3D.tileCodeCount) * 2 + part];
                            }
                        } else {
                            sideTiles[side] = new int[1];
                            sideTiles[side][0] = code;
                        }
                    }
                    // A raised tile in row 0 also gets the front skirt face that the second pass
                    // builds.
                    if (((row == 0) & (height != 0))) {
                        columnFaces[column] += sideTiles[1].length;
                    }
                    int neighbor;
                    // A side face is counted only toward a non-empty neighbour that is lower.
                    // Nothing is counted toward an empty cell or past the map border.
                    if (x > 0 && (neighbor = tileMap[cell - 1] & 255) != 255 && height > LevelScene3D.tileCodes[neighbor * 5 + 4]) {
                        columnFaces[column] += sideTiles[2].length;
                    }
                    if (row < LevelScene3D.levelHeight - 1 && (neighbor = tileMap[cell + LevelScene3D.levelWidth] & 255) != 255 && height > LevelScene3D.tileCodes[neighbor * 5 + 4]) {
                        columnFaces[column] += sideTiles[1].length;
                    }
                    if (x < LevelScene3D.levelWidth - 1 && (neighbor = tileMap[cell + 1] & 255) != 255 && height > LevelScene3D.tileCodes[neighbor * 5 + 4]) {
                        columnFaces[column] += sideTiles[3].length;
                    }
                    // Counts animated face parts. A tile on the first or last map column adds
                    // margin more, because its margin copies are written in the second pass as
                    // well. For the top, side 0, the mask scan stops at the first match.
                    for (int side = 0; side < 4; ++side) {
                        for (int part = 0; part < sideTiles[side].length; ++part) {
                            int code = sideTiles[side][part];
                            for (int anim = 0; anim < animatedCount; ++anim) {
                                if (GameLogic.getWaterMask(anim)[0] == code) {
                                    ++animatedFaces;
                                    if (x == 0 || x == LevelScene3D.levelWidth - 1) {
                                        animatedFaces += margin;
                                    }
                                    if (side == 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            totalFaces += columnFaces[column];
        }
        // Example: 30 water tiles give 4 hopping quads.
        LevelScene3D.tileQuadCount = LevelScene3D.waterTileTotal / 7;
        LevelScene3D.waterTileIndex = new byte[LevelScene3D.waterTileTotal * 3];
        LevelScene3D.tileHandles = new int[LevelScene3D.waterTileTotal];
        LevelScene3D.tileChunks = new int[LevelScene3D.waterTileTotal];
        // Frame indexes for the water buffer: first one per hopping quad, then one per animated
        // face.
        int quadFrameCount = LevelScene3D.tileQuadCount + animatedFaces;
        int[] quadFrames = new int[quadFrameCount];
        // Staggers the starting frames. Example: frameCount 4 and 6 quads give frames 0, 1, 2, 3,
        // 0, 1.
        for (int quad = 0; quad < LevelScene3D.tileQuadCount; ++quad) {
            quadFrames[quad] = quad % LevelScene3D.frameCount;
        }
        // Twelve shorts per animated face: four vertices of x, y and z.
        short[] animatedVertices = new short[animatedFaces * 4 * 3];
        int vertexOffset = 0;
        int waterOffset = 0;
        // The margin columns repeat the outermost map columns
        for (int edge = 0; edge < margin; ++edge) {
            // The counting loop skipped the margin columns, so they take their edge column's count
            // here and join totalFaces.
            columnFaces[edge] = columnFaces[margin];
            totalFaces += columnFaces[edge];
            columnFaces[LevelScene3D.totalColumns - margin + edge] = columnFaces[LevelScene3D.totalColumns - margin - 1];
            totalFaces += columnFaces[LevelScene3D.totalColumns - margin + edge];
        }
        // chunkCount is totalFaces divided by 2000, rounded up. Example: 4500 faces give
        // 4499/2000+1 = 3 chunks.
        LevelScene3D.chunkCount = (totalFaces - 1) / 2000 + 1;
        // This is the ceiling of totalColumns / chunkCount. Example: 36 columns over 3 chunks give 12
        // columns each.
        LevelScene3D.chunkColumns = (LevelScene3D.totalColumns + (LevelScene3D.chunkCount - 1)) / LevelScene3D.chunkCount;
        // Only theme 0 insets side faces, by 16 units; see buildTileFaces.
        boolean insetSides = GameModel.theme == 0;
        LevelScene3D.chunkGroups = new ResourceGroup[LevelScene3D.chunkCount];
        LevelScene3D.chunkHandles = new int[LevelScene3D.chunkCount];
        LevelScene3D.chunkVisible = new boolean[LevelScene3D.chunkCount];
        int chunkEnd = 0;
        for (int chunk = 0; chunk < LevelScene3D.chunkCount; ++chunk) {
            int chunkStart = chunkEnd;
            // Every chunk except the last ends at its even share of columns; the last takes all
            // the rest. Chunk bounds must match those in layoutRange, or the wrong chunks are
            // culled.
            if (chunk < LevelScene3D.chunkCount - 1) {
                chunkEnd = (chunk + 1) * LevelScene3D.chunkColumns;
            } else {
                chunkEnd = LevelScene3D.totalColumns;
            }
            int chunkFaces = 0;
            for (int column = chunkStart; column < chunkEnd; ++column) {
                chunkFaces += columnFaces[column];
            }
            int faceOffset = 0;
            // The buffer is sized from the counted faces of this chunk's columns. faceOffset then
            // tracks the vertex count that buildTileFaces returns within it.
            LevelScene3D.chunkHandles[chunk] = Renderer3D.createBuffer(LevelScene3D.groundGroup, chunkFaces);
            for (int column = chunkStart; column < chunkEnd; ++column) {
                int x;
                // pixelX keeps the real position, which is negative in the left margin, while x is
                // clamped to the nearest map column so margin columns copy the edge tiles.
                int pixelX = (x = column - margin) * 32;
                if (x < 0) {
                    x = 0;
                } else if (x >= LevelScene3D.levelWidth) {
                    x = LevelScene3D.levelWidth - 1;
                }
                int tile;
                byte height;
                // Front skirt: each column's row 0 tile, when raised, gets one face at z = 0
                // spanning from y = 0 to its height. It is built with z = -32 so that flag 1
                // places it at z+32 = 0.
                if ((tile = tileMap[x] & 255) != 255 && (height = LevelScene3D.tileCodes[tile * 5 + 4]) != 0) {
                    for (int side = 0; side < 4; ++side) {
                        byte code;
                        if ((code = LevelScene3D.tileCodes[tile * 5 + side]) >= LevelScene3D.tileCodeCount) {
                            sideTiles[side] = new int[2];
                            for (int part = 0; part < 2; ++part) {
                                sideTiles[side][part] = LevelScene3D.tileSubdata[(code - LevelScene3D.tileCodeCount) * 2 + part];
                            }
                        } else {
                            sideTiles[side] = new int[1];
                            sideTiles[side][0] = code;
                        }
                    }
                    faceOffset = buildTileFaces(pixelX, -32, sideTiles, 0, height * 32, 1, insetSides, 0, faceOffset);
                }
            }
            for (int row = 0; row < LevelScene3D.levelHeight; ++row) {
                // Reset for each row, so the first tile of a row sees no previous right face.
                int faceFlags = 16;
                for (int column = chunkStart; column < chunkEnd; ++column) {
                    int x;
                    int pixelX = (x = column - margin) * 32;
                    int rawX = x;
                    if (x < 0) {
                        x = 0;
                    } else if (x >= LevelScene3D.levelWidth) {
                        x = LevelScene3D.levelWidth - 1;
                    }
                    int cell = row * LevelScene3D.levelWidth + x;
                    int tile;
                    if ((tile = tileMap[cell] & 255) != 255) {
                        // The previous tile's flags decide whether this tile's left edge is inset.
                        int previousFlags = faceFlags;
                        faceFlags = 16;
                        byte height = LevelScene3D.tileCodes[tile * 5 + 4];
                        for (int side = 0; side < 4; ++side) {
                            byte code;
                            if ((code = LevelScene3D.tileCodes[tile * 5 + side]) >= LevelScene3D.tileCodeCount) {
                                sideTiles[side] = new int[2];
                                for (int part = 0; part < 2; ++part) {
                                    sideTiles[side][part] = LevelScene3D.tileSubdata[(code - LevelScene3D.tileCodeCount) * 2 + part];
                                }
                            } else {
                                sideTiles[side] = new int[1];
                                sideTiles[side][0] = code;
                            }
                        }
                        // Side faces reach down to the lowest lower neighbour, and never stop
                        // above 0. Example: height 2 with neighbours 1 on the left and -1 behind
                        // gives min(min(0, 1), -1) = -1, a bottom at -32.
                        int baseHeight = 0;
                        int neighbor;
                        if (x > 0 && (neighbor = tileMap[cell - 1] & 255) != 255) {
                            byte neighborHeight = LevelScene3D.tileCodes[neighbor * 5 + 4];
                            if (height > neighborHeight) {
                                baseHeight = Math.min(0, neighborHeight);
                                // 16 for the top plus 8 for the face at x.
                                faceFlags = 24;
                            }
                        }
                        if (row < LevelScene3D.levelHeight - 1 && (neighbor = tileMap[cell + LevelScene3D.levelWidth] & 255) != 255) {
                            byte neighborHeight = LevelScene3D.tileCodes[neighbor * 5 + 4];
                            if (height > neighborHeight) {
                                baseHeight = Math.min(baseHeight, neighborHeight);
                                faceFlags |= 1;
                            }
                        }
                        if (x < LevelScene3D.levelWidth - 1 && (neighbor = tileMap[cell + 1] & 255) != 255) {
                            byte neighborHeight = LevelScene3D.tileCodes[neighbor * 5 + 4];
                            if (height > neighborHeight) {
                                baseHeight = Math.min(baseHeight, neighborHeight);
                                faceFlags |= 2;
                            }
                        }
                        // Parts whose code matches a water mask go to animatedVertices. The break
                        // after the first matching mask means each part matches one mask at most.
                        for (int side = 0; side < 4; ++side) {
                            for (int part = 0; part < sideTiles[side].length; ++part) {
                                int code = sideTiles[side][part];
                                for (int anim = 0; anim < animatedCount; ++anim) {
                                    if (GameLogic.getWaterMask(anim)[0] == code) {
                                        if (side == 0) {
                                            // An animated top drops the whole tile from the chunk
                                            // mesh and from the water slots, because the tile !=
                                            // 255 test below then fails.
                                            tile = 255;
                                            short left = (short)pixelX;
                                            animatedVertices[vertexOffset + 3] = left;
                                            animatedVertices[vertexOffset + 0] = left;
                                            short top = (short)(height * 32);
                                            animatedVertices[vertexOffset + 10] = top;
                                            animatedVertices[vertexOffset + 7] = top;
                                            animatedVertices[vertexOffset + 4] = top;
                                            animatedVertices[vertexOffset + 1] = top;
                                            short near = (short)(row * 32);
                                            animatedVertices[vertexOffset + 8] = near;
                                            animatedVertices[vertexOffset + 2] = near;
                                            short far = (short)((row + 1) * 32);
                                            animatedVertices[vertexOffset + 11] = far;
                                            animatedVertices[vertexOffset + 5] = far;
                                            short right = (short)(pixelX + 32);
                                            animatedVertices[vertexOffset + 9] = right;
                                            animatedVertices[vertexOffset + 6] = right;
                                            // Frame of this face: the masks' frames follow those
                                            // of the hopping quads when any exist. Example:
                                            // frameCount 4, some quads and mask 1 give 4 + 4 = 8.
                                            quadFrames[LevelScene3D.tileQuadCount + vertexOffset / 12] = ((LevelScene3D.tileQuadCount > 0) ? LevelScene3D.frameCount : 0) + anim * LevelScene3D.frameCount;
                                            vertexOffset += 12;
                                        } else if (((faceFlags & 8) != 0 && side == 2)) {
                                            // Each animated side face is one step of 32 high, from
                                            // height*32 down to height*32-32, at x, at x+32 or at
                                            // z+32.
                                            animatedVertices[vertexOffset + 0] = (short)pixelX;
                                            animatedVertices[vertexOffset + 1] = (short)(height * 32);
                                            animatedVertices[vertexOffset + 2] = (short)(row * 32);
                                            animatedVertices[vertexOffset + 3] = (short)pixelX;
                                            animatedVertices[vertexOffset + 4] = (short)(height * 32 - 32);
                                            animatedVertices[vertexOffset + 5] = (short)(row * 32);
                                            animatedVertices[vertexOffset + 6] = (short)pixelX;
                                            animatedVertices[vertexOffset + 7] = (short)(height * 32);
                                            animatedVertices[vertexOffset + 8] = (short)((row + 1) * 32);
                                            animatedVertices[vertexOffset + 9] = (short)pixelX;
                                            animatedVertices[vertexOffset + 10] = (short)(height * 32 - 32);
                                            animatedVertices[vertexOffset + 11] = (short)((row + 1) * 32);
                                            quadFrames[LevelScene3D.tileQuadCount + vertexOffset / 12] = ((LevelScene3D.tileQuadCount > 0) ? LevelScene3D.frameCount : 0) + anim * LevelScene3D.frameCount;
                                            vertexOffset += 12;
                                            // The part's code becomes -1 once its face is in
                                            // animatedVertices.
                                            sideTiles[side][part] = -1;
                                        } else if (((faceFlags & 2) != 0 && side == 3)) {
                                            animatedVertices[vertexOffset + 0] = (short)(pixelX + 32);
                                            animatedVertices[vertexOffset + 1] = (short)(height * 32);
                                            animatedVertices[vertexOffset + 2] = (short)((row + 1) * 32);
                                            animatedVertices[vertexOffset + 3] = (short)(pixelX + 32);
                                            animatedVertices[vertexOffset + 4] = (short)(height * 32 - 32);
                                            animatedVertices[vertexOffset + 5] = (short)((row + 1) * 32);
                                            animatedVertices[vertexOffset + 6] = (short)(pixelX + 32);
                                            animatedVertices[vertexOffset + 7] = (short)(height * 32);
                                            animatedVertices[vertexOffset + 8] = (short)(row * 32);
                                            animatedVertices[vertexOffset + 9] = (short)(pixelX + 32);
                                            animatedVertices[vertexOffset + 10] = (short)(height * 32 - 32);
                                            animatedVertices[vertexOffset + 11] = (short)(row * 32);
                                            quadFrames[LevelScene3D.tileQuadCount + vertexOffset / 12] = ((LevelScene3D.tileQuadCount > 0) ? LevelScene3D.frameCount : 0) + anim * LevelScene3D.frameCount;
                                            vertexOffset += 12;
                                            sideTiles[side][part] = -1;
                                        } else if (((faceFlags & 1) != 0 && side == 1)) {
                                            animatedVertices[vertexOffset + 0] = (short)pixelX;
                                            animatedVertices[vertexOffset + 1] = (short)(height * 32);
                                            animatedVertices[vertexOffset + 2] = (short)((row + 1) * 32);
                                            animatedVertices[vertexOffset + 3] = (short)pixelX;
                                            animatedVertices[vertexOffset + 4] = (short)(height * 32 - 32);
                                            animatedVertices[vertexOffset + 5] = (short)((row + 1) * 32);
                                            animatedVertices[vertexOffset + 6] = (short)(pixelX + 32);
                                            animatedVertices[vertexOffset + 7] = (short)(height * 32);
                                            animatedVertices[vertexOffset + 8] = (short)((row + 1) * 32);
                                            animatedVertices[vertexOffset + 9] = (short)(pixelX + 32);
                                            animatedVertices[vertexOffset + 10] = (short)(height * 32 - 32);
                                            animatedVertices[vertexOffset + 11] = (short)((row + 1) * 32);
                                            quadFrames[LevelScene3D.tileQuadCount + vertexOffset / 12] = ((LevelScene3D.tileQuadCount > 0) ? LevelScene3D.frameCount : 0) + anim * LevelScene3D.frameCount;
                                            vertexOffset += 12;
                                            sideTiles[side][part] = -1;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (tile != 255) {
                            // Margin copies are not registered, so each map tile takes at most one
                            // water slot.
                            if (rawX >= 0 && rawX < LevelScene3D.levelWidth) {
                                for (int type = 0; type < GameLogic.getWaterTileCount(GameModel.theme); ++type) {
                                    if (GameLogic.getWaterTile(GameModel.theme, type) == tile) {
                                        // Stores the chunk and the vertex offset of this tile's
                                        // faces so that updateWaterTile can move one vertex later.
                                        LevelScene3D.tileHandles[waterOffset / 3] = faceOffset;
                                        LevelScene3D.tileChunks[waterOffset / 3] = chunk;
                                        LevelScene3D.waterTileIndex[waterOffset++] = -1;
                                        LevelScene3D.waterTileIndex[waterOffset++] = (byte)x;
                                        LevelScene3D.waterTileIndex[waterOffset++] = (byte)row;
                                        break;
                                    }
                                }
                            }
                            faceOffset = buildTileFaces(pixelX, row * 32, sideTiles, height * 32, baseHeight * 32, faceFlags, insetSides, previousFlags, faceOffset);
                        }
                    }
                }
            }
            // Closes this chunk's buffer and builds its group with the shared terrain look.
            Renderer3D.flush(true);
            LevelScene3D.chunkGroups[chunk] = Renderer3D.build(terrainLook);
        }
        // The water mesh exists only when there are hopping quads or animated faces. Otherwise
        // decorGroup stays null and render skips it.
        if (quadFrameCount > 0) {
            AppearanceHolder waterLook = AppearanceHolder.bindTexture(LevelScene3D.waterGroup, 0);
            waterLook.appearance.setPolygonMode(LevelScene3D.polygonMode);
            LevelScene3D.waterHandle = Renderer3D.createBuffer(LevelScene3D.waterGroup, quadFrameCount);
            // The strip spans the map at y 0. updateWaterTile and the setPositions call below then
            // overwrite its vertex positions.
            Renderer3D.setVertexState(0, 0, 0, 0, 0, GameModel.mapHeight * 32);
            Renderer3D.emitStrip(quadFrames, quadFrameCount, quadFrameCount, 1, 1, GameModel.mapWidth * 32, 0, 0, GameModel.mapWidth * 32, 0, GameModel.mapHeight * 32);
            Renderer3D.flush(true);
            LevelScene3D.decorGroup = Renderer3D.build(waterLook);
            // Allocated only here. Any tileQuadCount above 0 implies quadFrameCount above 0, so
            // updateWaterTile always finds these arrays.
            LevelScene3D.quadVertices = new short[12];
            LevelScene3D.triVertices = new short[3];
            if (animatedFaces > 0) {
                // Animated faces follow the four vertices of each hopping quad.
                Renderer3D.setPositions(LevelScene3D.waterHandle, LevelScene3D.tileQuadCount * 4, animatedFaces * 4, animatedVertices);
            }
        }
        // The counters start staggered like quadFrames, and each quad takes its first random water
        // tile.
        LevelScene3D.frameCounters = new int[LevelScene3D.tileQuadCount];
        for (int quad = 0; quad < LevelScene3D.tileQuadCount; ++quad) {
            LevelScene3D.frameCounters[quad] = quad % LevelScene3D.frameCount;
            updateWaterTile(quad);
        }
        LevelScene3D.animTimer = 0;
        LevelScene3D.scrollFrame = 0;
        try {
            // -1 makes setHudState(0) play even when the HUD was left in state 0 by the previous
            // level.
            LevelScene3D.currentHudState = -1;
            if (LevelScene3D.hud == null) {
                // The HUD model is not cleared by unload, so it is built only once.
                LevelScene3D.hud = createView(66);
            }
            setHudState(0);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Fills the marker buffer. Vertices 0 to 3 form a wall along x = 0, 32 high over the whole map
     * depth, and vertices 4 to 23 form five small quads that animateMarkers moves upward.
     */
    private static final void initMarkers() {
        int mapDepth = LevelScene3D.levelHeight * 32;
        LevelScene3D.markerVertices = new short[60];
        LevelScene3D.markerColors = new byte[96];
        // Vertex 0 is (0, 32, mapDepth), 1 is (0, 0, mapDepth), 2 is (0, 32, 0) and 3 is (0, 0,
        // 0).
        LevelScene3D.markerVertices[1] = 32;
        LevelScene3D.markerVertices[2] = (short)mapDepth;
        LevelScene3D.markerVertices[5] = (short)mapDepth;
        LevelScene3D.markerVertices[7] = 32;
        // Only the first four vertices are taken from the array before it is refilled for the five
        // quads.
        Renderer3D.setPositions(LevelScene3D.markerHandle, 0, 4, LevelScene3D.markerVertices);
        // Each quad is 32 high and 4 deep. Its top starts at randomInt(112) plus 48, and the z
        // values spread evenly from 4 to mapDepth. Example: mapDepth 324 gives z 4, 84, 164, 244
        // and 324.
        for (int offset = 0; offset < 60; offset += 12) {
            LevelScene3D.markerVertices[offset + 1] = (short)(GameScreen.randomInt(112) + 32 + 16);
            LevelScene3D.markerVertices[offset + 2] = (short)(offset * (mapDepth - 4) / 48 + 4);
            LevelScene3D.markerVertices[offset + 4] = (short)(LevelScene3D.markerVertices[offset + 1] - 32);
            LevelScene3D.markerVertices[offset + 5] = LevelScene3D.markerVertices[offset + 2];
            LevelScene3D.markerVertices[offset + 7] = LevelScene3D.markerVertices[offset + 1];
            LevelScene3D.markerVertices[offset + 8] = (short)(LevelScene3D.markerVertices[offset + 2] - 4);
            LevelScene3D.markerVertices[offset + 10] = LevelScene3D.markerVertices[offset + 4];
            LevelScene3D.markerVertices[offset + 11] = LevelScene3D.markerVertices[offset + 8];
        }
        Renderer3D.setPositions(LevelScene3D.markerHandle, 4, 20, LevelScene3D.markerVertices);
        // Wall colors: the fourth byte stays 0 at the top vertices 0 and 2, and is 128 at the
        // bottom vertices 1 and 3.
        LevelScene3D.markerColors[1] = -1;
        LevelScene3D.markerColors[2] = -1;
        LevelScene3D.markerColors[5] = -1;
        LevelScene3D.markerColors[6] = -1;
        LevelScene3D.markerColors[7] = -128;
        LevelScene3D.markerColors[9] = -1;
        LevelScene3D.markerColors[10] = -1;
        LevelScene3D.markerColors[13] = -1;
        LevelScene3D.markerColors[14] = -1;
        LevelScene3D.markerColors[15] = -128;
        // marker steps by four vertices, so colorOffset advances 16 bytes and vertexOffset 12
        // shorts per quad.
        for (int marker = 0; marker < 20; marker += 4) {
            int colorOffset = 16 + marker * 4;
            int vertexOffset = marker * 3;
            LevelScene3D.markerColors[colorOffset + 1] = -1;
            LevelScene3D.markerColors[colorOffset + 2] = -1;
            // The fourth byte shrinks as the vertex rises, 192*(160-y)/160. Example: y 80 gives
            // 96, and y 160 gives 0.
            LevelScene3D.markerColors[colorOffset + 3] = (byte)(192 * (160 - LevelScene3D.markerVertices[vertexOffset + 1]) / 160);
            LevelScene3D.markerColors[colorOffset + 5] = -1;
            LevelScene3D.markerColors[colorOffset + 6] = -1;
            LevelScene3D.markerColors[colorOffset + 7] = (byte)(192 * (160 - LevelScene3D.markerVertices[vertexOffset + 4]) / 160);
            LevelScene3D.markerColors[colorOffset + 9] = -1;
            LevelScene3D.markerColors[colorOffset + 10] = -1;
            LevelScene3D.markerColors[colorOffset + 11] = LevelScene3D.markerColors[colorOffset + 3];
            LevelScene3D.markerColors[colorOffset + 13] = -1;
            LevelScene3D.markerColors[colorOffset + 14] = -1;
            LevelScene3D.markerColors[colorOffset + 15] = LevelScene3D.markerColors[colorOffset + 7];
        }
        Renderer3D.setVertexColors(LevelScene3D.markerHandle, LevelScene3D.markerColors);
    }

    /**
     * Builds a 5-quad strip (6 in createBuffer) 160 units high along the left map edge. sunTransform
     * rotates it by 180 degrees onto the right edge, so render draws it twice.
     */
    private static final void createMarkerMesh() {
        int mapDepth = LevelScene3D.levelHeight * 32;
        // markerHandle is kept so that initMarkers and animateMarkers can rewrite positions and
        // colors.
        LevelScene3D.markerHandle = Renderer3D.createBuffer(null, 6);
        Renderer3D.setVertexState(0, 160, mapDepth, 0, 0, mapDepth);
        Renderer3D.emitStrip(new int[] {
            0
        }, 5, 5, 1, 1, 0, 160, 0, 0, 0, 0);
        Renderer3D.setBaseColor(-1, -2147418113);
        Renderer3D.flush(true);
        LevelScene3D.sunGroup = Renderer3D.build(LevelScene3D.blendLook);
        LevelScene3D.sunTransform = new Transform();
        LevelScene3D.sunTransform.rotate(180.0F, 0, 1, 0);
        // Combined with the rotation this maps (x, y, z) to (width - x, y, depth - z), so x = 0
        // lands on the right edge.
        LevelScene3D.sunTransform.translate(-LevelScene3D.levelWidth * 32, 0.0F, -mapDepth);
    }

    /**
     * Each update raises the five quads by 8. After a reset at 16, the top vertices climb alone
     * until the top reaches 48; then the whole quad climbs until its top reaches 160 and it
     * collapses back to 16. The fourth color bytes follow the same 192*(160-y)/160 rule as
     * initMarkers.
     */
    private static final void animateMarkers() {
        int colorOffset = 16;
        for (int offset = 0; offset < 60; offset += 12) {
            LevelScene3D.markerVertices[offset + 1] += 8;
            if (LevelScene3D.markerVertices[offset + 1] >= 160) {
                LevelScene3D.markerVertices[offset + 1] = 16;
                LevelScene3D.markerVertices[offset + 4] = 16;
                LevelScene3D.markerVertices[offset + 7] = 16;
                LevelScene3D.markerVertices[offset + 10] = 16;
            } else if (LevelScene3D.markerVertices[offset + 1] >= 48) {
                LevelScene3D.markerVertices[offset + 4] += 8;
                LevelScene3D.markerVertices[offset + 7] += 8;
                LevelScene3D.markerVertices[offset + 10] += 8;
            } else {
                LevelScene3D.markerVertices[offset + 7] += 8;
            }
            LevelScene3D.markerColors[colorOffset + 3] = (byte)(192 * (160 - LevelScene3D.markerVertices[offset + 1]) / 160);
            LevelScene3D.markerColors[colorOffset + 7] = (byte)(192 * (160 - LevelScene3D.markerVertices[offset + 4]) / 160);
            LevelScene3D.markerColors[colorOffset + 11] = LevelScene3D.markerColors[colorOffset + 3];
            LevelScene3D.markerColors[colorOffset + 15] = LevelScene3D.markerColors[colorOffset + 7];
            colorOffset += 16;
        }
        Renderer3D.setPositions(LevelScene3D.markerHandle, 4, 20, LevelScene3D.markerVertices);
        Renderer3D.setVertexColors(LevelScene3D.markerHandle, LevelScene3D.markerColors);
    }

    /**
     * Creates the sprites and connector shapes for every anchor and its paths. Anchors take sprite
     * slots 0 to dynamicObjectCount-1, and their path nodes follow in anchor, path and step order,
     * the same order that setPathState, setPathNodeState and initDrawOrder walk. Each node also
     * gets a connector shape from the previous point of its path.
     */
    public static final void buildPaths() {
        LevelScene3D.animalCount = 0;
        LevelScene3D.dynamicObjectCount = GameModel.getAnchorCount();
        for (int anchor = 0; anchor < LevelScene3D.dynamicObjectCount; ++anchor) {
            byte pathCount = GameModel.getPathCount(anchor);
            for (int path = 0; path < pathCount; ++path) {
                byte length = GameModel.getPathLength(anchor, path);
                LevelScene3D.animalCount += length;
            }
        }
        int spriteCount = LevelScene3D.dynamicObjectCount + LevelScene3D.animalCount;
        LevelScene3D.characterSpriteList = new SpritePoolEntry[spriteCount];
        LevelScene3D.characterSprites = new SpritePoolEntry[spriteCount];
        LevelScene3D.spriteOffsets = new short[2 * spriteCount];
        LevelScene3D.spriteTransforms = new Transform[spriteCount];
        LevelScene3D.shapeHandles = new int[LevelScene3D.animalCount];
        LevelScene3D.shapeGroups = new ResourceGroup[LevelScene3D.animalCount];
        int node = LevelScene3D.dynamicObjectCount;
        int[] anchorPoint = new int[3];
        int[] previousPoint = new int[3];
        int[] nodePoint = new int[3];
        try {
            // Theme 1 uses models 67 and 68 for anchors and nodes, other themes 64 and 65. Each is
            // built once and kept.
            if (GameModel.theme == 1) {
                if (LevelScene3D.primaryBadgeViewAlt == null) {
                    LevelScene3D.primaryBadgeViewAlt = createView(67);
                }
                LevelScene3D.leftCharacterView = LevelScene3D.primaryBadgeViewAlt;
                if (LevelScene3D.secondaryBadgeView == null) {
                    LevelScene3D.secondaryBadgeView = createView(68);
                }
                LevelScene3D.rightCharacterView = LevelScene3D.secondaryBadgeView;
                attachView(LevelScene3D.leftCharacterView, 67);
                attachView(LevelScene3D.rightCharacterView, 68);
            } else {
                if (LevelScene3D.primaryBadgeView == null) {
                    LevelScene3D.primaryBadgeView = createView(64);
                }
                LevelScene3D.leftCharacterView = LevelScene3D.primaryBadgeView;
                if (LevelScene3D.secondaryView == null) {
                    LevelScene3D.secondaryView = createView(65);
                }
                LevelScene3D.rightCharacterView = LevelScene3D.secondaryView;
                attachView(LevelScene3D.leftCharacterView, 64);
                attachView(LevelScene3D.rightCharacterView, 65);
            }
        }
        catch (Exception ex) {
        }
        for (int anchor = 0; anchor < LevelScene3D.dynamicObjectCount; ++anchor) {
            LevelScene3D.characterSprites[anchor] = SpritePoolEntry.acquire();
            LevelScene3D.characterSprites[anchor].mesh = LevelScene3D.leftCharacterView.meshGroup;
            byte[] position;
            // Anchor sprites stand on the tile's near edge, z + 32, tilted -45 degrees about x.
            int pixelX = tileToPixel((position = GameModel.getAnchorPosition(anchor))[0], 0);
            int pixelZ = tileToPixel(position[1], 0) + 32;
            LevelScene3D.characterSprites[anchor].transform.translate(pixelX, 0.0F, pixelZ);
            LevelScene3D.characterSprites[anchor].transform.rotate(-45.0F, 1, 0, 0);
            LevelScene3D.characterSpriteList[anchor] = SpritePoolEntry.acquire();
            // The overlay sits 16 to the right and 27 back from there. The same point is kept in
            // spriteOffsets and spriteTransforms.
            LevelScene3D.characterSpriteList[anchor].transform.translate(pixelX + 16, 0.0F, pixelZ - 27);
            LevelScene3D.spriteOffsets[anchor * 2] = (short)(pixelX + 16);
            LevelScene3D.spriteOffsets[anchor * 2 + 1] = (short)(pixelZ - 27);
            LevelScene3D.spriteTransforms[anchor] = new Transform();
            LevelScene3D.spriteTransforms[anchor].translate(pixelX + 16, 0.0F, pixelZ - 27);
            // Connector start for each path of this anchor: 27 high and 16 back from the near
            // edge.
            anchorPoint[0] = pixelX + 16;
            anchorPoint[1] = 27;
            anchorPoint[2] = pixelZ - 16;
            byte pathCount = GameModel.getPathCount(anchor);
            for (int path = 0; path < pathCount; ++path) {
                byte length = GameModel.getPathLength(anchor, path);
                // Every path restarts from the anchor point, so its first connector leads from the
                // anchor.
                System.arraycopy(anchorPoint, 0, previousPoint, 0, 3);
                int step = 0;
                while (step < length) {
                    LevelScene3D.characterSprites[node] = SpritePoolEntry.acquire();
                    LevelScene3D.characterSprites[node].mesh = LevelScene3D.rightCharacterView.meshGroup;
                    byte[] nodePosition;
                    int nodeX = tileToPixel((nodePosition = GameModel.getPathNodePosition(anchor, path, step))[0], 0);
                    int nodeZ = tileToPixel(nodePosition[1], 0) + 32;
                    LevelScene3D.characterSprites[node].transform.translate(nodeX, 0.0F, nodeZ);
                    LevelScene3D.characterSprites[node].transform.rotate(-45.0F, 1, 0, 0);
                    LevelScene3D.characterSpriteList[node] = SpritePoolEntry.acquire();
                    LevelScene3D.characterSpriteList[node].transform.translate(nodeX + 16, 0.0F, nodeZ - 27);
                    LevelScene3D.spriteTransforms[node] = new Transform();
                    LevelScene3D.spriteTransforms[node].translate(nodeX + 16, 0.0F, nodeZ - 27);
                    LevelScene3D.spriteOffsets[node * 2] = (short)(nodeX + 16);
                    LevelScene3D.spriteOffsets[node * 2 + 1] = (short)(nodeZ - 27);
                    nodePoint[0] = nodeX + 16;
                    nodePoint[1] = 27;
                    nodePoint[2] = nodeZ - 27;
                    // Shape numbers count nodes from 0, in the order the nodes are created.
                    addShape(node - LevelScene3D.dynamicObjectCount, previousPoint, nodePoint);
                    System.arraycopy(nodePoint, 0, previousPoint, 0, 3);
                    step++;
                    node++;
                }
            }
        }
    }

    /**
     * Rebuilds drawOrder in identity order and fills drawDepth with negated z, so a larger value
     * lies farther from the camera. Unit models start at Integer.MAX_VALUE until updateObjects
     * gives them a depth. It sizes everything from the count fields, so it must run after
     * loadObjectViews.
     */
    public static final void initDrawOrder() {
        LevelScene3D.drawOrder = new int[LevelScene3D.fixedObjectCount + LevelScene3D.dynamicObjectCount + LevelScene3D.animalCount + LevelScene3D.animalCount + LevelScene3D.buttonCount];
        LevelScene3D.drawDepth = new int[LevelScene3D.drawOrder.length];
        for (int entry = 0; entry < LevelScene3D.fixedObjectCount; ++entry) {
            LevelScene3D.drawOrder[entry] = entry;
            LevelScene3D.drawDepth[entry] = Integer.MAX_VALUE;
        }
        int node = LevelScene3D.fixedObjectCount + LevelScene3D.dynamicObjectCount;
        int[] anchorPoint = new int[3];
        int[] previousPoint = new int[3];
        int[] nodePoint = new int[3];
        for (int anchor = 0; anchor < LevelScene3D.dynamicObjectCount; ++anchor) {
            byte[] position;
            int pixelX = tileToPixel((position = GameModel.getAnchorPosition(anchor))[0], 0);
            int pixelZ = tileToPixel(position[1], 0) + 32;
            LevelScene3D.drawOrder[LevelScene3D.fixedObjectCount + anchor] = LevelScene3D.fixedObjectCount + anchor;
            LevelScene3D.drawDepth[LevelScene3D.fixedObjectCount + anchor] = -pixelZ;
            anchorPoint[0] = pixelX + 16;
            anchorPoint[1] = 27;
            anchorPoint[2] = pixelZ - 16;
            byte pathCount = GameModel.getPathCount(anchor);
            for (int path = 0; path < pathCount; ++path) {
                byte length = GameModel.getPathLength(anchor, path);
                System.arraycopy(anchorPoint, 0, previousPoint, 0, 3);
                int step = 0;
                while (step < length) {
                    byte[] nodePosition;
                    int nodeX = tileToPixel((nodePosition = GameModel.getPathNodePosition(anchor, path, step))[0], 0);
                    int nodeZ = tileToPixel(nodePosition[1], 0) + 32;
                    nodePoint[0] = nodeX + 16;
                    nodePoint[1] = 27;
                    nodePoint[2] = nodeZ - 27;
                    LevelScene3D.drawOrder[node] = node;
                    LevelScene3D.drawDepth[node] = -nodeZ;
                    // Connector shapes sit animalCount slots after their node.
                    LevelScene3D.drawOrder[node + LevelScene3D.animalCount] = node + LevelScene3D.animalCount;
                    // A connector sorts by the endpoint nearest the camera, the larger z of the
                    // two.
                    LevelScene3D.drawDepth[node + LevelScene3D.animalCount] = Math.min(-nodeZ, -previousPoint[2]);
                    System.arraycopy(nodePoint, 0, previousPoint, 0, 3);
                    step++;
                    node++;
                }
            }
        }
        // Button slots: up to two switches first, then the entrance and the exit, matching
        // buttonViews 0 to 3.
        int slot = LevelScene3D.fixedObjectCount + LevelScene3D.dynamicObjectCount + LevelScene3D.animalCount + LevelScene3D.animalCount;
        for (int button = 0; button < LevelScene3D.buttonCount; ++button) {
            LevelScene3D.drawOrder[slot + button] = slot + button;
        }
        int switchCount = GameModel.getSwitchCount();
        for (int switchIndex = 0; switchIndex < switchCount; ++switchIndex) {
            LevelScene3D.drawDepth[slot++] = -(GameModel.getSwitch(switchIndex)[1] + 1) * 32;
        }
        // Unused switch slots get Integer.MAX_VALUE.
        for (int switchIndex = switchCount; switchIndex < 2; ++switchIndex) {
            LevelScene3D.drawDepth[slot++] = Integer.MAX_VALUE;
        }
        // The door depths are not negated, so they sort after every negated depth and are drawn
        // before those entries.
        LevelScene3D.drawDepth[slot++] = (GameModel.entrancePosition[1] + 1) * 32;
        LevelScene3D.drawDepth[slot] = (GameModel.exitPosition[1] + 1) * 32;
    }

    private static final void loadObjectViews() {
        // One entry per slot of GameModel.units, empty slots included.
        LevelScene3D.fixedObjectCount = GameModel.units.length;
        LevelScene3D.buttonCount = 4;
        if (LevelScene3D.objectViews == null) {
            LevelScene3D.objectViews = new AnimatedModel[LevelScene3D.fixedObjectCount];
        }
        LevelScene3D.progressBars = new Animation[LevelScene3D.fixedObjectCount];
        LevelScene3D.objectSprites = new SpritePoolEntry[LevelScene3D.fixedObjectCount];
        LevelScene3D.objectHidden = new boolean[LevelScene3D.fixedObjectCount];
        if (LevelScene3D.buttonViews == null) {
            LevelScene3D.buttonViews = new AnimatedModel[LevelScene3D.buttonCount];
        }
        try {
            if (LevelScene3D.progressView == null) {
                LevelScene3D.progressView = createView(69);
            }
            attachView(LevelScene3D.progressView, 69);
            for (int index = 0; index < LevelScene3D.fixedObjectCount; ++index) {
                Unit unit;
                if ((unit = GameModel.units[index]) != null) {
                    if (LevelScene3D.objectViews[index] == null) {
                        LevelScene3D.objectViews[index] = createView(unit.type);
                    }
                    attachView(LevelScene3D.objectViews[index], unit.type);
                    // Inactive units start with their model frozen.
                    if (!unit.active) {
                        LevelScene3D.objectViews[index].updateEnabled = false;
                    }
                    LevelScene3D.objectSprites[index] = SpritePoolEntry.acquire();
                    LevelScene3D.objectSprites[index].mesh = LevelScene3D.progressView.meshGroup;
                    LevelScene3D.progressBars[index] = new Animation(65560, 65561);
                    LevelScene3D.progressBars[index].finished = true;
                }
            }
            if (LevelScene3D.buttonViews[0] == null) {
                LevelScene3D.buttonViews[0] = createView(70);
            }
            attachView(LevelScene3D.buttonViews[0], 70);
            if (LevelScene3D.buttonViews[1] == null) {
                LevelScene3D.buttonViews[1] = createView(70);
            }
            attachView(LevelScene3D.buttonViews[1], 70);
            if (LevelScene3D.buttonViews[2] == null) {
                LevelScene3D.buttonViews[2] = createView(71);
            }
            attachView(LevelScene3D.buttonViews[2], 71);
            if (LevelScene3D.buttonViews[3] == null) {
                LevelScene3D.buttonViews[3] = createView(72);
            }
            attachView(LevelScene3D.buttonViews[3], 72);
            // Buttons start disabled. placeSwitches and placeDoor enable the ones in use.
            for (int button = 0; button < LevelScene3D.buttonCount; ++button) {
                LevelScene3D.buttonViews[button].updateEnabled = false;
            }
            // unload disposes and clears both groups, so each load builds them again. shadowGroupA
            // shares the texture of the first unit model.
            if (LevelScene3D.shadowGroupA == null) {
                LevelScene3D.shadowGroupA = ResourceGroup.create(false);
                LevelScene3D.shadowGroupA.shareTexture(LevelScene3D.objectViews[0].texture, 0);
                byte[] highlightPalette = {
                    -128, -128, -128, -126, -126, -128, -126, -126
                };
                LevelScene3D.shadowGroupB = ResourceGroup.create(false);
                LevelScene3D.shadowGroupB.loadTextureWithTexCoords(65576, highlightPalette, 32, true);
            }
            // All unit models start with shadowGroupA. setObjectHighlight switches between the two
            // groups.
            for (int index = 0; index < LevelScene3D.fixedObjectCount; ++index) {
                LevelScene3D.objectViews[index].setTexture(LevelScene3D.shadowGroupA);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Builds connector shape number shape from point from to point to as two parallel thin strips
     * 20 apart. When dx is 0, the strips sit at x - 10 and x + 10 and are 4 wide. Otherwise they
     * sit at z - 5 and z + 5, are 4 deep and slope by 2 in y. Every new shape starts with palette
     * 0.
     */
    private static final void addShape(int shape, int[] from, int[] to) {
        int dx = to[0] - from[0];
        int dz = to[2] - from[2];
        int offset;
        if (dx == 0) {
            // dx is reused as a half-width of 2 whose sign follows dz.
            dx = dz < 0 ? 2 : -2;
            offset = 0;
        } else {
            offset = dx < 0 ? -2 : 2;
        }
        LevelScene3D.shapeHandles[shape] = Renderer3D.createBuffer(null, 6);
        if (offset == 0) {
            Renderer3D.setVertexState(to[0] - dx - 10, to[1], to[2], from[0] - dx - 10, from[1], from[2]);
            Renderer3D.emitStrip(new int[] {
                0
            }, 3, 3, 1, 1, to[0] + dx - 10, to[1], to[2], from[0] + dx - 10, from[1], from[2]);
            Renderer3D.setVertexState(to[0] - dx + 10, to[1], to[2], from[0] - dx + 10, from[1], from[2]);
            Renderer3D.emitStrip(new int[] {
                0
            }, 3, 3, 1, 1, to[0] + dx + 10, to[1], to[2], from[0] + dx + 10, from[1], from[2]);
        } else {
            Renderer3D.setVertexState(to[0], to[1] + offset / 2, to[2] - offset - 5, from[0], from[1] + offset / 2, from[2] - offset - 5);
            Renderer3D.emitStrip(new int[] {
                0
            }, 3, 3, 1, 1, to[0], to[1] - offset / 2, to[2] + offset - 5, from[0], from[1] - offset / 2, from[2] + offset - 5);
            Renderer3D.setVertexState(to[0], to[1] + offset / 2, to[2] - offset + 5, from[0], from[1] + offset / 2, from[2] - offset + 5);
            Renderer3D.emitStrip(new int[] {
                0
            }, 3, 3, 1, 1, to[0], to[1] - offset / 2, to[2] + offset + 5, from[0], from[1] - offset / 2, from[2] + offset + 5);
        }
        Renderer3D.flush(true);
        LevelScene3D.shapeGroups[shape] = Renderer3D.build(LevelScene3D.blendLook);
        applyPalette(shape, 0);
    }

    /**
     * Recolors one connector. An index at or past the last shape is ignored.
     */
    private static final void applyPalette(int shape, int palette) {
        if (shape < LevelScene3D.shapeHandles.length) {
            Renderer3D.setVertexColors(LevelScene3D.shapeHandles[shape], LevelScene3D.palettes[palette]);
        }
    }

    /**
     * Builds two spinning arrow groups, two overlay meshes colored from iconPatternA and
     * iconPatternB, and two icon meshes of six stacked segments. The segment colors blend between
     * each pattern's paired entries by height.
     */
    private static final void buildMarkerMeshes() {
        try {
            PolygonMode arrowMode = new PolygonMode();
            arrowMode.setShading(164);
            arrowMode.setCulling(162);
            byte[] arrowTexels = {
                -1, -128, -1, 127, -128, -128, -128, 127, -128, -128, -128, 127, -1, -128, -1, 127, 0, -128, 0, 127,
                127, -128, 127, 127, 127, -128, 127, 127, 0, -128, 0, 127
            };
            ResourceGroup arrowTexture = ResourceGroup.create(false);
            arrowTexture.loadTextureWithTexCoords(65588, arrowTexels, 16, true);
            AppearanceHolder arrowLook = AppearanceHolder.bindTexture(arrowTexture, 1);
            arrowLook.appearance.setPolygonMode(arrowMode);
            int meshA = Renderer3D.createBuffer(arrowTexture, 2);
            // Each arrow is a strip 16 wide from y 80 to 96. The two arrows use texture frames 0
            // and 1, and 2 and 3.
            Renderer3D.setVertexState(-8, 96, 0, -8, 80, 0);
            Renderer3D.emitStrip(new int[] {
                0, 1
            }, 2, 2, 1, 1, 8, 96, 0, 8, 80, 0);
            Renderer3D.setBaseColor(-1, -1593835521);
            Renderer3D.flush(true);
            LevelScene3D.arrowMeshA = Renderer3D.build(arrowLook);
            Renderer3D.release(meshA);
            // The mesh goes into its own group, so render can place the group with each node's
            // transform while pulseHighlight turns the mesh inside it.
            LevelScene3D.arrowGroupA = ResourceGroup.create(false);
            LevelScene3D.arrowGroupA.initGroup();
            ((Group)LevelScene3D.arrowGroupA.objects[0]).addChild((Mesh)LevelScene3D.arrowMeshA.objects[0]);
            int meshB = Renderer3D.createBuffer(arrowTexture, 2);
            Renderer3D.setVertexState(-8, 96, 0, -8, 80, 0);
            Renderer3D.emitStrip(new int[] {
                2, 3
            }, 2, 2, 1, 1, 8, 96, 0, 8, 80, 0);
            Renderer3D.setBaseColor(-1, -1593835521);
            Renderer3D.flush(true);
            LevelScene3D.arrowMeshB = Renderer3D.build(arrowLook);
            Renderer3D.release(meshB);
            LevelScene3D.arrowGroupB = ResourceGroup.create(false);
            LevelScene3D.arrowGroupB.initGroup();
            ((Group)LevelScene3D.arrowGroupB.objects[0]).addChild((Mesh)LevelScene3D.arrowMeshB.objects[0]);
        }
        catch (Exception ex) {
        }
        // Edges at x -4, -1, 1 and 4 give three quads side by side, 96 high.
        int overlayA = Renderer3D.createBuffer(null, 3);
        Renderer3D.setVertexState(-4, 96, 0, -4, 0, 0);
        Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, -1, 96, 0, -1, 0, 0);
        Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, 1, 96, 0, 1, 0, 0);
        Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, 4, 96, 0, 4, 0, 0);
        Renderer3D.flush(true);
        Renderer3D.setVertexColors(-1, LevelScene3D.iconPatternA);
        LevelScene3D.sunOverlayA = Renderer3D.build(LevelScene3D.blendLook);
        Renderer3D.release(overlayA);
        int overlayB = Renderer3D.createBuffer(null, 3);
        Renderer3D.setVertexState(-4, 96, 0, -4, 0, 0);
        Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, -1, 96, 0, -1, 0, 0);
        Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, 1, 96, 0, 1, 0, 0);
        Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, 4, 96, 0, 4, 0, 0);
        Renderer3D.flush(true);
        Renderer3D.setVertexColors(-1, LevelScene3D.iconPatternB);
        LevelScene3D.sunOverlayB = Renderer3D.build(LevelScene3D.blendLook);
        Renderer3D.release(overlayB);
        int iconMeshA = Renderer3D.createBuffer(null, 18);
        // Six segments of the overlay's three quads each, so six times the pattern's bytes.
        byte[] segmentColors = new byte[6 * LevelScene3D.iconPatternA.length];
        int colorOffset = 0;
        // Six stacked segments, each with colors interpolated by its height
        for (int segment = 0; segment < 96; segment += 16) {
            int segmentTop = segment + 8;
            int segmentBottom = segment;
            Renderer3D.setVertexState(-4, segmentTop, 0, -4, segmentBottom, 0);
            Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, -1, segmentTop, 0, -1, segmentBottom, 0);
            Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, 1, segmentTop, 0, 1, segmentBottom, 0);
            Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, 4, segmentTop, 0, 4, segmentBottom, 0);
            for (int entry = 0; entry < 48; entry += 8) {
                for (int channel = 0; channel < 4; ++channel) {
                    segmentColors[colorOffset] = (byte)((LevelScene3D.iconPatternA[entry + channel + 4] & 0xFF) + segmentTop * ((LevelScene3D.iconPatternA[entry + channel] & 0xFF) - (LevelScene3D.iconPatternA[entry + channel + 4] & 0xFF)) / 96);
                    segmentColors[colorOffset + 4] = (byte)((LevelScene3D.iconPatternA[entry + channel + 4] & 0xFF) + segmentBottom * ((LevelScene3D.iconPatternA[entry + channel] & 0xFF) - (LevelScene3D.iconPatternA[entry + channel + 4] & 0xFF)) / 96);
                    ++colorOffset;
                }
                // Skips the four bottom bytes that were already written at colorOffset + 4.
                colorOffset += 4;
            }
        }
        Renderer3D.flush(true);
        Renderer3D.setVertexColors(-1, segmentColors);
        LevelScene3D.iconGroupA = Renderer3D.build(LevelScene3D.blendLook);
        Renderer3D.release(iconMeshA);
        // Same build with iconPatternB, reusing segmentColors.
        int iconMeshB = Renderer3D.createBuffer(null, 18);
        colorOffset = 0;
        for (int segment = 0; segment < 96; segment += 16) {
            int segmentTop = segment + 8;
            int segmentBottom = segment;
            Renderer3D.setVertexState(-4, segmentTop, 0, -4, segmentBottom, 0);
            Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, -1, segmentTop, 0, -1, segmentBottom, 0);
            Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, 1, segmentTop, 0, 1, segmentBottom, 0);
            Renderer3D.emitQuad(0, 1, 1, 1, 1, 1, 4, segmentTop, 0, 4, segmentBottom, 0);
            for (int entry = 0; entry < 48; entry += 8) {
                for (int channel = 0; channel < 4; ++channel) {
                    segmentColors[colorOffset] = (byte)((LevelScene3D.iconPatternB[entry + channel + 4] & 0xFF) + segmentTop * ((LevelScene3D.iconPatternB[entry + channel] & 0xFF) - (LevelScene3D.iconPatternB[entry + channel + 4] & 0xFF)) / 96);
                    segmentColors[colorOffset + 4] = (byte)((LevelScene3D.iconPatternB[entry + channel + 4] & 0xFF) + segmentBottom * ((LevelScene3D.iconPatternB[entry + channel] & 0xFF) - (LevelScene3D.iconPatternB[entry + channel + 4] & 0xFF)) / 96);
                    ++colorOffset;
                }
                colorOffset += 4;
            }
        }
        Renderer3D.flush(true);
        Renderer3D.setVertexColors(-1, segmentColors);
        LevelScene3D.iconGroupB = Renderer3D.build(LevelScene3D.blendLook);
        Renderer3D.release(iconMeshB);
    }

    /**
     * Builds two overlay buffers over the map: a 19 by 19 quad grid for range highlights,
     * rewritten by updateRangeMesh, and a 19-quad buffer for the move path, written by
     * updatePathMesh. The scratch arrays match these sizes: 4332 = 361*4*3 shorts, 2888 = 361*4*2
     * bytes, and 228 = 19*4*3 shorts.
     */
    private static final void buildRangeMeshes() {
        LevelScene3D.firstFrame = true;
        AppearanceHolder rangeLook = AppearanceHolder.bindTexture(LevelScene3D.rangeGroup, 1);
        rangeLook.appearance.setPolygonMode(LevelScene3D.polygonMode);
        LevelScene3D.highlightMeshHandle = Renderer3D.createBuffer(LevelScene3D.rangeGroup, 361);
        Renderer3D.setVertexState(0, 0, 0, 0, 0, LevelScene3D.levelHeight * 32);
        Renderer3D.emitStrip(new int[] {
            0
        }, 19, 19, 19, 19, LevelScene3D.levelWidth * 32, 0, 0, LevelScene3D.levelWidth * 32, 0, LevelScene3D.levelHeight * 32);
        Renderer3D.setBaseColor(-1, 0);
        Renderer3D.flush(true);
        LevelScene3D.highlightGroup = Renderer3D.build(rangeLook);
        LevelScene3D.highlightVertices = new short[4332];
        LevelScene3D.highlightTexCoords = new byte[2888];
        AppearanceHolder gridLook = AppearanceHolder.createWithMode(1);
        gridLook.appearance.setPolygonMode(LevelScene3D.polygonMode);
        LevelScene3D.gridHandle = Renderer3D.createBuffer(null, 19);
        Renderer3D.setVertexState(0, 0, 0, 0, 0, LevelScene3D.levelHeight * 32);
        Renderer3D.emitStrip(new int[] {
            0
        }, 19, 19, 1, 1, LevelScene3D.levelWidth * 32, 0, 0, LevelScene3D.levelWidth * 32, 0, LevelScene3D.levelHeight * 32);
        Renderer3D.setBaseColor(-1, 0);
        Renderer3D.flush(true);
        LevelScene3D.highlightGroup2 = Renderer3D.build(gridLook);
        LevelScene3D.gridVertices = new short[228];
    }

    /**
     * Writes the move path into the grid buffer. The start tile and each step up to the first -1
     * or out-of-range tile get a bar 6 wide from the tile centre toward the previous tile, and
     * another toward the next, or a small arrow head where the path ends. Only x and z are
     * written; the y slots are skipped and stay 0. The unused tail is zeroed, which collapses the
     * remaining quads.
     */
    public static final void updatePathMesh() {
        int offset = 0;
        for (int step = -1; step < GameModel.movePath.length; ++step) {
            byte tileX;
            byte tileY;
            // Step -1 is the start tile. It gets no bar toward a previous tile.
            if (step < 0) {
                if (GameModel.movePath[0][0] == -1) {
                    break;
                }
                tileX = GameModel.pathStart[0];
                tileY = GameModel.pathStart[1];
            } else {
                if (GameModel.movePath[step][0] == -1) {
                    break;
                }
                tileX = GameModel.movePath[step][0];
                tileY = GameModel.movePath[step][1];
            }
            if (GameModel.rangeGrid[tileX][tileY] == -1) {
                break;
            }
            // Example: tile (3, 2) gives left 96, right 128, midX 112, inner 109 to 115 and outer
            // 106 to 118, with the z values from 64 the same way.
            short left = (short)(tileX * 32);
            short right = (short)(left + 32);
            short midX = (short)(left + 16);
            short innerLeft = (short)(midX - 3);
            short innerRight = (short)(midX + 3);
            short outerLeft = (short)(innerLeft - 3);
            short outerRight = (short)(innerRight + 3);
            short top = (short)(tileY * 32);
            short bottom = (short)(top + 32);
            short midZ = (short)(top + 16);
            short innerTop = (short)(midZ - 3);
            short innerBottom = (short)(midZ + 3);
            short outerTop = (short)(innerTop - 3);
            short outerBottom = (short)(innerBottom + 3);
            byte previousX;
            byte previousY;
            if (step <= 0) {
                previousX = GameModel.pathStart[0];
                previousY = GameModel.pathStart[1];
            } else {
                previousX = GameModel.movePath[step - 1][0];
                previousY = GameModel.movePath[step - 1][1];
            }
            // Segment towards the previous tile
            if (step >= 0) {
                // The bar runs from the tile edge that faces the previous tile across the centre
                // band, so adjoining bars overlap in the middle.
                if (previousX < tileX) {
                    LevelScene3D.gridVertices[offset] = left;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerTop;
                    LevelScene3D.gridVertices[offset] = left;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerBottom;
                    LevelScene3D.gridVertices[offset] = innerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerTop;
                    LevelScene3D.gridVertices[offset] = innerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerBottom;
                } else if (previousX > tileX) {
                    LevelScene3D.gridVertices[offset] = innerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerTop;
                    LevelScene3D.gridVertices[offset] = innerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerBottom;
                    LevelScene3D.gridVertices[offset] = right;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerTop;
                    LevelScene3D.gridVertices[offset] = right;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerBottom;
                } else if (previousY < tileY) {
                    LevelScene3D.gridVertices[offset] = innerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = top;
                    LevelScene3D.gridVertices[offset] = innerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerBottom;
                    LevelScene3D.gridVertices[offset] = innerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = top;
                    LevelScene3D.gridVertices[offset] = innerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerBottom;
                } else if (previousY > tileY) {
                    LevelScene3D.gridVertices[offset] = innerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerTop;
                    LevelScene3D.gridVertices[offset] = innerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = bottom;
                    LevelScene3D.gridVertices[offset] = innerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = innerTop;
                    LevelScene3D.gridVertices[offset] = innerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = bottom;
                }
            }
            if (step < GameModel.movePath.length - 1) {
                byte nextX = GameModel.movePath[step + 1][0];
                byte nextY = GameModel.movePath[step + 1][1];
                // Segment towards the next tile, or an arrow head at the end of the path
                if (nextX != -1 && GameModel.rangeGrid[nextX][nextY] != -1) {
                    if (nextX < tileX) {
                        LevelScene3D.gridVertices[offset] = left;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerTop;
                        LevelScene3D.gridVertices[offset] = left;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerBottom;
                        LevelScene3D.gridVertices[offset] = innerRight;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerTop;
                        LevelScene3D.gridVertices[offset] = innerRight;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerBottom;
                    } else if (nextX > tileX) {
                        LevelScene3D.gridVertices[offset] = innerLeft;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerTop;
                        LevelScene3D.gridVertices[offset] = innerLeft;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerBottom;
                        LevelScene3D.gridVertices[offset] = right;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerTop;
                        LevelScene3D.gridVertices[offset] = right;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerBottom;
                    } else if (nextY < tileY) {
                        LevelScene3D.gridVertices[offset] = innerLeft;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = top;
                        LevelScene3D.gridVertices[offset] = innerLeft;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerBottom;
                        LevelScene3D.gridVertices[offset] = innerRight;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = top;
                        LevelScene3D.gridVertices[offset] = innerRight;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerBottom;
                    } else if (nextY > tileY) {
                        LevelScene3D.gridVertices[offset] = innerLeft;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerTop;
                        LevelScene3D.gridVertices[offset] = innerLeft;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = bottom;
                        LevelScene3D.gridVertices[offset] = innerRight;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = innerTop;
                        LevelScene3D.gridVertices[offset] = innerRight;
                        offset += 2;
                        LevelScene3D.gridVertices[offset++] = bottom;
                    }
                } else if (previousX < tileX) {
                    // The arrow is a triangle stored as four vertices with the last two equal.
                    // Example: coming from the left, the tip is at (outerRight, midZ). For the
                    // start tile the previous tile is the tile itself, so no branch matches.
                    LevelScene3D.gridVertices[offset] = outerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = midZ;
                    LevelScene3D.gridVertices[offset] = midX;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = outerTop;
                    LevelScene3D.gridVertices[offset] = midX;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = outerBottom;
                    LevelScene3D.gridVertices[offset] = midX;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = outerBottom;
                } else if (previousX > tileX) {
                    LevelScene3D.gridVertices[offset] = outerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = midZ;
                    LevelScene3D.gridVertices[offset] = midX;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = outerBottom;
                    LevelScene3D.gridVertices[offset] = midX;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = outerTop;
                    LevelScene3D.gridVertices[offset] = midX;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = outerTop;
                } else if (previousY < tileY) {
                    LevelScene3D.gridVertices[offset] = midX;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = outerBottom;
                    LevelScene3D.gridVertices[offset] = outerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = midZ;
                    LevelScene3D.gridVertices[offset] = outerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = midZ;
                    LevelScene3D.gridVertices[offset] = outerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = midZ;
                } else if (previousY > tileY) {
                    LevelScene3D.gridVertices[offset] = midX;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = outerTop;
                    LevelScene3D.gridVertices[offset] = outerLeft;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = midZ;
                    LevelScene3D.gridVertices[offset] = outerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = midZ;
                    LevelScene3D.gridVertices[offset] = outerRight;
                    offset += 2;
                    LevelScene3D.gridVertices[offset++] = midZ;
                }
            }
        }
        int length = LevelScene3D.gridVertices.length;
        for (int index = offset; index < length; ++index) {
            LevelScene3D.gridVertices[index] = 0;
        }
        Renderer3D.setPositions(LevelScene3D.gridHandle, 0, length / 3, LevelScene3D.gridVertices);
        Renderer3D.setBaseColor(LevelScene3D.gridHandle, -5443174);
    }

    /**
     * Writes one quad per tile with rangeGrid >= 0, row by row, with texture coordinates from
     * rangeGroup's frames: 1 for attack range, 0 for move range and 2 otherwise. Attack cells
     * holding 127 use frame 0. Up to 361 tiles fit, and the rest of the vertex array is zeroed so
     * unused quads collapse.
     */
    public static final void updateRangeMesh() {
        int colorFrame = GameModel.showAttackRange ? 1 : (GameModel.showMoveRange ? 0 : 2);
        int vertexOffset = 0;
        int colorOffset = 0;
        for (int row = 0; row < GameModel.mapHeight; ++row) {
            for (int column = 0; column < GameModel.mapWidth; ++column) {
                if (GameModel.rangeGrid[column][row] >= 0) {
                    // Only x and z are written; the y slots are skipped.
                    LevelScene3D.highlightVertices[vertexOffset] = (short)(column * 32);
                    vertexOffset += 2;
                    LevelScene3D.highlightVertices[vertexOffset++] = (short)(row * 32);
                    LevelScene3D.highlightVertices[vertexOffset] = (short)(column * 32);
                    vertexOffset += 2;
                    LevelScene3D.highlightVertices[vertexOffset++] = (short)((row + 1) * 32);
                    LevelScene3D.highlightVertices[vertexOffset] = (short)((column + 1) * 32);
                    vertexOffset += 2;
                    LevelScene3D.highlightVertices[vertexOffset++] = (short)(row * 32);
                    LevelScene3D.highlightVertices[vertexOffset] = (short)((column + 1) * 32);
                    vertexOffset += 2;
                    LevelScene3D.highlightVertices[vertexOffset++] = (short)((row + 1) * 32);
                    if (GameModel.rangeGrid[column][row] == 127 && GameModel.showAttackRange) {
                        LevelScene3D.rangeGroup.copyFrameTexCoords(0, LevelScene3D.highlightTexCoords, colorOffset);
                    } else {
                        LevelScene3D.rangeGroup.copyFrameTexCoords(colorFrame, LevelScene3D.highlightTexCoords, colorOffset);
                    }
                    colorOffset += 8;
                }
            }
        }
        int length = LevelScene3D.highlightVertices.length;
        for (int index = vertexOffset; index < length; ++index) {
            LevelScene3D.highlightVertices[index] = 0;
        }
        Renderer3D.setPositions(LevelScene3D.highlightMeshHandle, 0, length / 3, LevelScene3D.highlightVertices);
        Renderer3D.setTexCoords(LevelScene3D.highlightMeshHandle, 0, length / 3, LevelScene3D.highlightTexCoords);
    }

    /**
     * Enables a unit model again, and clears its hidden flag when any unit effect names this slot
     * in its entry 2.
     */
    public static final void showObject(int index) {
        if (LevelScene3D.objectViews != null && LevelScene3D.objectViews[index] != null) {
            for (int effect = 0; effect < GameModel.unitEffects.length; ++effect) {
                if (GameModel.unitEffects[effect][2] == index && LevelScene3D.objectHidden != null) {
                    LevelScene3D.objectHidden[index] = false;
                    break;
                }
            }
            LevelScene3D.objectViews[index].updateEnabled = true;
        }
    }

    /**
     * Places each switch model at its tile, turned -45. A switch whose entry 3 is 0 plays sequence
     * 1.
     */
    public static final void placeSwitches() {
        int switchCount = GameModel.getSwitchCount();
        for (int index = 0; index < switchCount; ++index) {
            byte tileX = GameModel.getSwitch(index)[0];
            byte tileY = GameModel.getSwitch(index)[1];
            int pixelX = tileToPixel(tileX, 0);
            int pixelZ = tileToPixel(tileY, 0);
            if (GameModel.getSwitch(index)[3] == 0) {
                LevelScene3D.buttonViews[index].play(1, -1);
            }
            LevelScene3D.buttonViews[index].setPosition(pixelX, 0, pixelZ, -45);
            LevelScene3D.buttonViews[index].updateEnabled = true;
        }
    }

    /**
     * Button 2 goes to the entrance and any other value to the exit, on the tile's near edge, z +
     * 32.
     */
    public static final void placeDoor(int button) {
        int tileX;
        int tileY;
        if (button == 2) {
            tileX = GameModel.entrancePosition[0];
            tileY = GameModel.entrancePosition[1];
        } else {
            tileX = GameModel.exitPosition[0];
            tileY = GameModel.exitPosition[1];
        }
        int pixelX = tileToPixel(tileX, 0);
        int pixelZ = tileToPixel(tileY, 0) + 32;
        LevelScene3D.buttonViews[button].setPosition(pixelX, 0, pixelZ, -90);
        LevelScene3D.buttonViews[button].updateEnabled = true;
    }

    private static final void pulseHighlight() {
        // The alpha swings between 0.6 and 1.0 over 2000 units of elapsedTime. The other overlay
        // gets 1.6 minus it, so one is at 1.0 when the other is at 0.6. Example: elapsedTime 500
        // gives sin 1, alphas 1.0 and 0.6.
        float alpha = (float)(0.6000000238418579 + 0.3999999761581421 * (Math.sin(LevelScene3D.elapsedTime * 2 * Math.PI / 2000.0) + 1.0) / 2.0);
        ((Mesh)LevelScene3D.sunOverlayA.objects[0]).setAlphaFactor(alpha);
        ((Mesh)LevelScene3D.sunOverlayB.objects[0]).setAlphaFactor(1.6F - alpha);
        int spriteCount = LevelScene3D.dynamicObjectCount + LevelScene3D.animalCount;
        // The icon sprites rise 0 to 15 units with this counter (19*16/20 = 15), and the arrows
        // turn 18 degrees per step.
        LevelScene3D.pulseCounter++;
        if (LevelScene3D.pulseCounter == 20) {
            LevelScene3D.pulseCounter = 0;
        }
        for (int sprite = 0; sprite < spriteCount; ++sprite) {
            if (LevelScene3D.characterSpriteList[sprite].mesh == LevelScene3D.iconGroupA || LevelScene3D.characterSpriteList[sprite].mesh == LevelScene3D.iconGroupB) {
                // The transform is rebuilt from spriteOffsets each time, so the bob does not
                // accumulate.
                LevelScene3D.characterSpriteList[sprite].transform.resetTransform();
                LevelScene3D.characterSpriteList[sprite].transform.translate(LevelScene3D.spriteOffsets[sprite * 2], LevelScene3D.pulseCounter * 16 / 20, LevelScene3D.spriteOffsets[sprite * 2 + 1]);
            }
        }
        ((Mesh)LevelScene3D.arrowMeshA.objects[0]).setOrientation(LevelScene3D.pulseCounter * 360 / 20, 0.0F, 1.0F, 0.0F);
        ((Mesh)LevelScene3D.arrowMeshB.objects[0]).setOrientation(LevelScene3D.pulseCounter * 360 / 20, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Updates the sprites of one path after node step changed owner, finding the node's index by
     * walking anchors and paths in creation order. That node gets sunOverlay when reached and
     * iconGroup otherwise, in the A variant for owner 0 and B for others, and the next connector
     * on the path takes palette 1 or 2. The path's other nodes that already have a mesh keep their
     * A or B side but switch variant to match isPathNodeReached. Other paths stay as they are.
     */
    public static final void setPathNodeState(int anchor, int path, int step, int owner) {
        int node = LevelScene3D.dynamicObjectCount;
        for (int anchorIndex = 0; anchorIndex < LevelScene3D.dynamicObjectCount; ++anchorIndex) {
            byte pathCount = GameModel.getPathCount(anchorIndex);
            for (int pathIndex = 0; pathIndex < pathCount; ++pathIndex) {
                byte length = GameModel.getPathLength(anchorIndex, pathIndex);
                if (anchorIndex == anchor && pathIndex == path) {
                    for (int stepIndex = 0; stepIndex < length; ++stepIndex) {
                        if (stepIndex == step) {
                            if (GameModel.isPathNodeReached(anchor, path, step)) {
                                LevelScene3D.characterSpriteList[node].mesh = owner == 0 ? LevelScene3D.sunOverlayA : LevelScene3D.sunOverlayB;
                            } else {
                                LevelScene3D.characterSpriteList[node].mesh = owner == 0 ? LevelScene3D.iconGroupA : LevelScene3D.iconGroupB;
                            }
                            if (stepIndex < length - 1) {
                                // node - dynamicObjectCount is this node's own shape, so + 1 is
                                // the connector leading to the next node.
                                applyPalette(node - LevelScene3D.dynamicObjectCount + 1, owner == 0 ? 1 : 2);
                            }
                        } else if (LevelScene3D.characterSpriteList[node].mesh != null) {
                            if (GameModel.isPathNodeReached(anchorIndex, pathIndex, stepIndex)) {
                                if (LevelScene3D.characterSpriteList[node].mesh == LevelScene3D.iconGroupA) {
                                    LevelScene3D.characterSpriteList[node].mesh = LevelScene3D.sunOverlayA;
                                } else if (LevelScene3D.characterSpriteList[node].mesh == LevelScene3D.iconGroupB) {
                                    LevelScene3D.characterSpriteList[node].mesh = LevelScene3D.sunOverlayB;
                                }
                            } else if (LevelScene3D.characterSpriteList[node].mesh == LevelScene3D.sunOverlayA) {
                                LevelScene3D.characterSpriteList[node].mesh = LevelScene3D.iconGroupA;
                            } else if (LevelScene3D.characterSpriteList[node].mesh == LevelScene3D.sunOverlayB) {
                                LevelScene3D.characterSpriteList[node].mesh = LevelScene3D.iconGroupB;
                            }
                        }
                        ++node;
                    }
                    return;
                }
                node += length;
            }
        }
    }

    /**
     * Gives an anchor and its nodes to owner. The anchor's overlay becomes sunOverlayA for owner 0
     * or sunOverlayB otherwise, and the first connector of each non-empty path takes palette 1 or
     * 2. Nodes that already have a mesh keep their A or B side and switch between sunOverlay and
     * iconGroup to match isPathNodeReached.
     */
    public static final void setPathState(int anchor, int owner) {
        LevelScene3D.characterSpriteList[anchor].mesh = owner == 0 ? LevelScene3D.sunOverlayA : LevelScene3D.sunOverlayB;
        int node = LevelScene3D.dynamicObjectCount;
        // This anchor's nodes follow those of the anchors before it.
        for (int before = 0; before < anchor; ++before) {
            for (int path = 0; path < GameModel.getPathCount(before); ++path) {
                node += GameModel.getPathLength(before, path);
            }
        }
        byte pathCount = GameModel.getPathCount(anchor);
        for (int path = 0; path < pathCount; ++path) {
            byte length;
            if ((length = GameModel.getPathLength(anchor, path)) > 0) {
                applyPalette(node - LevelScene3D.dynamicObjectCount, (owner == 0) ? 1 : 2);
            }
            int step = 0;
            while (step < length) {
                if (LevelScene3D.characterSpriteList[node].mesh != null) {
                    if (GameModel.isPathNodeReached(anchor, path, step)) {
                        if (LevelScene3D.characterSpriteList[node].mesh == LevelScene3D.iconGroupA) {
                            LevelScene3D.characterSpriteList[node].mesh = LevelScene3D.sunOverlayA;
                        } else if (LevelScene3D.characterSpriteList[node].mesh == LevelScene3D.iconGroupB) {
                            LevelScene3D.characterSpriteList[node].mesh = LevelScene3D.sunOverlayB;
                        }
                    } else if (LevelScene3D.characterSpriteList[node].mesh == LevelScene3D.sunOverlayA) {
                        LevelScene3D.characterSpriteList[node].mesh = LevelScene3D.iconGroupA;
                    } else if (LevelScene3D.characterSpriteList[node].mesh == LevelScene3D.sunOverlayB) {
                        LevelScene3D.characterSpriteList[node].mesh = LevelScene3D.iconGroupB;
                    }
                }
                ++step;
                ++node;
            }
        }
    }

    /**
     * Emits the faces of one tile column into the mesh opened by Renderer3D.createBuffer and returns
     * the running vertex count, 4 vertices per face part. Flag bits pick the faces: 1 the face at
     * z+32, 2 the face at x+32, 8 the face at x, and 16 the top. Each face takes its codes from
     * sideTiles, index 1, 3, 2 and 0 in that order. The face spans from top down to bottom.
     */
    private static final int buildTileFaces(int x, int z, int[][] sideTiles, int top, int bottom, int flags, boolean inset, int previousFlags, int vertexCount) {
        int right = x + 32;
        int back = z + 32;
        // With inset on, a face at x spreads out to x - 16 at its bottom and a face at x+32 out to
        // x + 48. A tile after one with a right face starts its left side at x + 16. Example: x 64
        // after such a tile gives left 80.
        int insetLeft = inset && (flags & 8) != 0 ? 16 : 0;
        int insetRight = inset && (flags & 2) != 0 ? 16 : 0;
        int left;
        int innerLeft = (left = x + (inset && (previousFlags & 2) != 0 ? 16 : 0)) - insetLeft;
        int innerRight = right + insetRight;
        if ((flags & 1) != 0) {
            Renderer3D.setVertexState(left, top, back, innerLeft, bottom, back);
            Renderer3D.emitStrip(sideTiles[1], 1, 1, sideTiles[1].length, sideTiles[1].length, right, top, back, innerRight, bottom, back);
            vertexCount += sideTiles[1].length * 4;
        }
        if ((flags & 2) != 0) {
            Renderer3D.setVertexState(right, top, back, innerRight, bottom, back);
            Renderer3D.emitStrip(sideTiles[3], 1, 1, sideTiles[3].length, sideTiles[3].length, right, top, z, innerRight, bottom, z);
            vertexCount += sideTiles[3].length * 4;
        }
        if ((flags & 8) != 0) {
            Renderer3D.setVertexState(left, top, z, innerLeft, bottom, z);
            Renderer3D.emitStrip(sideTiles[2], 1, 1, sideTiles[2].length, sideTiles[2].length, left, top, back, innerLeft, bottom, back);
            vertexCount += sideTiles[2].length * 4;
        }
        if ((flags & 16) != 0) {
            Renderer3D.setVertexState(left, top, z, left, top, back);
            Renderer3D.emitStrip(sideTiles[0], 1, 1, sideTiles[0].length, sideTiles[0].length, right, top, z, right, top, back);
            vertexCount += sideTiles[0].length * 4;
        }
        return vertexCount;
    }

    /**
     * Reads the theme's tile resource: a count byte and that many five-byte tile entries, a count
     * byte and that many code pairs, a count byte and that many width-height pairs, then
     * width*height two-byte entries per tile. Then it reads the color resource: two 48-byte
     * patterns and three 96-byte palettes. An exception is caught, and nothing after the failing
     * read is filled.
     */
    private static final void loadTileData(int resourceId) {
        try {
            byte[] data = PakResources.loadResourceById(resourceId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            // read returns one unsigned byte, so a count is at most 255.
            LevelScene3D.tileCodeCount = input.read();
            LevelScene3D.tileCodes = new byte[LevelScene3D.tileCodeCount * 5];
            input.readFully(LevelScene3D.tileCodes);
            int subdataCount = input.read();
            LevelScene3D.tileSubdata = new byte[subdataCount * 2];
            input.readFully(LevelScene3D.tileSubdata);
            LevelScene3D.tileIdCount = input.read();
            byte[] tileSizes = new byte[LevelScene3D.tileIdCount * 2];
            input.readFully(tileSizes);
            int indexCount = 0;
            // Example: sizes (2, 3) and (1, 1) give 7 entries, so tileIndexData is 4 + 14 = 18
            // bytes.
            for (int tile = 0; tile < LevelScene3D.tileIdCount; ++tile) {
                indexCount += tileSizes[tile * 2] * tileSizes[tile * 2 + 1];
            }
            LevelScene3D.tileIndexData = new byte[LevelScene3D.tileIdCount * 2 + indexCount * 2];
            // The index entries are read in after the space kept for the sizes, which are copied
            // to the front afterwards.
            input.readFully(LevelScene3D.tileIndexData, LevelScene3D.tileIdCount * 2, indexCount * 2);
            System.arraycopy(tileSizes, 0, LevelScene3D.tileIndexData, 0, LevelScene3D.tileIdCount * 2);
            input.close();
            byte[] colorData = PakResources.loadResourceById(65662);
            ByteArrayInputStream colorStream = new ByteArrayInputStream(colorData);
            DataInputStream colorInput = new DataInputStream(colorStream);
            LevelScene3D.iconPatternA = new byte[48];
            colorInput.readFully(LevelScene3D.iconPatternA);
            LevelScene3D.iconPatternB = new byte[48];
            colorInput.readFully(LevelScene3D.iconPatternB);
            LevelScene3D.palettes = new byte[3][96];
            colorInput.readFully(LevelScene3D.palettes[0]);
            colorInput.readFully(LevelScene3D.palettes[1]);
            colorInput.readFully(LevelScene3D.palettes[2]);
            colorInput.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Runs once per frame, before render. The camera moves first and every animation follows;
     * sortByDepth runs last so that the depths set by updateObjects are in order for render.
     */
    public static final void update(int delta) {
        LevelScene3D.elapsedTime += delta;
        updateCamera();
        updateCharacters(delta);
        updateObjects(delta);
        advanceWaterAnimation(delta);
        updateHudBar(delta);
        pulseHighlight();
        animateMarkers();
        updateButtons(delta);
        updateProgressBars(delta);
        sortByDepth();
    }

    /**
     * The formulas take the eye as looking down at 45 degrees from 400 above and 400 behind the
     * target, with a half field of view of 15 degrees, 0.2618 radians. A screen row r maps to a
     * ray of slope halfFov*(1 - 2r/screenHeight) off the view axis.
     */
    private static final void computeViewBounds() {
        float halfFov = (float)Math.tan(0.2617993950843811);
        // The top ray passes through the row just under the backdrop strip, whose height is
        // backdrop.height.
        float topRay = halfFov * (1.0F - 2.0F * (LevelScene3D.backdrop.height - 1) / FontRegistry.screenHeight);
        float topAngle = TrigMath.atan(topRay);
        // scrollMinZ is how far in front of the target the top screen ray meets the ground.
        LevelScene3D.scrollMinZ = (float)(400.0 / Math.tan(0.7853982F - topAngle) - 400.0);
        // By the same slope rule this is the ray of the row 50 pixels above the bottom edge. It
        // meets the ground in front of the target, toward the eye, and scrollMaxZ keeps that point
        // within the map depth.
        float bottomRay = halfFov * (1.0F - 100.0F / FontRegistry.screenHeight);
        float bottomAngle = TrigMath.atan(bottomRay);
        LevelScene3D.scrollMaxZ = (float)(LevelScene3D.levelHeight * 32) - (float)(400.0 - 400.0 / Math.tan(0.7853982F + bottomAngle));
        float tilt = 0.7853981F;
        float farAngle = 0.7853981F + topAngle;
        float nearAngle = tilt - bottomAngle;
        // 400/cos(π/4 + a) is the length of a ray from the eye to the ground, because cos(π/4 + a)
        // = sin(π/4 - a) is the sine of its downward angle.
        float farDistance = (float)(400.0 / Math.cos(farAngle));
        float nearDistance = (float)(400.0 / Math.cos(nearAngle));
        // 94.2478 is 30π, so the angle is 15 degrees times width over height, in radians. The
        // results are the half-widths of ground at the far and the near ray lengths.
        LevelScene3D.viewRangeX = (int)(farDistance * Math.tan(94.24777960769379 * Render3D.viewportWidth / (Render3D.viewportHeight * 360)));
        LevelScene3D.viewRangeY = (int)(nearDistance * Math.tan(94.24777960769379 * Render3D.viewportWidth / (Render3D.viewportHeight * 360)));
    }

    private static final void updateObjects(int delta) {
        if (LevelScene3D.objectViews == null) {
            return;
        }
        // For each enabled unit model: choose its sequence, advance it or switch it, then place
        // the model and set its depth.
        for (int index = 0; index < LevelScene3D.fixedObjectCount; ++index) {
            Unit unit = GameModel.units[index];
            if (LevelScene3D.objectViews[index].updateEnabled) {
                AnimatedModel model = LevelScene3D.objectViews[index];
                int pixelZ = tileToPixel(unit.gridY, unit.offsetY) + 32;
                int idleSequence = getIdleSequence(index);
                boolean restart = false;
                int playBackward = 1;
                int targetSequence;
                // A dirty unit returns to its idle sequence, restarting only when variant is 0,
                // and the flag is cleared once handled. Dirty units pass 1 as setSequence's second
                // argument, all others -1.
                if (unit.dirty) {
                    targetSequence = idleSequence;
                    restart = unit.variant == 0;
                    playBackward = 0;
                    unit.dirty = false;
                } else {
                    targetSequence = lookupSequence(index, unit.variant, unit.facing);
                }
                int currentSequence = model.sequence;
                // The model keeps running while it plays its target or an unfinished idle
                // sequence. A unit of the current player that has acted is held on frame 0 of a
                // non-idle sequence.
                if (currentSequence == idleSequence && !model.finished || currentSequence == targetSequence) {
                    if (unit.acted && unit.side == GameModel.currentPlayer && currentSequence != idleSequence) {
                        if (model.frameIndex != 0) {
                            model.setFrameIndex(0);
                        }
                    } else {
                        model.advance(delta);
                    }
                } else {
                    model.setSequence(targetSequence, playBackward != 0 ? -1 : 1, restart);
                    // On a switch away from idle, GameModel.animatingUnit is reset to -1 and
                    // onUnitArrived gets the unit's tile.
                    if (currentSequence == idleSequence) {
                        GameModel.animatingUnit = -1;
                        GameModel.onUnitArrived(unit.gridX, unit.gridY);
                    }
                }
                LevelScene3D.objectViews[index].setPosition(tileToPixel(unit.gridX, unit.offsetX), 0, pixelZ, -45);
                // Two below a path sprite's depth on the same row, so the unit is drawn after it.
                LevelScene3D.drawDepth[index] = -pixelZ - 2;
            }
        }
        // The shared progress view advances once for all slots.
        LevelScene3D.progressView.advance(delta);
    }

    private static final void updateButtons(int delta) {
        for (int button = 0; button < LevelScene3D.buttonCount; ++button) {
            if (LevelScene3D.buttonViews[button].updateEnabled) {
                LevelScene3D.buttonViews[button].advance(delta);
            }
        }
    }

    /**
     * Moves hopping water quad quad to a random free water tile. The tile it left gets back the
     * chunk vertex at tileHandles + 1, placed at (x*32, height, (y+1)*32). The new tile gets the
     * quad's four vertices at its top height, and that same chunk vertex moves to ((x+2)*32,
     * height, (y-1)*32). Example: tile (3, 5) moves it to (160, h, 128) and later restores it to
     * (96, h, 192).
     */
    private static final void updateWaterTile(int quad) {
        int slot = 0;
        // Release the tile this quad covered before
        while (slot < LevelScene3D.waterTileTotal * 3) {
            if (LevelScene3D.waterTileIndex[slot] != quad) {
                slot += 3;
                continue;
            }
            byte tileX = LevelScene3D.waterTileIndex[slot + 1];
            byte tileY = LevelScene3D.waterTileIndex[slot + 2];
            int cell = tileY * LevelScene3D.levelWidth + tileX;
            int tile = GameModel.tileMap[cell] & 255;
            short height = (short)(LevelScene3D.tileCodes[tile * 5 + 4] * 32);
            LevelScene3D.triVertices[0] = (short)(tileX * 32);
            LevelScene3D.triVertices[1] = height;
            LevelScene3D.triVertices[2] = (short)((tileY + 1) * 32);
            Renderer3D.setPositions(LevelScene3D.chunkHandles[LevelScene3D.tileChunks[slot / 3]], LevelScene3D.tileHandles[slot / 3] + 1, 1, LevelScene3D.triVertices);
            LevelScene3D.waterTileIndex[slot] = -1;
            break;
        }
        int newSlot = pickRandomWaterTile();
        LevelScene3D.waterTileIndex[newSlot] = (byte)quad;
        byte tileX = LevelScene3D.waterTileIndex[newSlot + 1];
        byte tileY = LevelScene3D.waterTileIndex[newSlot + 2];
        int cell = tileY * LevelScene3D.levelWidth + tileX;
        int tile = GameModel.tileMap[cell] & 255;
        // Only theme 2 rewrites texture coordinates, and water type 0 uses the second block of
        // frameCount frames. Example: frameCount 8 and quad 10 give frame 10 % 8 + 8 = 10.
        if (GameModel.theme == 2) {
            byte[] texCoords = new byte[8];
            if (GameLogic.getWaterTile(GameModel.theme, 0) == tile) {
                LevelScene3D.waterGroup.copyFrameTexCoords(quad % LevelScene3D.frameCount + LevelScene3D.frameCount, texCoords, 0);
            } else {
                LevelScene3D.waterGroup.copyFrameTexCoords(quad % LevelScene3D.frameCount, texCoords, 0);
            }
            Renderer3D.setTexCoords(LevelScene3D.waterHandle, quad * 4, 4, texCoords);
        }
        short height = (short)(LevelScene3D.tileCodes[tile * 5 + 4] * 32);
        short left = (short)(tileX * 32);
        short near = (short)(tileY * 32);
        short far = (short)((tileY + 1) * 32);
        short right = (short)((tileX + 1) * 32);
        LevelScene3D.quadVertices[0] = left;
        LevelScene3D.quadVertices[3] = left;
        LevelScene3D.quadVertices[1] = height;
        LevelScene3D.quadVertices[4] = height;
        LevelScene3D.quadVertices[7] = height;
        LevelScene3D.quadVertices[10] = height;
        LevelScene3D.quadVertices[2] = near;
        LevelScene3D.quadVertices[8] = near;
        LevelScene3D.quadVertices[5] = far;
        LevelScene3D.quadVertices[11] = far;
        LevelScene3D.quadVertices[6] = right;
        LevelScene3D.quadVertices[9] = right;
        Renderer3D.setPositions(LevelScene3D.waterHandle, quad * 4, 4, LevelScene3D.quadVertices);
        LevelScene3D.triVertices[0] = (short)((tileX + 2) * 32);
        LevelScene3D.triVertices[1] = height;
        LevelScene3D.triVertices[2] = (short)((tileY - 1) * 32);
        Renderer3D.setPositions(LevelScene3D.chunkHandles[LevelScene3D.tileChunks[newSlot / 3]], LevelScene3D.tileHandles[newSlot / 3] + 1, 1, LevelScene3D.triVertices);
    }

    /**
     * Starts at a random slot, a multiple of 3 since the expression is (random % total) * 3, then
     * probes forward three bytes at a time, wrapping, until it finds a slot holding -1. Example:
     * 10 tiles and a random 47 start at 7*3 = 21.
     */
    private static final int pickRandomWaterTile() {
        int slot;
        for (slot = Math.abs(GameLogic.random.nextInt()) % LevelScene3D.waterTileTotal * 3; LevelScene3D.waterTileIndex[slot] >= 0; slot = (slot + 3) % (LevelScene3D.waterTileTotal * 3)) {
        }
        return slot;
    }

    /**
     * At most one step per call: every 250 units of delta, each quad shows one more frame, and a
     * quad that completes frameCount frames hops to a new tile. The remainder is kept, so a delta
     * of 300 leaves 50 toward the next step.
     */
    private static final void advanceWaterAnimation(int delta) {
        LevelScene3D.animTimer += delta;
        if (LevelScene3D.animTimer >= 250) {
            LevelScene3D.animTimer -= 250;
            for (int quad = 0; quad < LevelScene3D.tileQuadCount; ++quad) {
                ++LevelScene3D.frameCounters[quad];
                if (LevelScene3D.frameCounters[quad] == LevelScene3D.frameCount) {
                    LevelScene3D.frameCounters[quad] = 0;
                    updateWaterTile(quad);
                }
            }
            // The water texture shifts by scrollFrame/8 along u. With frameCount 4 that gives 0,
            // 0.125, 0.25 and 0.375 before wrapping.
            ++LevelScene3D.scrollFrame;
            if (LevelScene3D.scrollFrame >= LevelScene3D.frameCount) {
                LevelScene3D.scrollFrame = 0;
            }
            ((Texture2D)LevelScene3D.waterGroup.objects[0]).setTranslation(LevelScene3D.scrollFrame / 8.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Every anchor and node sprite uses the mesh group of one of these two views, so advancing
     * each view once animates them all.
     */
    private static final void updateCharacters(int delta) {
        if (LevelScene3D.rightCharacterView != null) {
            LevelScene3D.rightCharacterView.advance(delta);
            LevelScene3D.leftCharacterView.advance(delta);
        }
    }

    /**
     * A followed unit snaps the camera while isMoving is true and eases it otherwise. Without one,
     * the camera eases toward the cursor tile.
     */
    private static final void updateCamera() {
        if (LevelScene3D.followedUnit != null) {
            boolean moving = LevelScene3D.followedUnit.isMoving();
            followUnit(LevelScene3D.followedUnit, moving);
            return;
        }
        focusOnTile(GameModel.cursorX, GameModel.cursorY, false);
    }

    public static final void snapCameraToCursor() {
        focusOnTile(GameModel.cursorX, GameModel.cursorY, true);
    }

    public static final void followUnit(Unit unit, boolean immediate) {
        layoutRange(unit.gridX, unit.gridY, unit.offsetX, unit.offsetY, immediate);
    }

    public static final void focusOnTile(int tileX, int tileY, boolean immediate) {
        layoutRange(tileX, tileY, 0, 0, immediate);
    }

    /**
     * Clamps the goal so the limit rows stay on the map, moves target and eye either at once (rate
     * 256) or half the remaining way (rate 128), then marks each chunk visible when its pixel span
     * overlaps cameraX ± viewRangeX.
     */
    private static final void layoutRange(int tileX, int tileY, int offsetX, int offsetY, boolean immediate) {
        int pixelX = tileToPixel(tileX, offsetX);
        int pixelZ = tileToPixel(tileY, offsetY);
        // The z limits come from computeViewBounds. Example: scrollMinZ 120 and scrollMaxZ 500
        // keep pixelZ between 120 and 500.
        int clampedZ = Math.max(Math.min(pixelZ, (int)LevelScene3D.scrollMaxZ), (int)LevelScene3D.scrollMinZ);
        // x is kept viewRangeY inside each edge. Example: a 20-column map of 640 and viewRangeY
        // 120 allow 120 to 520.
        int clampedX = Math.max(Math.min(pixelX, LevelScene3D.levelWidth * 32 - LevelScene3D.viewRangeY), LevelScene3D.viewRangeY);
        if (immediate) {
            moveTarget(clampedX, 0, clampedZ, 256);
            moveCamera(clampedX, 400, clampedZ + 400, 256);
        } else {
            moveTarget(clampedX, 0, clampedZ, 128);
            moveCamera(clampedX, 400, clampedZ + 400, 128);
        }
        // Repeats the chunk split of buildTerrain in pixels, starting at -marginWidth. Hiding
        // uses the previous cameraX plus or minus viewRangeX.
        int chunkEnd = -LevelScene3D.marginWidth;
        for (int chunk = 0; chunk < LevelScene3D.chunkCount; ++chunk) {
            LevelScene3D.chunkVisible[chunk] = true;
            int chunkStart = chunkEnd;
            if (chunk < LevelScene3D.chunkCount - 1) {
                chunkEnd = (chunk + 1) * LevelScene3D.chunkColumns * 32 - LevelScene3D.marginWidth;
            } else {
                chunkEnd = LevelScene3D.totalColumns * 32;
            }
            // cameraX here is the value moveCamera has just set. Example: cameraX 320 and
            // viewRangeX 200 keep the chunks that overlap 120 to 520.
            if (chunkEnd < LevelScene3D.cameraX - LevelScene3D.viewRangeX || chunkStart > LevelScene3D.cameraX + LevelScene3D.viewRangeX) {
                LevelScene3D.chunkVisible[chunk] = false;
            }
        }
    }

    // Moves the eye towards the given point; rate is in 1/256 steps
    private static final void moveCamera(int x, int y, int z, int rate) {
        // Example: cameraX 100, goal 300 and rate 128 give (200*128)>>8 = 100, so 200. The shift
        // rounds down, so at rate 128 a gap of +1 moves 0 and a gap of -1 moves -1.
        LevelScene3D.cameraX += (x - LevelScene3D.cameraX) * rate >> 8;
        LevelScene3D.cameraY += (y - LevelScene3D.cameraY) * rate >> 8;
        LevelScene3D.cameraZ += (z - LevelScene3D.cameraZ) * rate >> 8;
        LevelScene3D.camera.setPosition(LevelScene3D.cameraX, LevelScene3D.cameraY, LevelScene3D.cameraZ, 0);
    }

    /**
     * Same easing as moveCamera, applied to the look-at point.
     */
    private static final void moveTarget(int x, int y, int z, int rate) {
        LevelScene3D.targetX += (x - LevelScene3D.targetX) * rate >> 8;
        LevelScene3D.targetY += (y - LevelScene3D.targetY) * rate >> 8;
        LevelScene3D.targetZ += (z - LevelScene3D.targetZ) * rate >> 8;
        LevelScene3D.camera.setTarget(LevelScene3D.targetX, LevelScene3D.targetY, LevelScene3D.targetZ);
    }

    /**
     * Draws the backdrop in 2D, then the 3D scene: water, the visible chunks from last to first,
     * the marker walls on both edges, the range and path overlays, the HUD model, and the draw
     * order from back to front. Render3D.release runs in the finally block even when drawing
     * throws. The labels are drawn afterwards unless GameLogic state 1 and GameScene state 0 hold
     * together.
     */
    public static final void render(Graphics graphics) {
        short[] horizon = {
            0, 0, 0
        };
        // Projects the map's origin corner to find the horizon row. The backdrop is drawn only
        // when that point is below the top of the screen, with its last row on it.
        LevelScene3D.camera.project(horizon);
        if (horizon[1] > 0) {
            // Parallax offset: screenWidth*100 keeps the value positive before the modulo.
            // Example: width 240, targetX 300 and viewRangeX 200 give (24000 - 180) % 240 = 60.
            int backdropX = (FontRegistry.screenWidth * 100 - LevelScene3D.targetX * (FontRegistry.screenWidth / 2) / LevelScene3D.viewRangeX) % FontRegistry.screenWidth;
            int backdropY = horizon[1] - LevelScene3D.backdrop.height + 1;
            // Three copies cover the width: one at backdropX, one a width to its left, and a third
            // either two widths left or one width right.
            if (backdropX - LevelScene3D.backdrop.width > 0) {
                LevelScene3D.backdrop.draw(graphics, backdropX - LevelScene3D.backdrop.width * 2, backdropY);
            } else {
                LevelScene3D.backdrop.draw(graphics, backdropX + LevelScene3D.backdrop.width, backdropY);
            }
            LevelScene3D.backdrop.draw(graphics, backdropX - LevelScene3D.backdrop.width, backdropY);
            LevelScene3D.backdrop.draw(graphics, backdropX, backdropY);
        }
        try {
            Render3D.renderScene(graphics, LevelScene3D.camera);
            Render3D.clear();
            if (LevelScene3D.decorGroup != null) {
                ResourceGroup.render(LevelScene3D.decorGroup, null);
            }
            int chunk = LevelScene3D.chunkGroups.length;
            while (--chunk >= 0) {
                if (LevelScene3D.chunkVisible[chunk]) {
                    ResourceGroup.render(LevelScene3D.chunkGroups[chunk], null);
                }
            }
            ResourceGroup.render(LevelScene3D.sunGroup, null);
            ResourceGroup.render(LevelScene3D.sunGroup, LevelScene3D.sunTransform);
            // On the first frame both overlays are drawn once whatever the game state, and the
            // highlight mesh gets base color -1.
            if (LevelScene3D.firstFrame) {
                ResourceGroup.render(LevelScene3D.highlightGroup, null);
                ResourceGroup.render(LevelScene3D.highlightGroup2, null);
                Renderer3D.setBaseColor(LevelScene3D.highlightMeshHandle, -1);
                LevelScene3D.firstFrame = false;
            } else {
                // The range overlay shows when the current player's type is 0, outside phase 2,
                // while any range flag is set.
                if (GameModel.playerTypes[GameModel.currentPlayer] == 0 && GameModel.phase != 2 && (GameModel.showMoveRange || GameModel.showAttackRange || GameModel.showTargetRange || GameModel.showSpecialRange)) {
                    ResourceGroup.render(LevelScene3D.highlightGroup, null);
                }
                // The path overlay needs attack range shown, cursor mode 2, a phase other than 2
                // and the cursor away from the path start.
                if (GameModel.showAttackRange && GameModel.cursorMode == 2 && GameModel.phase != 2 && (GameModel.cursorX != GameModel.pathStart[0] || GameModel.cursorY != GameModel.pathStart[1])) {
                    ResourceGroup.render(LevelScene3D.highlightGroup2, null);
                }
            }
            if (GameModel.phase != 2) {
                LevelScene3D.hud.applyTransform();
            }
            // drawOrder is sorted by ascending depth, so walking it backwards draws the farthest
            // entries first. The entry id's range picks the kind: buttons, then connector shapes,
            // then anchor and node sprites with their overlay and arrow, then unit models.
            int position = LevelScene3D.drawOrder.length;
            while (--position >= 0) {
                int entry;
                if ((entry = LevelScene3D.drawOrder[position]) >= LevelScene3D.fixedObjectCount + LevelScene3D.dynamicObjectCount + LevelScene3D.animalCount + LevelScene3D.animalCount) {
                    // Disabled buttons are skipped.
                    if (LevelScene3D.buttonViews[entry - LevelScene3D.fixedObjectCount - LevelScene3D.dynamicObjectCount - LevelScene3D.animalCount - LevelScene3D.animalCount].updateEnabled) {
                        LevelScene3D.buttonViews[entry - LevelScene3D.fixedObjectCount - LevelScene3D.dynamicObjectCount - LevelScene3D.animalCount - LevelScene3D.animalCount].applyTransform();
                    }
                    continue;
                }
                if (entry >= LevelScene3D.fixedObjectCount + LevelScene3D.dynamicObjectCount + LevelScene3D.animalCount) {
                    ResourceGroup.render(LevelScene3D.shapeGroups[entry - LevelScene3D.fixedObjectCount - LevelScene3D.dynamicObjectCount - LevelScene3D.animalCount], null);
                    continue;
                }
                if (entry >= LevelScene3D.fixedObjectCount) {
                    if (LevelScene3D.characterSpriteList[entry - LevelScene3D.fixedObjectCount].mesh != null) {
                        LevelScene3D.characterSpriteList[entry - LevelScene3D.fixedObjectCount].applyTransform();
                        // Entries with sunOverlayA or iconGroupA get arrowGroupA; all others get
                        // arrowGroupB.
                        if (LevelScene3D.characterSpriteList[entry - LevelScene3D.fixedObjectCount].mesh != LevelScene3D.sunOverlayA && LevelScene3D.characterSpriteList[entry - LevelScene3D.fixedObjectCount].mesh != LevelScene3D.iconGroupA) {
                            ResourceGroup.render(LevelScene3D.arrowGroupB, LevelScene3D.spriteTransforms[entry - LevelScene3D.fixedObjectCount]);
                        } else {
                            ResourceGroup.render(LevelScene3D.arrowGroupA, LevelScene3D.spriteTransforms[entry - LevelScene3D.fixedObjectCount]);
                        }
                    }
                    LevelScene3D.characterSprites[entry - LevelScene3D.fixedObjectCount].render();
                    continue;
                }
                if (LevelScene3D.objectViews[entry] != null) {
                    // A hidden unit is drawn as its objectSprites entry instead of its model.
                    if (LevelScene3D.objectHidden[entry]) {
                        LevelScene3D.objectSprites[entry].render();
                        continue;
                    }
                    if (LevelScene3D.objectViews[entry].updateEnabled) {
                        LevelScene3D.objectViews[entry].applyTransform();
                    }
                    continue;
                }
                System.out.println(entry + " null");
            }
            if (GameLogic.state == 1 && GameScene.state == 0) {
                Cutscene.attach(LevelScene3D.camera);
                Cutscene.render();
            }
        }
        catch (Exception ex) {
        }
        finally {
            Render3D.release();
        }
        if (GameLogic.state != 1 || GameScene.state != 0) {
            renderLabels(graphics);
        }
    }

    /**
     * Bubble sort of drawOrder by each entry id's drawDepth, ascending, with the scanned range
     * shrinking by one per pass. The order is kept between frames, so when few depths change it
     * ends after one or two passes. Equal depths never swap, which keeps their relative order.
     */
    private static final void sortByDepth() {
        int limit = LevelScene3D.drawOrder.length - 1;
        boolean swapped;
        do {
            swapped = false;
            for (int index = 0; index < limit; ++index) {
                int first = LevelScene3D.drawOrder[index];
                int second = LevelScene3D.drawOrder[index + 1];
                if (LevelScene3D.drawDepth[first] > LevelScene3D.drawDepth[second]) {
                    LevelScene3D.drawOrder[index] = second;
                    LevelScene3D.drawOrder[index + 1] = first;
                    swapped = true;
                }
            }
            --limit;
        } while (swapped);
    }

    /**
     * The HUD model follows GameModel's marker tile and offset, on the near edge of the tile.
     */
    private static final void updateHudBar(int delta) {
        LevelScene3D.hud.advance(delta);
        LevelScene3D.hud.setPosition(tileToPixel(GameModel.markerTileX, GameModel.markerOffsetX), 0, tileToPixel(GameModel.markerTileY, GameModel.markerOffsetY) + 32, -90);
    }

    /**
     * Releases everything load built and clears the fields. The models in objectViews,
     * buttonViews, hud, progressView and the badge views are left in place, so the next load
     * reuses them.
     */
    public static final void unload() {
        LevelScene3D.camera = null;
        LevelScene3D.tileCodes = null;
        LevelScene3D.tileSubdata = null;
        LevelScene3D.tileIndexData = null;
        for (int chunk = 0; chunk < LevelScene3D.chunkGroups.length; ++chunk) {
            LevelScene3D.chunkGroups[chunk].dispose();
        }
        LevelScene3D.chunkGroups = null;
        LevelScene3D.groundGroup.dispose();
        LevelScene3D.groundGroup = null;
        LevelScene3D.chunkVisible = null;
        for (int chunk = 0; chunk < LevelScene3D.chunkHandles.length; ++chunk) {
            Renderer3D.release(LevelScene3D.chunkHandles[chunk]);
        }
        Renderer3D.release(LevelScene3D.waterHandle);
        LevelScene3D.chunkHandles = null;
        LevelScene3D.tileHandles = null;
        LevelScene3D.tileChunks = null;
        if (LevelScene3D.decorGroup != null) {
            LevelScene3D.decorGroup.dispose();
        }
        LevelScene3D.decorGroup = null;
        LevelScene3D.waterGroup.dispose();
        LevelScene3D.waterGroup = null;
        LevelScene3D.quadVertices = null;
        LevelScene3D.triVertices = null;
        LevelScene3D.frameCounters = null;
        LevelScene3D.waterTileIndex = null;
        Renderer3D.release(LevelScene3D.markerHandle);
        LevelScene3D.markerVertices = null;
        LevelScene3D.markerColors = null;
        LevelScene3D.sunGroup.dispose();
        LevelScene3D.sunGroup = null;
        LevelScene3D.sunTransform = null;
        LevelScene3D.drawOrder = null;
        LevelScene3D.drawDepth = null;
        LevelScene3D.polygonMode = null;
        // All pooled sprites go back at once, those of objectSprites and of both character arrays
        // included.
        SpritePoolEntry.releaseAll();
        LevelScene3D.characterSprites = null;
        LevelScene3D.objectSprites = null;
        LevelScene3D.spriteTransforms = null;
        LevelScene3D.objectHidden = null;
        LevelScene3D.shadowGroupA.dispose();
        LevelScene3D.shadowGroupA = null;
        LevelScene3D.shadowGroupB.dispose();
        LevelScene3D.shadowGroupB = null;
        LevelScene3D.rangeGroup.dispose();
        LevelScene3D.rangeGroup = null;
        LevelScene3D.highlightGroup.dispose();
        LevelScene3D.highlightGroup = null;
        Renderer3D.release(LevelScene3D.highlightMeshHandle);
        LevelScene3D.highlightVertices = null;
        LevelScene3D.highlightTexCoords = null;
        LevelScene3D.highlightGroup2.dispose();
        LevelScene3D.highlightGroup2 = null;
        Renderer3D.release(LevelScene3D.gridHandle);
        LevelScene3D.gridVertices = null;
        LevelScene3D.followedUnit = null;
        LevelScene3D.sunOverlayA.dispose();
        LevelScene3D.sunOverlayA = null;
        LevelScene3D.sunOverlayB.dispose();
        LevelScene3D.sunOverlayB = null;
        LevelScene3D.iconGroupA.dispose();
        LevelScene3D.iconGroupA = null;
        LevelScene3D.iconGroupB.dispose();
        LevelScene3D.iconGroupB = null;
        LevelScene3D.arrowMeshA.dispose();
        LevelScene3D.arrowMeshA = null;
        LevelScene3D.arrowMeshB.dispose();
        LevelScene3D.arrowMeshB = null;
        LevelScene3D.arrowGroupA.dispose();
        LevelScene3D.arrowGroupA = null;
        LevelScene3D.arrowGroupB.dispose();
        LevelScene3D.arrowGroupB = null;
        LevelScene3D.characterSpriteList = null;
        LevelScene3D.iconPatternA = null;
        LevelScene3D.iconPatternB = null;
        LevelScene3D.palettes = null;
        if (LevelScene3D.shapeHandles != null) {
            for (int shape = 0; shape < LevelScene3D.shapeHandles.length; ++shape) {
                Renderer3D.release(LevelScene3D.shapeHandles[shape]);
                LevelScene3D.shapeGroups[shape].dispose();
            }
        }
        LevelScene3D.shapeHandles = null;
        LevelScene3D.shapeGroups = null;
        LevelScene3D.spriteOffsets = null;
        LevelScene3D.blendLook = null;
        LevelScene3D.backdrop = null;
        LevelScene3D.progressBars = null;
    }

    /**
     * Plays HUD sequence 0 or 1 only when the state changes. Any other value is stored without
     * playing anything.
     */
    public static final void setHudState(int state) {
        if (LevelScene3D.currentHudState != state) {
            LevelScene3D.currentHudState = (byte)state;
            switch (LevelScene3D.currentHudState) {
                case 0: {
                    LevelScene3D.hud.play(0, -1);
                    break;
                }
                case 1: {
                    LevelScene3D.hud.play(1, -1);
                    break;
                }
            }
        }
    }

    /**
     * Every model is built from resource 65569 with a texture picked per model id. Model 72 maps
     * to entry 31, the last one. Any exception returns null.
     */
    private static final AnimatedModel createView(int modelId) {
        try {
            int[] textureIds = {
                65582, 65589, 65580, 65600, 65581, 65564, 65573, 65590,
                65603, 65598, 65578, 65565, 65577, 65596, 65602, 65597,
                65585, 65579, 65601, 65574, 65593, 65594, 65595, 65583,
                65586, 65570, 65584, 65587, 65566, 65575, 65599, 65563
            };
            // Ids from 64 on refer to the entries after the 23 unit models
            int textureIndex = modelId >= 64 ? modelId - 64 + 22 + 1 : modelId;
            return new AnimatedModel(65569, textureIds[textureIndex], 1, 1);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Starts the model on the sequence for action 0 and direction 1. For ids 64 to 72 that is
     * sequence 0.
     */
    private static final void attachView(AnimatedModel view, int modelId) {
        int sequence;
        if ((sequence = lookupSequence(modelId, 0, 1)) != -1) {
            view.play(sequence, -1);
        }
    }

    private static final int getIdleSequence(int index) {
        return DataLoader.unitAnimations[index * 9 + 8];
    }

    /**
     * Unit models have nine entries each in DataLoader.unitAnimations: two actions of four
     * directions, then the idle sequence at 8. Example: model 2, action 1 and direction 3 read
     * index 18 + 4 + 3 = 25. Ids 64 to 72 give 0, higher ids -1, and an index past the table gives
     * -1.
     */
    private static final int lookupSequence(int modelId, int action, int direction) {
        if (modelId >= 64) {
            modelId -= 64;
            int[] fixedSequences = {
                0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            if (modelId >= 0 && modelId < fixedSequences.length) {
                return fixedSequences[modelId];
            }
            return -1;
        }
        int base;
        int actionBase;
        if ((actionBase = (base = modelId * 9) + action * 4) + direction >= DataLoader.unitAnimations.length) {
            return -1;
        }
        return DataLoader.unitAnimations[actionBase + direction];
    }

    public static final void setFollowedUnit(Unit unit) {
        LevelScene3D.followedUnit = unit;
    }

    public static final void clearFollowedUnit() {
        LevelScene3D.followedUnit = null;
    }

    public static final boolean isSceneReady() {
        return true;
    }

    public static final boolean isRenderReady() {
        return true;
    }

    /**
     * offset*32/32 equals offset as long as the product fits in an int, so the result is tile*32 +
     * offset. Example: tile 3 and offset 5 give 101.
     */
    private static final int tileToPixel(int tile, int offset) {
        return tile * 32 + (offset * 32 / 32);
    }

    /**
     * Only running bars advance; finished ones wait for playProgressBar.
     */
    private static final void updateProgressBars(int delta) {
        for (int index = 0; index < LevelScene3D.progressBars.length; ++index) {
            if (LevelScene3D.progressBars[index] != null && !LevelScene3D.progressBars[index].finished) {
                LevelScene3D.progressBars[index].advance(delta);
            }
        }
    }

    public static final void playProgressBar(int index, int sequence) {
        LevelScene3D.progressBars[index].play(sequence, 1);
    }

    public static final void hideProgressBar(int index) {
        if (LevelScene3D.progressBars != null) {
            LevelScene3D.progressBars[index].finished = true;
        }
    }

    /**
     * The selected unit, or failing that the target unit, is hidden when it is inactive, using
     * unit.type as the slot index. Hiding places the objectSprites entry at the model's origin
     * with the same -45 tilt, freezes the model and adds 1 to its depth. Then each unit effect
     * whose entry 3 exceeds 10000 shows its slot again.
     */
    public static final void updateHiddenObjects() {
        byte index = -1;
        if (GameModel.selectedUnit != null && !GameModel.selectedUnit.active) {
            index = GameModel.selectedUnit.type;
        } else if (GameModel.targetUnit != null && !GameModel.targetUnit.active) {
            index = GameModel.targetUnit.type;
        }
        if (index >= 0 && !LevelScene3D.objectHidden[index]) {
            LevelScene3D.objectSprites[index].transform.resetTransform();
            LevelScene3D.objectSprites[index].transform.translate(LevelScene3D.objectViews[index].originX, 0.0F, LevelScene3D.objectViews[index].originZ);
            LevelScene3D.objectSprites[index].transform.rotate(-45.0F, 1, 0, 0);
            LevelScene3D.objectViews[index].updateEnabled = false;
            LevelScene3D.objectHidden[index] = true;
            ++LevelScene3D.drawDepth[index];
        }
        for (int effect = 0; effect < GameModel.unitEffects.length; ++effect) {
            if (GameModel.unitEffects[effect][3] > 10000) {
                LevelScene3D.objectHidden[GameModel.unitEffects[effect][2]] = false;
            }
        }
    }

    /**
     * For each unit, projects a point 32 high and 48 back from the model's origin. While the
     * damage timer runs it draws the damage text there, raised by the top 16 bits of
     * damageOffsets; otherwise it draws a running progress bar 45 pixels below the point. Example:
     * an offset of 0x30000 raises the text by 3.
     */
    private static void renderLabels(Graphics graphics) {
        short[] point = new short[3];
        for (int index = 0; index < LevelScene3D.fixedObjectCount; ++index) {
            Unit unit;
            if ((unit = GameModel.units[index]) != null) {
                if (GameModel.damageTimers[index] > 0) {
                    if (GameModel.damageTexts[index] != null) {
                        int lift = GameModel.damageOffsets[index] >> 16;
                        String text = GameModel.damageTexts[index];
                        point[0] = (short)(LevelScene3D.objectViews[index].originX + 16);
                        point[1] = 32;
                        point[2] = (short)(LevelScene3D.objectViews[index].originZ - 32 - 16);
                        LevelScene3D.camera.project(point);
                        BitmapFontCache.drawString(0, graphics, text, point[0], point[1] - lift, 33);
                    }
                } else if (!LevelScene3D.progressBars[index].finished) {
                    point[0] = (short)LevelScene3D.objectViews[index].originX;
                    point[1] = 32;
                    point[2] = (short)(LevelScene3D.objectViews[index].originZ - 32 - 16);
                    LevelScene3D.camera.project(point);
                    LevelScene3D.progressBars[index].draw(graphics, point[0], point[1] + 45);
                }
            }
        }
    }

    /**
     * Draws the first frame of the sequence for this action and direction. A combination without a
     * sequence draws nothing.
     */
    public static final void drawObjectFrame(Graphics graphics, int x, int y, int index, int action, int direction, int anchor) {
        int sequence;
        if ((sequence = lookupSequence(index, action, direction)) == -1) {
            return;
        }
        LevelScene3D.objectViews[index].draw(graphics, LevelScene3D.objectViews[index].frameSeqs[sequence][0], x, y, anchor);
    }

    // Returns the tile column in the high 16 bits and the tile row in the low 16 bits
    public static final int screenToTile(int screenX, int screenY) {
        float halfFov = (float)Math.tan(0.2617993950843811);
        float ray = halfFov * (1.0F - 2.0F * screenY / FontRegistry.screenHeight);
        float angle = TrigMath.atan(ray);
        // Inverts computeViewBounds for one screen point: the row's ray meets the ground that far
        // before targetZ, and the column scales the half-width at that ray's length. Both are
        // clamped to the map. Example: column 5 and row 7 return 5<<16 | 7 = 327687.
        int row = (LevelScene3D.targetZ - (int)(400.0 / Math.tan(0.7853982F - angle) - 400.0)) / 32;
        int clampedRow = Math.min(Math.max(row, 0), LevelScene3D.levelHeight - 1);
        float distance = (float)(400.0 / Math.cos(0.7853981F + angle));
        float halfWidth = (float)(distance * Math.tan(94.24777960769379 * Render3D.viewportWidth / (Render3D.viewportHeight * 360)));
        int column = (LevelScene3D.targetX - (int)(halfWidth * (1.0F - 2.0F * screenX / FontRegistry.screenWidth))) / 32;
        int clampedColumn = Math.min(Math.max(column, 0), LevelScene3D.levelWidth - 1);
        return clampedColumn << 16 | clampedRow;
    }

    /**
     * unit.type picks the slot here, as in updateHiddenObjects.
     */
    public static final void setObjectHighlight(Unit unit, boolean highlighted) {
        if (highlighted) {
            LevelScene3D.objectViews[unit.type].setTexture(LevelScene3D.shadowGroupB);
            return;
        }
        LevelScene3D.objectViews[unit.type].setTexture(LevelScene3D.shadowGroupA);
    }
}
