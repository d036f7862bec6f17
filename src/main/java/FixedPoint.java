/**
 * Signed 64-bit fixed-point arithmetic with 24 fraction bits, so a value v stands for v / 2^24 and
 * one is 1 << 24. fromInt and toInt convert to and from whole numbers, and parse and toString
 * convert to and from decimal text with eight fraction digits. multiply and divide work on
 * magnitudes and shift both operands down when needed so the intermediate value fits in 63 bits,
 * then restore the sign. sqrt, sin and cos are built on multiply and divide, and all state is
 * static and shared.
 */
public abstract class FixedPoint {

	private static int precision = 24;

	private static int digits = 8;

	public static final long one = 16777216L;

	/**
	 * Low 24 bits set, equal to one - 1; masks out the fraction part.
	 */
	private static long fractionMask = 16777215L;

	/**
	 * 10^8, matching the eight decimal digits that parse reads and toString writes.
	 */
	private static long decimalScale = 100000000L;

	private static long scaledZero = 0L;

	private static long piBits = 52707178L;

	private static long[] taylorCoefficients = new long[] {one, 45605201L, 123967790L, 336979391L, 916004956L};

	/**
	 * Used by sin and cos as the fixed-point value of pi.
	 */
	public static long pi = piBits;

	/**
	 * Rounds the magnitude by adding one half (roundHalfAway), then drops the fraction bits, so
	 * ties go away from zero: 2.5 (41943040) + 8388608 = 50331648, shifted right by 24 gives 3;
	 * -2.5 gives -3.
	 */
	public static long toInt(final long fp) {
		if (fp < 0L) {
			return -(roundHalfAway(-fp, 0) >> precision);
		} else {
			return roundHalfAway(fp, 0) >> precision;
		}
	}

	public static long fromInt(final long i) {
		return i << precision;
	}

	/**
	 * An empty string throws StringIndexOutOfBoundsException at charAt. Fraction digits past the
	 * eighth are cut, not rounded. Example "1.5": the fraction becomes "50000000", plus 1 gives
	 * 50000001, (50000001 << 24) / 10^8 = 8388608, and 16777216 + 8388608 = 25165824, which is
	 * 1.5. The sign is applied last, to the whole magnitude.
	 */
	public static long parse(final String str) {
		int start = 0;
		if (str.charAt(0) == '-') {
			start = 1;
		}
		// "-1" plus the 1 added below gives no fraction when there is no decimal point
		String scale = "-1";
		int end;
		if ((end = str.indexOf('.')) >= 0) {
			scale = str.substring(end + 1, str.length());
			while (scale.length() < digits) {
				scale = new StringBuffer().append(scale).append("0").toString();
			}
			if (scale.length() > digits) {
				scale = scale.substring(0, digits);
			}
		} else {
			end = str.length();
		}
		long base = 0;
		// Text such as "-.5" has no integer digits, so start equals end and the integer part stays
		// 0.
		if (start != end) {
			base = Long.parseLong(str.substring(start, end));
		}
		long scaledBase = Long.parseLong(scale);
		scaledBase += 1;

		long decimalPortion = (scaledBase << precision) / decimalScale;
		long fp = (base << precision) + decimalPortion;
		if (start == 1) {
			fp = -fp;
		}
		return fp;
	}

	/**
	 * Works on the magnitude and prepends "-" afterwards. The fraction bits times 10^8 stay below
	 * 2^51, so no overflow; shifting back truncates. Example 1.5: 8388608 * 10^8 >> 24 = 50000000,
	 * giving "1.50000000".
	 */
	public static String toString(final long fp) {
		boolean isNegative = false;
		long multiplied;
		String decimal;
		long decimalPortion;
		long integerPortion;
		if (fp < 0) {
			isNegative = true;
			multiplied = -fp;
		} else {
			multiplied = fp;
		}
		integerPortion = multiplied >> precision;
		decimalPortion = multiplied & fractionMask;
		decimalPortion = decimalPortion * decimalScale;
		decimal = Long.toString(decimalPortion >> precision);
		// Left-pads with zeros so a small fraction such as 5000 reads .00005000, not .5000.
		while (decimal.length() < digits) {
			decimal = new StringBuffer().append("0").append(decimal).toString();
		}
		return new StringBuffer().append(isNegative ? "-" : "").append(Long.toString(integerPortion)).append(".").append(decimal)
				.toString();
	}

	private static long max(final long a, final long b) {
		if (a < b) {
			return b;
		}
		return a;
	}

	/**
	 * divide(5 << 24, 10 << 24) takes divide's whole-denominator path, (5 << 24) / 10 = 8388608,
	 * which is one half; it is subtracted for negative input.
	 */
	private static long roundHalfAway(final long bits, final int digits) {
		final long p_5 = 5;
		final long p_10 = 10;
		long correction = p_5 << precision;
		correction = divide(correction, p_10 << precision);

		if (bits < 0) {
			correction = -correction;
		}
		return bits + correction;
	}

