/*
 * Drives single flights through ActorScheduler on the levels Phone.flight sets up, then tests
 * units directly. The direct tests cover the box rules of collide and canCollide, the effects of
 * interact, and how acceptContact with the ground spends the player's lifetime and counts impact
 * points. Positions and velocities are fixed point with 10 fractional bits. y grows upward, and
 * the ground lies near y = 0.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActorScheduler;
import unnamed.CollisionInfo;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Unit;
import unnamed.Vec2;

/** What the flight rests on: gravity and the ground, and the units a thrown player meets (levels' own files). */
public class UnitRulesTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      Phone.mainMenu();
   }

   /** Sets the player moving from (x, y) and runs the scheduler as the flight does, until the flight ends. */
   private static void fly(Unit player, int x, int y, int vx, int vy, int steps) {
      // The current and next position and velocity are both set, so the first step starts from the
      // given state whichever pair it reads.
      player.pos.set(x, y);
      player.nextPos.set(x, y);
      player.vel.set(vx, vy);
      player.nextVel.set(vx, vy);
      // Each step is runSteps(200); the loop ends early once the flight is over and the mode is no
      // longer 256.
      for (int i = 0; i < steps && GameScreen.mode == 256; ++i) {
         ActorScheduler.runSteps(200);
      }
   }

   @Test
   public void gravityPullsTheGroundBouncesAndThePlayerComesToRest() throws Exception {
      Unit player = Phone.flight(0);
      // The player starts 100 pixels past the launch line and 100 up, at rest, so after one step
      // the velocity is gravity alone.
      fly(player, GameScreen.launchLineX + (100 << 10), 100 << 10, 0, 0, 1);
      int first = player.vel.y;
      assertTrue(first < 0);
      ActorScheduler.runSteps(200);
      assertEquals("a constant pull", 2 * first, player.vel.y);
      int fastest = 0;
      int i = 0;
      for (; i < 60 && player.vel.y <= 0; ++i) {
         fastest = Math.min(fastest, player.vel.y);
         ActorScheduler.runSteps(200);
      }
      assertTrue("bounced up", player.vel.y > 0);
      // fastest is negative, so -fastest / 2 is half the fastest fall: each bounce keeps less than
      // half of it.
      assertTrue("losing speed", player.vel.y < -fastest / 2);
      // Rest means under 3 pixels up (3000 < 3072) and a speed below 1024, one pixel in fixed
      // point.
      for (i = 0; i < 400 && !(player.pos.y < 3000 && player.vel.length() < 1024); ++i) {
         ActorScheduler.runSteps(200);
      }
      assertTrue("at rest on the ground", i < 400);
   }

   @Test
   public void theTargetEndsTheFlightAsAWin() throws Exception {
      Unit player = Phone.flight(3);
      Unit target = GameScreen.units[1];
      GameState.rewardPoints = 0;
      fly(player, target.pos.x - (30 << 10), 5 << 10, 60000, 0, 20);
      assertEquals(1024, GameScreen.mode);
      assertTrue(GameState.qualified);
      assertEquals(1000, GameState.rewardPoints);
      assertFalse("the target took the player", player.collidable);
   }

   @Test
   public void theRopeWinsOnlyAfterTheBonusAreas() throws Exception {
      Unit player = Phone.flight(5);
      Unit rope = GameScreen.units[4];
      fly(player, rope.pos.x - (15 << 10), 5 << 10, 60000, 0, 20);
      assertTrue("the rope still pays", GameState.rewardPoints >= 1000);
      assertFalse("but wins nothing", GameState.qualified);

      player = Phone.flight(5);
      rope = GameScreen.units[4];
      Unit area = GameScreen.units[1];
      // Starting before the bonus area at units[1], the second flight passes it before reaching
      // the rope.
      fly(player, area.pos.x - (30 << 10), 5 << 10, 60000, 0, 30);
      assertTrue("armed by the bonus area", GameState.armed);
      assertTrue(GameState.qualified);
      assertFalse("the rope is taken", rope.active);
   }

   @Test
   public void thePipeCarriesThePlayerToItsOtherEnd() throws Exception {
      Unit player = Phone.flight(9);
      Unit pipe = GameScreen.units[1];
      fly(player, pipe.pos.x - (30 << 10), 10 << 10, 60000, 0, 6);
      // The last argument is a tolerance: 60000, about 58.6 pixels.
      assertEquals(pipe.homePos.x + (pipe.width >> 1), player.pos.x, 60000);
      assertTrue("lifted to the pipe's far end", player.pos.y > 150 << 10);
   }

   @Test
   public void aRewardPaysItsLevelOnce() throws Exception {
      Unit player = Phone.flight(2);
      Unit reward = GameScreen.units[1];
      GameState.rewardPoints = 0;
      fly(player, reward.pos.x - (30 << 10), reward.pos.y, 60000, 0, 8);
      assertEquals(25, GameState.rewardPoints);
      assertFalse(reward.active);
   }

   @Test
   public void theTrampolineThrowsThePlayerUp() throws Exception {
      Unit player = Phone.flight(6);
      Unit trampoline = GameScreen.units[1];
      // The player starts 8 pixels right of the trampoline's x and 40 up, falling at 20000, and
      // must end rising faster than 61440.
      fly(player, trampoline.pos.x + (8 << 10), trampoline.pos.y + (40 << 10), 0, -20000, 10);
      assertTrue("thrown up at " + player.vel.y, player.vel.y > 60 << 10);
   }
   @Test
   public void onlyUnitsTouchAndATakenOrLockedTargetRefuses() throws Exception {
      Unit player = Phone.flight(0);
      Unit reward = new Unit(32770, 0, 21504, 21504, 0, GameScreen.stripReward, null, 0, 0, null, 0);
      assertTrue(reward.canCollide(player));
      assertFalse("the ground is no unit", reward.canCollide(GameState.ground));
      // canCollide is asked of the unit being hit, not of the player.
      assertFalse("the player meets nothing by itself", player.canCollide(reward));
      reward.active = false;
      assertFalse("a taken reward", reward.canCollide(player));

      Unit pipe = new Unit(2050, 0, 23552, 52224, 0, GameScreen.stripPipe, null, 0, 0, null, 0);
      pipe.homePos = new Vec2(5 << 10, 200 << 10);
      assertTrue(pipe.canCollide(player));
      CollisionInfo info = new CollisionInfo();
      info.surface = pipe;
      info.body = player;
      pipe.interact(info);
      assertFalse("a pipe in use", pipe.canCollide(player));
   }

   @Test
   public void targetsGrowTheirBoxByThePlayersRadiusButTheBonusAreaDoesNot() throws Exception {
      Unit player = Phone.flight(0);
      Unit area = new Unit(258, 0, 11264, 17408, 0, GameScreen.stripBonusArea, null, 0, 0, null, 0);
      Unit trampoline = new Unit(262146, 0, 11264, 17408, 0, GameScreen.stripTrampoline, null, 0, 0, null, 0);
      area.pos.set(100 << 10, 20 << 10);
      trampoline.pos.set(area.pos);
      CollisionInfo info = new CollisionInfo();
      int half = player.width >> 1;

      // With the centre at area.pos.x - half - radius / 2, the player's edge sits half a radius
      // left of the box, so only a box grown by the radius reaches it.
      player.nextPos.set(area.pos.x - half - player.radius / 2, area.pos.y);
      // updateBounds recomputes the bounds from nextPos, so it follows every move before collide.
      player.updateBounds();
      assertEquals("just outside the box", 0, area.collide(player, info));
      assertEquals("but within the radius", 2, trampoline.collide(player, info));
      player.nextPos.set(area.pos.x - half - player.radius - 1, area.pos.y);
      player.updateBounds();
      assertEquals(0, trampoline.collide(player, info));
      // One pixel in and one unit below the top edge, the box is hit and info.surface names the
      // area. At exactly pos.y + height, 0 comes back.
      player.nextPos.set(area.pos.x + 1024, area.pos.y + area.height - 1);
      player.updateBounds();
      assertEquals(2, area.collide(player, info));
      assertSame(area, info.surface);
      player.nextPos.y = area.pos.y + area.height;
      player.updateBounds();
      assertEquals("resting on top", 0, area.collide(player, info));

      player.nextPos.set(trampoline.pos.x, trampoline.pos.y);
      player.updateBounds();
      info.surface = trampoline;
      info.body = player;
      trampoline.interact(info);
      assertEquals("a used trampoline is down", 0, trampoline.collide(player, new CollisionInfo()));
   }

   @Test
   public void hittingTheGroundSpendsTheLifetimeByTheImpactEnergy() throws Exception {
      Unit player = Phone.flight(0);
      CollisionInfo info = new CollisionInfo();
      info.surface = GameState.ground;
      info.body = player;
      GameState.impactPoints = 0;
      int lifetime = player.lifetime;
      int age = player.age;
      player.vel.set(60000, -60000);
      assertTrue(player.acceptContact(info));
      // At (60000, -60000) each component is 1875 in 32nds, so the energy is 1875² + 2 · 1875² =
      // 10,546,875: five points at one per two million.
      int energy = 1875 * 1875 * 3;
      assertEquals("x squared plus twice y squared, in 32nds", lifetime - energy, player.lifetime);
      assertEquals(age + energy, player.age);
      assertEquals("a point for each two million", 5, GameState.impactPoints);

      // A lifetime smaller than the energy is clamped at 0 yet still scores the full 5. After that
      // only the age keeps growing.
      player.lifetime = 1000;
      assertTrue(player.acceptContact(info));
      assertEquals("spent, not below zero", 0, player.lifetime);
      assertEquals(10, GameState.impactPoints);
      assertTrue(player.acceptContact(info));
      assertEquals("a spent lifetime counts no more", 10, GameState.impactPoints);
      assertEquals(age + 3 * energy, player.age);
   }
}
