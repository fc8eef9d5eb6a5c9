package com.norvanex.crawlspace.plan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One level of a dungeon: its rooms, links and cells. Cells not set are ROCK. */
public final class LevelPlan {

  public final int index;
  public final Theme theme;
  public Feeling feeling = Feeling.NORMAL;
  /** Whether this level is the gallery. */
  public boolean gallery;
  public final List<Room> rooms = new ArrayList<>();
  public final List<Link> links = new ArrayList<>();
  final Map<Long, Cell> cells = new HashMap<>();
  private final Map<Long, Integer> regions = new HashMap<>();

  public LevelPlan(int index, Theme theme) {
    this.index = index;
    this.theme = theme;
  }

  static long key(int x, int z) {
    return ((long) x << 32) | (z & 0xFFFFFFFFL);
  }

  public Cell cell(int x, int z) {
    return cells.getOrDefault(key(x, z), Cell.ROCK);
  }

  public void set(int x, int z, Cell cell) {
    if (cell == Cell.ROCK) {
      cells.remove(key(x, z));
    } else {
      cells.put(key(x, z), cell);
    }
  }

  /** The id of the room that owns the cell, -1 for none. */
  public int region(int x, int z) {
    return regions.getOrDefault(key(x, z), -1);
  }

  public void setRegion(int x, int z, int id) {
    if (id < 0) {
      regions.remove(key(x, z));
    } else {
      regions.put(key(x, z), id);
    }
  }

  /** The room with this id, null for -1. */
  public Room room(int id) {
    for (Room r : rooms) {
      if (r.id == id) {
        return r;
      }
    }
    return null;
  }
}
