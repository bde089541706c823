package unnamed;

/**
 * What the jar holds, per ResourceManager type (indexed like ResourceManager.extensions), and a
 * flag byte per entry, type-major, that ResourceManager sets and clears at run time. Every entry is
 * a plain file "/index.ext" at the jar root; index 0 of each type is unused.
 */
final class ResourceTable {
   /**
    * Counts include the unused index 0, so type 1 holds images 1..160 in 161 slots.
    */
   static int[] counts = new int[]{0, 161, 8, 0, 0, 17, 0, 0, 0, 0, 0, 0, 0};
   static byte[] flags = new byte[161 + 8 + 17];

   static {
      // Images 1..160 load during the loading screen (4) and stay cached like pack entries (64),
      // which the code expects of the pictures it loads once and only reloads when marked loaded.
      for(int i = 1; i <= 160; ++i) {
         flags[i] = 2 | 4 | 64;
      }

      // Sounds 1..7 (.mid) and levels 1..16 (.dat) are read from the jar when needed.
      for(int i = 1; i <= 7; ++i) {
         flags[161 + i] = 2;
      }

      for(int i = 1; i <= 16; ++i) {
         // Flags are type-major: type 5 starts after 161 + 8 = 169 slots, so level n is flags[169
         // + n].
         flags[169 + i] = 2;
      }
   }
}
