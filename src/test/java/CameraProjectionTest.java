import static org.junit.Assert.*;

import org.junit.Test;

public class CameraProjectionTest {
	/** The board camera: 400 above and 400 behind the point it looks at, on a 240x320 screen. */
	@Test
	public void projectsWorldPointsToScreenPixels() {
		Render3D.viewportWidth = 240;
		Render3D.viewportHeight = 320;
		ViewCamera camera = new ViewCamera();
		// The eye is 400 up and 400 back from the target, so the angle is 45 degrees and the
		// distance is sqrt(400² + 400²) ≈ 565.685.
		camera.setPosition(160, 400, 560, 0);
		camera.setTarget(160, 0, 160);
		short[] target = { 160, 0, 160 };
		camera.project(target);
		// The target lands in the screen's middle: 240/2, 320/2.
		assertEquals(120, target[0]);
		assertEquals(160, target[1]);
		// One tile nearer the eye shows lower on the screen, one tile right of it further right.
		short[] near = { 160, 0, 192 };
		camera.project(near);
		assertEquals(120, near[0]);
		assertEquals(184, near[1], 1);
		short[] right = { 192, 0, 160 };
		camera.project(right);
		assertEquals(153, right[0], 1);
		assertEquals(160, right[1]);
		assertEquals(45.0F, camera.getAngle(), 1e-3);
		assertEquals(565.685F, camera.getDistance(), 1e-2);
		// Looking straight down -Z from the origin: a point at the top edge of the 30 degree view,
		// and one at the left edge (aspect 3:4), 1000 units ahead.
		camera.setPosition(0, 0, 0, 0);
		camera.setTarget(0, 0, -1000);
		// A 30 degree view reaches 1000 × tan(15°) ≈ 268 above centre at 1000 ahead, and 3/4 of
		// that, 201, to the side.
		short[] top = { 0, 268, -1000 };
		camera.project(top);
		assertEquals(120, top[0]);
		assertEquals(0, top[1], 1);
		short[] left = { -201, 0, -1000 };
		camera.project(left);
		assertEquals(0, left[0], 1);
		assertEquals(160, left[1]);
	}
}
