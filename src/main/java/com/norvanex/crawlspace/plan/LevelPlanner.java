package com.norvanex.crawlspace.plan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Plans a dungeon level by level: rooms grown one from another, each routed to the room it grew
 * from, one loop, then stairs, pillars, pools and walls.
 */
public final class LevelPlanner {

  private static final long SALT = 0x91A7L;
  /** East, south, west, north. */
  private static final int[][] DIRS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
  /** Roles left to the dice on each level; each is sure to turn up on one level of a dungeon. */
  private static final Role[] RARE = {Role.FALSE_LAIR, Role.HALL, Role.PUZZLE, Role.OBJECTIVE};
  private static final double RARE_CHANCE = 0.35;
  private static final double DARK_CHANCE = 0.2;
  /** Least number of rock cells between two rooms' boxes. */
  private static final int GAP = 4;

  private LevelPlanner() {
  }

  /** The whole dungeon, one level per theme; a gallery seed gives the gallery. */
  public static DungeonPlan plan(long seed, List<Theme> themes) {
    if (Gallery.on(seed)) {
      return Gallery.plan(seed);
    }
    Dice whole = Dice.of(seed, -1, SALT);
    int[] sure = new int[RARE.length];
    for (int i = 0; i < sure.length; i++) {
      sure[i] = whole.nextInt(Math.max(1, themes.size()));
    }
    List<LevelPlan> levels = new ArrayList<>();
    int[] stair = {0, 0};
    for (int i = 0; i < themes.size(); i++) {
      LevelPlan level = level(seed, i, themes.get(i), i == themes.size() - 1, stair, sure);
      levels.add(level);
      for (Room r : level.rooms) {
        if (r.role == Role.EXIT) {
          stair = stairCell(r);
        }
      }
    }
    return new DungeonPlan(seed, 12, 14, levels);
  }

  private static LevelPlan level(long seed, int index, Theme theme, boolean bottom, int[] stair, int[] sure) {
    LevelPlan level = new LevelPlan(index, theme);
    Dice dice = Dice.of(seed, index, SALT);
    List<Role> roles = new ArrayList<>(List.of(Role.GUARD, Role.TREASURE));
    for (int n = 3 + dice.nextInt(3); n > 0; n--) {
      roles.add(Role.ROOM);
    }
    for (int i = 0; i < RARE.length; i++) {
      boolean roll = dice.chance(RARE_CHANCE);
      if (roll || sure[i] == index) {
        roles.add(RARE[i]);
      }
    }
    for (int i = roles.size() - 1; i > 0; i--) {
      roles.set(i, roles.set(dice.nextInt(i + 1), roles.get(i)));
    }
    // The bottom level's lair comes first, so it grows from the entry, near the altar.
    roles.add(bottom ? 0 : roles.size(), Role.LAIR);
    if (!bottom) {
      roles.add(Role.EXIT);
    }

    // The entry's stair cell sits right under the stair down of the level above.
    Room entry = room(level, Role.ENTRY, dice);
    int[] at = stairCell(entry);
    entry.cx = stair[0] - (at[0] - entry.minX()) + entry.w / 2.0;
    entry.cz = stair[1] - (at[1] - entry.minZ()) + entry.h / 2.0;
    entry.pinned = true;
    entry.snap();
    floor(level, entry, entry.id);
    level.rooms.add(entry);
    List<Integer> depth = new ArrayList<>(List.of(0));

    Router router = new Router(level, dice.nextLong());
    for (Role role : roles) {
      place(level, router, room(level, role, dice), dice, depth);
    }
    loop(level, router, dice);
    features(level, dice);
    walls(level);
    return level;
  }

