/*
 * Runs one MIDlet with cheats on, in name order. Quick play starts level 0 (state 32), '#' opens
 * the pause menu (menu 1) and fire continues. pauseApp clears gameThread and sets needsResume,
 * restart reloads the level to its title mode, and '*' skips a level only once the cheat is on.
 * Back in the menu, the character portraits are still loaded.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.MenuState;

/** Quick play, then pausing and resuming play, restarting, and the cheat's level skip. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
   /**
    * Key codes of '#' and '*', sent through Phone.press like any other key.
    */
   private static final int HASH = 35, STAR = 42;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start("Aqua-Cheats: true");
      Phone.mainMenu();
   }

   @Test
   public void test1QuickPlayStartsAnOpenLevel() throws Exception {
      Phone.choose(34);
      Phone.tick(2);
      assertEquals(32, GameScreen.state);
      assertEquals(0, GameScreen.currentLevel);
      assertTrue(GameScreen.difficulty >= 0 && GameScreen.difficulty <= 2);
      assertNotNull(GameState.player);
   }

   @Test
   public void test2HashPausesIntoTheMenuAndContinueResumes() throws Exception {
      Phone.press(HASH);
      assertEquals(8, GameScreen.state);
      assertEquals(1, MenuState.menuId);
      assertEquals("continue, first", 35, MenuState.keys[0]);
      Phone.press(Phone.FIRE);
      assertEquals(32, GameScreen.state);
      assertFalse(GameScreen.needsResume);
   }

   @Test
   public void test3LeavingTheScreenPausesAndRestartReloadsTheLevel() throws Exception {
      // A Thread placed in gameThread lets the test see pauseApp clear it.
      GameScreen.gameThread = new Thread();
      Phone.midlet.pauseApp();
      assertNull("the game loop is told to stop", GameScreen.gameThread);
      assertEquals(1, MenuState.menuId);
      assertTrue(GameScreen.needsResume);
      Phone.tick();
      assertEquals(8, GameScreen.state);
      // Restart passes through state 16 before play resumes in state 32.
      Phone.choose(31);
      assertEquals(16, GameScreen.state);
      Phone.tick(2);
      assertEquals(32, GameScreen.state);
      assertEquals("back at the title", 4, GameScreen.mode);
   }

   @Test
   public void test4StarSkipsTheLevelOnlyWithTheCheatOn() throws Exception {
      // With the cheat off, '*' does nothing: play goes on and maxLevel stays 0.
      Phone.press(STAR);
      assertEquals(32, GameScreen.state);
      assertEquals(0, GameScreen.maxLevel);
      Phone.press(HASH);
      Phone.choose(120);
      Phone.press(Phone.FIRE);
      assertTrue(GameScreen.levelSkipCheat);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, MenuState.menuId);
      Phone.press(Phone.FIRE);
      // With the cheat on, '*' counts the level as passed: state 256 and maxLevel 1.
      Phone.press(STAR);
      assertEquals("skipped as passed: the next level opens", 256, GameScreen.state);
      assertEquals(1, GameScreen.maxLevel);
   }

   @Test
   public void test5BackInTheMenuTheCharacterPicturesAreStillThere() throws Exception {
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(8, GameScreen.state);
      assertEquals(0, MenuState.menuId);
      Phone.choose(25);
      // Each row is ticked before the cursor moves, so every portrait is painted while its row is
      // selected.
      for (int row = 0; row < 3; ++row) {
         Phone.tick();
         Phone.press(Phone.DOWN);
      }
      assertNotNull(GameScreen.imgPortrait1.image);
      assertNotNull(GameScreen.imgPortrait2.image);
      assertNotNull(GameScreen.imgPortrait0.image);
   }
}
