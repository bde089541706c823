/*
 * Holds a mutable two-dimensional integer vector in fixed point, with 1024 standing for 1.0. Each
 * mutator changes the vector in place and returns it, so calls can be chained. Scaling, dot
 * products and lengths shift each operand right by 5 before multiplying, which keeps products in
 * int range but drops the low 5 bits.
 */
package unnamed;

public class Vec2 {
	public int x;

	public int y;

	public Vec2() {
		this.x = this.y = 0;
	}

	public Vec2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final Vec2 zero() {
		x = 0;
		y = 0;
		return this;
	}

	public final Vec2 set(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public final Vec2 set(Vec2 src) {
		this.x = src.x;
		this.y = src.y;
		return this;
	}

	public final Vec2 add(Vec2 src) {
		this.x += src.x;
		this.y += src.y;
		return this;
	}

	public final Vec2 subtract(Vec2 src) {
		this.x -= src.x;
		this.y -= src.y;
		return this;
	}

	/**
	 * Fixed point with 1024 as 1.0, shifting each factor by 5. For x=3072, scale(2048) gives
	 * 96*64=6144. Precision below 32 is dropped.
	 */
	public final Vec2 scale(int factor) {
		int s = factor >> 5;
		this.x = (this.x >> 5) * s;
		this.y = (this.y >> 5) * s;
		return this;
	}

	public final Vec2 divide(int divisor) {
		// A divisor under 32 makes s zero and throws ArithmeticException. For x=6144, divide(2048)
		// gives 196608/64=3072.
		int s = divisor >> 5;
		this.x = (this.x << 5) / s;
		this.y = (this.y << 5) / s;
		return this;
	}

	public final boolean sameAs(Vec2 other) {
		if (this.x == other.x && this.y == other.y) {
			return true;
		}
		return false;
	}

	public String toString() {
		return "[x=" + this.x + ",y=" + this.y + "]";
	}

	public final int length() {
		return approxLength(this.x, this.y);
	}

	public final int lengthSquared() {
		// The result stays at the 1024 scale: (1024, 0) gives 32*32 = 1024.
		int x = this.x >> 5;
		int y = this.y >> 5;
		return x * x + y * y;
	}

	public final void setAddScaled(Vec2 base, Vec2 dir, int factor) {
		// Computes base + dir*factor with the same shift as scale. For dir.x=1024 and factor 2048,
		// 32*64 adds 2048.
		int s = factor >> 5;
		this.x = base.x + (dir.x >> 5) * s;
		this.y = base.y + (dir.y >> 5) * s;
	}

	public final int dot(Vec2 v) {
		// The result is at the 1024 scale, so (1024, 0) dotted with itself gives 1024.
		return (this.x >> 5) * (v.x >> 5) + (this.y >> 5) * (v.y >> 5);
	}

	public final void normalize() {
		// The result is only approximate: (2048, 0) has an approximate length of 2014, so d=62 and
		// x becomes 65536/62 = 1057. A vector whose length shifts down to 0 is left unchanged.
		int d = this.length() >> 5;
		if (d != 0) {
			this.x = (this.x << 5) / d;
			this.y = (this.y << 5) / d;
		}
	}

	public static int approxLength(int x, int y) {
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;

		int min;
		int max;

		if (x < y) {
			min = x;
			max = y;
		} else {
			min = y;
			max = x;
		}

		// Estimates the length as (1007*max + 441*min)/1024, minus 40*max/1024 when max is below
		// 16*min. For (3072, 4096) the sum is 5479424, minus 163840 gives 5315584, and rounding
		// yields 5191.
		int result = (max * 1007) + (min * 441);

		if (max < min << 4)
			result -= max * 40;

		return (result + 512) >> 10;
	}
}
