package unnamed;

/**
 * Fixed-point math with 13 fraction bits: ONE = 8192 stands for 1.0, so PI 25735 is about 3.1416 ×
 * 8192.
 */
public abstract class FixedTrig {
  private static int ONE = 8192;
  private static int TWO_PI = 51470;
  private static int PI = 25735;    // Math.PI*ONE
  private static int HALF_PI = 12867;
  private static int RADIANS_PER_DEGREE = 142;
  private static final int[] SIN_COEFFS = { 62, 1360 };
  private static int[] ACOS_COEFFS = { 5461, 3276, 2340, 1820, 1489, 1254, 1212 };
  private static int[] SERIES_COEFFS = { 1365, -23, 0, -1, 0 };
  private static final int[] ASIN_COEFFS = { -154, 608, 1737, 12867 };
  private static int TINY_LIMIT = 65;

  public static int toFixed(int value) { return value >=0 ? value << 13 : -(-value << 13); }
  /**
   * Shifts the magnitude so negatives truncate toward zero: toInt(-1) is 0, where -1 >> 13 would
   * give -1.
   */
  public static int toInt(int fixed) { return fixed >=0 ? fixed >> 13 : -(-fixed >> 13); }

  /**
   * Takes an optional '-', digits and at most five decimals: "-1.5" gives -(8192 + 4096) = -12288.
   * An empty string throws, and integer parts of 262144 or more overflow the shift.
   */
  public static int parseFixed(String value) {
    boolean neg = (value.charAt(0) == '-');
    if (neg) value = value.substring(1, value.length());
    int point = value.indexOf('.');
    int intPart, fracPart;
    String fraction = null;
    if (point < 0) {
      // No decimal point
      intPart = Integer.parseInt(value);
    } else if (point == 0) {
      // Leading decimal point
      intPart = 0;
      fraction = value.substring(1, value.length());
    } else if (point == value.length()-1) {
      // Trailing decimal point
      intPart = Integer.parseInt(value.substring(0, point));
    } else {
      // Regular fraction
      intPart = Integer.parseInt(value.substring(0, point));
      fraction = value.substring(point + 1, value.length());
    }
    if (fraction != null) {
      // Allow at most 5 decimal digits, chopping off the rest
      final int precision = 5;
      if (fraction.length() > precision)
        fraction = fraction.substring(0, precision);
      if (fraction.length() > 0) {
        fracPart = Integer.parseInt(fraction);
        // Shift over to fill out 5 decimal digits
        final int digits = precision - fraction.length();
        for (int i = 0; i < digits; i++)
          fracPart *= 10;
      } else
        fracPart = 0;
    } else
      fracPart = 0;
    // Convert both parts to fixed format and reunite
    intPart = intPart << 13;
    fracPart = (fracPart << 13) / 100000;
    intPart += fracPart;
    if (neg)
      intPart = -intPart;
    return intPart;
  }

  public static int multiply(int a, int b) {
    if (a == 0 || b == 0)
      return 0;
    boolean negA = false; boolean negB = false;
    if (a < 0) {
      negA = true;
      a = -a;
    }
    if (b < 0) {
      negB = true;
      b = -b;
    }
    int int1 = a >> 13; int frac1 = a & ONE-1;
    int int2 = b >> 13; int frac2 = b & ONE-1;
    // Splitting into integer and 13-bit fraction parts keeps each partial product inside int: 1.5
    // × 2.0 gives (2 << 13) + 4096 × 2 = 24576, i.e. 3.0.
    int product = (int1*int2 << 13) + (frac1*int2) + (int1*frac2) + ((frac1*frac2) >> 13);
    if (negA ^ negB)
      product = -product;
    return product;
  }

