package com.norvanex.crawlspace.plan;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * What a level looks like: the odds of its room shapes and corridor styles, how often corridors
 * are narrow, how much ceilings vary, how often pools lie in rooms, how large rooms are, and the
 * dressing.
 *
 * @param shapeWeights weights index-paired with {@link #SHAPES}
 * @param styleWeights weights index-paired with {@link #CORRIDORS}
 * @param heightSpread how many blocks a room's clear height may vary
 */
public record Theme(String name, double[] shapeWeights, double[] styleWeights, double narrowChance,
    int heightSpread, double poolChance, double roomScale, Dressing dressing) {

  /** The lower-case names of the shapes, index-paired with the shape weights. */
  public static final List<String> SHAPES = names(Shape.values());
  /** The lower-case names of the corridor styles, index-paired with the style weights. */
  public static final List<String> CORRIDORS = names(CorridorStyle.values());

  //                                                      rect rounded circle octagon cross L cave hall
  public static final Theme CRYPT = new Theme("Crypt", new double[] {4, 1, 0, 2, 2, 1, 0, 2},
      new double[] {4, 3, 1, 0}, 0.3, 0, 0.05, 1.0, Dressing.CRYPT);
  public static final Theme SUNKEN_HALLS = new Theme("Sunken Halls", new double[] {3, 2, 1, 2, 1, 1, 0, 2},
      new double[] {2, 2, 1, 2}, 0.2, 1, 0.35, 1.1, Dressing.SUNKEN_HALLS);
  public static final Theme OLD_MINES = new Theme("Old Mines", new double[] {2, 0, 0, 0, 1, 3, 2, 3},
      new double[] {1, 3, 3, 0}, 0.6, 1, 0.05, 0.9, Dressing.OLD_MINES);
  public static final Theme CAVERNS = new Theme("Caverns", new double[] {0, 1, 2, 0, 0, 0, 6, 0},
      new double[] {0, 1, 3, 3}, 0.4, 2, 0.3, 1.2, Dressing.CAVERNS);
  public static final Theme DEEP_HALLS = new Theme("Deep Halls", new double[] {4, 1, 1, 3, 2, 1, 0, 3},
      new double[] {5, 2, 0, 1}, 0.1, 2, 0.1, 1.3, Dressing.DEEP_HALLS);

  /** One theme per dressing table. */
  public static final List<Theme> BUILT_IN = List.of(CRYPT, SUNKEN_HALLS, OLD_MINES, CAVERNS, DEEP_HALLS);

  /** The built-ins in the order a classic dungeon wears them, level 0 first. */
  public static final List<Theme> BY_DEPTH = List.of(CRYPT, OLD_MINES, SUNKEN_HALLS, CAVERNS, DEEP_HALLS);

  /** The built-in theme of that name, in any spelling, or null. */
  public static Theme builtIn(String name) {
    for (Theme t : BUILT_IN) {
      if (id(t.name).equals(id(name))) {
        return t;
      }
    }
    return null;
  }

  /** The id a theme is keyed by: lower case, spaces and dashes to underscores. */
  public static String id(String name) {
    return name.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
  }

  private static List<String> names(Enum<?>[] values) {
    return Arrays.stream(values).map(v -> v.name().toLowerCase(Locale.ROOT)).toList();
  }
}
