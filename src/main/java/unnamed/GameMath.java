package unnamed;

import java.util.Random;

public final class GameMath {

  public static Random random;

  public static int nextRandom(int noBigger) {
    int i = random.nextInt();

    if(i < 0)
      i = -i;

    if(noBigger > 0)
      i %= noBigger;

    return i;
  }

  private static int[] sineTable;
  private static int mask;
  private static int quarter;

  // Fill a 512-entry fixed-point (4096 = 1.0) table covering one full cycle
  public static boolean buildSineTable() {
    sineTable = null;
    sineTable = new int[512];
    mask = 511;
    quarter = 128;
    final int half = 128 << 1;
    // A quarter turn in 4096 units is about 6434, so each of the 128 steps is 12867 / 256 = 50.
    final int step = 12867/half;
    for(int i = 0; i < quarter; i++) {
      // Series: 1 - x^2/2! + x^4/4!
      // (cos x, the sine of the quarter turn less x)
      long x = (long) i*step;
      sineTable[quarter-i] = (int) (0x1000 - (x*x) / (2L*0x1000) + (x*x) / 0x1000 * x / 0x1000 * x / (24L*0x1000));
    }
    // Index 0 is never written and stays 0, the sine of zero; index 128 holds 4096.
    for(int i = 0; i < quarter; i++) {
      sineTable[quarter+i] = sineTable[quarter-i];
      sineTable[half+i] = -sineTable[i];
      sineTable[half+quarter+i] = -sineTable[quarter-i];
    }
    return true;
  }

  public static void clearTable() {
    sineTable = null;
  }

  public static int sine(final int argument) {
    // The mask wraps any int, negatives included, into 0..511.
    return sineTable[argument & mask];
  }

  public static int cosine(final int argument) {
    return sineTable[(argument + quarter) & mask];
  }

  public static boolean intersects(short[] b0, short[] b1) {
    if(b0[0] < b1[2] && b0[2] > b1[0] && b0[1] < b1[3] && b0[3] > b1[1])
      return true;
    else
      return false;
  }

}
