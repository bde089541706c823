package com.ixvovio.game;

import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameState;

/** Beach, the only level open at the start, played again and again from the pause menu's restart. */
public class BeachTest {
   @Test
   public void aGoodRunUpQualifiesAtFortyToFiftyDegrees() throws Exception {
      Phone.start();
      Phone.mainMenu();
      // Play, then FIRE takes the first character and FIRE the only open level.
      Phone.choose(25);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      for (int seed = 1; seed <= 3; ++seed) {
         for (int angle = 40; angle <= 50; angle += 5) {
            // Two ticks load the level, as after the restart below.
            Phone.tick(2);
            // The aim's scatter draws from this.
            GameScreen.random = new Random(seed);
            // Mode 4 is the title; the run-up cannot start until it has passed.
            for (int t = 0; t < 400 && GameScreen.mode == 4; ++t) {
               Phone.tick();
            }
            Phone.press(Phone.FIRE);
            Phone.runUp(true);
            Phone.launchAt(angle);
            // Nine runs in all, three seeds at each of 40, 45 and 50 degrees.
            assertTrue("seed " + seed + ", " + angle + " degrees: " + GameState.score, GameState.score >= 250);
            // '#' pauses; the pause menu's restart plays the level again.
            Phone.press(35);
            Phone.choose(31);
         }
      }
   }
}