  /** A room of that role: its shape drawn by the theme, its size scaled by it. */
  private static Room room(LevelPlan level, Role role, Dice dice) {
    Theme t = level.theme;
    Shape shape = role == Role.HALL ? Shape.HALL
        : role == Role.OBJECTIVE ? Shape.RECT : Shape.values()[dice.weighted(t.shapeWeights())];
    int base = switch (role) {
      case LAIR, PUZZLE -> 13;
      case FALSE_LAIR -> 11;
      case ENTRY, EXIT, TREASURE -> 7;
      default -> 9;
    };
    int w = size(base, t, dice);
    int h = shape == Shape.CIRCLE ? w : size(base, t, dice);
    if (shape == Shape.HALL) {
      w = size(24, t, dice);
      h = 5 + dice.nextInt(2);
      if (dice.chance(0.5)) {
        int s = w;
        w = h;
        h = s;
      }
    }
    if (role == Role.OBJECTIVE) {
      w = Math.max(15, w);
      h = w;
    }
    Room r = new Room(level.rooms.size(), role, shape, w, h, mask(shape, w, h, dice));
    r.open = role == Role.OBJECTIVE;
    return r;
  }

  private static int size(int base, Theme t, Dice dice) {
    return Math.max(5, (int) Math.round((base - 2 + dice.nextInt(5)) * t.roomScale()));
  }

  /** The cells of a shape in a w by h box, kept to the part joined to the middle. */
  private static boolean[][] mask(Shape shape, int w, int h, Dice dice) {
    int corner = dice.nextInt(4);
    int lobes = 3 + dice.nextInt(3);
    double phase = dice.nextInt(628) / 100.0;
    boolean[][] m = new boolean[w][h];
    for (int lx = 0; lx < w; lx++) {
      for (int lz = 0; lz < h; lz++) {
        double u = (lx + 0.5) / w * 2 - 1;
        double v = (lz + 0.5) / h * 2 - 1;
        double cu = Math.max(0, Math.abs(u) - 0.5);
        double cv = Math.max(0, Math.abs(v) - 0.5);
        m[lx][lz] = switch (shape) {
          case RECT, HALL -> true;
          case ROUNDED -> cu * cu + cv * cv <= 0.25;
          case CIRCLE -> u * u + v * v <= 1;
          case OCTAGON -> Math.abs(u) + Math.abs(v) <= 1.5;
          case CROSS -> Math.abs(u) <= 0.4 || Math.abs(v) <= 0.4;
          case L -> (corner % 2 == 0 ? u <= 0 : u >= 0) || (corner < 2 ? v <= 0 : v >= 0);
          case CAVE -> Math.hypot(u, v) <= 0.85 + 0.15 * Math.sin(lobes * Math.atan2(v, u) + phase);
        };
      }
    }
    // Keep what joins the middle cell side by side.
    boolean[][] keep = new boolean[w][h];
    List<int[]> todo = new ArrayList<>(List.of(new int[] {w / 2, h / 2}));
    keep[w / 2][h / 2] = true;
    while (!todo.isEmpty()) {
      int[] c = todo.remove(todo.size() - 1);
      for (int[] d : DIRS) {
        int x = c[0] + d[0];
        int z = c[1] + d[1];
        if (x >= 0 && z >= 0 && x < w && z < h && m[x][z] && !keep[x][z]) {
          keep[x][z] = true;
          todo.add(new int[] {x, z});
        }
      }
    }
    return keep;
  }

