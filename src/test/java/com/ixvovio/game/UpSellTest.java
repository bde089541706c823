/*
 * With ms-upSell set to 1, key 124 comes first in the main menu and opens menu 18. There the right
 * soft key returns to the main menu without a platform request.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MenuState;
import unnamed.Messages;

public class UpSellTest {
   @Test
   public void theMainMenuLeadsToTheFullGamePage() throws Exception {
      Phone.start("ms-upSell: 1");
      Phone.mainMenu();
      assertEquals(124, MenuState.keys[0]);
      assertEquals(25, MenuState.keys[1]);
      Phone.choose(124);
      assertEquals(18, MenuState.menuId);
      assertEquals(Messages.get(124), Messages.get(MenuState.titleId));
      assertTrue(MenuState.items[0].startsWith("AQUA 1.0.0"));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, MenuState.menuId);
      assertTrue(Phone.platformRequests.isEmpty());
   }
}
