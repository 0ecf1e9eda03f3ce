/*
 * Compares TrigMath.atan and atan2 with java.lang.Math to 1e-4 over x in [-50, 50] and y in [-3,
 * 3], and the x = 0 cases to 1e-6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrigMathTest {
	@Test
	public void matchesJavaLangMathInEveryQuadrant() {
		for (float x = -50; x <= 50; x += 0.37F) {
			assertEquals(Math.atan(x), TrigMath.atan(x), 1e-4);
			for (float y = -3; y <= 3; y += 0.5F) {
				assertEquals(Math.atan2(y, x), TrigMath.atan2(y, x), 1e-4);
			}
		}
		assertEquals(Math.PI / 2, TrigMath.atan2(1, 0), 1e-6);
		assertEquals(-Math.PI / 2, TrigMath.atan2(-1, 0), 1e-6);
	}
}
