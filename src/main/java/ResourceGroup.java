import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;

/**
 * Holds one M3G object (a texture, a built mesh or a group) or the root objects of a loaded .m3g
 * file. objects[0] is the one drawn or used as the texture.
 */
public class ResourceGroup {
    /**
     * Null after dispose, and every method that reads it then throws.
     */
    public Object3D[] objects;
    /**
     * Animation time of the loaded objects, in ms.
     */
    public int currentFrame;
    private byte[] texCoordTable;
    private int tileWidth;
    private int tileHeight;
    private int textureWidth;
    private int textureHeight;

    /**
     * The argument is always false and is not used.
     */
    public static ResourceGroup create(boolean unused) {
        return new ResourceGroup();
    }

    /**
     * Loads a .m3g file from the JAR. The two ints are not used.
     */
    public final void load(String path, int unused, int unused2) throws IOException {
        objects = Loader.load(path);
    }

    /**
     * Loads .m3g bytes from the pak. The two ints are not used.
     */
    public final void load(int resourceId, int unused, int unused2) throws IOException {
        objects = Loader.load(PakResources.loadResourceById(resourceId), 0);
    }

    /**
     * Makes a texture of image; with alpha its alpha channel is kept. The int is not used. One
     * tile covers the whole image until setTileSize.
     */
    public final void load(Image image, int unused, boolean alpha) {
        // 99 is Image2D RGB and 100 RGBA.
        objects = new Object3D[] { new Texture2D(new Image2D(alpha ? 100 : 99, image)) };
        // The whole image is one tile and one column until setTileSize narrows the tiles.
        textureWidth = tileWidth = image.getWidth();
        textureHeight = tileHeight = image.getHeight();
    }

    public final void loadTexture(int resourceId, int unused, boolean alpha) {
        byte[] data = PakResources.loadResourceById(resourceId);
        // The pak bytes must decode as an image; otherwise createImage throws.
        load(Image.createImage(data, 0, data.length), unused, alpha);
    }

    /**
     * uv holds 8 texcoord bytes per tile, which copyFrameTexCoords uses in place of the grid.
     */
    public final void loadTextureWithTexCoords(int resourceId, byte[] uv, int unused, boolean alpha) {
        loadTexture(resourceId, unused, alpha);
        // Only this method sets the table, so it stays in force through later loads of this group.
        texCoordTable = uv;
    }

    /**
     * Uses the texture of source. The int is not used.
     */
    public final void shareTexture(ResourceGroup source, int unused) {
        // Only the array is shared; this group keeps its own tile and texture sizes.
        objects = source.objects;
    }

    public final void setTileSize(int width, int height) {
        tileWidth = width;
        tileHeight = height;
    }

    public final Texture2D getTexture() {
        // Throws ClassCastException unless objects[0] is a Texture2D, as it is not after setMesh,
        // initGroup or a .m3g load.
        return (Texture2D) objects[0];
    }

    public final void initGroup() {
        objects = new Object3D[] { new Group() };
    }

    public final void setMesh(VertexBuffer vertices, IndexBuffer indices, AppearanceHolder appearance) {
        objects = new Object3D[] { new Mesh(vertices, indices, appearance.appearance) };
    }

    /**
     * The object with this user ID among the loaded objects and their descendants, or null.
     */
    public final Object3D getObject(int id) {
        for (int i = 0; i < objects.length; i++) {
            // Roots are searched in order, so on duplicate IDs the first root's match wins.
            Object3D found = objects[i].find(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Writes the 8 texcoord bytes of tile, u0 v0 u0 v1 u1 v0 u1 v1, at offset. They use the byte
     * scale of Renderer3D.flush(true), where -128 is 0 and 127 is 1. Tiles come from the uv table
     * when there is one, otherwise from the tile grid, row by row.
     */
    public final void copyFrameTexCoords(int tile, byte[] out, int offset) {
        if (texCoordTable != null) {
            // The table needs (tile + 1) * 8 bytes; a tile past its end throws.
            System.arraycopy(texCoordTable, tile * 8, out, offset, 8);
            return;
        }
        // tileWidth must be between 1 and textureWidth, otherwise columns is 0 and the % below
        // throws.
        int columns = textureWidth / tileWidth;
        int column = tile % columns;
        int row = tile / columns;
        // With a 64 pixel texture and 16 pixel tiles, column 1 spans 16 * 255 / 64 - 128 = -65 to
        // 32 * 255 / 64 - 128 = -1.
        out[offset] = out[offset + 2] = (byte) (column * tileWidth * 255 / textureWidth - 128);
        out[offset + 4] = out[offset + 6] = (byte) ((column + 1) * tileWidth * 255 / textureWidth - 128);
        out[offset + 1] = out[offset + 5] = (byte) (row * tileHeight * 255 / textureHeight - 128);
        out[offset + 3] = out[offset + 7] = (byte) ((row + 1) * tileHeight * 255 / textureHeight - 128);
    }

    /**
     * Draws objects[0] with transform, or with none when it is null, inside an open Render3D
     * frame.
     */
    public static void render(ResourceGroup group, Transform transform) {
        // objects[0] must be a Node; a texture group throws ClassCastException here.
        Graphics3D.getInstance().render((Node) group.objects[0], transform == null ? null : transform.transform);
    }

    public final void seek(int time) {
        currentFrame = time;
        // Only objects[0] is animated; other roots of a loaded file keep their old time.
        objects[0].animate(time);
    }

    /**
     * The second argument is always -1 and is not used.
     */
    public final void advance(int delta, int unused) {
        seek(currentFrame + delta);
    }

    public final void dispose() {
        objects = null;
    }
}
