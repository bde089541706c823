/*
 * Drives the physics directly on a level that Phone.flight has put in flight. It covers Ground's
 * collide, interact and applyForces on a unit, a fast fall through a split step, removal from
 * ActorScheduler during a step, the ten-contact limit per pass, the camera's easing and Level's
 * run-up tick. One boot serves every test, and each test starts its own level so the scheduler's
 * list begins fresh.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import unnamed.ActorScheduler;
import unnamed.CollisionInfo;
import unnamed.Entity;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Ground;
import unnamed.Level;
import unnamed.Unit;
import unnamed.Vec2;

/** The ground's contact and bounce, the scheduler's removals and split steps, and the run-up's speed. */
public class EngineRulesTest {
   /** A step that throws leaves the scheduler locked, and the next level's clearing then never ends. */
   @Rule
   public Timeout timeout = Timeout.seconds(20);

   /**
    * Booted once for the class; the game's statics carry over between tests.
    */
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      Phone.mainMenu();
   }

   /**
    * An entity that counts its updates and may remove one entity from the list while a step runs;
    * one that touches meets the player in every pass and counts the contacts committed.
    */
   private static final class Marker extends Entity {
      /**
       * Counts prepareStep calls, so a test can tell whether the walk reached this entity.
       */
      int hits;
      /**
       * Counts contacts committed through interact.
       */
      int met;
      /**
       * What canCollide returns; only markers with this set take part in contacts.
       */
      boolean touches;
      /**
       * Marked removed on each prepareStep; null removes nothing.
       */
      Entity removes;

      Marker() {
         super(5, 1024);
         moving = false;
      }

      public boolean canCollide(Entity other) { return touches; }
      public void interact(CollisionInfo info) { ++met; }

      /**
       * Reports itself as both body and surface and returns 2, the same result Ground.collide
       * gives for a contact below.
       */
      public int collide(Entity other, CollisionInfo info) {
         info.body = info.surface = this;
         return 2;
      }

      public void prepareStep(Entity other) {
         ++hits;
         if (removes != null) {
            ActorScheduler.markRemoved(removes);
         }
      }
   }

   @Test
   public void theGroundTouchesUnitsOnlyAndGivesBackAQuarterOfTheFall() throws Exception {
      Unit player = Phone.flight(0);
      Ground ground = new Ground();
      assertTrue(ground.canCollide(player));
      Unit reward = new Unit(32770, 0, 21504, 21504, 0, GameScreen.stripReward, null, 0, 0, null, 0);
      assertFalse("a placed target is not a unit that falls", ground.canCollide(reward));

      CollisionInfo info = new CollisionInfo();
      // Three heights are tried against the radius: -1024 gives 1 (split the step), exactly radius
      // gives 2 (contact) and radius + 1 gives 0. updateBounds follows each move so the bounds
      // match nextPos.
      player.nextPos.set(player.pos.x, -1024);
      player.updateBounds();
      assertEquals("below the ground: the step must be split", 1, ground.collide(player, info));
      player.nextPos.y = player.radius;
      player.updateBounds();
      assertEquals("within its radius: a contact", 2, ground.collide(player, info));
      assertSame(ground, info.surface);
      assertSame(player, info.body);
      // The contact force points straight up with length 1024, one unit in this fixed point.
      assertEquals(1024, info.forceVec.y);
      player.nextPos.y = player.radius + 1;
      player.updateBounds();
      assertEquals(0, ground.collide(player, new CollisionInfo()));

      // Hitting the ground at 32000 downward with elasticity 300, interact sets nextVel.y to 8000
      // upward, a quarter of the fall.
      player.elasticity = 300;
      player.nextVel.set(0, -32000);
      ground.interact(info);
      assertEquals("bounce (1024 + 500 - 224) >> 5 is 40 of 32", 8000, player.nextVel.y);

      // The expected forces scale with the player's mass shifted down by 5, so the checks hold
      // whatever mass the level gives.
      int mass = player.mass >> 5;
      // 100 << 10 is 100 units up, far from the ground.
      player.nextPos.y = 100 << 10;
      player.updateBounds();
      player.netForce.zero();
      ground.applyForces(player);
      assertEquals("in the air: gravity alone", -313 * mass, player.netForce.y);
      assertEquals(0, player.netForce.x);
      // Back at height 0, moving right at 2048 and down at 3200: the ground adds friction against
      // x and an upward lift.
      player.nextPos.y = 0;
      player.updateBounds();
      player.nextVel.set(2048, -3200);
      player.netForce.zero();
      ground.applyForces(player);
      assertEquals("sliding: friction holds it back", -44 * mass, player.netForce.x);
      assertEquals("falling onto it: lifted", 125 * mass, player.netForce.y);
   }

   @Test
   public void aStepIsSplitAtTheGroundSoAFastFallBouncesInsteadOfPassingThrough() throws Exception {
      Unit player = Phone.flight(0);
      // Ten units up and falling at 200 units: one unsplit step would carry it far below the
      // ground, so the split at the contact is what makes it bounce.
      player.pos.set(GameScreen.launchLineX + (100 << 10), 10 << 10);
      player.nextPos.set(player.pos);
      player.vel.set(0, -200 << 10);
      player.nextVel.set(player.vel);
      assertTrue(ActorScheduler.runSteps(200));
      assertTrue("above the ground at " + player.pos.y, player.pos.y >= 0);
      assertTrue("already on its way up: " + player.vel.y, player.vel.y > 0);
   }

   @Test
   public void anEntityRemovedDuringAStepStaysLinkedUntilTheStepEnds() throws Exception {
      Phone.flight(0);
      Marker last = new Marker();
      Marker first = new Marker();
      // Adding last and then first leaves first ahead of last, as first.next shows, so each add
      // goes to the head of the list.
      ActorScheduler.add(last);
      ActorScheduler.add(first);
      // first marks itself removed from its own prepareStep, so the removal happens while the walk
      // is inside a step.
      first.removes = first;
      assertSame(last, first.next);
      ActorScheduler.runSteps(200);
      assertTrue("the walk went on past the removed entity", last.hits > 0);
      assertFalse(first.collidable);
      assertNull("unlinked after the step", first.next);
      assertNull(last.prev);

      // A second run without removal: first is out of the list, so its count stays where it was.
      int hits = first.hits;
      first.removes = null;
      ActorScheduler.runSteps(200);
      assertEquals("no longer stepped", hits, first.hits);
      assertTrue(last.next != null);
      // Outside runSteps, markRemoved unlinks at once, unlike the deferred unlink above.
      ActorScheduler.markRemoved(last);
      assertNull("outside a step, at once", last.next);
   }

   @Test
   public void aPassCommitsTenContactsAndLeavesTheRestForALaterOne() throws Exception {
      Phone.flight(0);
      // Eleven touching markers meet the player in one pass; the pool commits ten and leaves one
      // contact for a later pass.
      Marker[] markers = new Marker[11];
      for (int i = 0; i < markers.length; ++i) {
         markers[i] = new Marker();
         markers[i].touches = true;
         ActorScheduler.add(markers[i]);
      }
      assertTrue(ActorScheduler.runSteps(200));
      int met = 0;
      for (Marker marker : markers) {
         met += marker.met;
      }
      assertEquals("the pool holds ten", 10, met);
      // Since add puts each marker at the head, markers[0] is walked last and is the one left out.
      assertEquals("the first added is the last walked", 0, markers[0].met);
   }

   @Test
   public void theCameraEasesFromWhereItIsOntoANewTargetInTenFrames() throws Exception {
      Phone.flight(0);
      Field cameraX = GameState.class.getDeclaredField("cameraX");
      cameraX.setAccessible(true);
      // First target at 300 units, with following off; the second target, 1000 units further on,
      // starts a ten-frame ease from where the camera is. After one frame it lies between 300 and
      // 500 units, and after the tenth it sits exactly on 1300.
      GameState.setTarget(new Vec2(300 << 10, 0));
      GameState.following = false;
      GameState.updateCamera();
      GameState.setTarget(new Vec2(1300 << 10, 0));
      GameState.updateCamera();
      int first = cameraX.getInt(null);
      assertTrue("a tenth of the way: " + first, first > 300 << 10 && first < 500 << 10);
      for (int frame = 2; frame <= 10; ++frame) {
         GameState.updateCamera();
      }
      assertEquals(1300 << 10, cameraX.getInt(null));
      assertFalse(GameState.following);
   }

   @Test
   public void theRunUpDecaysClampsAtTopSpeedAndTheSwingTurnsAtItsEnds() throws Exception {
      Phone.flight(0);
      // Difficulty 0, mode 8 (the run-up, as in Phone.runUp) and no keys held. The launch line is
      // set at 1 << 28 so these ticks never reach it.
      Level.setDifficulty(0);
      GameScreen.mode = 8;
      GameScreen.keyFlags = 0;
      GameScreen.launchLineX = 1 << 28;
      Level.speed = 10000;
      Level.tick();
      assertEquals("the target falls by 1 + 120 * speed / (16 * maxSpeed)", -5, Level.targetAccel);
      // Bounded at 200 ticks, so a speed that never decays fails the assertion instead of hanging.
      int ticks = 0;
      while (Level.speed > 0 && ticks < 200) {
         Level.tick();
         ++ticks;
      }
      assertEquals("speed runs out without presses", 0, Level.speed);
      assertEquals(0, Level.accel);
      assertEquals(0, Level.targetAccel);

      // Speed 15000 plus an accel of 1000 aiming at 2000 would go past the top speed, so tick
      // clamps it to Level.maxSpeed.
      Level.speed = 15000;
      Level.accel = 1000;
      Level.targetAccel = 2000;
      Level.tick();
      assertEquals(Level.maxSpeed, Level.speed);

      // With a press pending and the needle at 250 moving up, one tick pins it at 255, reverses
      // the direction and clears the press. The swing step follows 30 + 10 * speed / maxSpeed; the
      // lower end at -255 is checked the same way.
      Level.speed = 7680;
      Level.accel = 0;
      Level.targetAccel = 0;
      Level.swingPressed = true;
      GameScreen.needleOffset = 250;
      Level.direction = 1;
      Level.tick();
      assertEquals(255, GameScreen.needleOffset);
      assertEquals(-1, Level.direction);
      assertFalse("a new press is allowed", Level.swingPressed);
      assertEquals("the swing is faster at speed", 30 + 10 * Level.speed / Level.maxSpeed, Level.swingStep);
      assertTrue(Level.swingStep > 30);
      GameScreen.needleOffset = -250;
      Level.swingPressed = true;
      Level.tick();
      assertEquals(-255, GameScreen.needleOffset);
      assertEquals(1, Level.direction);
      assertFalse(Level.swingPressed);
   }
}
