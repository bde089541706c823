/*
 * Plays level 0 and the start of level 1 through the simulated phone in one MIDlet run. The seven
 * tests share that run, so they must run in name order, and each starts from the screen, mode and
 * scores the one before left. Renaming a test so that it sorts elsewhere breaks the chain. A
 * run-up with no presses and a weak throw come first; retry sends that throw back to the title.
 * Then a timed run-up and launch reach the qualifying score, which is saved and read back before
 * level 1 loads.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Level;
import unnamed.Messages;

/**
 * Level 0 played from the level list: a weak throw and its retry, then a qualifying throw, and on to level 1, in
 * one MIDlet run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      Phone.mainMenu();
      // The aim's scatter and the particles draw from this; fixed, so the throw below is repeatable.
      GameScreen.random = new Random(7);
   }

   @Test
   public void test1ALevelLoadsItsUnitsFromItsFile() throws Exception {
      // Key 25 is the entry the main menu's cursor starts on. Two fire presses then reach state
      // 16, and two ticks reach the loaded level in state 32.
      Phone.choose(25);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertEquals(16, GameScreen.state);
      Phone.tick(2);
      assertEquals(32, GameScreen.state);
      assertEquals("the six units after the setup and the player", 7, GameScreen.unitCount);
      assertSame(GameScreen.units[0], GameState.player);
      // Positions are fixed point with 10 fractional bits, so 1000 << 10 is 1,024,000 for 1000
      // pixels.
      assertEquals("a 1000-pixel run-up", 1000 << 10, GameScreen.launchLineX);
      assertEquals("the player waits 30 px past the line", (1000 + 30) << 10, GameState.player.pos.x);
      assertEquals("qualifying score", 250, GameState.qualifyingScore);
      assertNull("no goal on a scored level", GameState.goalUnit);
   }

   @Test
   public void test2WithoutPressesTheRunUpGainsNoSpeed() throws Exception {
      for (int t = 0; t < 400 && GameScreen.mode == 4; ++t) {
         Phone.tick();
      }
      assertEquals("press fire", 2, GameScreen.mode);
      Phone.press(Phone.FIRE);
      assertEquals(8, GameScreen.mode);
      int start = Level.position.x;
      // With no presses the run-up never moves: after 40 ticks the speed is 0 and the level has
      // not scrolled.
      Phone.tick(40);
      assertEquals(0, GameScreen.speedNow);
      assertEquals(start, Level.position.x);
   }

   @Test
   public void test3AWeakRunUpFallsShortAndRetryPlaysTheLevelAgain() throws Exception {
      Phone.runUp(false);
      assertEquals("at the line, aiming", 16, GameScreen.mode);
      Phone.launchAt(45);
      assertTrue("score " + GameState.score, GameState.score < 250);
      // Each press moves the result screen on. The loop stops once the state leaves 32, with 100
      // presses as a bound.
      for (int t = 0; t < 100 && GameScreen.state == 32; ++t) {
         Phone.press(Phone.FIRE);
      }
      assertEquals("not qualified", 128, GameScreen.state);
      assertEquals(0, GameScreen.maxLevel);
      assertEquals(Messages.get(40), GameScreen.leftCommand.getLabel());
      // The left soft command, labelled by message 40, retries: one press and a tick reload level
      // 0 at its title.
      Phone.press(Phone.FIRE);
      Phone.tick();
      assertEquals(32, GameScreen.state);
      assertEquals(0, GameState.levelIndex);
      assertEquals("the title again", 4, GameScreen.mode);
   }

   @Test
   public void test4FirePressedJustAfterTheNeedlePassesTheMiddleBuildsSpeedToTheLine() throws Exception {
      for (int t = 0; t < 400 && GameScreen.mode == 4; ++t) {
         Phone.tick();
      }
      Phone.press(Phone.FIRE);
      Phone.runUp(true);
      assertEquals("at the line, aiming", 16, GameScreen.mode);
      // The speed is only bounded from below here; the score test two steps on is what shows this
      // throw qualifies.
      assertTrue("speed " + GameScreen.speedNow, GameScreen.speedNow > 12000);
   }

   @Test
   public void test5TheLaunchFliesHitsTheGroundAndLands() throws Exception {
      // launchAt returns the highest y the player reached, in the same fixed point as positions.
      int highest = Phone.launchAt(45);
      assertEquals("landed: the tally runs", 2048, GameScreen.mode);
      assertTrue("flew up " + (highest >> 10) + " px", highest > 400 << 10);
      assertTrue("and came down", GameState.player.pos.y < 3000);
      assertTrue("the landing counted impact points", GameState.impactPoints > 0);
      // Distance points are one for every 16 pixels past the start at 1030, since (dx >> 3) >> 11
      // is dx >> 14. So 1600 px, or 1,638,400, gives 100.
      assertEquals("distance points", ((GameState.player.pos.x - ((1000 + 30) << 10)) >> 3) >> 11, GameState.distancePoints);
      assertEquals(GameState.distancePoints + GameState.impactPoints + GameState.rewardPoints, GameState.score);
   }

   @Test
   public void test6AQualifyingScoreUnlocksTheNextLevelAndIsSaved() throws Exception {
      int score = GameState.score;
      assertTrue("score " + score, score >= 250);
      // Fire advances the tally until its phase reaches 2. The next press jumps it to its total
      // row, and the one after closes it.
      for (int t = 0; t < 100 && GameScreen.phase < 2; ++t) {
         Phone.press(Phone.FIRE);
      }
      Phone.press(Phone.FIRE);
      assertEquals("the tally jumps to its total", 3, GameScreen.tallyRow);
      Phone.press(Phone.FIRE);
      assertEquals("next level unlocked", 256, GameScreen.state);
      assertEquals(1, GameScreen.maxLevel);
      assertEquals(score, GameScreen.levelScores[0]);

      // Progress in memory is wiped and the private loadSaveData is called by reflection, so the
      // values checked next can only come from the record store.
      GameScreen.maxLevel = 0;
      Arrays.fill(GameScreen.levelScores, 0);
      Method loadSaveData = GameScreen.class.getDeclaredMethod("loadSaveData");
      loadSaveData.setAccessible(true);
      assertTrue((Boolean) loadSaveData.invoke(null));
      assertEquals("read back from the store", 1, GameScreen.maxLevel);
      assertEquals(score, GameScreen.levelScores[0]);
      assertEquals(score, GameScreen.totalScore);
   }

   @Test
   public void test7FireOnTheResultScreenPlaysTheNextLevel() throws Exception {
      // Message 6 on the left soft key is the command that plays the next level.
      assertEquals(Messages.get(6), GameScreen.leftCommand.getLabel());
      Phone.press(Phone.FIRE);
      Phone.tick();
      assertEquals(32, GameScreen.state);
      assertEquals(1, GameState.levelIndex);
      assertNotNull("level 1 is won at its goal", GameState.goalUnit);
   }
}
