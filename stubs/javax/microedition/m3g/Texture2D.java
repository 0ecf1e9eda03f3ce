// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    /**
     * The image is ignored here, while M3G keeps it and rejects null.
     */
    public Texture2D(Image2D image) {
    }

    public void setImage(Image2D image) {
    }
}
