/*
 * Linear interpolation of values across a range.
 */
public class Interpolator {

	public static int interpolate(int point, int startPoint, int endPoint, int startValue, int endValue) {
		// clamp point to range
		if (point < startPoint) {
			point = startPoint;
		}
		if (point > endPoint) {
			point = endPoint;
		}
		
		// interpolate
		int result;
		// Equal end points would divide by zero, so the start value is used.
		if (startPoint == endPoint) {
			result = startValue;
		} else {
			// Integer division truncates: point 5 in 0 to 10, mapped from 0 to 3, gives 1.
			result = startValue + (point - startPoint) * (endValue - startValue) / (endPoint - startPoint);
		}
		return result;
	}
	
}
