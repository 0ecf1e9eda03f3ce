// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int vertexCount;
    private final int components;
    private short[] shorts;
    private byte[] bytes;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        vertexCount = numVertices;
        components = numComponents;
        // Any componentSize other than 1 gets a short array here, whereas M3G accepts only 1 or 2
        // and throws IllegalArgumentException otherwise.
        if (componentSize == 1) {
            bytes = new byte[numVertices * numComponents];
        } else {
            shorts = new short[numVertices * numComponents];
        }
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * components, numVertices * components);
    }

    public void get(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(shorts, firstVertex * components, values, 0, numVertices * components);
    }

    public void get(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(bytes, firstVertex * components, values, 0, numVertices * components);
    }
}
