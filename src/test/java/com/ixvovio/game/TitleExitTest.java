/*
 * On the title, after the sound question, fire and the left soft key leave the state as it is, and
 * only the right soft key ends the MIDlet.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameScreen;

public class TitleExitTest {
   @Test
   public void onTheTitleOnlyTheRightSoftKeyCountsAndItQuits() throws Exception {
      Phone.start();
      Phone.loaded();
      // One tick reaches the sound question, where the left soft key turns sound on.
      Phone.tick();
      Phone.press(Phone.LEFT_SOFT);
      assertTrue("left soft key: sound on", GameScreen.soundOn);
      assertEquals(4, GameScreen.state);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals("other keys are ignored on the title", 4, GameScreen.state);
      assertFalse(Phone.ended());
      Phone.press(Phone.RIGHT_SOFT);
      assertTrue("the right soft key quits", Phone.ended());
   }
}
