import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;

/**
 * The camera: an eye looking at a target, with a 30 degree vertical field of view and the aspect
 * ratio of the Render3D viewport.
 */
public class ViewCamera {
    private float[] eye = new float[3];
    private float[] target = new float[3];
    private Camera camera = new Camera();

    /**
     * The last argument is always 0 and is not used.
     */
    public final void setPosition(float x, float y, float z, int unused) {
        eye[0] = x;
        eye[1] = y;
        eye[2] = z;
    }

    public final void setTarget(float x, float y, float z) {
        target[0] = x;
        target[1] = y;
        target[2] = z;
    }

    public final float getDistance() {
        float dx = target[0] - eye[0];
        float dy = target[1] - eye[1];
        float dz = target[2] - eye[2];
        return TrigMath.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Pitch in degrees, positive when the eye is above the target.
     */
    public final float getAngle() {
        float dx = target[0] - eye[0];
        float dz = target[2] - eye[2];
        // 57.29578 turns radians into degrees. An eye 10 above and 10 across from the target gives
        // 45.
        return TrigMath.atan2(eye[1] - target[1], TrigMath.sqrt(dx * dx + dz * dz)) * 57.29578F;
    }

    private static float aspect() {
        // The cast comes before the division so that 240 / 320 gives 0.75, not 0.
        return (float) Render3D.viewportWidth / Render3D.viewportHeight;
    }

    /**
     * Camera to world: move to the eye, turn about Y so that -Z points at the target, then tilt
     * down by the pitch.
     */
    public final javax.microedition.m3g.Transform getTransform() {
        javax.microedition.m3g.Transform transform = new javax.microedition.m3g.Transform();
        transform.postTranslate(eye[0], eye[1], eye[2]);
        // Yaw in the XZ plane; an eye on the +Z side of the target gives 0, the camera's default
        // -Z view.
        transform.postRotate(TrigMath.atan2(eye[0] - target[0], eye[2] - target[2]) * 57.29578F, 0.0F, 1.0F, 0.0F);
        // Negated because a positive X rotation tilts -Z upward.
        transform.postRotate(-getAngle(), 1.0F, 0.0F, 0.0F);
        return transform;
    }

    public final void render(Graphics3D graphics3D) {
        // The 30 degrees must stay in step with the tan 15 degrees factor in project.
        camera.setPerspective(30.0F, aspect(), 10.0F, 4096.0F);
        graphics3D.setCamera(camera, getTransform());
    }

    /**
     * Turns the world point (p[0], p[1], p[2]) into screen pixels in p[0] and p[1], with the same
     * perspective as render.
     */
    public final void project(short[] p) {
        float[] forward = { target[0] - eye[0], target[1] - eye[1], target[2] - eye[2] };
        VectorMath.normalize(forward);
        float[] right = new float[3];
        // The eye must not be straight above or below the target, or this cross product is zero.
        VectorMath.cross(forward, new float[] { 0.0F, 1.0F, 0.0F }, right);
        VectorMath.normalize(right);
        float[] up = new float[3];
        VectorMath.cross(right, forward, up);
        float dx = p[0] - eye[0];
        float dy = p[1] - eye[1];
        float dz = p[2] - eye[2];
        // Half the view height at this depth; 0.2679492 is tan 15 degrees.
        float halfHeight = (dx * forward[0] + dy * forward[1] + dz * forward[2]) * 0.2679492F;
        // A point halfHeight * aspect to the right lands on viewportWidth, the centre on half of
        // it.
        p[0] = (short) ((1.0F + (dx * right[0] + dy * right[1] + dz * right[2]) / (halfHeight * aspect())) * Render3D.viewportWidth / 2);
        // Screen y grows downward, hence 1 minus the up component.
        p[1] = (short) ((1.0F - (dx * up[0] + dy * up[1] + dz * up[2]) / halfHeight) * Render3D.viewportHeight / 2);
    }
}
