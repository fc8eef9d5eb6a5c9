package com.norvanex.crawlspace.plan;

/** A connection between two rooms; the router sets its doorways. */
public final class Link {

  public final Room a;
  public final Room b;
  public final LinkKind kind;
  /** Whether this link closes a loop rather than joining a new room. */
  public final boolean loop;
  public CorridorStyle style = CorridorStyle.STRAIGHT;
  public int width = 1;
  /** {x, z} of the doorway on a's edge, set by the router. */
  public int[] doorA;
  /** {x, z} of the doorway on b's edge, set by the router. */
  public int[] doorB;

  public Link(Room a, Room b, LinkKind kind, boolean loop) {
    this.a = a;
    this.b = b;
    this.kind = kind;
    this.loop = loop;
  }

  @Override
  public String toString() {
    return "link " + a.id + "-" + b.id + " " + kind + " " + style + " x" + width;
  }
}
