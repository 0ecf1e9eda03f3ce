import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The 1000 ms transition overlay: a black quad just in front of the attached camera that goes
 * from clear to opaque. It only draws.
 */
public class Cutscene {
    private static ViewCamera camera;
    private static int elapsed;
    private static Mesh quad;

    public static final void initialize() {
        VertexArray corners = new VertexArray(4, 3, 1);
        // A 2 x 2 square around the origin in the z = 0 plane, its corners in strip order.
        corners.set(0, 4, new byte[] { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 });
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(corners, 1.0F, null);
        vertices.setDefaultColor(0xFF000000);
        // 64 is CompositingMode alpha blending.
        CompositingMode blend = new CompositingMode();
        blend.setBlending(64);
        // With depth off, the quad covers whatever the frame drew, at any depth, and leaves the
        // depth buffer as it was.
        blend.setDepthTestEnable(false);
        blend.setDepthWriteEnable(false);
        Appearance look = new Appearance();
        look.setCompositingMode(blend);
        quad = new Mesh(vertices, new TriangleStripArray(0, new int[] { 4 }), look);
    }

    public static final void start() {
        // Restarts the fade from clear.
        elapsed = 0;
    }

    public static final void update(int delta) {
        elapsed += delta;
    }

    public static final void attach(ViewCamera view) {
        camera = view;
    }

    /**
     * Must run inside an open Render3D frame. The quad sits 20 units in front of the eye and spans
     * 45 degrees each way, more than the view.
     */
    public static final void render() {
        javax.microedition.m3g.Transform place = camera.getTransform();
        // 20 units ahead and scaled by 20, the quad reaches 20 units each way at a distance of 20,
        // which gives the 45 degrees.
        place.postTranslate(0.0F, 0.0F, -20.0F);
        place.postScale(20.0F, 20.0F, 1.0F);
        // Opacity grows with time: 250 ms gives 0.25, and from 1000 ms on it stays fully opaque.
        quad.setAlphaFactor(Math.min(elapsed, 1000) / 1000.0F);
        Graphics3D.getInstance().render(quad, place);
    }
}
