/**
 * Arc tangents and a float square root built on CLDC 1.1 Math, which has no atan or atan2.
 */
public class TrigMath {
    /**
     * A polynomial on [-1, 1] (error below 1e-5 radians); outside that range atan(x) is taken as
     * plus or minus pi/2 minus atan(1/x).
     */
    public static float atan(float x) {
        if (x > 1.0F) {
            // Here 1/x lies in (-1, 1), so the recursion stops after one step.
            return 1.5707964F - atan(1.0F / x);
        }
        if (x < -1.0F) {
            return -1.5707964F - atan(1.0F / x);
        }
        float x2 = x * x;
        return x * (0.999866F + x2 * (-0.3302995F + x2 * (0.180141F + x2 * (-0.085133F + x2 * 0.0208351F))));
    }

    /**
     * The angle of the point (x, y) in radians, from -pi to pi.
     */
    public static float atan2(float y, float x) {
        if (x > 0.0F) {
            return atan(y / x);
        }
        if (x < 0.0F) {
            // With x < 0 the quotient points into the opposite half-plane, so pi is subtracted or
            // added by the sign of y.
            return y < 0.0F ? atan(y / x) - 3.1415927F : atan(y / x) + 3.1415927F;
        }
        // On the y axis; the origin gives 0 instead of failing.
        return y > 0.0F ? 1.5707964F : (y < 0.0F ? -1.5707964F : 0.0F);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
