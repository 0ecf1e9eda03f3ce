// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    /**
     * Both arguments are ignored here, while M3G rejects a null image.
     */
    public Image2D(int format, Object image) {
    }
}
