// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final Appearance[] appearances;

    /**
     * The submesh is ignored here, while M3G keeps it and rejects null.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        appearances = new Appearance[] {appearance};
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        return found == null && appearances[0] != null ? appearances[0].find(userID) : found;
    }
}
