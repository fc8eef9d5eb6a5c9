package com.norvanex.crawlspace.plan;

import java.util.List;

/**
 * A table of dressing: the furnishing choices for a flavour and the odds behind them. One record
 * per flavour.
 *
 * <p>Pure data; no randomness lives here.</p>
 *
 * @param flavour        {@code crypt}, {@code sunken_halls}, {@code old_mines}, {@code caverns}, {@code deep_halls}
 * @param built          Whether halls are built.
 * @param finished       Whether halls are finished.
 * @param columns        Whether pillar positions are offered at all.
 * @param cobwebs        Cobweb rate.
 * @param shelves        Shelf rate.
 * @param clutter        Weighted-by-repetition list of clutter keys.
 * @param overgrowth     Overgrowth rate.
 * @param roots          Whether roots are placed.
 * @param nicheStatues   Niche statue rate.
 * @param beams          Whether beams are placed.
 * @param timber         Whether timber is placed.
 * @param panels         Panel rate.
 * @param pillarShelves  Pillar shelf rate.
 * @param wallShelves    Wall shelf rate.
 */
public record Dressing(
    String flavour,
    boolean built,
    boolean finished,
    boolean columns,
    double cobwebs,
    double shelves,
    List<String> clutter,
    double overgrowth,
    boolean roots,
    double nicheStatues,
    boolean beams,
    boolean timber,
    double panels,
    double pillarShelves,
    double wallShelves
) {
  /** The flavours a theme selects between, in declaration order. */
  public static final List<String> FLAVOURS =
      List.of("crypt", "sunken_halls", "old_mines", "caverns", "deep_halls", "none");

  /** Known clutter piece keys. */
  public static final List<String> CLUTTER = List.of("skull", "candles", "pot", "floor_lantern", "bones",
      "cobweb", "cauldron", "moss", "barrel", "anvil", "grindstone", "stalagmite", "mushroom", "lectern");

  /** Defensive copy; a record's components are final but a caller could hand in a mutable list. */
  public Dressing {
    // Throws on a null list or a null key, since List.copyOf rejects both.
    clutter = List.copyOf(clutter);
  }

  /**
   * Arguments are positional in component order, so a swapped double silently changes a rate.
   * FLAVOURS also names none, which has no table among these constants.
   */
  static final Dressing CRYPT = new Dressing("crypt", true, true, true,
      0.40, 0.25, List.of("skull", "candles", "pot", "floor_lantern", "bones", "cobweb"),
      0.20, false, 0.50, true, false, 0.50, 0.20, 0.06);
  /**
   * No cobwebs or shelves, but the most overgrowth of the built flavours.
   */
  static final Dressing SUNKEN_HALLS = new Dressing("sunken_halls", true, true, true,
      0.00, 0.00, List.of("pot", "candles", "cauldron", "floor_lantern", "moss"),
      0.60, true, 0.00, false, false, 0.50, 0.15, 0.05);
  /**
   * barrel is listed twice, giving it weight 2 of the 7 entries.
   */
  static final Dressing OLD_MINES = new Dressing("old_mines", false, true, false,
      0.40, 0.00, List.of("barrel", "barrel", "floor_lantern", "anvil", "grindstone", "cauldron", "cobweb"),
      0.25, false, 0.00, true, true, 0.60, 0.30, 0.10);
  /**
   * Neither built, finished nor columned; mushroom weighs 2 of 5 entries.
   */
  static final Dressing CAVERNS = new Dressing("caverns", false, false, false,
      0.00, 0.00, List.of("stalagmite", "mushroom", "mushroom", "candles", "pot"),
      0.70, true, 0.00, false, false, 0.50, 0.00, 0.00);
  static final Dressing DEEP_HALLS = new Dressing("deep_halls", true, true, true,
      0.00, 0.00, List.of("skull", "candles", "floor_lantern", "cauldron", "lectern", "pot"),
      0.10, false, 0.00, false, false, 0.50, 0.20, 0.06);
}
