package com.norvanex.crawlspace.plan;

/** A room of a level: a shape's mask of w by h cells around a centre. */
public final class Room {

  public final int id;
  public Role role;
  public final Shape shape;
  public final int w;
  public final int h;
  /** mask[lx][lz]: whether the cell at that offset from the room's corner belongs to it. */
  final boolean[][] mask;
  public double cx;
  public double cz;
  /** Placement never moves a pinned room. */
  public boolean pinned;
  /** Features leave an open room's floor clear: no pillars, no pools. */
  public boolean open;
  private int x;
  private int z;

  public Room(int id, Role role, Shape shape, int w, int h, boolean[][] mask) {
    this.id = id;
    this.role = role;
    this.shape = shape;
    this.w = w;
    this.h = h;
    this.mask = mask;
    snap();
  }

  /** Fixes the integer position from the centre. */
  public void snap() {
    x = (int) Math.round(cx - w / 2.0);
    z = (int) Math.round(cz - h / 2.0);
  }

  public int minX() {
    return x;
  }

  public int minZ() {
    return z;
  }

  public int maxX() {
    return x + w - 1;
  }

  public int maxZ() {
    return z + h - 1;
  }

  public int centerX() {
    return x + w / 2;
  }

  public int centerZ() {
    return z + h / 2;
  }

  /** Inside the box and the mask. */
  public boolean contains(int px, int pz) {
    return px >= x && px <= maxX() && pz >= z && pz <= maxZ() && mask[px - x][pz - z];
  }
}
