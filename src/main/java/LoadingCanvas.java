/*
 * Full-screen canvas that paints "Loading..." centered on a filled background and passes its
 * screen size to FontRegistry. The height includes an integer application property read once at
 * construction and added again on every size change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int variance;

    public LoadingCanvas() {
        super.setFullScreenMode(true);
        variance = readIntProperty("Glu-Canvas-Variance");
        screenWidth = super.getWidth();
        screenHeight = super.getHeight() + variance;
        FontRegistry.screenWidth = screenWidth;
        FontRegistry.screenHeight = screenHeight;
    }

    public final void paint(Graphics g) {
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * A missing property yields 0; the value is trimmed, and non-numeric text makes parseInt
     * throw.
     */
    private static int readIntProperty(String key) {
        String prop = GameMIDletTRANSG1.instance.getAppProperty(key);
        if (prop != null) {
            prop = prop.trim();
            return Integer.parseInt(prop);
        }
        return 0;
    }

    /**
     * Only the height is updated; the width and FontRegistry keep their earlier values.
     */
    public final void sizeChanged(int width, int height) {
        screenHeight = height + variance;
    }
}
