/*
 * Reduces the next int of one lazily created, time-seeded Random modulo bound after taking its
 * absolute value.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {
   private static Random random = null;

   public static int nextBounded(int bound) {
      if (random == null) {
         random = new Random(System.currentTimeMillis());
      }

      return Math.abs(random.nextInt()) % bound;
   }
}
