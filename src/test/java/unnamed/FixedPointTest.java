package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedPointTest {

	@Test
	public void fixedTrigMovesAlongTheHeadingInDegrees() {
		// ActorSprite/Particle: heading in degrees -> radians, then cos/sin times the speed
		int heading = FixedTrig.toRadians(FixedTrig.toFixed(90));
		int speed = FixedTrig.toFixed(10);
		assertEquals(0, FixedTrig.toInt(FixedTrig.multiply(FixedTrig.cos(heading), speed)));
		// FixedTrig has 13 fraction bits: 8192 is 1.0 and 4096 is 0.5, as parseFixed("0.5") shows.
		assertEquals(10, Math.round(FixedTrig.multiply(FixedTrig.sin(heading), speed) / 8192f));
		assertEquals(FixedTrig.toFixed(-3), FixedTrig.parseFixed("-3"));
		assertEquals(4096, FixedTrig.parseFixed("0.5"));
		// Enemy aims a shot with atan2(dy, dx): straight left is PI, down-right a quarter of it
		assertEquals(25735, FixedTrig.atan2(0, FixedTrig.toFixed(-5)));
		assertEquals(6434, FixedTrig.atan2(FixedTrig.toFixed(5), FixedTrig.toFixed(5)), 60);
		// in degrees, also for components below 1.0
		assertEquals(45, FixedTrig.atan2Degrees(4096, 4096), 1);
		assertEquals(-135, FixedTrig.atan2Degrees(-4096, -4096), 1);
	}

	@Test
	public void sineTableAndIntersection() {
		GameMath.buildSineTable();
		// a full period of 512 steps, a quarter of 128
		assertEquals(0, GameMath.sine(0));
		// GameMath.sine uses 4096 for 1.0, a different scale from FixedTrig.
		assertEquals(4096, GameMath.sine(128));
		assertEquals(-4096, GameMath.sine(384));
		assertEquals(GameMath.sine(128), GameMath.cosine(0));
		assertEquals(-GameMath.sine(64), GameMath.sine(256 + 64));
		assertEquals(GameMath.sine(10), GameMath.sine(512 + 10));
		short[] a = { 0, 0, 10, 10 };
		assertTrue(GameMath.intersects(a, new short[] { 9, 9, 20, 20 }));
		assertFalse(GameMath.intersects(a, new short[] { 10, 0, 20, 10 })); // touching edges do not hit
	}
}
