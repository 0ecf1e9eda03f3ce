/**
 * Wraps an M3G Transform, offering a reset to identity plus translate, rotate and scale calls that
 * each post-multiply onto the current matrix.
 */
public class Transform {
    public javax.microedition.m3g.Transform transform = new javax.microedition.m3g.Transform();

    public final void resetTransform() {
        transform.setIdentity();
    }

    public final void translate(float x, float y, float z) {
        transform.postTranslate(x, y, z);
    }

    public final void rotate(float angle, int axx, int axy, int axz) {
        transform.postRotate(angle, axx, axy, axz);
    }

    public final void scale(float sx, float sy, float sz) {
        transform.postScale(sx, sy, sz);
    }
}