  private static int divide(int dividend, int divisor) {
    if (dividend == 0) return 0;
    if (divisor == 0) return dividend >= 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
    boolean negDividend = false; boolean negDivisor = false;
    if (dividend < 0) {
      negDividend = true;
      dividend = -dividend;
    }
    if (divisor < 0) {
      negDivisor = true;
      divisor = -divisor;
    }
    // Move the dividend's top bit up to bit 30 and drop the divisor's trailing zero bits
    int shift1 = 0;
    while ((dividend & (1<<(30-shift1))) == 0)
      shift1++;
    int bitPos2 = 0;
    while ((divisor & (1<<bitPos2)) == 0)
      bitPos2++;
    // Example 1.0 / 2.0: shift1 is 17, bitPos2 is 14, 2^30 / 1 shifted right by 18 gives 4096,
    // i.e. 0.5.
    int quotient; int shift = 13 - (shift1+bitPos2);
    quotient = (dividend << shift1) / (divisor >> bitPos2);
    if (shift > 0)
      quotient = quotient << shift;
    else
      quotient = quotient >> -shift;

    if (negDividend ^ negDivisor)
      quotient = -quotient;
    return quotient;
  }

  private static int sqrt(int value) {
    // Newton's method with a fixed eight steps from the guess (value + 1.0) / 2; for 4.0 it starts
    // at 2.5.
    int root = (value + ONE) >> 1;
    for (int i = 0; i < 8; i++)
      root = (root + divide(value, root)) >> 1;
    return root;
  }

  public static int sin(int value) {
    int sign = 1;
    if ((value = value % TWO_PI) < 0)
      value += TWO_PI;
    if (value > HALF_PI && value <= PI) {
      value = PI - value;
    } else if (value > PI && value <= PI+HALF_PI) {
      value = value - PI;
      sign = -1;
    } else if (value > PI+HALF_PI) {
      value = TWO_PI - value;
      sign = -1;
    }

    int sqVal = multiply(value, value);
    // Odd polynomial on the folded angle; 1360/8192 and 62/8192 sit near the 1/6 and 1/120 Taylor
    // terms.
    return sign*multiply(multiply(multiply(SIN_COEFFS[0], sqVal) - SIN_COEFFS[1], sqVal) + ONE, value);
  }

  public static int cos(int value) {
    return sin(HALF_PI - value);
  }

  private static int atan(int value) {
    value = divide(value, sqrt(ONE + multiply(value, value)));
    boolean sign = false;
    if (value < 0) {
      sign = true;
      value = -value;
    }
    value = HALF_PI - multiply(sqrt(ONE - value),
      multiply(multiply(multiply(ASIN_COEFFS[0], value) + ASIN_COEFFS[1], value) -
        ASIN_COEFFS[2], value) + ASIN_COEFFS[3]);
    if (sign)
      value = -value;
    return value;
  }

  public static int atan2(int y, int x) {
    // y = 0 returns 0 or PI; |x| up to 65 (under 0.008) counts as zero and returns plus or minus
    // HALF_PI, so the tangent is never taken over a near-zero x.
    if (y == 0) {
      if (x >= 0)
        return 0;
      else if (x < 0)
        return PI;
    } else if (x >= -TINY_LIMIT && x <= TINY_LIMIT) {
      if (y > 0)
        return HALF_PI;
      else
        return -HALF_PI;
    }
    int tangent = divide(y, x);
    int angle = atan(tangent < 0 ? -tangent : tangent);
    if (x > 0) {
      if (y > 0)
        return angle;
      else
        return -angle;
    } else {
      if (y > 0)
        return PI - angle;
      else
        return angle - PI;
    }
  }

  // degrees to radians: its callers (Particle, Enemy) pass degrees and give the result to cos, sin or a heading
  public static int toRadians(int degrees) {
    return multiply(degrees, RADIANS_PER_DEGREE);
  }

  public static int atan2Degrees(int y, int x) {
    if (y == 0)
      return x >= 0 ? 0 : 180;
    else if (x >= -TINY_LIMIT && x <= TINY_LIMIT)
      return y >= 0 ? 90 : -90;
    // 469376 / 8192 is about 57.3, degrees per radian; the quadrant fixes the sign afterwards.
    int degrees = toInt(multiply(atan(divide(Math.abs(y),
                                         Math.abs(x))), 469376));
    if (y > 0 && x < 0)
      degrees = 180 - degrees;
    if (y < 0)
      if (x > 0)
        degrees = -degrees;
      else
        degrees = degrees - 180;
    return degrees;
  }
}
