import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/*
 * Tile based animation: loads tiles, frames, hit boxes, points and sequences, and plays them back.
 */
public class Animation {
	
	/* Caches of animations, tile images and the animations using them */
	public static Hashtable instanceCache = new Hashtable();
	public static Hashtable blockCache = new Hashtable();
	public static Hashtable ownerCache = new Hashtable();
	
	public String key;	// key into cache
	
	public int[] frameIds;		// frame image ids
	public Sprite[] tiles;			// animation tiles
	public short[][] tileRefs;		// table of frames -> tile references (entry 0 is the last drawn!)
	public short[][] offsetsX;		// table of frames -> tile placements (entry 0 is the last drawn!)
	public short[][] offsetsY;		// table of frames -> tile placements (entry 0 is the last drawn!)
	
	public byte[][] sequences;		// sequence of frame indices
	public short[][] durations;		// frame durations per sequence
	
	public int seqIndex = 0;			// current sequence index
	public byte[] currentSequence; 	// frames of the current sequence
	public int frameIndex;			// frame index on the active sequence
	public int anchorX, anchorY;		// animation offset
	public int loops = 1; 				// animation loops left
	private boolean drawable = true; 	// enables/disables drawing of this animation
	public boolean finished; 			// notification that the animation has played to the end
	
	public int frameTicks;				// time spent on the current frame
	private boolean reverse;			// whether this animation is currently playing backwards
	
	public short[][] frameBoxes;		// frame collision/hit boxes {x, y, w, h}
	public short[] frameBounds;		// animation xywh bounds
	public short[] bounds;			// animation xywh bounds used for culling
	
	public short[] pointsX;			// special points X
	public short[] pointsY;			// special points Y
	
