package unnamed;

public abstract class FixedTrig {
  private static int ONE = 8192;
  private static int TWO_PI = 51470;
  private static int PI = 25735;    // Math.PI*ONE
  private static int HALF_PI = 12867;
  private static int MILLIDEGREE = 142;
  private static final int[] SIN_COEFFS = { 62, 1360 };
  private static int[] ACOS_COEFFS = { 5461, 3276, 2340, 1820, 1489, 1254, 1212 };
  private static int[] SERIES_COEFFS = { 1365, -23, 0, -1, 0 };
  private static final int[] ASIN_COEFFS = { -154, 608, 1737, 12867 };
  private static int TINY_LIMIT = 65;

  public static int toFixed(int value) { return value >=0 ? value << 13 : -(-value << 13); }
  public static int toInt(int fixed) { return fixed >=0 ? fixed >> 13 : -(-fixed >> 13); }

  public static int parseFixed(String value) {
    boolean neg = (value.charAt(0) == '-');
    if (neg) value = value.substring(1, value.length());
    int point = value.indexOf('.');
    int i1, i2;
    String s2 = null;
    if (point < 0) {
      // No decimal point
      i1 = Integer.parseInt(value);
    } else if (point == 0) {
      // Leading decimal point
      i1 = 0;
      s2 = value.substring(1, value.length());
    } else if (point == value.length()-1) {
      // Trailing decimal point
      i1 = Integer.parseInt(value.substring(0, point));
    } else {
      // Regular fraction
      i1 = Integer.parseInt(value.substring(0, point));
      s2 = value.substring(point + 1, value.length());
    }
    if (s2 != null) {
      // Allow at most 5 decimal digits, chopping off the rest
      final int precision = 5;
      if (s2.length() > precision)
        s2 = s2.substring(0, precision);
      if (s2.length() > 0) {
        i2 = Integer.parseInt(s2);
        // Shift over to fill out 5 decimal digits
        final int digits = precision - s2.length();
        for (int i = 0; i < digits; i++)
          i2 *= 10;
      } else
        i2 = 0;
    } else
      i2 = 0;
    // Convert both parts to fixed format and reunite
    i1 = i1 << 13;
    i2 = (i2 << 13) / 100000;
    i1 += i2;
    if (neg)
      i1 = -i1;
    return i1;
  }

  public static int multiply(int val1, int val2) {
    if (val1 == 0 || val2 == 0)
      return 0;
    boolean s1 = false; boolean s2 = false;
    if (val1 < 0) {
      s1 = true;
      val1 = -val1;
    }
    if (val2 < 0) {
      s2 = true;
      val2 = -val2;
    }
    int int1 = val1 >> 13; int frac1 = val1 & ONE-1;
    int int2 = val2 >> 13; int frac2 = val2 & ONE-1;
    int product = (int1*int2 << 13) + (frac1*int2) + (int1*frac2) + ((frac1*frac2) >> 13);
    if (s1 ^ s2)
      product = -product;
    return product;
  }

  private static int divide(int val1, int val2) {
    if (val1 == 0) return 0;
    if (val2 == 0) return val1 >= 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
    boolean s1 = false; boolean s2 = false;
    if (val1 < 0) {
      s1 = true;
      val1 = -val1;
    }
    if (val2 < 0) {
      s2 = true;
      val2 = -val2;
    }
    // Move the dividend's top bit up to bit 30 and drop the divisor's trailing zero bits
    int shift1 = 0;
    while ((val1 & (1<<(30-shift1))) == 0)
      shift1++;
    int bitPos2 = 0;
    while ((val2 & (1<<bitPos2)) == 0)
      bitPos2++;
    int val; int shift = 13 - (shift1+bitPos2);
    val = (val1 << shift1) / (val2 >> bitPos2);
    if (shift > 0)
      val = val << shift;
    else
      val = val >> -shift;

    if (s1 ^ s2)
      val = -val;
    return val;
  }

  private static int sqrt(int value) {
    int val = (value + ONE) >> 1;
    for (int i = 0; i < 8; i++)
      val = (val + divide(value, val)) >> 1;
    return val;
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
    return sign*multiply(multiply(multiply(SIN_COEFFS[0], sqVal) - SIN_COEFFS[1], sqVal) + ONE, value);
  }

  public static int cos(int value) {
    return sin(HALF_PI - value);
  }

  private static int asin(int value) {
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

  public static int atan2(int val1, int val2) {
    if (val1 == 0) {
      if (val2 >= 0)
        return 0;
      else if (val2 < 0)
        return PI;
    } else if (val2 >= -TINY_LIMIT && val2 <= TINY_LIMIT) {
      if (val1 > 0)
        return HALF_PI;
      else
        return -HALF_PI;
    }
    int tangent = divide(val1, val2);
    int angle = asin(tangent < 0 ? -tangent : tangent);
    if (val2 > 0) {
      if (val1 > 0)
        return angle;
      else
        return -angle;
    } else {
      if (val1 > 0)
        return PI - angle;
      else
        return angle - PI;
    }
  }

  // degrees to radians: its callers (Particle, Enemy) pass degrees and give the result to cos, sin or a heading
  public static int toDegrees(int rads) {
    return multiply(rads, MILLIDEGREE);
  }

  public static int atan2Degrees(int val1, int val2) {
    if (val1 == 0)
      return val2 >= 0 ? 0 : 180;
    else if (val2 >= -TINY_LIMIT && val2 <= TINY_LIMIT)
      return val1 >= 0 ? 90 : -90;
    int val = toInt(multiply(asin(divide(Math.abs(val1),
                                         Math.abs(val2))), 469376));
    if (val1 > 0 && val2 < 0)
      val = 180 - val;
    if (val1 < 0)
      if (val2 > 0)
        val = -val;
      else
        val = val - 180;
    return val;
  }
}
