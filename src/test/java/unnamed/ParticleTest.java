package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The particles of the effects (Player2.spawnParticles, Enemy.spawnParticles) as Bubble emits and moves them. */
public class ParticleTest {

	/** a particle set up as Player2.spawnParticles sets one, emitted at (50, 50) as Bubble.emit does */
	private static Particle emitted(int life, int angleSpeed, String growth) {
		Particle p = new Particle(1);
		p.setLifeRange(life, life);
		p.setSizeRange(2, 2, growth, "0");
		p.setSpeedRange(10, 10, "0", "0");
		p.setAngleRange(0, 0, angleSpeed, 0);
		p.setOrigin(50, 50);
		p.activate();
		return p;
	}

	@Test
	public void aParticleLivesTurnsAndGrowsAsSetUp() throws Exception {
		Particle p = emitted(3, 90, "0.5");
		p.update(); // heading 0 turned by 90 degrees before the first step: down
		assertEquals(50, p.posX);
		assertTrue(p.posY > 50);
		for (int i = 0; i < 3; i++)
			p.update();
		// A life of 3 keeps the particle active through four updates; the fifth update ends it.
		assertTrue("alive for its life of 3 and the update that ends it", p.active);
		Field size = Particle.class.getDeclaredField("size");
		size.setAccessible(true);
		assertEquals("2 grown by 0.5 in each of 4 updates", 4, size.getInt(p));
		p.update();
		assertFalse(p.active);
	}

	@Test
	public void aRepeatingParticleStartsAgainAtItsOrigin() {
		Particle p = emitted(2, 0, "0");
		p.setRepeat(1, 0); // as Enemy.spawnParticles
		p.update();
		int first = p.posX;
		p.update();
		p.update(); // its life ran out: reseeded at the origin, then one step on
		assertTrue(p.active);
		// After the reseed at the origin, one step at the same speed and heading lands on the x of
		// the first update.
		assertEquals(first, p.posX);
	}
}
