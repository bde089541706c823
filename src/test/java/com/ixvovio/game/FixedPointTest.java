/*
 * Checks Vec2's and MathUtil's fixed-point arithmetic, in which 1024 is one, without booting the
 * MIDlet. Products and quotients rescale by 1024, approxLength stays within 4 percent of the true
 * length, normalize leaves very short vectors alone, and setFromAngle turns counterclockwise from
 * the x axis.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import unnamed.MathUtil;
import unnamed.Vec2;

/** The 1024-is-one arithmetic that positions, speeds and the aim are computed in. */
public class FixedPointTest {
   @Test
   public void scaleDivideAndDotWorkInThousandTwentyFourths() {
      // 3072 * 2048 / 1024 = 6144, that is 3 times 2.
      assertEquals(6144, new Vec2(3072, -2048).scale(2048).x);
      assertEquals("signs are kept", -4096, new Vec2(3072, -2048).scale(2048).y);
      // 31 is under 32, so even scaled by four it comes out 0.
      assertEquals("precision below 32 is dropped", 0, new Vec2(31, 0).scale(4096).x);
      assertEquals(3072, new Vec2(6144, 0).divide(2048).x);
      assertEquals(2048, new Vec2(1024, 1024).dot(new Vec2(1024, 1024)));
      assertEquals(0, new Vec2(1024, 0).dot(new Vec2(0, 1024)));
      // (3072² + 4096²) / 1024 = 25600.
      assertEquals("5120 squared over 1024", 25600, new Vec2(3072, 4096).lengthSquared());
      Vec2 moved = new Vec2();
      // Adds the second vector scaled by 512, one half: 1000 + 1024 = 2024 and 1000 - 512 = 488.
      moved.setAddScaled(new Vec2(1000, 1000), new Vec2(2048, -1024), 512);
      assertEquals(2024, moved.x);
      assertEquals(488, moved.y);
      try {
         new Vec2(1, 1).divide(16);
         fail("a divisor under 32 is zero");
      } catch (ArithmeticException e) {
         // as the comment on divide says
      }
   }

   @Test
   public void approxLengthStaysNearTheTrueLengthAndNormalizeKeepsTheDirection() {
      assertEquals(5, Vec2.approxLength(3, 4));
      assertEquals(5, Vec2.approxLength(-3, -4));
      // At every fifth degree, a unit vector from setFromAngle times 300 must measure 300 << 10 to
      // within 4 percent.
      for (int angle = 0; angle < 360; angle += 5) {
         Vec2 v = new Vec2();
         MathUtil.setFromAngle(v, angle);
         int length = Vec2.approxLength(v.x * 300, v.y * 300);
         assertTrue(angle + ": " + length, Math.abs(length - (300 << 10)) < (300 << 10) * 4 / 100);
      }
      Vec2 v = new Vec2(3072, 4096);
      v.normalize();
      assertEquals(1024, v.length(), 30);
      assertEquals("same direction", v.x * 4, v.y * 3, 10);
      // 20 and -10 are under 32 units; normalize leaves this vector and the zero vector as they
      // are.
      Vec2 shortOne = new Vec2(20, -10);
      shortOne.normalize();
      assertEquals("under 32 units, left as it is", 20, shortOne.x);
      shortOne.zero().normalize();
      assertEquals(0, shortOne.x);
   }

   @Test
   public void anglesFromTheAxisTurnCounterclockwiseThroughEveryQuarter() {
      // Rows give angle, x and y. The diagonals give 724, since 1024 / √2 ≈ 724.08, and 30 degrees
      // gives 887 and 512, since 1024 cos 30 ≈ 886.8.
      int[][] expected = {{0, 1024, 0}, {90, 0, 1024}, {180, -1024, 0}, {270, 0, -1024},
            {45, 724, 724}, {135, -724, 724}, {225, -724, -724}, {315, 724, -724}, {30, 887, 512}, {300, 512, -887}};
      Vec2 v = new Vec2();
      for (int[] row : expected) {
         MathUtil.setFromAngle(v, row[0]);
         assertEquals(row[0] + " x", row[1], v.x);
         assertEquals(row[0] + " y", row[2], v.y);
         assertEquals(row[0] + " cos is the x", v.x, MathUtil.cos(row[0]));
      }
      for (int angle = 0; angle < 360; ++angle) {
         MathUtil.setFromAngle(v, angle);
         long square = (long) v.x * v.x + (long) v.y * v.y;
         // x² + y² must stay within 6144 of 1024², about 0.6 percent, at every whole degree.
         assertEquals("unit length at " + angle, 1024 * 1024, square, 2 * 1024 * 3);
      }
   }
}
