package com.norvanex.crawlspace.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A sparse grid of block codes, kept by columns, and the triggers of a dungeon. Positions are
 * offsets from the site's origin. Code 0 is an unset cell; any other code packs the part, a
 * facing (0..3: north, east, south, west), the level index and, for a statue, its spelling and
 * turns.
 */
public final class Blueprint {

  /** One column of codes from y0 upwards. */
  public record Column(int x, int z, int y0, int[] codes) {
  }

  /** Part.values() once: it makes a new array on every call. */
  private static final Part[] PARTS = Part.values();

  private final Map<Long, Column> columns = new LinkedHashMap<>();
  private final List<Trigger> triggers = new ArrayList<>();
  private final Map<Long, Trigger> triggerAt = new HashMap<>();
  private final Map<Long, String> disguises = new HashMap<>();
  private final List<String> statues = new ArrayList<>();
  private final Map<String, Integer> statueIds = new HashMap<>();

  public static long key(int x, int z) {
    return ((long) x << 32) | (z & 0xFFFFFFFFL);
  }

  private static long key(int x, int y, int z) {
    return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
  }

  public static Part part(int code) {
    return PARTS[(code & 0x7F) - 1];
  }

  public static int facing(int code) {
    return (code >> 7) & 3;
  }

  /** A statue's quarter turns. */
  public static int turns(int code) {
    return (code >> 9) & 3;
  }

  public static int level(int code) {
    return (code >> 11) & 0x3F;
  }

  private static int code(Part part, int facing, int turns, int level, int statue) {
    return (part.ordinal() + 1) | (facing & 3) << 7 | (turns & 3) << 9 | (level & 0x3F) << 11 | statue << 17;
  }

  public void set(int x, int y, int z, Part part, int facing, int level) {
    put(x, y, z, code(part, facing, 0, level, 0));
  }

  /** Sets y0 to y1, both included. */
  public void fill(int x, int z, int y0, int y1, Part part, int level) {
    for (int y = y0; y <= y1; y++) set(x, y, z, part, 0, level);
  }

  /** A block given by its spelling (e.g. "minecraft:skeleton_skull[rotation=4]"), turned. */
  public void statue(int x, int y, int z, String state, int turns, int level) {
    int id = statueIds.computeIfAbsent(state, s -> {
      statues.add(s);
      return statues.size() - 1;
    });
    put(x, y, z, code(Part.STATUE, 0, turns, level, id));
  }

  /** The spelling of a statue's code. */
  public String statueOf(int code) {
    return statues.get(code >>> 17);
  }

  /** What an exit frame shows until its room is done. */
  public void disguise(int x, int y, int z, String state) {
    disguises.put(key(x, y, z), state);
  }

  public String disguiseAt(int x, int y, int z) {
    return disguises.get(key(x, y, z));
  }

  private void put(int x, int y, int z, int code) {
    long k = key(x, z);
    Column c = columns.get(k);
    if (c == null) {
      c = new Column(x, z, y, new int[1]);
    } else if (y < c.y0 || y >= c.y0 + c.codes.length) {
      int lo = Math.min(y, c.y0);
      int[] codes = new int[Math.max(y + 1, c.y0 + c.codes.length) - lo];
      System.arraycopy(c.codes, 0, codes, c.y0 - lo, c.codes.length);
      c = new Column(x, z, lo, codes);
    }
    columns.put(k, c);
    c.codes[y - c.y0] = code;
  }

  public int get(int x, int y, int z) {
    Column c = columns.get(key(x, z));
    return c == null || y < c.y0 || y >= c.y0 + c.codes.length ? 0 : c.codes[y - c.y0];
  }

  void add(Trigger t) {
    triggers.add(t);
    triggerAt.putIfAbsent(key(t.x(), t.y(), t.z()), t);
  }

  public List<Trigger> triggers() {
    return triggers;
  }

  /** The trigger at that spot, or null. */
  public Trigger triggerAt(int x, int y, int z) {
    return triggerAt.get(key(x, y, z));
  }

  public void forEachColumn(Consumer<Column> action) {
    columns.values().forEach(action);
  }
}
