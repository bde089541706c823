/*
 * Starts each of the 16 levels and reads its .dat file alongside it. It compares the records after
 * the first with GameScreen.unitCount, checks the player's mass and that the level has a goal unit
 * or a qualifying score, and collects every record type used.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameState;

public class LevelFilesTest {
   @Test
   public void everyLevelLoadsWithItsGoalOrScoreAndAllUnitTypesAppear() throws Exception {
      Phone.start();
      Phone.mainMenu();
      Set<Integer> types = new HashSet<Integer>();
      for (int level = 0; level < 16; ++level) {
         assertTrue(Phone.startLevel(level));
         // Layout as read here: 8 skipped bytes, a type count, a field count per type, then
         // records, each a type byte followed by that many 16-bit fields.
         DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/" + (level + 1) + ".dat"));
         data.skipBytes(8);
         int[] fields = new int[data.readInt()];
         for (int t = 0; t < fields.length; ++t) {
            fields[t] = data.readInt();
         }
         int records = data.readInt();
         for (int r = 0; r < records; ++r) {
            int type = data.readByte();
            types.add(type);
            data.skipBytes(2 * fields[type]);
         }
         assertEquals("level " + level + ": every record after the setup is a unit", records - 1, GameScreen.unitCount);
         assertTrue(GameState.player.mass >= 1024);
         assertTrue("level " + level + ": a goal where no score qualifies",
               GameState.qualifyingScore != 0 || GameState.goalUnit != null);
      }
      // Every type from 0 to 22 but 11 and 12 must appear in some level.
      for (int type = 0; type < 23; ++type) {
         assertTrue("type " + type, types.contains(type) || type == 11 || type == 12);
      }
   }
}
