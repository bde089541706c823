/*
 * Loads game resources by type and index, either from single files in the JAR or from slices of
 * packed .rpk files, into a per-type cache, keeping one flags byte per entry at offsetsStart[type]
 * + index. initialize must run first to size the cache and offset tables from ResourceTable.
 * runLoader, which ImageLoadTask.run calls, checks the "rm" record store and then preloads flagged
 * entries, reporting progress and pausing while setBusy(true) is in force. The getters load
 * entries on demand, and unloadResource clears an entry so that the next request reads it again.
 */
package unnamed;

import com.ixvovio.game.GameMIDletAQUA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class ResourceManager {
   public static final String[] extensions;
   private static Object[][] cache;
   private static int[] counts;
   private static byte[] flags;
   private static int[][] offsets;
   private static byte[][] packIds;
   private static InputStream currentStream;
   private static DataInputStream currentData;
   private static int openPackId;
   private static int packPosition;
   private static int[] offsetsStart;
   private static int loadedCount;
   private static Object lock;
   private static boolean busy;
   private static GameMIDletAQUA midlet;
   private static SaveRecord config;
   private static Class ownerClass;

   /**
    * offsetsStart holds the running total of earlier counts from type 1 on, and slot 0 holds the
    * grand total; e.g. counts {0, 3, 5} give offsetsStart {8, 0, 3}. Types with no entries get no
    * cache array.
    */
   public static void initialize(GameMIDletAQUA owner, SaveRecord record) {
      midlet = owner;
      config = record;
      ownerClass = owner.getClass();
      counts = ResourceTable.counts;
      flags = ResourceTable.flags;
      int length;
      cache = new Object[length = counts.length][];
      offsetsStart = new int[length];
      int total = 0;

      for(int type = 1; type < length; ++type) {
         int typeCount;
         if ((typeCount = counts[type]) > 0) {
            cache[type] = new Object[typeCount];
         }

         offsetsStart[type] = total;
         total += typeCount;
      }

      offsetsStart[0] = total;
   }

   /**
    * Returns 0 when the "rm" store opens or can be created, 3 when creating it fails (a partly
    * opened store is then closed and deleted), and 7 on any other exception; the finally block
    * closes whatever was opened.
    */
   private static int checkRecordStore() {
      boolean missing = false;
      RecordStore store = null;

      try {
         try {
            store = RecordStore.openRecordStore("rm", false);
         } catch (RecordStoreException e) {
            missing = true;
         }

         if (!missing) {
            return 0;
         }

         try {
            store = RecordStore.openRecordStore("rm", true);
            return 0;
         } catch (RecordStoreException e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
                  RecordStore.deleteRecordStore("rm");
               } catch (Exception e1) {
                  e1.printStackTrace();
               }
            }
         }

         return 3;
      } catch (Exception e) {
         return 7;
      } finally {
         closeQuietly(store);
      }
   }

   private static int loadAll() throws IOException, RecordStoreException {
      try {
         int base = 0;
         int length = counts.length;

         // base walks the flags array in step with offsetsStart, one type after another.
         for(int type = 1; type < length; ++type) {
            int typeCount;
            if ((typeCount = counts[type]) >= 1) {
               for(int index = 0; index < typeCount; ++index) {
                  waitNotBusy();
                  byte flag;
                  // Entries with a zero flag or with bit 8 (already loaded) set are only counted;
                  // the rest also report progress against the total in offsetsStart[0] and yield
                  // to other threads.
                  if ((flag = flags[base + index]) != 0 && (flag & 8) == 0) {
                     // Only entries flagged with 4 are loaded up front.
                     if ((flag & 4) != 0) {
                        // Bit 2 marks an entry kept as its own file, and bit 64 an entry inside a
                        // pack.
                        if ((flag & 2) != 0) {
                           loadResource(type, index);
                        } else if ((flag & 64) != 0) {
                           loadPackedResource(type, index);
                        }
                     }

                     ++loadedCount;
                     GameMIDletAQUA.setLoadingProgress(loadedCount, offsetsStart[0]);
                     Thread.yield();
                  } else {
                     ++loadedCount;
                  }
               }

               base += typeCount;
            }
         }
      } finally {
         // The pack stream and offset tables are released even when a load throws.
         closeStreams();
      }

      return 0;
   }

   private static void waitNotBusy() {
      while(true) {
         // The lock is held only for the check, so setBusy is not blocked by the 100 ms sleep.
         synchronized(lock) {
            if (!busy) {
               return;
            }
         }

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }
   }

   private static void closeStreams() {
      try {
         if (currentStream != null) {
            currentStream.close();
         }
      } catch (Exception e) {
      }

      currentStream = null;
      currentData = null;
      // Dropping offsets makes the next packed load read the /1.rpk index again.
      offsets = null;
      packIds = null;
   }

   public static Image getImage(int id) {
      if (id == -1) {
         return null;
      } else {
         // Only the low 16 bits are the index; e.g. 65541 gives index 5.
         return loadImage(id & 65535);
      }
   }

   private static Image loadImage(int index) {
      if (index == -1) {
         return null;
      } else {
         // A cache miss loads the entry; if that fails, loadResource swallows the error and the
         // slot stays null, so null is returned.
         if (cache[1][index] == null) {
            loadResource(1, index);
         }

         return (Image)cache[1][index];
      }
   }

   private static byte[] getBytes(int type, int index) {
      if (cache[type][index] == null) {
         loadResource(type, index);
      }

      return (byte[])cache[type][index];
   }

   public static DataInputStream getDataStream(int type, int index) {
      InputStream stream = openStream(type, index);
      return new DataInputStream(stream);
   }

   public static InputStream openStream(int type, int index) {
      InputStream stream;
      byte flag = flags[offsetsStart[type] + index];
      // A separate file not yet loaded is streamed straight from the JAR without caching; any
      // other entry is fetched through getBytes, loading it into the cache first if needed, and
      // wrapped in a byte stream.
      if ((flag & 8) == 0 && (flag & 2) != 0) {
         stream = ownerClass.getResourceAsStream((new StringBuffer()).append("/").append(index).append(extensions[type]).toString());
      } else {
         stream = new ByteArrayInputStream(getBytes(type, index));
      }

      return stream;
   }

   private static void readOffsets() throws IOException {
      // The index lists, for each type from 1, an entry count followed by that many (int offset,
      // byte pack id) pairs, stored from slot 1 so that slot 0 of each row stays zero.
      InputStream input = ownerClass.getResourceAsStream("/1.rpk");
      DataInputStream data = new DataInputStream(input);
      offsets = new int[counts.length][];
      packIds = new byte[counts.length][];

      for(int type = 1; type < counts.length; ++type) {
         int entries = data.readInt();
         offsets[type] = new int[entries + 1];
         packIds[type] = new byte[entries + 1];

         for(int i = 1; i <= entries; ++i) {
            offsets[type][i] = data.readInt();
            packIds[type][i] = data.readByte();
         }
      }

      data.close();
   }

   private static void loadPackedResource(int type, int index) {
      try {
         int base = offsetsStart[type];
         byte flag;
         if (((flag = flags[base + index]) & 8) == 0) {
            if ((flag & 64) != 0) {
               if (offsets == null) {
                  readOffsets();
               }

               // Entry index spans from offsets[index] to offsets[index + 1].
               int start = offsets[type][index];
               int end = offsets[type][index + 1];
               // An entry with a negative start begins its pack; any other starts at its offset.
               int position = start < 0 ? 0 : start;
               // The open pack stream is reused for entries further on in the same pack; an entry
               // behind the stream's position opens the pack again.
               if (currentStream == null || openPackId != packIds[type][index] || packPosition > position) {
                  if (currentStream != null) {
                     currentStream.close();
                     currentStream = null;
                  }

                  currentStream = ownerClass.getResourceAsStream((new StringBuffer()).append("/").append(packIds[type][index]).append(".rpk").toString());
                  currentData = new DataInputStream(currentStream);
                  packPosition = 0;
               }

               // Skips forward from where the stream stands to the entry's start.
               currentData.skipBytes(position - packPosition);
               openPackId = packIds[type][index];
               int length;
               // E.g. start 100, end 250 read 150 bytes at 100; start -50, end 80 read 80 bytes at
               // 0; a negative end such as -40 reads 40 bytes.
               byte[] data = new byte[length = end < 0 ? -end : (start < 0 ? end : end - start)];
               currentData.readFully(data, 0, length);
               // Records the stream position so the next entry in this pack can skip on from here.
               packPosition = position + length;
               int originalType = type;
               // Flag 32 keeps the entry as raw bytes.
               if ((flag & 32) != 0) {
                  type = 0;
               }

               Object[] target;
               Object value;
               // Type 1 becomes an Image; any other type, or a raw-bytes entry, is stored as the
               // byte array under its original type.
               switch(type) {
                  case 1:
                     target = cache[type];
                     value = Image.createImage(data, 0, length);
                     break;
                  default:
                     target = cache[originalType];
                     value = data;
               }

               target[index] = value;
            }

            // Bit 8 is set even when bit 64 is clear, so later calls return early until
            // unloadResource clears it.
            flags[base + index] = (byte)(flag | 8);
         }
      } catch (Exception e) {
         // Failures are rethrown unchecked; loadAll lets them pass up to runLoader, while
         // loadResource swallows them.
         throw new RuntimeException();
      }
   }

   private static void loadResource(int type, int index) {
      try {
         int base = offsetsStart[type];
         byte flag;
         if (((flag = flags[base + index]) & 8) == 0) {
            if ((flag & 2) != 0) {
               StringBuffer path;
               (path = new StringBuffer(8)).append("/");
               // The path is "/" plus the index plus the type's extension, e.g. "/12.png" for
               // image 12.
               path.append(index);
               path.append(extensions[type]);
               int originalType = type;
               // Flag 32 keeps the entry as raw bytes.
               if ((flag & 32) != 0) {
                  type = 0;
               }

               Object[] target;
               Object value;
               switch(type) {
                  case 1:
                     target = cache[1];
                     value = Image.createImage(path.toString());
                     break;
                  default:
                     target = cache[originalType];
                     value = readFully(path.toString());
               }

               target[index] = value;
            } else if ((flag & 64) != 0) {
               loadPackedResource(type, index);
            }

            // When loading throws, the catch skips this line, so bit 8 stays clear and a later
            // request tries again.
            flags[base + index] = (byte)(flag | 8);
         }
      } catch (Exception e) {
      }
   }

   private static byte[] readFully(String path) throws IOException {
      // Reads in 5120-byte chunks until read returns no more bytes, collecting them in memory.
      byte[] buffer = new byte[5120];
      InputStream input = ownerClass.getResourceAsStream(path);
      DataInputStream data = new DataInputStream(input);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      int length = buffer.length;

      int read;
      while ((read = data.read(buffer, 0, length)) > 0) {
         output.write(buffer, 0, read);
      }

      input.close();
      return output.toByteArray();
   }

   /**
    * Returns true only when a cached value was dropped.
    */
   public static boolean unloadResource(int type, int index) {
      if (index == -1) {
         return false;
      } else if (cache[type][index] != null) {
         int base = offsetsStart[type];
         cache[type][index] = null;
         // & -9 clears bit 8 alone; e.g. 78 becomes 70.
         flags[base + index] = (byte)(flags[base + index] & -9);
         return true;
      } else {
         return false;
      }
   }

   public static boolean isPacked(int type, int index) {
      return (flags[offsetsStart[type] + index] & 64) != 0;
   }

   private static void closeQuietly(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   public static void runLoader() {
      try {
         // Any result but 1 runs the preload.
         switch(checkRecordStore()) {
         case 1:
            break;
         default:
            loadAll();
         }

         GameMIDletAQUA.onLoadingFinished();
         return;
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreException e) {
      } catch (Throwable e) {
      }

      // Caught failures are swallowed and the finish callback still runs.
      GameMIDletAQUA.onLoadingFinished();
   }

   public static void setBusy(boolean value) {
      // Shares lock with waitNotBusy, which reads busy under the same monitor.
      synchronized(lock) {
         busy = value;
      }
   }

   static {
      // Indexed by resource type; types 2, 9 and 10 line up with the MIME types SoundPlayer uses.
      extensions = new String[]{null, ".png", ".mid", null, null, ".dat", ".plt", ".gtf", ".mmf", ".mp3", ".wav", ".qcp", ".ott"};
      offsets = null;
      packIds = null;
      // openPackId only counts while currentStream is open, and that starts null.
      openPackId = 2;
      loadedCount = 0;
      lock = new Object();
      busy = false;
      config = null;
   }
}
