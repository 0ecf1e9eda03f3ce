// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
// lastFrame is read by the tests alone.
package javax.microedition.m3g;

import java.util.Vector;

public class Graphics3D {
    private static Graphics3D instance;
    private int lightCount;
    private Vector drawing = new Vector();
    /** The nodes rendered between the last bindTarget and releaseTarget, in order. */
    public Vector lastFrame = new Vector();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        drawing = new Vector();
    }

    public void releaseTarget() {
        lastFrame = drawing;
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public int addLight(Light light, Transform transform) {
        return lightCount++;
    }

    public void resetLights() {
        lightCount = 0;
    }

    /**
     * This only records the node, while M3G would draw it.
     */
    public void render(Node node, Transform transform) {
        drawing.addElement(node);
    }
}
