/*
 * Loads a multi-part animation from a packed resource into per-frame tables of part indices,
 * offsets, boxes, pivots and timed frame sequences, and prepares one M3G mesh whose quads are
 * rewritten whenever the shown frame changes. The constructor runs loadParts, which fills these
 * tables and shares decoded part images through static caches keyed by resource id, then registers
 * the model under "key/idx". setSequence or play picks a sequence and advance steps through it by
 * elapsed time; both call rebuildGeometry, and applyTransform renders the mesh. draw paints the
 * same frame data with Graphics instead, aligned against the overall bounds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

// Multi-part sprite animation that is drawn either with Graphics or as textured M3G quads
public class AnimatedModel {
    /**
     * Every constructed model, keyed by "key/idx"; loadParts scans these keys to borrow a texture
     * that another model already owns.
     */
    public static Hashtable instances = new Hashtable();
    /**
     * Part sprites keyed by the decimal string of their resource hash; loadPart adds entries only
     * when it is given a model.
     */
    public static Hashtable shapeCache = new Hashtable();
    /**
     * For each key in shapeCache, the models that used that part; the array grows by one for every
     * later reuse.
     */
    public static Hashtable userCache = new Hashtable();
    public String key;
    public int[] subIds;
    public Sprite[] parts;
    /**
     * Per frame, the index into parts of each piece; offsetsX and offsetsY have the same shape and
     * hold each piece's offset from the origin.
     */
    public short[][] partIndices;
    public short[][] offsetsX;
    public short[][] offsetsY;
    /**
     * Per sequence, the frame numbers to show; frameDurations is parallel and gives how long each
     * step lasts in advance's time units.
     */
    public byte[][] frameSeqs;
    public short[][] frameDurations;
    public int sequence = 0;
    /**
     * Always frameSeqs[sequence]; frameIndex is a position in this array, not a frame number.
     */
    public byte[] currentFrames;
    public int frameIndex;
    public int originX;
    public int originY;
    /**
     * Passes left to play: above 1 counts down at each wrap, 1 ends on the last pass, and 0 or
     * below repeats without end.
     */
    public int loops = 1;
    public boolean updateEnabled = true;
    public boolean finished;
    /**
     * Forward play counts up the time spent in the current step; reverse play counts down the time
     * left in it.
     */
    public int frameTime;
    private boolean reverse;
    /**
     * Per frame x, y, width, height; a frame stored without a box shares the bounds array itself
     * rather than a copy.
     */
    public short[][] frameBoxes;
    public short[] bounds;
    public short[] pivotX;
    public short[] pivotY;
    /**
     * Largest piece count of any frame; it sizes the vertex buffer, so every frame fits in
     * maxCount quads.
     */
    private int maxCount;
    public int originZ;
    private int bufferHandle;
    public ResourceGroup meshGroup;
    public ResourceGroup texture;
    private Transform transform;
    /**
     * Three shorts (x, y, z) per vertex and four vertices per quad; texCoords holds two bytes per
     * vertex.
     */
    private short[] vertexData;
    private byte[] texCoords;

    /**
     * Reads an encoding byte, a flag choosing short or byte coordinates, and the parts, then a
     * list of frame sprites that pair a part with a flip byte. Without a model it stops there and
     * returns those sprites; with one it goes on to per-frame pieces and boxes, texture and mesh
     * setup, pivots and sequences, in that stream order.
     */
    private static Sprite[] loadParts(int key, int idx, AnimatedModel model, int loadParams, int flags) throws Exception {
        InputStream stream = null;
        DataInputStream dataIn = null;
        try {
            // A failed load is swallowed and leaves stream null, which sends control to the
            // single-sprite fallback below.
            stream = new ByteArrayInputStream(PakResources.loadResourceById(idx));
            dataIn = new DataInputStream(stream);
        } catch (Exception e) {}
        // Fallback: one sprite built from key alone, and a model gets one frame holding a single
        // piece at 0,0 with bounds equal to the sprite size; no mesh, pivots or durations are set.
        if (stream == null) {
            Sprite[] singleFrame = new Sprite[] { new Sprite(key) };
            if (model != null) {
                model.parts = singleFrame;
                model.partIndices = new short[][] { { 0 } };
                model.offsetsX = new short[][] { { 0 } };
                model.offsetsY = new short[][] { { 0 } };
                model.frameSeqs = new byte[][] { { 0 } };
                model.currentFrames = model.frameSeqs[0];
                model.bounds = new short[] { 0, 0, singleFrame[0].width, singleFrame[0].height };
                model.frameBoxes = new short[][] { model.bounds };
            }
            return singleFrame;
        }
        // Encoding 2 cuts every part from one texture with byte rectangles; 1 cuts rectangles from
        // a sprite made from key or picks separately loaded sub-parts; any other value loads each
        // part as a whole resource.
        int encoding = dataIn.read();
        boolean diffCoords = dataIn.readBoolean();
        Sprite[] parts = new Sprite[dataIn.readShort()];
        boolean sharedTexture = false;
        if (encoding == 2) {
            if (parts.length > 0) {
                int textureId = dataIn.readInt();
                // Checked before loadPart, which caches the texture, so this is true only when an
                // earlier model had already loaded it.
                sharedTexture = isCached(textureId);
                Sprite parentPart = loadPart(textureId, model);
                for (int j = 0; j < parts.length; j++) {
                    int subX = dataIn.read();
                    int subY = dataIn.read();
                    int subW = dataIn.read();
                    int subH = dataIn.read();
                    parts[j] = new Sprite(parentPart, subX, subY, subW, subH);
                }
            }
        } else if (encoding == 1) {
            if (parts.length > 0) {
                Sprite parentPart = new Sprite(key);
                Sprite[] subParts = null;
                int subCount = dataIn.read();
                if (subCount > 0) {
                    subParts = new Sprite[subCount];
                    if (model != null)
                        model.subIds = new int[subCount];
                    for (int k = 0; k < subCount; k++) {
                        int partId = dataIn.readInt();
                        if (model != null)
                            model.subIds[k] = partId;
                        subParts[k] = loadPart(partId, model);
                    }
                }
                for (int k = 0; k < parts.length; k++) {
                    // -1 means a rectangle cut from parentPart; when subCount is 0 no selector
                    // byte is stored, so every part is a rectangle.
                    byte subIdx = -1;
                    if (subCount > 0)
                        subIdx = dataIn.readByte();
                    if (subIdx == -1) {
                        int subX, subY, subW, subH;
                        // Rectangles use one unsigned byte per value only when the parent is at
                        // most 256 on each side; a 300-wide parent takes four shorts, eight bytes
                        // per rectangle instead of four.
                        if (parentPart.width <= 256 && parentPart.height <= 256) {
                            subX = dataIn.read();
                            subY = dataIn.read();
                            subW = dataIn.read();
                            subH = dataIn.read();
                        } else {
                            subX = dataIn.readShort();
                            subY = dataIn.readShort();
                            subW = dataIn.readShort();
                            subH = dataIn.readShort();
                        }
                        parts[k] = new Sprite(parentPart, subX, subY, subW, subH);
                    } else {
                        parts[k] = subParts[subIdx];
                    }
                }
            }
        } else {
            if (model != null)
                model.subIds = new int[parts.length];
            for (int k = 0; k < parts.length; k++) {
                int partId = dataIn.readInt();
                if (model != null)
                    model.subIds[k] = partId;
                parts[k] = loadPart(partId, model);
            }
        }
        // These flipped frame sprites, not the raw parts, become model.parts, so the piece indices
        // read below refer to this list.
        Sprite[] frames = new Sprite[dataIn.readShort()];
        for (int k = 0; k < frames.length; k++) {
            int partIndex = dataIn.read();
            int flip = dataIn.read();
            frames[k] = new Sprite(parts[partIndex], flip);
        }
        if (model == null) {
            stream.close();
            return frames;
        }
        model.parts = frames;
        short frameCount = dataIn.readShort();
        model.partIndices = new short[frameCount][];
        model.offsetsX = new short[frameCount][];
        model.offsetsY = new short[frameCount][];
        model.frameBoxes = new short[frameCount][4];
        model.bounds = new short[4];
        // Extremes start inverted so the first piece or box seen sets both ends of each range.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        model.maxCount = Integer.MIN_VALUE;
        for (int k = 0; k < frameCount; k++) {
            // Count and index bytes come from the raw stream; DataInputStream adds no buffering,
            // so both readers stay at the same position.
            int partCount = stream.read();
            model.maxCount = Math.max(model.maxCount, partCount);
            model.partIndices[k] = new short[partCount];
            model.offsetsX[k] = new short[partCount];
            model.offsetsY[k] = new short[partCount];
            for (int j = 0; j < partCount; j++) {
                int partIndex = stream.read();
                short ox, oy;
                // Offsets are signed shorts in the short format, otherwise signed bytes from -128
                // to 127.
                if (diffCoords) {
                    ox = dataIn.readShort();
                    oy = dataIn.readShort();
                } else {
                    ox = (byte) dataIn.readByte();
                    oy = (byte) dataIn.readByte();
                }
                model.partIndices[k][j] = (short) partIndex;
                model.offsetsX[k][j] = ox;
                model.offsetsY[k][j] = oy;
                if (ox < minX)
                    minX = ox;
                // Right edge is offset plus part width, e.g. offset -10 with width 32 gives 22.
                int x2 = ox + model.parts[partIndex].width;
                if (x2 > maxX)
                    maxX = x2;
                if (oy < minY)
                    minY = oy;
                int y2 = oy + model.parts[partIndex].height;
                if (y2 > maxY)
                    maxY = y2;
            }
            boolean hasBounds = dataIn.readBoolean();
            if (hasBounds) {
                model.frameBoxes[k] = new short[4];
                if (diffCoords) {
                    model.frameBoxes[k][0] = dataIn.readShort();
                    model.frameBoxes[k][1] = dataIn.readShort();
                    model.frameBoxes[k][2] = dataIn.readShort();
                    model.frameBoxes[k][3] = dataIn.readShort();
                } else {
                    // In the byte format x and y are signed, while width and height are read
                    // unsigned from 0 to 255.
                    model.frameBoxes[k][0] = (short) (byte) dataIn.readByte();
                    model.frameBoxes[k][1] = (short) (byte) dataIn.readByte();
                    model.frameBoxes[k][2] = (short) dataIn.read();
                    model.frameBoxes[k][3] = (short) dataIn.read();
                }
                // A 1x1 box marks an empty box: it is zeroed and left out of the union bounds.
                if (model.frameBoxes[k][2] == 1 && model.frameBoxes[k][3] == 1) {
                    model.frameBoxes[k][2] = 0;
                    model.frameBoxes[k][3] = 0;
                } else {
                    if (model.frameBoxes[k][0] < minX)
                        minX = model.frameBoxes[k][0];
                    int bx2 = model.frameBoxes[k][0] + model.frameBoxes[k][2];
                    if (bx2 > maxX)
                        maxX = bx2;
                    if (model.frameBoxes[k][1] < minY)
                        minY = model.frameBoxes[k][1];
                    int by2 = model.frameBoxes[k][1] + model.frameBoxes[k][3];
                    if (by2 > maxY)
                        maxY = by2;
                }
            } else {
                // The shared array receives the union values later, so such frames report the
                // whole animation's bounds.
                model.frameBoxes[k] = model.bounds;
            }
        }
        // With a shared texture, the texture is taken from the first registered instance whose key
        // starts with this key and its slash. If none matches, model.texture stays null.
        if (sharedTexture) {
            Enumeration keys = instances.keys();
            while (keys.hasMoreElements()) {
                String instKey = (String) keys.nextElement();
                if (instKey.startsWith(key + "/")) {
                    model.texture = ((AnimatedModel) instances.get(instKey)).texture;
                    break;
                }
            }
        } else {
            // Without a shared texture the model gets its own, loaded from the first frame
            // sprite's image.
            model.texture = ResourceGroup.create(false);
            model.texture.load(frames[0].image, 32, true);
        }
        PolygonMode polyMode = new PolygonMode();
        polyMode.setPerspectiveCorrectionEnable(false);
        polyMode.setShading(164);
        AppearanceHolder appearance = AppearanceHolder.bindTexture(model.texture, 1);
        appearance.appearance.setPolygonMode(polyMode);
        // The buffer holds maxCount quads; quads a frame does not use are zeroed by
        // rebuildGeometry.
        model.bufferHandle = Renderer3D.createBuffer(model.texture, model.maxCount);
        model.vertexData = new short[model.maxCount * 4 * 3];
        model.texCoords = new byte[model.maxCount * 4 * 2];
        Renderer3D.setVertexState(0, 1, 0, 0, 0, 0);
        Renderer3D.emitStrip(new int[] { 0 }, model.maxCount, model.maxCount, 1, 1, 1, 1, 0, 1, 0, 0);
        Renderer3D.flush(false);
        model.meshGroup = Renderer3D.build(appearance);
        model.transform = new Transform();
        // Written in place, so frames aliasing bounds see these values too; width and height are
        // extents, e.g. minX -8 and maxX 24 give 32.
        model.bounds[0] = (short) minX;
        model.bounds[1] = (short) minY;
        model.bounds[2] = (short) (maxX - minX);
        model.bounds[3] = (short) (maxY - minY);
        // Pivot points follow: a count byte, then x and y pairs in the same width as the offsets.
        int pivotCount = dataIn.read();
        model.pivotX = new short[pivotCount];
        model.pivotY = new short[pivotCount];
        for (int k = 0; k < pivotCount; k++) {
            if (diffCoords) {
                model.pivotX[k] = dataIn.readShort();
                model.pivotY[k] = dataIn.readShort();
            } else {
                model.pivotX[k] = (byte) dataIn.readByte();
                model.pivotY[k] = (byte) dataIn.readByte();
            }
        }
        int seqCount = dataIn.read();
        // No stored sequences means one default sequence over every frame in order at duration
        // 100, e.g. three frames give {0,1,2} and {100,100,100}.
        if (seqCount == 0) {
            model.frameSeqs = new byte[1][frameCount];
            model.frameDurations = new short[1][frameCount];
            for (int k = 0; k < frameCount; k++) {
                model.frameSeqs[0][k] = (byte) k;
                model.frameDurations[0][k] = 100;
            }
        } else {
            model.frameSeqs = new byte[seqCount][];
            model.frameDurations = new short[seqCount][];
            for (int k = 0; k < seqCount; k++) {
                int seqLen = dataIn.read();
                model.frameSeqs[k] = new byte[seqLen];
                model.frameDurations[k] = new short[seqLen];
                for (int j = 0; j < seqLen; j++) {
                    // Each step stores a frame byte followed by a short duration.
                    byte frame = dataIn.readByte();
                    short dur = dataIn.readShort();
                    model.frameSeqs[k][j] = frame;
                    model.frameDurations[k][j] = dur;
                }
            }
        }
        // Starts on sequence 0, matching the default of the sequence field.
        model.currentFrames = model.frameSeqs[0];
        stream.close();
        return frames;
    }

    /**
     * Returns the sprite for a resource hash, reusing shapeCache when present. Only calls that
     * pass a model add to shapeCache or record the model in userCache, so calls without a model
     * reload the resource every time.
     */
    private static Sprite loadPart(int idx, AnimatedModel model) throws Exception {
        String keyStr = String.valueOf(idx);
        Sprite part = (Sprite) shapeCache.get(keyStr);
        if (part != null) {
            if (model != null) {
                AnimatedModel[] existing = (AnimatedModel[]) userCache.get(keyStr);
                AnimatedModel[] newList = new AnimatedModel[existing.length + 1];
                System.arraycopy(existing, 0, newList, 0, existing.length);
                newList[existing.length] = model;
                userCache.put(keyStr, newList);
            }
        } else {
            // idx is a hash, resolved to a resource id before loading.
            part = new Sprite(PakResources.loadResourceById(PakResources.findIdByHash(idx)));
            if (model != null) {
                shapeCache.put(keyStr, part);
                userCache.put(keyStr, new AnimatedModel[] { model });
            }
        }
        return part;
    }

    private static final boolean isCached(int idx) {
        return shapeCache.containsKey(String.valueOf(idx));
    }

    /**
     * Loads first and registers afterwards, so the shared-texture scan in loadParts never finds
     * this instance itself.
     */
    public AnimatedModel(int key, int idx, int loadParams, int flags) throws Exception {
        String instKey = key + "/" + idx;
        loadParts(key, idx, this, loadParams, flags);
        this.key = instKey;
        instances.put(this.key, this);
    }

    /**
     * Values at or past the end are ignored; the mesh is not rebuilt, so it shows the old frame
     * until the next rebuild.
     */
    public final void setFrameIndex(int idx) {
        if (idx < currentFrames.length)
            frameIndex = (byte) idx;
    }

    /**
     * The transform is reset, then translated and rotated about the x axis, so the mesh is rotated
     * in its own space before it is moved to the origin.
     */
    public final void setPosition(int x, int y, int z, int angle) {
        originX = x;
        originY = y;
        originZ = z;
        transform.resetTransform();
        transform.translate(originX, originY, originZ);
        transform.rotate(angle, 1, 0, 0);
    }

    /**
     * Writes one quad per piece of the current frame, last piece first, as a strip ordered
     * top-left, bottom-left, top-right, bottom-right. Y is negated because offsets grow downward
     * while the mesh's y grows upward; e.g. x 4, y 2, width 10, height 6 gives (4,-2), (4,-8),
     * (14,-2), (14,-8).
     */
    private void rebuildGeometry() {
        int frame = currentFrames[frameIndex] & 0xFF;
        short[] indices = partIndices[frame];
        short[] offX = offsetsX[frame];
        short[] offY = offsetsY[frame];
        int vertIdx = 0;
        int texIdx = 0;
        for (int i = indices.length; --i >= 0;) {
            short partIdx = indices[i];
            int w = parts[partIdx].width;
            short h = parts[partIdx].height;
            short x = offX[i];
            short y = offY[i];
            // the z component of each vertex is left untouched
            vertexData[vertIdx++] = (short) (byte) x;
            vertexData[vertIdx++] = (short) (byte) -y;
            vertIdx++;
            vertexData[vertIdx++] = (short) (byte) x;
            vertexData[vertIdx++] = (short) (byte) (-h - y);
            vertIdx++;
            vertexData[vertIdx++] = (short) (byte) (x + w);
            vertexData[vertIdx++] = (short) (byte) -y;
            vertIdx++;
            vertexData[vertIdx++] = (short) (byte) (x + w);
            vertexData[vertIdx++] = (short) (byte) (-h - y);
            vertIdx++;
            int texX = (byte) parts[partIdx].regionX - 128;
            int texY = (byte) parts[partIdx].regionY - 128;
            // Transform 2 mirrors horizontally by starting at the right edge with a negative
            // width, e.g. texX 5 and w 10 become 15 and -10.
            if (parts[partIdx].transform == 2) {
                texX += w;
                w = -w;
            }
            // bit 4 marks a rotated region, so width and height swap axes
            if ((parts[partIdx].transform & 4) == 0) {
                texCoords[texIdx++] = (byte) texX;
                texCoords[texIdx++] = (byte) texY;
                texCoords[texIdx++] = (byte) texX;
                texCoords[texIdx++] = (byte) (texY + h);
                texCoords[texIdx++] = (byte) (texX + w);
                texCoords[texIdx++] = (byte) texY;
                texCoords[texIdx++] = (byte) (texX + w);
                texCoords[texIdx++] = (byte) (texY + h);
            } else {
                texCoords[texIdx++] = (byte) texX;
                texCoords[texIdx++] = (byte) (texY + w);
                texCoords[texIdx++] = (byte) (texX + h);
                texCoords[texIdx++] = (byte) (texY + w);
                texCoords[texIdx++] = (byte) texX;
                texCoords[texIdx++] = (byte) texY;
                texCoords[texIdx++] = (byte) (texX + h);
                texCoords[texIdx++] = (byte) texY;
            }
        }
        // Zeroing the tail collapses leftover quads from a frame with more pieces to a point;
        // positions go up for all maxCount quads but texture coordinates only for the current
        // pieces.
        int maxCoords = maxCount * 12;
        for (int i = vertIdx; i < maxCoords; i++)
            vertexData[i] = 0;
        Renderer3D.setPositions(bufferHandle, 0, maxCount * 4, vertexData);
        Renderer3D.setTexCoords(bufferHandle, 0, indices.length * 4, texCoords);
    }

    /**
     * updateEnabled is cleared while the texture on the first mesh is swapped and geometry
     * rebuilt, then restored to its previous value.
     */
    public final void setTexture(ResourceGroup texture) {
        boolean wasUpdate = updateEnabled;
        updateEnabled = false;
        ((Mesh) meshGroup.objects[0]).getAppearance(0).setTexture(0, (Texture2D) texture.objects[0]);
        rebuildGeometry();
        updateEnabled = wasUpdate;
    }

    public final void play(int seq, int loops) {
        setSequence(seq, loops, false);
    }

    /**
     * Reverse play starts at the last step with its full duration left, since frameTime counts
     * down in that mode.
     */
    public final void setSequence(int seq, int loops, boolean reverse) {
        sequence = seq;
        currentFrames = frameSeqs[sequence];
        this.loops = loops;
        this.reverse = reverse;
        if (!reverse) {
            frameIndex = 0;
            frameTime = 0;
        } else {
            frameIndex = currentFrames.length - 1;
            frameTime = frameDurations[sequence][frameIndex];
        }
        finished = false;
        rebuildGeometry();
    }

    /**
     * Forward play adds deltaTime and spends durations; reverse subtracts it and refills from each
     * earlier step. E.g. durations {100,100}, loops 1, advance(250) forward: 150 left at step 1,
     * then 50 past the end, so finished is set and step 1 stays shown.
     */
    public final void advance(int deltaTime) {
        int oldFrame = frameIndex;
        if (reverse) {
            for (frameTime -= deltaTime; frameTime < 0;) {
                frameIndex--;
                if (frameIndex < 0) {
                    frameIndex = currentFrames.length - 1;
                    if (loops > 1) {
                        loops--;
                    } else if (loops > 0) {
                        finished = true;
                        frameIndex = 0;
                    }
                }
                short dur = frameDurations[sequence][frameIndex];
                frameTime = frameTime + dur;
            }
        } else {
            frameTime = frameTime + deltaTime;
            // dur is read again at each frame crossed, so every frame lasts its own duration.
            for (short dur = frameDurations[sequence][frameIndex];;) {
                for (; frameTime >= dur; dur = frameDurations[sequence][frameIndex]) {
                    frameTime = frameTime - dur;
                    frameIndex++;
                    if (frameIndex >= currentFrames.length) {
                        if (loops > 1) {
                            loops--;
                            frameIndex = 0;
                        } else if (loops <= 0) {
                            frameIndex = 0;
                        } else {
                            finished = true;
                            frameIndex = currentFrames.length - 1;
                        }
                    }
                }
                // Rebuilds only when the position changed, so advancing exactly one full cycle
                // back to the same step leaves the mesh untouched.
                if (frameIndex == oldFrame)
                    return;
                rebuildGeometry();
                return;
            }
        }
        if (frameIndex != oldFrame)
            rebuildGeometry();
    }

    /**
     * Renders the mesh with the transform last set by setPosition.
     */
    public final void applyTransform() {
        ResourceGroup.render(meshGroup, transform);
    }

    /**
     * Draws from the last piece down to the first, so piece 0 ends up on top; frame is a frame
     * number, not a sequence position.
     */
    private void drawParts(Graphics g, int frame, int anchorX, int anchorY) {
        short[] indices = partIndices[frame];
        short[] offX = offsetsX[frame];
        short[] offY = offsetsY[frame];
        for (int i = indices.length; --i >= 0;) {
            parts[indices[i]].draw(g, anchorX + offX[i], anchorY + offY[i]);
        }
    }

    /**
     * Alignment shifts the anchor by the union bounds; with no horizontal or vertical flag the
     * anchor stays at the origin. E.g. bounds x -10, width 40, HCENTER at 100 gives 100 + 10 - 20
     * = 90.
     */
    public final void draw(Graphics g, int frame, int anchorX, int anchorY, int align) {
        if ((align & Graphics.LEFT) != 0) {
            anchorX -= bounds[0];
        } else if ((align & Graphics.RIGHT) != 0) {
            anchorX = anchorX - bounds[0] - bounds[2];
        } else if ((align & Graphics.HCENTER) != 0) {
            anchorX = anchorX - bounds[0] - (bounds[2] >> 1);
        }
        if ((align & Graphics.TOP) != 0) {
            anchorY -= bounds[1];
        } else if ((align & Graphics.BOTTOM) != 0) {
            anchorY = anchorY - bounds[1] - bounds[3];
        } else if ((align & Graphics.VCENTER) != 0) {
            anchorY = anchorY - bounds[1] - (bounds[3] >> 1);
        }
        drawParts(g, frame, anchorX, anchorY);
    }
}