	/**
	 * If either operand has no fraction bits, it is turned into a whole number and a plain long
	 * product is returned.
	 */
	public static long multiply(final long a, final long b) {
		boolean isNegative = false;
		int n = precision;
		long fpHalf = fractionMask;
		if ((a & fpHalf) == 0) {
			final long z = a >> n;
			return z * b;
		}
		if ((b & fpHalf) == 0) {
			final long z = b >> n;
			return a * z;
		}
		if (a < 0 && b > 0 || a > 0 && b < 0) {
			isNegative = true;
		}

		long a2 = a;
		long b2 = b;
		if (a2 < 0) {
			a2 = -a2;
		}
		if (b2 < 0) {
			b2 = -b2;
		}
		while (max(a2, b2) >= 1L << ((8 * 8 - 1) - n)) {
			// reduce the fixed-pointedness of both numbers until the
			// product will fit into 63 bits.
			a2 >>= 1;
			b2 >>= 1;
			fpHalf >>= 1;
			n--;
		}
		// The product is split into whole and fraction parts. Example 1.5 * 1.5 at n = 24:
		// 16777216 + 4194304 + 8388608 + 8388608 = 37748736, which is 2.25.
		long ahigh = a2 >> n;
		long alow = a2 & fpHalf;
		long blow = b2 & fpHalf;
		long bhigh = b2 >> n;
		long product =
				((ahigh * bhigh) << n) + (alow * blow >> n) + ((a2 & ~fpHalf) * blow >> n) + (alow * (b2 & ~fpHalf) >> n);
		// Shifts back up by the number of bits dropped in the loop. Those low bits are lost, so
		// large operands lose precision.
		product <<= (FixedPoint.precision - n);
		// A negative result here means the shift carried into the sign bit.
		if (product < 0) {
			throw new ArithmeticException("Overflow");
		}
		if (isNegative)
			return -product;
		return product;
	}

	/**
	 * A zero denominator takes the whole-number path and throws ArithmeticException from the long
	 * division.
	 */
	public static long divide(final long numerator, final long denominator) {
		boolean isNegative = false;
		int n = precision;
		if (denominator == one) {
			return numerator;
		}
		if ((denominator & fractionMask) == 0) {
			return numerator / (denominator >> n);
		}
		if (numerator < 0 && denominator > 0 || numerator > 0 && denominator < 0) {
			isNegative = true;
		}
		long a = numerator;
		long b = denominator;
		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}
		while (max(a, b) >= 1L << ((8 * 8 - 1) - n)) {
			// reduce the fixed-pointedness of both numbers until the numerator
			// will fit into 63 bits.
			a >>= 1;
			b >>= 1;
			n--;
		}
		// Pre-shifting the numerator by n keeps the quotient in fixed-point form. Example 1 / 0.5:
		// (2^24 << 24) / 2^23 = 2^25, which is 2.0.
		long result = (a << n) / b << (FixedPoint.precision - n);
		if (isNegative)
			return -result;
		return result;
	}

	/**
	 * Zero returns before the loop, so the first division is never by a zero guess. Always runs 24
	 * Newton steps: for x = 4 the guess 2.5 becomes (2.5 + 1.6) / 2 = 2.05 and then approaches 2.
	 */
	public static long sqrt(final long x) {
		final int max = 24;

		if (x < 0) {
			throw new ArithmeticException("Bad Input");
		}
		if (x == 0) {
			return 0;
		}

		// guess, then refine with Newton iterations
		long current = (x + one) >> 1;
		for (int i = 0; i < max; i++) {
			current = (current + divide(x, current)) >> 1;
		}

		if (current < 0) {
			// happens when overflowed
			throw new ArithmeticException("Overflow");
		}
		return current;
	}

	/**
	 * Sine of an angle given in radians. The angle is converted to degrees, folded into
	 * [-90, 90], scaled to [-1, 1] and fed to an odd polynomial.
	 */
	public static long sin(final long a) {
		// Multiplying by 180/pi turns radians into fixed-point degrees.
		long position = multiply(a, divide(180L << precision, pi));
		long positionMax;
		// Java's % keeps the dividend's sign, so a negative remainder is lifted into [0, 360): -30
		// becomes 330.
		if ((positionMax = position % (360L << precision)) < 0) {
			positionMax = (360L << precision) + positionMax;
		}
		long folded = positionMax;
		// Angles in [90, 270) are mirrored about 180, so 120 becomes 60 and 250 becomes -70.
		if (positionMax >= 90L << precision && positionMax < 270L << precision) {
			folded = (180L << precision) - positionMax;
			// Dividing a fixed value by the plain int 90 maps degrees in [-90, 90] onto [-1, 1] in
			// fixed point.
			long scaled = folded / 90L;
			long squared = multiply(scaled, scaled);
			return multiply(multiply(multiply(multiply(-73190L, squared) + 1333581L, squared) - 10836755L, squared) + 26353564L, scaled);
		}
		if (positionMax >= 270L << precision && positionMax < 360L << precision) {
			// Angles in [270, 360) are shifted down by one turn, so 330 becomes -30.
			folded = -((360L << precision) - positionMax);
		}
		long scaled = folded / 90L;
		long squared = multiply(scaled, scaled);
		return multiply(multiply(multiply(multiply(-73190L, squared) + 1333581L, squared) - 10836755L, squared) + 26353564L, scaled);
	}

	/**
	 * Uses cos(a) = sin(pi/2 - a). Halving the raw pi keeps it in fixed-point scale.
	 */
	public static long cos(final long a) {
		return sin((pi / 2) - (a));
	}
}
