/*
 * Wraps an image with an optional source region and transform, so several sprites can share one
 * decoded image as frames cut by split or as rotated or mirrored views. Images load from raw bytes
 * or from PakResources by id, optionally grayscaled first by rewriting the PNG palette chunk and
 * its CRC before decoding. recolorPng applies the same rewrite with a colour swap table. Drawing
 * uses Graphics.drawRegion whenever a region or transform applies and plain drawImage otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public Image image;

    /**
     * Transform code handed to Graphics.drawRegion; values of 4 and above are quarter turns.
     */
    public int transform = 0;

    /**
     * Size as drawn, after any quarter-turn swap.
     */
    public short width;

    public short height;

    /**
     * Top-left corner of this sprite's region inside image.
     */
    public int regionX;

    public int regionY;

    /**
     * True when the region is not the whole image at the origin, which forces drawRegion.
     */
    public boolean clipped;

    /**
     * While set, each image load first calls GameScreen.tickRefresh.
     */
    public static boolean levelLoading = false;

    public Sprite(byte[] imgdata) {
        loadImage(imgdata, false);
    }

    public Sprite(int id) {
        loadImage(PakResources.loadResourceById(id), false);
    }

    public Sprite(int id, boolean grayscale) {
        loadImage(PakResources.loadResourceById(id), grayscale);
    }

    /**
     * Shares the source image and region; only the transform and possibly the width and height
     * order differ.
     */
    public Sprite(Sprite rotSprite, int rot) {
        image = rotSprite.image;
        transform = rot;
        regionX = rotSprite.regionX;
        regionY = rotSprite.regionY;
        clipped = rotSprite.clipped;
        // transforms 4 and up swap width and height
        if (rot >= 4) {
            width = rotSprite.height;
            height = rotSprite.width;
        } else {
            width = rotSprite.width;
            height = rotSprite.height;
        }
    }

    /**
     * Any decode failure, including a null from grayscalePng, is swallowed and leaves image null
     * and the size 0.
     */
    private void loadImage(byte[] imgdata, boolean grayscale) {
        if (levelLoading) {
            GameScreen.tickRefresh();
        }

        try {
            if (grayscale) {
                byte[] grayData = grayscalePng(imgdata);
                image = Image.createImage(grayData, 0, grayData.length);
            } else {
                image = Image.createImage(imgdata, 0, imgdata.length);
            }
            width = (short) image.getWidth();
            height = (short) image.getHeight();

        } catch (Exception e) {
        }
    }

    public static byte[] recolorPng(byte[] imgdata, int[] colors) {
        try {
            byte[] recolorData = new byte[imgdata.length];
            System.arraycopy(imgdata, 0, recolorData, 0, imgdata.length);
            // The default offset 33 is the first chunk after the 8-byte PNG signature and the
            // 25-byte IHDR chunk; a found "PLT" moves it back 4 bytes to that chunk's length
            // field.
            int chunkPos = 12 + 17 + 4;
            for (int i = 0, il = recolorData.length - 3; i < il; ++i) {
                if (recolorData[i] == 'P' && recolorData[i + 1] == 'L' && recolorData[i + 2] == 'T') {
                    chunkPos = i - 4;
                    break;
                }
            }
            // Big-endian chunk length; chunkPos ends on the chunk type.
            int chunkLen = ((recolorData[chunkPos++] & 0xFF) << 24) | ((recolorData[chunkPos++] & 0xFF) << 16)
                    | ((recolorData[chunkPos++] & 0xFF) << 8) | (recolorData[chunkPos++] & 0xFF);

            // crc over the chunk type (4 bytes)
            int crc = 0xffffffff;
            // PNG's CRC-32 covers the chunk type and data but not the length, starts at all ones
            // and is inverted at the end.
            for (int c = 0; c < 4; c++) {
                crc = crcUpdate(recolorData[chunkPos + c], crc);
            }
            chunkPos += 4;

            // rgb
            // R8 G8 B8 // (size: 3 bytes)
            for (int i = chunkPos; i < chunkPos + chunkLen; i += 3) {
                int index = 0;
                int rgb = ((recolorData[i] & 0xFF) << 16) | ((recolorData[i + 1] & 0xFF) << 8)
                        | (recolorData[i + 2] & 0xFF);
                // colors holds pairs {from, to, ...}; the first matching from is replaced by its
                // to, so {0xFF0000, 0x00FF00} turns red entries green.
                for (index = 0; index < (colors.length >> 1); ++index) {
                    if (rgb != colors[index << 1]) {
                        continue;
                    }
                    rgb = colors[(index << 1) + 1];
                    break;
                }
                // A negative replacement leaves the entry's bytes unchanged; unmatched entries are
                // written back as they were.
                if (rgb >= 0) {
                    int r = (rgb & 0xFF0000) >> 16;
                    int g = (rgb & 0xFF00) >> 8;
                    int b = rgb & 0xFF;
                    recolorData[i] = (byte) r;
                    recolorData[i + 1] = (byte) g;
                    recolorData[i + 2] = (byte) b;
                }
                // crc
                crc = crcUpdate(recolorData[i], crc);
                crc = crcUpdate(recolorData[i + 1], crc);
                crc = crcUpdate(recolorData[i + 2], crc);
            }
            crc = ~crc;

            chunkPos += chunkLen;
            // The new CRC is stored big-endian right after the palette data, over the old one.
            recolorData[chunkPos++] = (byte) (crc >> 24);
            recolorData[chunkPos++] = (byte) (crc >> 16);
            recolorData[chunkPos++] = (byte) (crc >> 8);
            recolorData[chunkPos++] = (byte) crc;

            return recolorData;
        } catch (Exception e) {
            // Any out-of-range index, such as from a truncated palette, yields null.
            return null;
        }
    }

    private static byte[] grayscalePng(byte[] imgdata) {
        try {
            byte[] clipdata = new byte[imgdata.length];
            System.arraycopy(imgdata, 0, clipdata, 0, imgdata.length);
            int chunkPos = 12 + 17 + 4;
            for (int i = 0, il = clipdata.length - 3; i < il; ++i) {
                if (clipdata[i] == 'P' && clipdata[i + 1] == 'L' && clipdata[i + 2] == 'T') {
                    chunkPos = i - 4;
                    break;
                }
            }
            int chunkLen = ((clipdata[chunkPos++] & 0xFF) << 24) | ((clipdata[chunkPos++] & 0xFF) << 16)
                    | ((clipdata[chunkPos++] & 0xFF) << 8) | (imgdata[chunkPos++] & 0xFF);

            // crc over the chunk type (4 bytes)
            int crc = 0xffffffff;
            for (int c = 0; c < 4; c++) {
                crc = crcUpdate(clipdata[chunkPos + c], crc);
            }
            chunkPos += 4;

            // rgb
            // R8 G8 B8 // (size: 3 bytes)
            for (int i = chunkPos; i < chunkPos + chunkLen; i += 3) {
                // Weights 77, 151 and 28 sum to 256, so >> 8 gives a weighted average: pure red
                // (255,0,0) becomes 76 and white stays 255.
                int gray = ((77 * (clipdata[i] & 0xFF) + 151 * (clipdata[i + 1] & 0xFF) + 28 * (clipdata[i + 2] & 0xFF)) >> 8);
                clipdata[i] = (byte) (gray);
                clipdata[i + 1] = (byte) (gray);
                clipdata[i + 2] = (byte) (gray);
                // crc
                crc = crcUpdate(clipdata[i], crc);
                crc = crcUpdate(clipdata[i + 1], crc);
                crc = crcUpdate(clipdata[i + 2], crc);
            }
            crc = ~crc;

            chunkPos += chunkLen;
            clipdata[chunkPos++] = (byte) (crc >> 24);
            clipdata[chunkPos++] = (byte) (crc >> 16);
            clipdata[chunkPos++] = (byte) (crc >> 8);
            clipdata[chunkPos++] = (byte) crc;

            return clipdata;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Folds one byte into a reflected CRC-32 with polynomial 0xEDB88320, one bit at a time.
     */
    private static int crcUpdate(byte b, int crc) {
        crc ^= b & 0xff;
        for (int i = 0; i < 8; i++) {
            if ((crc & 1) != 0) {
                crc = (crc >>> 1) ^ 0xEDB88320;
            } else {
                crc >>>= 1;
            }
        }
        return crc;
    }

    /**
     * Views part of ref's image without decoding it again; transform stays 0.
     */
    public Sprite(Sprite ref, int rx, int ry, int ww, int wh) {
        width = (short) ww;
        height = (short) wh;
        image = ref.image;
        regionX = rx;
        regionY = ry;
        // A region covering all of ref from the origin stays unclipped, so drawing can use
        // drawImage.
        if (!(regionX == 0 && regionY == 0 && width == ref.width && height == ref.height)) {
            clipped = true;
        }
    }

    public final Sprite[] split(int frameCount) {
        return splitGrid(frameCount, 1);
    }

    /**
     * Cells go row by row, and integer division drops leftover pixels: width 100 split into 3
     * gives frames 33 wide at x 0, 33 and 66, leaving the last column unused.
     */
    private Sprite[] splitGrid(int gw, int gh) {
        int wx = width / gw;
        int wy = height / gh;
        Sprite[] subImages = new Sprite[gw * gh];
        int cellIndex = 0;
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                subImages[cellIndex++] = new Sprite(this, x * wx, y * wy, wx, wy);
            }
        }
        return subImages;
    }

    public final void drawFrame(Graphics g, int x, int y, int anchor) {
        if (clipped || transform != 0) {
            if (transform >= 4) {
                // drawRegion takes the source size before the transform, so width and height are
                // swapped back for quarter-turn transforms.
                g.drawRegion(image, regionX, regionY, height, width, transform, x, y, anchor);
            } else {
                g.drawRegion(image, regionX, regionY, width, height, transform, x, y, anchor);
            }
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (clipped || transform != 0) {
            if (transform >= 4) {
                g.drawRegion(image, regionX, regionY, height, width, transform, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(image, regionX, regionY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // MIDP treats anchor 0 as TOP | LEFT.
            g.drawImage(image, x, y, 0);
        }
    }

    /**
     * Draws the whole image, not just the region, offset so the region's top-left lands at (x, y);
     * transform is ignored.
     */
    public final void drawAligned(Graphics g, int x, int y) {
        g.drawImage(image, x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
    }
}
