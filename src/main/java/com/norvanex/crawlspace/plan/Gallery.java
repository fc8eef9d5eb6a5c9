package com.norvanex.crawlspace.plan;

import java.util.Arrays;
import java.util.List;

/**
 * The showroom: an entry hall with rectangular rooms set alternately on either side of it, each
 * joined to the hall by a straight open corridor.
 */
public final class Gallery {

  /**
   * Covers only the high 32 bits; the low word carries the caller's value.
   */
  private static final long MASK = 0xFFFFFFFFL << 32;
  private static final long TAG = 0x6A11_E4A1_0000_0000L;

  private Gallery() {
  }

  /** Tags the low 32 bits of a value as a gallery seed. */
  public static long seed(long fromWord) {
    // Only the low 32 bits of the input survive, so inputs that differ only in the high word give
    // the same seed.
    return TAG | (fromWord & 0xFFFFFFFFL);
  }

  /** Whether this seed carries the gallery tag. */
  public static boolean on(long seed) {
    // True for any seed whose high word equals TAG, whatever its low word.
    return (seed & MASK) == TAG;
  }

  /** Rooms per job. */
  public static final int[] JOBS = {2, 2, 2, 2, 2};

  /** How many rooms the gallery holds. */
  public static int rooms() {
    int n = 0;
    for (int j : JOBS) {
      n += j;
    }
    return n;
  }

  /** Decode a room index back to {job, replicate}. */
  public static int[] job(int k) {
    // With five jobs of 2, k=5 gives {2, 1}. An index at or past rooms() throws.
    for (int t = 0; t < JOBS.length; t++) {
      if (k < JOBS[t]) {
        return new int[] {t, k};
      }
      k -= JOBS[t];
    }
    throw new IllegalArgumentException("no room " + k);
  }

  private static final int ROOM = 15;
  private static final int PITCH = 20;

  /** Width of the entry hall. */
  private static final int HALL = 7;

  private static final int OFF = 5;

  /** Assemble the gallery. */
  static DungeonPlan plan(long seed) {
    Dice dice = Dice.of(seed, 0, 0x6A11);
    LevelPlan level = new LevelPlan(0, Theme.CRYPT);
    level.gallery = true;

    int n = rooms();
    int pairs = (n + 1) / 2;
    // Ten rooms give five pairs and a hall 5*20+6 = 106 long. An odd count rounds up so the last
    // room still gets a slot.
    int length = pairs * PITCH + 6;
    Room hall = rect(0, Role.ENTRY, length, HALL);
    hall.cx = 0;
    hall.cz = 0;
    hall.pinned = true;
    level.rooms.add(hall);

    // Rooms alternate sides of the hall, one pair per pitch.
    double first = -(pairs - 1) * PITCH / 2.0;
    for (int k = 0; k < n; k++) {
      Room r = rect(level.rooms.size(), Role.OBJECTIVE, ROOM, ROOM);
      r.open = true;
      // Even k goes to negative z and odd k to positive, so each pair shares one x.
      int side = (k % 2 == 0) ? -1 : 1;
      // Five pairs give centres -40, -20, 0, 20, 40, symmetric about the pinned hall.
      r.cx = first + (k / 2) * PITCH;
      r.cz = side * 16;
      level.rooms.add(r);
      Link l = new Link(hall, r, LinkKind.OPEN, false);
      l.style = CorridorStyle.STRAIGHT;
      l.width = 3;
      level.links.add(l);
    }

    // Snap before minX/minZ are read. Floor and regions are laid before any link is routed.
    for (Room r : level.rooms) {
      r.snap();
      for (int lx = 0; lx < r.w; lx++) {
        for (int lz = 0; lz < r.h; lz++) {
          int x = r.minX() + lx;
          int z = r.minZ() + lz;
          level.set(x, z, Cell.FLOOR);
          level.setRegion(x, z, r.id);
        }
      }
    }

    Router router = new Router(level, dice.nextLong());
    // Iterates a snapshot, so links added to level.links during routing are neither visited nor
    // able to disturb the loop.
    for (Link l : List.copyOf(level.links)) {
      if (!router.route(l, dice)) {
        throw new IllegalStateException("the gallery could not route " + l);
      }
    }

    LevelPlanner.features(level, dice);
    LevelPlanner.walls(level);
    return new DungeonPlan(seed, 12, 14, List.of(level));
  }

  private static Room rect(int id, Role role, int w, int h) {
    boolean[][] mask = new boolean[w][h];
    for (boolean[] col : mask) {
      Arrays.fill(col, true);
    }
    return new Room(id, role, Shape.RECT, w, h, mask);
  }
}
