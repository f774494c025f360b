package mmd.math;

public class MMDMath {
  public static int toPot(final int v) {
    return toPot(v, false);
  }

  public static boolean isPot(final int num) {
    return (num & num - 1) == 0;
  }

  /**
   * When roundUp is set, returns the smallest power of two not below num: 100 gives 128. Without
   * it, the largest not above: 100 gives 64, and 64 stays 64.
   */
  public static int toPot(final int num, final boolean roundUp) {
    int pot = 1;
    while (pot < num) {
      pot = pot << 1;
    }
    if (!roundUp && num < pot) {
      pot = pot >> 1;
    }
    return pot;
  }
}
