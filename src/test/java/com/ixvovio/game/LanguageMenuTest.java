/*
 * With the language JAD line set to 1, no strings load until the language menu (menu 15) is
 * answered. Its third row switches the soft labels, the sound question and the main menu to
 * German.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.MenuState;
import unnamed.Messages;

public class LanguageMenuTest {
   @Test
   public void theChosenLanguageIsUsedFromThenOn() throws Exception {
      Phone.start("ms-multiLang: 1");
      Phone.loaded();
      assertNull("no strings before a language is chosen", Messages.messages);
      Phone.tick();
      assertEquals(8, GameScreen.state);
      assertEquals(15, MenuState.menuId);
      assertEquals("Ok", GameScreen.leftCommand.getLabel());
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals("the sound question, in German", 1024, GameScreen.state);
      assertEquals("Ja", GameScreen.leftCommand.getLabel());
      // Right soft answers the sound question; 45 ticks then pass the title, and fire reaches the
      // main menu.
      Phone.press(Phone.RIGHT_SOFT);
      Phone.tick(45);
      Phone.press(Phone.FIRE);
      assertEquals(0, MenuState.menuId);
      assertEquals("Spielen", Messages.get(MenuState.keys[0]));
   }
}
