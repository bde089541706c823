/*
 * Checks ResourceManager's cache and GameScreen's save and unlock rules directly, calling private
 * static methods by reflection through call. Resources are fetched by type and index. Loading
 * keeps one in memory, and unloading drops it so the next read goes back to the jar. The save
 * record is written by hand with DataOutputStream, so the test fixes its byte layout.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.ResourceManager;

/** What the game keeps: cached resources and their flags, the saved record, and the unlock rule. */
public class StorageRulesTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      Phone.loaded();
   }

   /**
    * Looks up a private static method with one int parameter per argument and invokes it with no
    * instance. Each argument must therefore be an Integer.
    */
   private static Object call(Class<?> owner, String name, Object... args) throws Exception {
      Class<?>[] types = new Class<?>[args.length];
      for (int i = 0; i < args.length; ++i) {
         types[i] = int.class;
      }
      Method method = owner.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(null, args);
   }

   /**
    * Drains the stream one byte at a time into an array, then closes it.
    */
   private static byte[] read(InputStream in) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b; (b = in.read()) != -1; ) {
         out.write(b);
      }
      in.close();
      return out.toByteArray();
   }

   @Test
   public void anImageStaysCachedUntilUnloadedThenLoadsAgain() {
      Image image = ResourceManager.getImage(5);
      assertNotNull(image);
      assertSame("loaded behind the loading bar and kept", image, ResourceManager.getImage(5));
      // 0x30005 differs from 5 only above bit 15, and both give the same cached image; -1 gives
      // null.
      assertSame("only the low 16 bits pick the image", image, ResourceManager.getImage(0x30005));
      assertNull(ResourceManager.getImage(-1));
      // Image 5 is held as resource (1, 5), so that pair unloads it below; the swapped pair is not
      // packed.
      assertTrue(ResourceManager.isPacked(1, 5));
      assertFalse(ResourceManager.isPacked(5, 1));

      // unloadResource reports whether anything was dropped: true once, then false, and false for
      // index -1.
      assertTrue(ResourceManager.unloadResource(1, 5));
      assertFalse("nothing left to unload", ResourceManager.unloadResource(1, 5));
      assertFalse(ResourceManager.unloadResource(1, -1));
      Image again = ResourceManager.getImage(5);
      assertNotSame("read from the jar again", image, again);
      assertEquals(image.getWidth(), again.getWidth());
      assertSame(again, ResourceManager.getImage(5));
   }

   @Test
   public void aPlainFileIsStreamedFromTheJarUntilItIsLoaded() throws Exception {
      // Before it is loaded, the level file at type 5, index 1 is read from the jar, not from a
      // memory stream.
      InputStream plain = ResourceManager.openStream(5, 1);
      assertFalse(plain instanceof ByteArrayInputStream);
      byte[] level = read(plain);
      assertEquals("LVL1", new String(level, 0, 4, "US-ASCII"));

      call(ResourceManager.class, "loadResource", 5, 1);
      InputStream cached = ResourceManager.openStream(5, 1);
      assertTrue("once loaded, read from memory", cached instanceof ByteArrayInputStream);
      assertArrayEquals(level, read(cached));
      assertTrue(ResourceManager.unloadResource(5, 1));
      assertFalse(ResourceManager.openStream(5, 1) instanceof ByteArrayInputStream);
   }

   /** The test pack /2.rpk holds "AAAA" and "BBBBB" as levels 2 and 3; /1.rpk is its directory. */
   @Test
   public void aPackedEntryIsReadFromItsOwnPlaceInThePack() throws Exception {
      Field field = ResourceManager.class.getDeclaredField("flags");
      field.setAccessible(true);
      byte[] flags = (byte[]) field.get(null);
      // With these two flags set, both entries come out of the pack. Reading entry 3 first shows
      // the reader skips entry 2's bytes, and reading entry 2 afterwards shows it starts again
      // from its own place.
      flags[169 + 2] = 64;
      flags[169 + 3] = 64;
      assertEquals("the first entry skipped", "BBBBB", new String(read(ResourceManager.getDataStream(5, 3)), "US-ASCII"));
      assertEquals("behind the stream", "AAAA", new String(read(ResourceManager.getDataStream(5, 2)), "US-ASCII"));
   }

   @Test
   public void theSavedRecordIsReadBackAndAStoreOfAnyOtherShapeIsRewritten() throws Exception {
      // The record holds two booleans, the highest level as an int, then sixteen level scores as
      // ints: 2 + 4 + 64 = 70 bytes. The scores 10 to 160 sum to 1360.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(true);
      out.writeBoolean(false);
      out.writeInt(5);
      for (int i = 1; i <= 16; ++i) {
         out.writeInt(i * 10);
      }
      byte[] record = bytes.toByteArray();
      assertEquals(70, record.length);
      RecordStore.deleteRecordStore("aqp");
      RecordStore store = RecordStore.openRecordStore("aqp", true);
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();

      assertTrue((Boolean) call(GameScreen.class, "loadSaveData"));
      assertTrue(GameMIDletAQUA.hasSave);
      assertFalse(GameScreen.soundOn);
      assertEquals(5, GameScreen.maxLevel);
      assertEquals(160, GameScreen.levelScores[15]);
      assertEquals("the total is the sum of the sixteen", 1360, GameScreen.totalScore);

      // A second record gives the store the wrong shape, and loadSaveData rebuilds it as one
      // record from memory; the changed last score proves the source.
      GameScreen.levelScores[15] = 7;
      store = RecordStore.openRecordStore("aqp", true);
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
      assertTrue("two records: the store is made again", (Boolean) call(GameScreen.class, "loadSaveData"));
      store = RecordStore.openRecordStore("aqp", false);
      assertEquals(1, store.getNumRecords());
      byte[] written = store.getRecord(1);
      store.closeRecordStore();
      // Ints are big-endian, so byte 5 is the low byte of the highest level and byte 69 the low
      // byte of the sixteenth score.
      assertEquals(70, written.length);
      assertEquals("from what the game holds", 7, written[69]);
      assertEquals(5, written[5]);
   }

   @Test
   public void onlyAFinishedLevelUnlocksAndOnlyALevelNotYetOpen() throws Exception {
      // Unlocking needs a qualifying finish on the highest open level. Index 15 is the last of the
      // sixteen levels.
      GameScreen.limitHit = false;
      GameScreen.maxLevel = 2;
      GameState.levelIndex = 2;
      GameState.qualified = false;
      assertFalse("not finished", (Boolean) call(GameScreen.class, "canUnlockNext"));
      GameState.qualified = true;
      assertTrue("the fourth level, outside the demo", (Boolean) call(GameScreen.class, "canUnlockNext"));
      GameState.levelIndex = 1;
      assertFalse("a replayed level opens nothing new", (Boolean) call(GameScreen.class, "canUnlockNext"));
      GameScreen.maxLevel = 15;
      GameState.levelIndex = 15;
      assertFalse("there is no seventeenth level", (Boolean) call(GameScreen.class, "canUnlockNext"));
   }
}
