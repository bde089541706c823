/*
 * Checks how readAppProperties turns JAD properties into the MIDlet's static settings. Values are
 * trimmed, and a value out of range or of the wrong form leaves a fallback in place. A carrier id
 * that is not a number aborts the read with a NumberFormatException. Phone.jad sets the properties
 * that each following call reads.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Messages;

/** How the MIDlet reads its JAD: the language file it checks at start, then each property's rule. */
public class PropertyRulesTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start("ms-multiLang: en.dat");
      Phone.loaded();
   }

   @Test
   public void aLanguageFileNotInTheListFallsBackToEnglish() {
      assertEquals("Main menu", Messages.get(13));
   }

   @Test
   public void valuesAreTrimmedAndAnythingElseKeepsTheDefaults() throws Exception {
      Phone.jad("ms-demoMode:  2 ", "ms-upSell: 1 ", "SWP-Server:  stage", "SWP-Carrier-Id: 12 ", "SWP-Device-Id:  4",
            "JAD_SK_PLACEMENT: 1 ", "ms-multiLang:  1 ", "Aqua-Tuning: 40 ");
      Phone.midlet.readAppProperties();
      assertEquals(2, GameMIDletAQUA.demoModeLevel);
      assertEquals(1, GameMIDletAQUA.upSellLevel);
      assertEquals("stage", GameMIDletAQUA.server);
      assertEquals(12, GameMIDletAQUA.carrierId);
      assertEquals(4, GameMIDletAQUA.deviceId);
      assertTrue(GameMIDletAQUA.swapKeys);
      assertTrue(GameMIDletAQUA.multiLang);
      assertEquals(40, GameMIDletAQUA.frameMillis);
      assertFalse("no Aqua-Cheats, no cheats", GameMIDletAQUA.cheatsEnabled);

      // Out-of-range values here fall back: server live, carrier 5, device 135, and a tuning of -1
      // leaves frameMillis at 40. A language value other than 1 turns multiLang off, but the value
      // is kept as langFile.
      Phone.jad("SWP-Server: test", "SWP-Carrier-Id: 0", "SWP-Device-Id: -4", "JAD_SK_PLACEMENT: yes",
            "Aqua-Cheats: false", "ms-multiLang: de.dat", "Aqua-Tuning: -1");
      Phone.midlet.readAppProperties();
      assertEquals("live", GameMIDletAQUA.server);
      assertEquals(5, GameMIDletAQUA.carrierId);
      assertEquals(135, GameMIDletAQUA.deviceId);
      assertFalse(GameMIDletAQUA.swapKeys);
      assertFalse(GameMIDletAQUA.cheatsEnabled);
      assertFalse(GameMIDletAQUA.multiLang);
      assertEquals("de.dat", GameMIDletAQUA.langFile);
      assertEquals(40, GameMIDletAQUA.frameMillis);

      // Only the word false turns cheats off, and a tuning that is no number leaves frameMillis at
      // 40.
      Phone.jad("Aqua-Cheats: no", "Aqua-Tuning: fast");
      Phone.midlet.readAppProperties();
      assertTrue("any value but false turns cheats on", GameMIDletAQUA.cheatsEnabled);
      assertEquals(40, GameMIDletAQUA.frameMillis);
   }

   @Test
   public void aCarrierIdThatIsNoNumberStopsTheReading() throws Exception {
      // deviceId is cleared first, so a 9 appearing would show that the device id was read after
      // the failed carrier id.
      GameMIDletAQUA.deviceId = 0;
      Phone.jad("SWP-Carrier-Id: abc", "SWP-Device-Id: 9");
      try {
         Phone.midlet.readAppProperties();
         fail("the start is refused");
      } catch (NumberFormatException e) {
         assertEquals("nothing after it is read", 0, GameMIDletAQUA.deviceId);
      }
   }
}
