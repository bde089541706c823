/*
 * Walks the MIDlet from its first start to the main menu. It checks that a pause during loading
 * stops the loader thread and freezes its progress, that the loading and sound screens paint, and
 * which soft keys move on.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.MenuState;
import unnamed.Messages;

/** From the start: the loading screen, held by a pause, then the sound question, title and main menu. */
public class StartTest {
   @Test
   public void loadingHandsOnToTheSoundQuestionTitleAndMainMenu() throws Exception {
      Phone.start();
      // Two progress samples half a second apart must match, and the thread field is cleared.
      Phone.midlet.pauseApp();
      Thread.sleep(500);
      int held = GameScreen.loadProgress;
      Thread.sleep(500);
      assertEquals("a pause holds the loader", held, GameScreen.loadProgress);
      assertNull(GameScreen.gameThread);
      assertEquals(2, GameScreen.state);

      Image shot = Image.createImage(240, 320);
      Graphics g = shot.getGraphics();
      GameMIDletAQUA.gameScreen.paint(g);
      int[] logo = new int[1];
      // Pixels are read back from a 240 by 320 offscreen image, with the alpha byte masked off
      // before comparing.
      shot.getRGB(logo, 0, 1, 120, 100, 1, 1);
      assertEquals("image 1 on the loading screen", 0x005aaa, logo[0] & 0xffffff);

      // Resuming restarts loading, which runs to its total of 186 entries.
      Phone.midlet.startApp();
      Phone.loaded();
      assertEquals("every entry was counted into the bar", 186, GameScreen.loadProgress);
      assertEquals(186, GameScreen.loadTotal);

      Phone.tick();
      assertEquals("sound question", 1024, GameScreen.state);
      GameMIDletAQUA.gameScreen.paint(g);
      shot.getRGB(logo, 0, 1, 2, 318, 1, 1);
      assertEquals("the soft-key bar at the foot of the 320-pixel screen", 31681, logo[0] & 0xffffff);
      Phone.press(Phone.RIGHT_SOFT);
      assertFalse("right soft key: sound off", GameScreen.soundOn);
      assertEquals("title", 4, GameScreen.state);
      // After 45 ticks on the title, the left soft command shows message 3.
      Phone.tick(45);
      assertEquals("start picture", Messages.get(3), GameScreen.leftCommand.getLabel());
      Phone.press(Phone.FIRE);
      assertEquals(8, GameScreen.state);
      assertEquals("main menu", 0, MenuState.menuId);
      assertEquals(25, MenuState.keys[MenuState.cursor]);
   }
}
