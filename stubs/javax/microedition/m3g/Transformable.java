// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    /**
     * Ignored here, while M3G stores the transform.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void setTranslation(float tx, float ty, float tz) {
    }
}