	/**
	 * Reads tiles and, when animation is not null, the frame, hit box, point and sequence tables.
	 * The reads must keep this exact order because each table follows the previous one in the same
	 * stream.
	 */
	private static Sprite[] loadTiles(int id, int animToTXCid, Animation animation, boolean grayscale) throws Exception {
		int type;
		InputStream tilesIn = null;
		DataInputStream in = null;
		try {
			byte[] resdata = PakResources.loadResourceById(animToTXCid);
			tilesIn = new ByteArrayInputStream(resdata);
			in = new DataInputStream(tilesIn);
		} catch (Exception e) { 
		}
		// Any failure to load the tile resource is swallowed and leaves tilesIn null, so the
		// animation falls back to one tile, one frame and one sequence lasting 100.
		if (tilesIn == null) {
			// no tile data: the whole image is a single frame
			Sprite[] tiles = { new Sprite(id, grayscale) };
			if (animation != null) {
				animation.tiles = tiles;
				animation.tileRefs = new short[][] { { 0 } };
				animation.offsetsX = new short[][] { { 0 } };
				animation.offsetsY = new short[][] { { 0 } };
				animation.sequences = new byte[][] { { 0 } };
				animation.currentSequence = animation.sequences[0];
				animation.tiles = tiles;
				animation.frameBounds = new short[] { 0, 0, tiles[0].width, tiles[0].height };
				animation.frameBoxes = new short[][] { animation.frameBounds };
				animation.bounds = animation.frameBounds;
				animation.durations = new short[][] { { 100 } };
			}
			return tiles;
		}
		type = in.read();  // tiles type
		
		boolean oversized = in.readBoolean(); // coordinates stored as shorts instead of bytes
		
		Sprite[] src = new Sprite[in.readShort()];
		if (type == 2) { // version 2 animation tiles
			// Type 2 cuts every source from one shared image whose id is read once. Cell values
			// are unsigned bytes, 0 to 255.
			if (src.length > 0) { // version 2 must share 1 source image
				int baseId = in.readInt();
				Sprite baseTile = loadTile(baseId, animation);
				for (int i = 0; i < src.length; i++) {
					int x = in.read();
					int y = in.read();
					int w = in.read();
					int h = in.read();
					
					src[i] = new Sprite(baseTile, x, y, w, h);
				}
			}
		} else if (type == 1) { // version 1 animation tiles
			if (src.length > 0) {
				Sprite baseTile = new Sprite(id, grayscale);
				Sprite[] baseTiles = null;
				
				// When this count is zero, no per-tile type byte follows and every tile is read as
				// an atlas cell.
				int baseTilesCount = in.read();
				if (baseTilesCount > 0) {
					baseTiles = new Sprite[baseTilesCount];
					
					if (animation != null) {
						animation.frameIds = new int[baseTilesCount];
					}
					for (int i = 0; i < baseTilesCount; i++) {
						int frameId = in.readInt();
						if (animation != null) {
							animation.frameIds[i] = frameId;
						}
						baseTiles[i] = loadTile(frameId, animation);
					}
				}
				
				for (int i = 0; i < src.length; i++) {
					byte tileType = -1;
					if (baseTilesCount > 0) {
						// A type byte of -1 selects the atlas. Any other value indexes baseTiles,
						// so it must be below baseTilesCount.
						tileType = in.readByte();
					}
					if (tileType == -1) { // tile is on the atlas
						int x, y, w, h;
						// The cell size follows the atlas size, not the oversized flag. An atlas
						// of exactly 256 by 256 still stores bytes.
						if (baseTile.width <= 256 && baseTile.height <= 256) { // small atlas: cell data fits in bytes
							x = in.read();
							y = in.read();
							w = in.read();
							h = in.read();
						} else { // atlas is oversized and we need shorts
							x = in.readShort();
							y = in.readShort();
							w = in.readShort();
							h = in.readShort();
						}
						src[i] = new Sprite(baseTile, x, y, w, h);
					} else { // tile is a separate frame image
						src[i] = baseTiles[tileType];
					}
				}
			}
		} else { // version 0 of tiles
			if (animation != null) {
				animation.frameIds = new int[src.length];
			}
			for (int i = 0; i < src.length; i++) {
				int frameId = in.readInt();
				if (animation != null) {
					animation.frameIds[i] = frameId;
					
				}
				src[i] = loadTile(frameId, animation);
			}
		}
		
		// read partition table
		Sprite[] tiles = new Sprite[in.readShort()];
		for (int i = 0; i < tiles.length; i++) {
			// Both values are unsigned bytes, so only the first 256 sources can be referenced.
			int ts = in.read();
			int os = in.read();
			
			tiles[i] = new Sprite(src[ts], os);
		}
		if (animation != null) {
			animation.tiles = tiles;
			
			// read frames -> tile tables
			int frameCount = in.readShort();
			animation.tileRefs = new short[frameCount][];
			animation.offsetsX = new short[frameCount][];
			animation.offsetsY = new short[frameCount][];
			animation.frameBoxes = new short[frameCount][4];
			animation.frameBounds = new short[4];
			
			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxY = Integer.MIN_VALUE;
			
			for (int i = 0; i < frameCount; i++) {
				// read frame partition info
				int tilesOnThisFrame = tilesIn.read();
				animation.tileRefs[i] = new short[tilesOnThisFrame];
				animation.offsetsX[i] = new short[tilesOnThisFrame];
				animation.offsetsY[i] = new short[tilesOnThisFrame];
				for (int j = 0; j < tilesOnThisFrame; j++) {
					int tile = tilesIn.read();
					int x, y;
					if (oversized) {
						x = in.readShort();
						y = in.readShort();
					} else {
						// Small offsets are signed bytes (-128 to 127), while the box width and
						// height below are unsigned (0 to 255).
						x = in.readByte();
						y = in.readByte();
					}
					
					animation.tileRefs[i][j] = (short) tile;
					animation.offsetsX[i][j] = (short) x;
					animation.offsetsY[i][j] = (short) y;
					
					// calculate animation bounds
					if (x < minX) {
						minX = x;
					}
					int x2 = x + animation.tiles[tile].width;
					if (x2 > maxX) {
						maxX = x2;
					}
					if (y < minY) {
						minY = y;
					}
					int y2 = y + animation.tiles[tile].height;
					if (y2 > maxY) {
						maxY = y2;
					}
				}
				
				// read frame hit boxes
				boolean hasHitboxes = in.readBoolean();
				if (hasHitboxes) {
					animation.frameBoxes[i] = new short[4];
					if (oversized) {
						animation.frameBoxes[i][0] = in.readShort();
						animation.frameBoxes[i][1] = in.readShort();
						animation.frameBoxes[i][2] = in.readShort();
						animation.frameBoxes[i][3] = in.readShort();
					} else {
						animation.frameBoxes[i][0] = in.readByte();
						animation.frameBoxes[i][1] = in.readByte();
						animation.frameBoxes[i][2] = (short) in.read();
						animation.frameBoxes[i][3] = (short) in.read();
					}
					// A 1 by 1 box is stored as 0 by 0 and does not widen the bounds.
					if (animation.frameBoxes[i][2] == 1 && animation.frameBoxes[i][3] == 1) {
						animation.frameBoxes[i][2] = 0;
						animation.frameBoxes[i][3] = 0;
					} else {
						// calculate animation bounds
						if (animation.frameBoxes[i][0] < minX) {
							minX = animation.frameBoxes[i][0];
						}
						int x2 = animation.frameBoxes[i][0] + animation.frameBoxes[i][2];
						if (x2 > maxX) {
							maxX = x2;
						}
						if (animation.frameBoxes[i][1] < minY) {
							minY = animation.frameBoxes[i][1];
						}
						int y2 = animation.frameBoxes[i][1] + animation.frameBoxes[i][3];
						if (y2 > maxY) {
							maxY = y2;
						}
					}
				} else {
					// Frames without boxes share the frameBounds array itself, so they see the
					// final bounds written below. Writing into one of them changes all of them.
					animation.frameBoxes[i] = animation.frameBounds;
				}
			}
			
			// Width and height are derived from the extremes: minX -10 and maxX 45 give x -10 and
			// width 55.
			animation.frameBounds[0] = (short)minX;
			animation.frameBounds[1] = (short)minY;
			animation.frameBounds[2] = (short)(maxX - minX);
			animation.frameBounds[3] = (short)(maxY - minY);
			animation.bounds = animation.frameBounds;
			
			// read points
			int pointsSize = in.read();
			animation.pointsX = new short[pointsSize];
			animation.pointsY = new short[pointsSize];
			for (int i = 0; i < pointsSize; i++) {
				if (oversized) {
					animation.pointsX[i] = in.readShort();
					animation.pointsY[i] = in.readShort();
				} else {
					animation.pointsX[i] = (short) in.readByte();
					animation.pointsY[i] = (short) in.readByte();
				}
			}
			
			// read animation sequences
			int seqSize = in.read();
			
			// With no stored sequences, sequence 0 plays every frame in order for 100 each.
			// Indices are stored as bytes, so frames past 127 become negative.
			if (seqSize == 0) {
				// default: one sequence over all frames, 100 per frame
				animation.sequences = new byte[1][frameCount];
				animation.durations = new short[1][frameCount];
				for (int i = 0; i < frameCount; i++) {
					animation.sequences[0][i] = (byte) i;
					animation.durations[0][i] = 100;
				}
			} else {
				animation.sequences = new byte[seqSize][];
				animation.durations = new short[seqSize][];
				for (int i = 0; i < seqSize; i++) {
					// read sequence
					int seqLen = in.read();
					animation.sequences[i] = new byte[seqLen];
					animation.durations[i] = new short[seqLen];
					for (int j = 0; j < seqLen; j++) {
						byte index = in.readByte();
						short duration = in.readShort();
						animation.sequences[i][j] = index;
						animation.durations[i][j] = duration;
					}
				}
			}
			
			// Playback always starts on sequence 0.
			animation.currentSequence = animation.sequences[0];
		}
		
		tilesIn.close();
		
		return tiles;
	}
	
