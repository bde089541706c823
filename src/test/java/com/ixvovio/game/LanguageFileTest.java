/*
 * With the JAD naming a French language file, the main menu's title string comes from it, and the
 * file holds 141 strings.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Messages;

public class LanguageFileTest {
   @Test
   public void theJadNamesTheLanguageFileLoadedAtStart() throws Exception {
      Phone.start("ms-multiLang: fr.dat");
      Phone.mainMenu();
      assertEquals("Menu principal", Messages.get(13));
      assertEquals(141, Messages.messages.length);
   }
}
