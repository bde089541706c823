package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActorScheduler;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Unit;

/** What the flight rests on: gravity and the ground, and the units a thrown player meets (levels' own files). */
public class UnitRulesTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      Phone.mainMenu();
   }

   private static Unit level(int level) throws Exception {
      assertTrue(Phone.startLevel(level));
      GameScreen.mode = 256;
      return GameState.player;
   }

   /** Sets the player moving from (x, y) and runs the scheduler as the flight does, until the flight ends. */
   private static void fly(Unit player, int x, int y, int vx, int vy, int steps) {
      player.pos.set(x, y);
      player.prevPos.set(x, y);
      player.vel.set(vx, vy);
      player.prevVel.set(vx, vy);
      for (int i = 0; i < steps && GameScreen.mode == 256; ++i) {
         ActorScheduler.runSteps(200);
      }
   }

   @Test
   public void gravityPullsTheGroundBouncesAndThePlayerComesToRest() throws Exception {
      Unit player = level(0);
      fly(player, GameScreen.baseX + (100 << 10), 100 << 10, 0, 0, 1);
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
      assertTrue("losing speed", player.vel.y < -fastest / 2);
      for (i = 0; i < 400 && !(player.pos.y < 3000 && player.vel.length() < 1024); ++i) {
         ActorScheduler.runSteps(200);
      }
      assertTrue("at rest on the ground", i < 400);
   }

   @Test
   public void theKeyEndsTheFlightAsAWin() throws Exception {
      Unit player = level(3);
      Unit key = GameScreen.units[1];
      GameState.coins = 0;
      fly(player, key.pos.x - (30 << 10), 5 << 10, 60000, 0, 20);
      assertEquals(1024, GameScreen.mode);
      assertTrue(GameState.finished);
      assertEquals(1000, GameState.coins);
      assertFalse("the key took the player", player.visible);
   }

   @Test
   public void theRopeWinsOnlyAfterTheBonusAreas() throws Exception {
      Unit player = level(5);
      Unit rope = GameScreen.units[4];
      fly(player, rope.pos.x - (15 << 10), 5 << 10, 60000, 0, 20);
      assertTrue("the rope still pays", GameState.coins >= 1000);
      assertFalse("but wins nothing", GameState.finished);

      player = level(5);
      rope = GameScreen.units[4];
      Unit area = GameScreen.units[1];
      fly(player, area.pos.x - (30 << 10), 5 << 10, 60000, 0, 30);
      assertTrue("armed by the bonus area", GameState.loaded);
      assertTrue(GameState.finished);
      assertFalse("the rope is taken", rope.active);
   }

   @Test
   public void thePipeCarriesThePlayerToItsOtherEnd() throws Exception {
      Unit player = level(9);
      Unit pipe = GameScreen.units[1];
      fly(player, pipe.pos.x - (30 << 10), 10 << 10, 60000, 0, 6);
      assertEquals(pipe.homePos.x + (pipe.width >> 1), player.pos.x, 60000);
      assertTrue("lifted to the pipe's far end", player.pos.y > 150 << 10);
   }

   @Test
   public void aRewardPaysItsLevelOnce() throws Exception {
      Unit player = level(2);
      Unit reward = GameScreen.units[1];
      GameState.coins = 0;
      fly(player, reward.pos.x - (30 << 10), reward.pos.y, 60000, 0, 8);
      assertEquals(25, GameState.coins);
      assertFalse(reward.active);
   }

   @Test
   public void theTrampolineThrowsThePlayerUp() throws Exception {
      Unit player = level(6);
      Unit trampoline = GameScreen.units[1];
      fly(player, trampoline.pos.x + (8 << 10), trampoline.pos.y + (40 << 10), 0, -20000, 10);
      assertTrue("thrown up at " + player.vel.y, player.vel.y > 60 << 10);
   }
}
