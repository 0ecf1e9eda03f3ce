// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[2];

    /**
     * These are dropped here, while M3G stores them.
     */
    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setLayer(int layer) {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < textures.length; i++) {
            found = textures[i] == null ? null : textures[i].find(userID);
        }
        return found;
    }
}
