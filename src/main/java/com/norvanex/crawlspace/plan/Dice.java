package com.norvanex.crawlspace.plan;

import java.util.SplittableRandom;

/** A deterministic source of draws: the same arguments always give the same draws. */
public final class Dice {

  private final SplittableRandom random;

  private Dice(long seed) {
    this.random = new SplittableRandom(seed);
  }

  /** Dice for one level of a dungeon, kept apart from other uses by the salt. */
  public static Dice of(long seed, int level, long salt) {
    return new Dice(mix(mix(seed, level), salt));
  }

  /** Dice for one thing (a room, a link...) of a level, kept apart from other uses by the salt. */
  public static Dice of(long seed, int level, long a, long salt) {
    return new Dice(mix(mix(mix(seed, level), a), salt));
  }

  private static long mix(long h, long v) {
    h ^= v + 0x9E3779B97F4A7C15L + (h << 6) + (h >>> 2);
    h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
    h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
    return h ^ (h >>> 31);
  }

  /** True with the given odds (0 never, 1 always). */
  public boolean chance(double p) {
    return random.nextDouble() < p;
  }

  /** A draw in 0 (inclusive) to bound (exclusive). */
  public int nextInt(int bound) {
    return random.nextInt(bound);
  }

  public long nextLong() {
    return random.nextLong();
  }

  /** An index drawn by weight; with no positive weight, index 0. */
  public int weighted(double[] weights) {
    double total = 0;
    for (double w : weights) {
      total += Math.max(0, w);
    }
    if (total <= 0) {
      return 0;
    }
    double roll = random.nextDouble() * total;
    for (int i = 0; i < weights.length; i++) {
      roll -= Math.max(0, weights[i]);
      if (roll < 0 && weights[i] > 0) {
        return i;
      }
    }
    for (int i = weights.length - 1; i >= 0; i--) {
      if (weights[i] > 0) {
        return i;
      }
    }
    return 0;
  }
}