  /**
   * Grows the room from a placed one (the deepest for a lair or an exit), a corridor's length
   * away on a free side, and routes the link back; tries elsewhere when either fails.
   */
  private static void place(LevelPlan level, Router router, Room r, Dice dice, List<Integer> depth) {
    for (int tries = 0; tries < 80; tries++) {
      int pi = dice.nextInt(level.rooms.size());
      if ((r.role == Role.LAIR || r.role == Role.EXIT) && tries < 20) {
        pi = 0;
        for (int i = 1; i < depth.size(); i++) {
          if (level.rooms.get(i).role != Role.LAIR && depth.get(i) > depth.get(pi)) {
            pi = i;
          }
        }
      }
      Room p = level.rooms.get(pi);
      int[] d = DIRS[dice.nextInt(4)];
      int gap = GAP + 1 + dice.nextInt(5);
      int minX = d[0] > 0 ? p.maxX() + 1 + gap : d[0] < 0 ? p.minX() - gap - r.w
          : p.minX() - r.w + 3 + dice.nextInt(p.w + r.w - 5);
      int minZ = d[1] > 0 ? p.maxZ() + 1 + gap : d[1] < 0 ? p.minZ() - gap - r.h
          : p.minZ() - r.h + 3 + dice.nextInt(p.h + r.h - 5);
      r.cx = minX + r.w / 2.0;
      r.cz = minZ + r.h / 2.0;
      r.snap();
      // A lair grown from the entry stays near it: the bottom level's altar stands there.
      if (!free(level, r) || r.role == Role.LAIR && pi == 0 && Math.hypot(r.cx - p.cx, r.cz - p.cz) > 30) {
        continue;
      }
      floor(level, r, r.id);
      Link link = link(level, p, r, false, dice);
      if (router.route(link, dice)) {
        level.rooms.add(r);
        level.links.add(link);
        depth.add(depth.get(pi) + 1);
        return;
      }
      floor(level, r, -1);
    }
  }

  /** No room within GAP of the box, no carved cell within two of it. */
  private static boolean free(LevelPlan level, Room r) {
    for (Room q : level.rooms) {
      if (r.minX() <= q.maxX() + GAP && q.minX() <= r.maxX() + GAP
          && r.minZ() <= q.maxZ() + GAP && q.minZ() <= r.maxZ() + GAP) {
        return false;
      }
    }
    for (int x = r.minX() - 2; x <= r.maxX() + 2; x++) {
      for (int z = r.minZ() - 2; z <= r.maxZ() + 2; z++) {
        if (level.cell(x, z) != Cell.ROCK) {
          return false;
        }
      }
    }
    return true;
  }

  /** Floors the room's cells and marks them its own, or with id -1 returns them to rock. */
  private static void floor(LevelPlan level, Room r, int id) {
    for (int x = r.minX(); x <= r.maxX(); x++) {
      for (int z = r.minZ(); z <= r.maxZ(); z++) {
        if (r.contains(x, z)) {
          level.set(x, z, id < 0 ? Cell.ROCK : Cell.FLOOR);
          level.setRegion(x, z, id);
        }
      }
    }
  }

  /** A link styled by the theme: secret doors to some treasure, open ways more often where nothing is built. */
  private static Link link(LevelPlan level, Room a, Room b, boolean loop, Dice dice) {
    Theme t = level.theme;
    LinkKind kind = b.role == Role.TREASURE && dice.chance(0.3) ? LinkKind.SECRET
        : dice.chance(t.dressing().built() ? 0.25 : 0.7) ? LinkKind.OPEN : LinkKind.DOOR;
    Link link = new Link(a, b, kind, loop);
    link.style = CorridorStyle.values()[dice.weighted(t.styleWeights())];
    link.width = dice.chance(t.narrowChance()) ? 1 : 2 + dice.nextInt(2);
    return link;
  }

  /** One loop: the nearest pair of rooms not yet linked that routes. */
  private static void loop(LevelPlan level, Router router, Dice dice) {
    List<Room[]> pairs = new ArrayList<>();
    for (Room a : level.rooms) {
      for (Room b : level.rooms) {
        if (a.id < b.id && level.links.stream().noneMatch(l -> l.a == a && l.b == b || l.a == b && l.b == a)) {
          pairs.add(new Room[] {a, b});
        }
      }
    }
    pairs.sort(Comparator.comparingInt(p -> apart(p[0], p[1])));
    for (Room[] p : pairs.subList(0, Math.min(6, pairs.size()))) {
      Link link = link(level, p[0], p[1], true, dice);
      if (router.route(link, dice)) {
        level.links.add(link);
        return;
      }
    }
  }

  private static int apart(Room a, Room b) {
    return Math.max(0, Math.max(a.minX() - b.maxX(), b.minX() - a.maxX()))
        + Math.max(0, Math.max(a.minZ() - b.maxZ(), b.minZ() - a.maxZ()));
  }