	/**
	 * Tiles are cached by the decimal string of id. A tile loaded without an owning animation is
	 * neither cached nor given an owner.
	 */
	private static Sprite loadTile(int id, Animation animation) throws Exception {
		String tmp = String.valueOf(id);
		Sprite tile = (Sprite) blockCache.get(tmp);
		if (tile == null) {
			tile = new Sprite(PakResources.loadResourceById(PakResources.findIdByHash(id)));
			if (animation != null) {
				blockCache.put(tmp, tile);
				Animation[] arr = { animation };
				ownerCache.put(tmp, arr);
			}
		} else if (animation != null) {
			// Relies on ownerCache holding an entry for every key that blockCache has. Both are
			// filled together above.
			Animation[] olda = (Animation[]) ownerCache.get(tmp);
			
			// The same animation is appended again on every load, so one owner can appear more
			// than once.
			Animation[] newa = new Animation[olda.length + 1];
			System.arraycopy(olda, 0, newa, 0, olda.length);
			newa[newa.length - 1] = animation;
			ownerCache.put(tmp, newa);
		}
		return tile;
	}
	
	/* Private constructor */
	private Animation(int id, int animToTXCid, boolean disposable, boolean grayscale) throws Exception {
		// Key example: id 12 with animToTXCid 34 gives "12/34", and "12/34d" when grayscale.
		String cacheKey = id + "/" + animToTXCid;
		if (grayscale) {
			cacheKey += 'd';
		}
		Animation anim = (Animation) instanceCache.get(cacheKey); // try finding in the cache
		// The copy leaves key, frameIds, frameTicks, reverse and finished at their defaults.
		if (anim != null) { // copy definition in case of already cached animation
			copyFrom(anim);
			return;
		}
		
		// load tiles
		Animation.loadTiles(id, animToTXCid, this, grayscale);
		
		// Only an instance loaded from data gets a key and enters the cache.
		key = cacheKey;
		instanceCache.put(cacheKey, this); // add to cache
	}
	
