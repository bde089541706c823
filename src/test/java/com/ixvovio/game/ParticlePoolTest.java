/*
 * Exercises Path's fixed array of ten ActorPart particles. emit takes a free slot first and, when
 * none is free, reuses the particle with the least life left. update moves each particle by its
 * direction and ages it, shows it once at zero life, then frees its slot. active counts the flags
 * directly, so the result can be checked against activeCount.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActorPart;
import unnamed.Path;
import unnamed.Vec2;

/** Path's fixed pool of ten particles, as the sparks, dust and bubbles use it. */
public class ParticlePoolTest {
   private static int active(Path path) {
      int count = 0;
      for (ActorPart p : path.particles) {
         if (p.active) {
            ++count;
         }
      }
      return count;
   }

   @Test
   public void aFullPoolOverwritesTheParticleWithTheLeastLifeLeft() {
      Path path = new Path(0);
      // Each emit is followed by an update, so particles[0] has aged ten times: x 10 * 10 = 100, y
      // 10 * 5 = 50 and life 255 - 10 * 20 = 55, twenty per update for kind 0.
      for (int i = 0; i < 10; ++i) {
         path.emit(new Vec2(i, 0), new Vec2(10, 5));
         path.update();
      }
      assertEquals(10, path.activeCount);
      assertEquals("the first one has aged most", 55, path.particles[0].life);
      assertEquals("moved by its direction on each update", 100, path.particles[0].x);
      assertEquals(50, path.particles[0].y);

      // The eleventh emit overwrites particles[0] in place with full life; after one more update
      // particles[1] holds the least life and is taken next.
      path.emit(new Vec2(-7, -7), new Vec2(0, 0));
      assertEquals(10, path.activeCount);
      assertEquals(10, active(path));
      assertEquals("reused in place", -7, path.particles[0].x);
      assertEquals(255, path.particles[0].life);
      path.update();
      path.emit(new Vec2(-8, -8), new Vec2(0, 0));
      assertEquals("the next oldest goes next", -8, path.particles[1].x);
   }

   @Test
   public void aParticleIsShownOnceAtNoLifeThenFreesItsSlot() {
      Path path = new Path(0);
      path.emit(new Vec2(), new Vec2());
      // After thirteen updates, 255 - 13 * 20 would be -5; life is clamped to 0 and the particle
      // stays active until the fourteenth update.
      for (int i = 0; i < 13; ++i) {
         path.update();
      }
      assertTrue(path.particles[0].active);
      assertEquals("clamped to 0 and drawn once more", 0, path.particles[0].life);
      path.update();
      assertFalse(path.particles[0].active);
      assertEquals(0, path.activeCount);

      // Kind 3 counts its life down from three by one, so three updates bring both bubbles to 0
      // and a fourth frees both slots.
      Path bubbles = new Path(3);
      bubbles.emit(new Vec2(), new Vec2());
      bubbles.emit(new Vec2(), new Vec2());
      for (int i = 0; i < 3; ++i) {
         bubbles.update();
      }
      assertEquals("kind 3 counts three lives down by one", 0, bubbles.particles[0].life);
      bubbles.update();
      assertEquals(0, bubbles.activeCount);
      bubbles.emit(new Vec2(3, 3), new Vec2());
      assertEquals("a freed slot is taken first", 3, bubbles.particles[0].x);
      assertEquals(1, bubbles.activeCount);
      assertEquals(1, active(bubbles));
   }
}
