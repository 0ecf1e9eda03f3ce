// Stand-in for the phone's M3G (JSR-184) API: keeps what the game reads back, draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float[] positionScaleBias;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[][] texCoordScaleBias = new float[2][];
    private VertexArray colors;
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScaleBias = scaleBias(scale, bias, 3);
    }

    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null && positions != null) {
            System.arraycopy(positionScaleBias, 0, scaleBias, 0, 4);
        }
        return positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        // Only two bias values are kept even for a three-component array, whereas M3G keeps one
        // per component.
        texCoordScaleBias[index] = scaleBias(scale, bias, 2);
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (scaleBias != null && texCoords[index] != null) {
            System.arraycopy(texCoordScaleBias[index], 0, scaleBias, 0, 3);
        }
        return texCoords[index];
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public VertexArray getColors() {
        return colors;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    /**
     * Counts positions only, whereas M3G also takes the count from color or texture-coordinate
     * arrays when no positions are set.
     */
    public int getVertexCount() {
        return positions == null ? 0 : positions.vertexCount;
    }

    private static float[] scaleBias(float scale, float[] bias, int n) {
        float[] result = new float[n + 1];
        result[0] = scale;
        for (int i = 0; bias != null && i < n; i++) {
            result[i + 1] = bias[i];
        }
        return result;
    }
}
