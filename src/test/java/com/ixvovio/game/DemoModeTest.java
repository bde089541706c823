/*
 * Boots with demo-mode and buy-page JAD lines, then checks the demo's main-menu rows, its info
 * page, the unlock limit and the quitting row that opens the buy page. The steps share one MIDlet
 * and the game's statics, so they run in order.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.MenuState;

public class DemoModeTest {
   @Test
   public void theDemoOffersItsPagesKeepsItsLimitAndLinksToTheBuyPage() throws Exception {
      Phone.start("ms-demoMode: 2", "ms-demoUrl: http://localhost:8080/rate");
      Phone.mainMenu();
      // The main menu's row keys in display order, as the demo builds them.
      assertArrayEquals(new byte[]{127, 126, 34, 29, 26, 17, 16, 32, -1}, MenuState.keys);

      Phone.choose(126);
      assertEquals(17, MenuState.menuId);
      assertTrue(MenuState.items[0].startsWith("AQUA 1.0.0"));
      Phone.press(Phone.FIRE);
      assertEquals("fire on the demo page goes on to the characters", 2, MenuState.menuId);
      Phone.press(Phone.RIGHT_SOFT);

      // canUnlockNext is private, so it is opened by reflection; the statics set just before each
      // call decide its answer.
      Method canUnlockNext = GameScreen.class.getDeclaredMethod("canUnlockNext");
      canUnlockNext.setAccessible(true);
      GameState.qualified = true;
      GameScreen.maxLevel = 2;
      GameState.levelIndex = 2;
      assertFalse("the fourth level stays locked in the demo", (Boolean) canUnlockNext.invoke(null));
      GameScreen.maxLevel = 1;
      GameState.levelIndex = 1;
      assertTrue((Boolean) canUnlockNext.invoke(null));

      // Choosing row 127 ends the MIDlet and asks the platform to open the page named by the
      // demo-URL JAD line, which Phone's context records in platformRequests.
      try {
         Phone.choose(127);
      } catch (InvocationTargetException e) {
         // setMenu(16) quits and then finds no rows; GameScreen.run ends its loop on that, as it does here.
      }
      assertEquals("http://localhost:8080/rate", Phone.platformRequests.get(0));
      assertTrue(Phone.ended());
   }
}
