/*
 * Integer trigonometry in whole degrees, with results scaled so that 1024 stands for 1.0. It uses
 * one table of 91 entries, and cos returns entry n for an angle n from 0 to 90. sin and cos fold
 * any angle from 0 to 359 onto that table and negate the result according to the quadrant. Angles
 * outside 0..359 index past the table.
 */
package unnamed;

public final class MathUtil {
	private static final int[] quarterTable;

	/**
	 * Mirrors the angle around 90, so sin(30) and sin(150) both read quarterTable[60], and angles
	 * from 180 on return the same lookup negated.
	 */
	private static int sin(int angle) {
		if (angle < 180) {
			if (angle > 90) {
				return quarterTable[angle - 90];
			} else {
				return quarterTable[90 - angle];
			}
		}

		angle -= 180;

		if (angle > 90) {
			return -quarterTable[angle - 90];
		} else {
			return -quarterTable[90 - angle];
		}
	}

	/**
	 * Same 0..359 precondition as sin.
	 */
	public static int cos(int angle) {
		// For example, cos(120) reads quarterTable[60] negated, and cos(300) folds to 120 and
		// returns quarterTable[60] positive.
		if (angle < 180) {
			if (angle > 90) {
				return -quarterTable[180 - angle];
			} else {
				return quarterTable[angle];
			}
		} else {
			angle -= 180;

			if (angle > 90) {
				return quarterTable[180 - angle];
			} else {
				return -quarterTable[angle];
			}
		}
	}

	public static void setFromAngle(Vec2 target, int angle) {
		// x comes from cos and y from sin, both scaled by 1024.
		target.set(cos(angle), sin(angle));
	}

	public static int abs(int x) {
		return x >= 0 ? x : -x;
	}

	static {
		quarterTable = new int[] {
			1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011,
			1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968,
			962, 956, 949, 943, 935, 928, 920, 912, 904, 896,
			887, 878, 868, 859, 849, 839, 828, 818, 807, 796,
			784, 773, 761, 749, 737, 724, 711, 698, 685, 672,
			658, 644, 630, 616, 602, 587, 573, 558, 543, 527,
			512, 496, 481, 465, 449, 433, 416, 400, 384, 367,
			350, 333, 316, 299, 282, 265, 248, 230, 213, 195,
			178, 160, 143, 125, 107, 89, 71, 54, 36, 18,
			0
		};
	}
}
