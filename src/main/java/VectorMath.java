/**
 * Static helpers for float 3-vectors: normalize scales a vector to unit length in place and leaves
 * a zero-length vector unchanged, and cross writes u × w into out.
 */
public class VectorMath {
    static {
        float[] xAxis = { 1.0F, 0.0F, 0.0F };
        float[] yAxis = { 0.0F, 0.0F, 1.0F };
        float[] negXAxis = { -1.0F, 0.0F, 0.0F };
        float[] negYAxis = { 0.0F, 0.0F, -1.0F };
    }

    public static void normalize(float[] v) {
        float lenSq = v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
        float len = TrigMath.sqrt(lenSq);
        if (len == 0.0F)
            return;
        float invLen = 1.0F / len;
        v[0] *= invLen;
        v[1] *= invLen;
        v[2] *= invLen;
    }

    /**
     * out must not be u or w, since their components are still read after out[0] is written.
     */
    public static void cross(float[] u, float[] w, float[] out) {
        out[0] = u[1] * w[2] - u[2] * w[1];
        out[1] = u[2] * w[0] - u[0] * w[2];
        out[2] = u[0] * w[1] - u[1] * w[0];
    }
}
