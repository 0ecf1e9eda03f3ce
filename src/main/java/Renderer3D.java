/*
 * Builds M3G meshes of textured quads in a fixed pool of vertex and index buffer slots, with all
 * state held in static fields. allocate must run first to size the pool. createBuffer then claims
 * a free slot, makes it current and allocates staging arrays for a given number of quads.
 * emitStrip and emitQuad append four vertices per quad, plus eight texcoord bytes when an owner
 * group is set, and chain each quad from the previous-vertex edge. flush uploads the staged data
 * into the current slot's VertexBuffer, build wraps that slot's buffers in a ResourceGroup, and
 * release returns a slot to the pool.
 */
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class Renderer3D {

    // === Static render buffer pool ===
    public static VertexBuffer[] vertexBuffers;
    /**
     * vertexBuffers, indexBuffers and inUse are parallel arrays indexed by slot, and allocate
     * sizes all three. inUse marks the slots handed out by acquireSlot until release clears them.
     */
    public static IndexBuffer[] indexBuffers;
    public static boolean[] inUse;
    /**
     * Slot that createBuffer last claimed. flush and build work on it, and the set methods below
     * use it when given a negative slot.
     */
    public static int currentSlot;

    // === Reusable vertex/texcoord arrays ===
    public static VertexArray positionArray;
    /**
     * positionArray and texCoordArray are replaced on each createBuffer and only receive data when
     * flush copies the staging arrays into them.
     */
    public static VertexArray texCoordArray;
    /**
     * Next free element of positionData. Each emitQuad advances it by 12: three shorts for each of
     * four vertices.
     */
    public static int indexCursor;
    // Two texcoord bytes per vertex.
    public static byte[] texCoordData;
    /**
     * Three coordinates per vertex for quadCount * 4 vertices, sized by createBuffer. Emitting
     * more quads than were requested throws ArrayIndexOutOfBoundsException here.
     */
    public static short[] positionData;
    /**
     * Index where findFreeSlot begins scanning; acquireSlot sets it to the slot just taken.
     */
    public static int searchStart = 0;
    /**
     * emitQuad divides the stored texcoords by this value and flush multiplies them back. Each
     * emitQuad with an owner overwrites it, so flush applies the value from the last such quad.
     */
    public static float uvScale = 0.0f;

    // === Source material ===
    public static ResourceGroup owner;

    // === Texcoord write offset ===
    public static int texCoordOffset;

    // === Previous vertex state ===
    public static int prevVertex0;
    /**
     * prevVertex0 to 2 and prevVertex3 to 5 are two vertices of x, y, z each, forming the edge the
     * next emitted quad starts from. emitQuad replaces them with its far edge.
     */
    public static int prevVertex1;
    public static int prevVertex2;
    public static int prevVertex3;
    public static int prevVertex4;
    public static int prevVertex5;

    // === Pool management ===
    public static void allocate(int size) {
        vertexBuffers = new VertexBuffer[size];
        indexBuffers = new IndexBuffer[size];
        inUse = new boolean[size];
    }

    /**
     * Makes one strip of length 4 per quad, with implicit indices starting at 0. Quad i therefore
     * draws vertices 4i to 4i+3 as two triangles, in the order emitQuad writes them.
     */
    private static IndexBuffer createStripIndices(int quadCount) {
        int[] indices = new int[quadCount];
        for (int i = 0; i < quadCount; i++) {
            indices[i] = 4;
        }
        return new TriangleStripArray(0, indices);
    }

    /**
     * Scans from searchStart to the end, then wraps to the slots before it. Returns -1 only when
     * every slot is in use.
     */
    private static int findFreeSlot() {
        for (int i = searchStart; i < inUse.length; i++) {
            if (!inUse[i]) {
                return i;
            }
        }
        for (int j = 0; j < searchStart; j++) {
            if (!inUse[j]) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Leaves searchStart on the claimed slot, so the next scan starts there, skips it as taken and
     * moves on.
     */
    private static int acquireSlot() {
        int slot = findFreeSlot();
        if (slot != -1) {
            inUse[slot] = true;
            searchStart = slot;
            return slot;
        }
        return -1;
    }

    private static VertexBuffer getVertexBuffer(int index) {
        return vertexBuffers[index];
    }

    private static IndexBuffer getIndexBuffer(int index) {
        return indexBuffers[index];
    }

    // === Render buffer construction ===
    public static int createBuffer(ResourceGroup group, int quadCount) {
        // acquireSlot returns -1 when the pool is full, and the array writes below then throw
        // ArrayIndexOutOfBoundsException. The cursors and uvScale are reset so that staging from a
        // previous buffer does not carry over. prevVertex is not reset.
        int slot = acquireSlot();
        currentSlot = slot;
        indexCursor = 0;
        texCoordOffset = 0;
        owner = group;
        uvScale = 1.0f;
        // Four vertices per quad: quadCount 3 gives 12 vertices, 36 position shorts and 24
        // texcoord bytes.
        int vertexCount = quadCount * 4;
        vertexBuffers[currentSlot] = new VertexBuffer();
        indexBuffers[currentSlot] = createStripIndices(quadCount);
        // VertexArray takes vertex count, components per vertex and bytes per component, so
        // positions are three shorts and texcoords two bytes.
        positionArray = new VertexArray(vertexCount, 3, 2);
        texCoordArray = new VertexArray(vertexCount, 2, 1);
        texCoordData = new byte[vertexCount * 2];
        positionData = new short[vertexCount * 3];
        return slot;
    }

    // === Vertex state ===
    public static void setVertexState(int p0, int p1, int p2, int p3, int p4, int p5) {
        // Sets the starting edge for the next emitQuad or emitStrip. Call it before the first emit
        // after createBuffer, since createBuffer leaves these fields as they were.
        prevVertex0 = p0;
        prevVertex1 = p1;
        prevVertex2 = p2;
        prevVertex3 = p3;
        prevVertex4 = p4;
        prevVertex5 = p5;
    }

    // === Strip emission ===
    public static void emitStrip(int[] indices, int srcTileW, int srcW, int srcTileH, int srcH, int c0, int c1, int c2, int c3, int c4, int c5) {
        // A 1 by 1 strip is a single quad numbered 1, running from the current edge to c0..c5. It
        // is skipped when its tile index is negative.
        if (srcTileW == 1 && srcTileH == 1) {
            if (indices[0] >= 0) {
                emitQuad(indices[0], 1, 1, srcW, 1, srcH, c0, c1, c2, c3, c4, c5);
            }
            return;
        }

        // The starting edge is captured once, because setVertexState and emitQuad overwrite
        // prevVertex while the rows are built.
        int start0 = prevVertex0;
        int start1 = prevVertex1;
        int start2 = prevVertex2;
        int start3 = prevVertex3;
        int start4 = prevVertex4;
        int start5 = prevVertex5;

        // Rows cut the edge pair vertically. For each row, left0-2 and left3-5 are the start edge
        // evaluated by Interpolator.interpolate at row and row + 1 of srcTileH, and right0-5 are
        // the same for the c edge.
        for (int row = 0; row < srcTileH; row++) {
            // Left and right edge values for current row
            int left0 = Interpolator.interpolate(row, 0, srcTileH, start0, start3);
            int left1 = Interpolator.interpolate(row, 0, srcTileH, start1, start4);
            int left2 = Interpolator.interpolate(row, 0, srcTileH, start2, start5);
            int left3 = Interpolator.interpolate(row + 1, 0, srcTileH, start0, start3);
            int left4 = Interpolator.interpolate(row + 1, 0, srcTileH, start1, start4);
            int left5 = Interpolator.interpolate(row + 1, 0, srcTileH, start2, start5);
            int right0 = Interpolator.interpolate(row, 0, srcTileH, c0, c3);
            int right1 = Interpolator.interpolate(row, 0, srcTileH, c1, c4);
            int right2 = Interpolator.interpolate(row, 0, srcTileH, c2, c5);
            int right3 = Interpolator.interpolate(row + 1, 0, srcTileH, c0, c3);
            int right4 = Interpolator.interpolate(row + 1, 0, srcTileH, c1, c4);
            int right5 = Interpolator.interpolate(row + 1, 0, srcTileH, c2, c5);

            // Resets the current edge to this row's left side, so each row's first quad starts at
            // the left edge rather than where the previous row ended.
            setVertexState(left0, left1, left2, left3, left4, left5);

            // col runs from 1 to srcTileW, so v0-v5 are each quad's far edge. The near edge comes
            // from prevVertex, left there by setVertexState or by the previous emitQuad.
            for (int col = 1; col <= srcTileW; col++) {
                int v0 = Interpolator.interpolate(col, 0, srcTileW, left0, right0);
                int v1 = Interpolator.interpolate(col, 0, srcTileW, left1, right1);
                int v2 = Interpolator.interpolate(col, 0, srcTileW, left2, right2);
                int v3 = Interpolator.interpolate(col, 0, srcTileW, left3, right3);
                int v4 = Interpolator.interpolate(col, 0, srcTileW, left4, right4);
                int v5 = Interpolator.interpolate(col, 0, srcTileW, left5, right5);

                // Tile indices cycle over the array: with srcTileW 3 and two indices, row 1 col 1
                // reads indices[3 % 2], which is indices[1]. The tileNum passed on is 1-based: row
                // * srcTileW + col.
                int tileIndex = indices[(row * srcTileW + col - 1) % indices.length];
                if (tileIndex >= 0) {
                    emitQuad(tileIndex, row * srcTileW + col, srcTileW, srcW, srcTileH, srcH, v0, v1, v2, v3, v4, v5);
                }
            }
        }

        // The strip's far edge becomes the start of whatever is emitted next.
        prevVertex0 = c0;
        prevVertex1 = c1;
        prevVertex2 = c2;
        prevVertex3 = c3;
        prevVertex4 = c4;
        prevVertex5 = c5;
    }

    // === Single quad emission ===
    public static void emitQuad(int tileIndex, int tileNum, int tileW, int srcW, int tileH, int srcH, int p0, int p1, int p2, int p3, int p4, int p5) {
        // Writes the current edge and then the new edge, giving four vertices in the order
        // createStripIndices expects. Values are cast to short and wrap if they fall outside its
        // range.
        positionData[indexCursor++] = (short) prevVertex0;
        positionData[indexCursor++] = (short) prevVertex1;
        positionData[indexCursor++] = (short) prevVertex2;
        positionData[indexCursor++] = (short) prevVertex3;
        positionData[indexCursor++] = (short) prevVertex4;
        positionData[indexCursor++] = (short) prevVertex5;
        positionData[indexCursor++] = (short) p0;
        positionData[indexCursor++] = (short) p1;
        positionData[indexCursor++] = (short) p2;
        positionData[indexCursor++] = (short) p3;
        positionData[indexCursor++] = (short) p4;
        positionData[indexCursor++] = (short) p5;

        // The new edge becomes the start of the next quad.
        prevVertex0 = p0;
        prevVertex1 = p1;
        prevVertex2 = p2;
        prevVertex3 = p3;
        prevVertex4 = p4;
        prevVertex5 = p5;

        // Without an owner, no texcoords are staged and texCoordOffset stays 0, so flush skips
        // texcoords.
        if (owner != null) {
            // The code then treats the eight bytes at texCoordOffset as u, v pairs for the four
            // vertices, in emit order.
            owner.copyFrameTexCoords(tileIndex, texCoordData, texCoordOffset);

            float scaleU = 1.0f;
            float scaleV = 1.0f;
            // A source larger than the tile count on an axis gives a scale above 1: srcW 4 and
            // tileW 2 give scaleU 2.
            if (srcW > tileW) {
                scaleU = (1.0f * srcW) / tileW;
            }
            if (srcH > tileH) {
                scaleV = (1.0f * srcH) / tileH;
            }
            // Texcoords are stored divided by the larger scale, and flush multiplies by uvScale.
            // With scaleU 2 and scaleV 1, the u bytes stay as they are and the v bytes are halved.
            // After flush, u is therefore doubled and v is back near its copied value.
            uvScale = Math.max(scaleU, scaleV);

            if (uvScale != 1.0f) {
                for (int k = 0; k < 8; k += 2) {
                    texCoordData[texCoordOffset + k] = (byte) (texCoordData[texCoordOffset + k] * (scaleU / uvScale));
                    texCoordData[texCoordOffset + k + 1] = (byte) (texCoordData[texCoordOffset + k + 1] * (scaleV / uvScale));
                }
            }

            // When a tile repeats its source, each quad takes a slice of the texture range. With
            // tileW 4 and srcW 2, tileU 2 covers u from the midpoint to u1. An axis that does not
            // repeat keeps its whole range; the slice along v is chosen by the quad's row.
            if (tileH > srcH || tileW > srcW) {
                // Clamping keeps a non-repeating axis to a single slice. With tileW 3, srcW 3,
                // tileH 4, srcH 2 and tileNum 5, tileU is 4 % 1 + 1 = 1, the full u range. tileV
                // is 4 / 3 % 2 + 1 = 2, so v runs from the midpoint to v1.
                srcW = Math.min(srcW, tileW);
                srcH = Math.min(srcH, tileH);
                int tileU = (tileNum - 1) % (tileW / srcW) + 1;
                int tileV = (tileNum - 1) / tileW % (tileH / srcH) + 1;

                // The u range is read from vertices 0 and 2 and the v range from vertices 0 and 1.
                // The writes below then give the vertex pair on each side the same value.
                byte u0 = texCoordData[texCoordOffset + 0];
                byte u1 = texCoordData[texCoordOffset + 4];
                byte v0 = texCoordData[texCoordOffset + 1];
                byte v1 = texCoordData[texCoordOffset + 3];

                texCoordData[texCoordOffset + 0] = texCoordData[texCoordOffset + 2] = (byte) (u0 + (u1 - u0) * (tileU - 1) * srcW / tileW);
                texCoordData[texCoordOffset + 4] = texCoordData[texCoordOffset + 6] = (byte) (u0 + (u1 - u0) * tileU * srcW / tileW);
                texCoordData[texCoordOffset + 1] = texCoordData[texCoordOffset + 5] = (byte) (v0 + (v1 - v0) * (tileV - 1) * srcH / tileH);
                texCoordData[texCoordOffset + 3] = texCoordData[texCoordOffset + 7] = (byte) (v0 + (v1 - v0) * tileV * srcH / tileH);
            }

            // Eight bytes per quad: two for each of the four vertices.
            texCoordOffset += 8;
        }
    }

    // === Buffer flush ===
    public static void flush(boolean byteScale) {
        // Uploads what has been emitted since createBuffer into the current slot. A position scale
        // of 1 with a null bias uses the shorts directly as coordinates.
        VertexBuffer buffer = getVertexBuffer(currentSlot);
        // indexCursor counts shorts and texCoordOffset counts bytes, so dividing by the component
        // count gives vertices.
        positionArray.set(0, indexCursor / 3, positionData);
        buffer.setPositions(positionArray, 1.0f, null);

        if (owner != null) {
            texCoordArray.set(0, texCoordOffset / 2, texCoordData);
            // With byteScale, a byte b maps to b * uvScale / 255 + 0.5019608, so at uvScale 1,
            // -128 gives about 0 and 127 about 1. Otherwise the divisor is 256 and the bias 0.5,
            // so 127 gives about 0.996.
            float[] bias = {byteScale ? 0.5019608f : 0.5f, byteScale ? 0.5019608f : 0.5f};
            float scale = byteScale ? uvScale / 255.0f : uvScale / 256.0f;
            buffer.setTexCoords(0, texCoordArray, scale, bias);
        }
    }

    // === Array wrappers ===
    public static final void setVertexColors(int slot, byte[] data) {
        // A negative slot means the current slot. componentCount is the number of bytes per
        // vertex: 16 bytes for 4 vertices gives 4. The colour array is created only on the first
        // call for a buffer; later calls write into the existing one.
        if (slot < 0) {
            slot = currentSlot;
        }
        VertexBuffer buffer = getVertexBuffer(slot);
        VertexArray array = buffer.getColors();
        int componentCount = data.length / buffer.getVertexCount();
        if (array == null) {
            array = new VertexArray(data.length / componentCount, componentCount, 1);
            buffer.setColors(array);
        }
        array.set(0, data.length / componentCount, data);
    }

    /**
     * Overwrites count vertices, starting at first, in the slot's existing position array. It
     * relies on flush having already set positions on that buffer.
     */
    public static final void setPositions(int slot, int first, int count, short[] data) {
        if (slot < 0) {
            slot = currentSlot;
        }
        VertexBuffer buffer = getVertexBuffer(slot);
        buffer.getPositions(null).set(first, count, data);
    }

    /**
     * If the buffer has no texcoords on unit 0 yet, this creates a byte array for data.length / 2
     * vertices. It uses the byteScale mapping from flush with the current uvScale, then overwrites
     * count vertices starting at first.
     */
    public static final void setTexCoords(int slot, int first, int count, byte[] data) {
        if (slot < 0) {
            slot = currentSlot;
        }
        VertexBuffer buffer = getVertexBuffer(slot);
        VertexArray texCoords = buffer.getTexCoords(0, null);
        if (texCoords == null) {
            float[] bias = {0.5019608f, 0.5019608f};
            float scale = uvScale / 255.0f;
            texCoords = new VertexArray(data.length / 2, 2, 1);
            buffer.setTexCoords(0, texCoords, scale, bias);
        }
        texCoords.set(first, count, data);
    }

    /**
     * Sets one colour for the slot's vertices, which M3G uses when no per-vertex colours are set.
     */
    public static final void setBaseColor(int slot, int color) {
        if (slot < 0) {
            slot = currentSlot;
        }
        VertexBuffer buffer = getVertexBuffer(slot);
        buffer.setDefaultColor(color);
    }

    // === Cleanup ===
    public static void release(int slot) {
        // Only marks the slot free. Its buffers stay in the arrays until createBuffer claims the
        // slot again and replaces them.
        inUse[slot] = false;
    }

    // === Res build ===
    public static ResourceGroup build(AppearanceHolder appearance) {
        // Works on the current slot, so call it after createBuffer and flush for that mesh. The
        // slot stays claimed until release.
        VertexBuffer vertices = getVertexBuffer(currentSlot);
        IndexBuffer indices = getIndexBuffer(currentSlot);
        ResourceGroup group = ResourceGroup.create(false);
        group.setMesh(vertices, indices, appearance);
        return group;
    }
}
