package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameScreen;
import unnamed.MenuState;

/** Every main-menu entry, in one MIDlet run; each test starts and ends on the main menu, Exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
   @BeforeClass
   public static void start() throws Exception {
      // Both JAD lines are read by later tests: the cheat line adds the cheats row (key 120), and
      // the device id appears in the About text.
      Phone.start("Aqua-Cheats: true", "SWP-Device-Id: 77");
      Phone.mainMenu();
   }

   @Test
   public void test1PlayOffersTheCharactersThenTheUnlockedLevels() throws Exception {
      // The three-row character list does not wrap: up at row 0 stays put and a third down stops
      // at row 2. The middle row sets difficulty 1, a fresh save opens one level, and right soft
      // backs out one menu at a time.
      Phone.choose(25);
      assertEquals(2, MenuState.menuId);
      assertEquals(3, MenuState.itemCount);
      Phone.press(Phone.UP);
      assertEquals("the character list stops at its first row", 0, MenuState.cursor);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      assertEquals("and at its last", 2, MenuState.cursor);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      assertEquals(1, GameScreen.difficulty);
      assertEquals(3, MenuState.menuId);
      assertEquals("only the first level is open", 1, MenuState.itemCount);
      assertEquals(76, MenuState.keys[0]);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(2, MenuState.menuId);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, MenuState.menuId);
   }

   @Test
   public void test2TheMainMenuWrapsAround() throws Exception {
      // Unlike the character list, the main menu wraps: up from the first row reaches the last
      // (key 32), and down returns to the first (key 25).
      Phone.press(Phone.UP);
      assertEquals(32, MenuState.keys[MenuState.cursor]);
      Phone.press(Phone.DOWN);
      assertEquals(25, MenuState.keys[MenuState.cursor]);
   }

   @Test
   public void test3HighScoresListTheTotalAndEveryLevel() throws Exception {
      // The first row is the total's label and the next its score; level names follow further
      // down, row 32 being one of them.
      Phone.choose(29);
      assertEquals(9, MenuState.menuId);
      assertEquals("Total", MenuState.items[0]);
      assertEquals(" - 0", MenuState.items[1]);
      assertEquals("Ocean", MenuState.items[32]);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, MenuState.menuId);
   }

   @Test
   public void test4SoundTogglesAndIsSaved() throws Exception {
      Phone.choose(26);
      assertEquals(8, MenuState.menuId);
      Phone.press(Phone.FIRE);
      assertTrue(GameScreen.soundOn);
      assertEquals("the entry now switches it off again", 27, MenuState.keys[0]);
      // The save is record 1 of store "aqp", 70 bytes long, with the sound flag in byte 1. Opening
      // with false finds a store only if the toggle has already written it.
      RecordStore store = RecordStore.openRecordStore("aqp", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      assertEquals(70, record.length);
      assertEquals("saved sound setting", 1, record[1]);
      Phone.press(Phone.RIGHT_SOFT);
   }

   @Test
   public void test5HelpListsItsTwoPages() throws Exception {
      // Help's second row opens menu 7, whose rows are the very array wrapped once into
      // MenuState.rulesPage.
      Phone.choose(17);
      assertEquals(5, MenuState.menuId);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals(7, MenuState.menuId);
      assertTrue(MenuState.items.length > 3);
      assertEquals(MenuState.items, MenuState.rulesPage);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(5, MenuState.menuId);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, MenuState.menuId);
   }

   @Test
   public void test6AboutFillsInItsValues() throws Exception {
      // The About rows must have every %U placeholder filled, with the JAD's version and device id
      // among the values.
      Phone.choose(16);
      assertEquals(4, MenuState.menuId);
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < MenuState.items.length; ++i) {
         text.append(MenuState.items[i]).append('\n');
      }
      assertTrue(text.toString(), text.indexOf("Version 1.0.0") >= 0);
      assertTrue(text.toString(), text.indexOf("Device 77") >= 0);
      assertFalse(text.toString(), text.indexOf("%U") >= 0);
      Phone.press(Phone.RIGHT_SOFT);
   }

   @Test
   public void test7CheatsToggleTheLevelSkip() throws Exception {
      // Fire toggles the cheat, keeps the menu open and changes the row's key to 121.
      Phone.choose(120);
      assertEquals(10, MenuState.menuId);
      assertFalse(GameScreen.levelSkipCheat);
      Phone.press(Phone.FIRE);
      assertTrue(GameScreen.levelSkipCheat);
      assertEquals(10, MenuState.menuId);
      assertEquals(121, MenuState.keys[0]);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, MenuState.menuId);
   }

   @Test
   public void test8ExitAsksThenEndsTheMidlet() throws Exception {
      // Exit asks first (menu 14), and only fire there ends the MIDlet, so this test runs last.
      Phone.choose(32);
      assertEquals(14, MenuState.menuId);
      assertFalse(Phone.ended());
      Phone.press(Phone.FIRE);
      assertTrue(Phone.ended());
   }
}
