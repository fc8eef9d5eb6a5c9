package com.norvanex.crawlspace.plan;

/** What one cell of a level plan holds. ROCK is the default, also outside the plan. */
public enum Cell {
  ROCK, FLOOR, WALL, PILLAR, POOL, DOOR, SECRET_DOOR, STAIR_UP, STAIR_DOWN;

  /** The two kinds of door. */
  public boolean isDoor() {
    return this == DOOR || this == SECRET_DOOR;
  }

  /** Whether a player can stand on it: floor, doors and stairs. */
  public boolean isWalkable() {
    return this == FLOOR || isDoor() || this == STAIR_UP || this == STAIR_DOWN;
  }
}