	/* Constructs an animation */
	public Animation(int id, int txcid) throws Exception {
		this(id, txcid, false, false);
	}



	/* Duplicates the specified animation */
	private void copyFrom(Animation animation) {
		// The arrays are shared, not copied. Changing a table through one instance changes it for
		// every instance built from the same cache entry.
		tiles = animation.tiles;
		tileRefs = animation.tileRefs;
		offsetsX = animation.offsetsX;
		offsetsY = animation.offsetsY;
		sequences = animation.sequences;
		durations = animation.durations;
		currentSequence = animation.currentSequence;
		seqIndex = animation.seqIndex;
		frameBoxes = animation.frameBoxes;
		frameBounds = animation.frameBounds;
		bounds = animation.bounds;
		frameIndex = animation.frameIndex;
		anchorX = animation.anchorX;
		anchorY = animation.anchorY;
		loops = animation.loops;
		drawable = animation.drawable;
		pointsX = animation.pointsX;
		pointsY = animation.pointsY;
	}
	
	/* Plays the animation from the beginning */
	public final void play(int index, int loops) {
		start(index, loops, false);
	}
	
	/**
	 * Forward play counts frameTicks up from 0. Backward play starts on the last frame with its
	 * full duration in frameTicks and counts down.
	 */
	private void start(int index, int loops, boolean playBackwards) {
		seqIndex = index;
		currentSequence = sequences[seqIndex];
		this.loops = loops;
		reverse = playBackwards;
		if (!playBackwards) {
			frameIndex = 0;
			frameTicks = 0;
		} else {
			frameIndex = currentSequence.length - 1;
			frameTicks = durations[seqIndex][frameIndex];
		}
		finished = false;
	}
	
	/* Advances the animation by the specified amount of time */
	public final void advance(int ticks) {
		if (reverse) {
			frameTicks -= ticks;
			
			while (frameTicks < 0) {
				--frameIndex;
				// If loops is above 1, playback wraps and uses up a loop. If loops is exactly 1,
				// it stops on frame 0 and sets finished. If loops is 0 or less, it wraps forever.
				if (frameIndex < 0) { // reached start
					frameIndex = currentSequence.length - 1;
					if (loops > 1) {
						--loops;
					} else if (loops > 0) {
						frameIndex = 0;
						finished = true;
					}
				}
				
				// Adding the duration back keeps the leftover time. A large step can therefore
				// cross several frames in one call.
				short dur = durations[seqIndex][frameIndex];
				
				frameTicks += dur;
			}
		} else {
			frameTicks += ticks;
			short dur = durations[seqIndex][frameIndex];
			// Each pass consumes one frame's duration. With durations 100 and 100, 250 ticks from
			// frame 0 end on frame 2 with 50 left. Durations must be positive or this loop never
			// ends.
			while (frameTicks >= dur) {
				++frameIndex;
				if (frameIndex >= currentSequence.length) {
					// back to start of loop (loop forever or loop more times)
					// or go to end of animation
					if (loops > 1) {
						frameIndex = 0;
						--loops;
					} else if (loops <= 0) {
						frameIndex = 0;
					} else { // last loop
						// The last loop holds the final frame. Later advances keep it there and
						// leave finished set.
						frameIndex = currentSequence.length - 1;
						finished = true;
					}
				}
				
				// advance time
				frameTicks -= dur;
				dur = durations[seqIndex][frameIndex];
			}
		}
	}
	
	/* Draws a frame at the specified location */
	private void drawTile(Graphics gfx, int tile, int x0, int y0) {
		if (drawable) {
			int x = x0;
			int y = y0;
			// make coordinates relative to animation start
			x += anchorX;
			y += anchorY;
			// skip drawing when the animation bounds are off screen
			if (	x + bounds[0] < FontRegistry.screenWidth && x + bounds[0] + bounds[2] > 0
					&&	y + bounds[1] < FontRegistry.screenHeight && y + bounds[1] + bounds[3] > 0) {
				short[] tiles = tileRefs[tile];
				short[] offsetsX = this.offsetsX[tile];
				short[] offsetsY = this.offsetsY[tile];
				// Drawing runs backwards so that entry 0 is painted last, on top.
				for (int i = tiles.length - 1; i >= 0; --i) {
					this.tiles[tiles[i]].draw(gfx, x + offsetsX[i], y + offsetsY[i]);
				}
			}
		}
	}

	/* Draws the current animation frame at the specified location */
	public final void draw(Graphics gfx, int x, int y) {
		// drawTile takes a frame index, which is looked up through the current sequence.
		drawTile(gfx, currentSequence[frameIndex], x, y);
	}
	
}