  /** The room's cell nearest its centre: where its stairs go. */
  static int[] stairCell(Room r) {
    int[] best = null;
    int bestD = Integer.MAX_VALUE;
    for (int x = r.minX(); x <= r.maxX(); x++) {
      for (int z = r.minZ(); z <= r.maxZ(); z++) {
        int dd = (x - r.centerX()) * (x - r.centerX()) + (z - r.centerZ()) * (z - r.centerZ());
        if (r.contains(x, z) && dd < bestD) {
          bestD = dd;
          best = new int[] {x, z};
        }
      }
    }
    return best;
  }

  /**
   * The level's feeling, stairs up in the entry and down in the exit, then in rooms not open a
   * pool by the theme's odds and pillars in large ones when the dressing has columns.
   */
  public static void features(LevelPlan level, Dice dice) {
    level.feeling = !level.gallery && dice.chance(DARK_CHANCE) ? Feeling.DARK : Feeling.NORMAL;
    for (Room r : level.rooms) {
      if (r.role == Role.ENTRY || r.role == Role.EXIT) {
        int[] s = stairCell(r);
        level.set(s[0], s[1], r.role == Role.ENTRY ? Cell.STAIR_UP : Cell.STAIR_DOWN);
      }
    }
    for (Room r : level.rooms) {
      if (r.open) {
        continue;
      }
      if (dice.chance(level.theme.poolChance())) {
        pool(level, r, dice);
      }
      if (level.theme.dressing().columns() && r.w >= 9 && r.h >= 9) {
        for (int x = r.minX() + 2; x <= r.maxX(); x += 4) {
          for (int z = r.minZ() + 2; z <= r.maxZ(); z += 4) {
            if (inner(level, r, x, z) && !near(level, x, z, Cell.POOL)) {
              level.set(x, z, Cell.PILLAR);
            }
          }
        }
      }
    }
  }

  /** A small oval pool round an inner cell of the room. */
  private static void pool(LevelPlan level, Room r, Dice dice) {
    List<int[]> inner = new ArrayList<>();
    for (int x = r.minX(); x <= r.maxX(); x++) {
      for (int z = r.minZ(); z <= r.maxZ(); z++) {
        if (inner(level, r, x, z)) {
          inner.add(new int[] {x, z});
        }
      }
    }
    if (inner.isEmpty()) {
      return;
    }
    int[] c = inner.get(dice.nextInt(inner.size()));
    double rx = 1.5 + dice.nextInt(2);
    double rz = 1.5 + dice.nextInt(2);
    for (int[] p : inner) {
      double u = (p[0] - c[0]) / rx;
      double v = (p[1] - c[1]) / rz;
      if (u * u + v * v <= 1) {
        level.set(p[0], p[1], Cell.POOL);
      }
    }
  }

  /** A floor cell of the room whose whole 8-neighbourhood is the room's, and no stairs near. */
  private static boolean inner(LevelPlan level, Room r, int x, int z) {
    if (level.cell(x, z) != Cell.FLOOR || near(level, x, z, Cell.STAIR_UP) || near(level, x, z, Cell.STAIR_DOWN)) {
      return false;
    }
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        if (!r.contains(x + dx, z + dz)) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean near(LevelPlan level, int x, int z, Cell cell) {
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        if (level.cell(x + dx, z + dz) == cell) {
          return true;
        }
      }
    }
    return false;
  }

  /** Every rock cell touching a walkable or pillar cell, corners too, becomes wall. */
  public static void walls(LevelPlan level) {
    List<long[]> wall = new ArrayList<>();
    for (Map.Entry<Long, Cell> e : level.cells.entrySet()) {
      if (!e.getValue().isWalkable() && e.getValue() != Cell.PILLAR) {
        continue;
      }
      long x = e.getKey() >> 32;
      long z = (int) (long) e.getKey();
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          wall.add(new long[] {x + dx, z + dz});
        }
      }
    }
    for (long[] w : wall) {
      if (level.cell((int) w[0], (int) w[1]) == Cell.ROCK) {
        level.set((int) w[0], (int) w[1], Cell.WALL);
      }
    }
  }
}
