package com.norvanex.crawlspace.build;

import com.norvanex.crawlspace.plan.Cell;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.DungeonPlan;
import com.norvanex.crawlspace.plan.Gallery;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Role;
import com.norvanex.crawlspace.plan.Room;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns a dungeon plan into a blueprint: every level's shell and stairs first, then each room's
 * triggers and parts by its role, then the dressing.
 */
public final class Blueprinter {

  private static final int[][] NONE = new int[0][];

  private Blueprinter() {}

  /** The facing (0..3: north, east, south, west) of a step (fx, fz). */
  public static int facingOf(int fx, int fz) {
    return fz < 0 ? 0 : fx > 0 ? 1 : fz > 0 ? 2 : 3;
  }

  /** The y a player stands at on a level; its floor blocks lie one below. */
  public static int floorAt(DungeonPlan plan, int level, int x, int z) {
    return -plan.depth() - level * plan.spacing();
  }

  /** Air blocks between floor and ceiling: 3 in a corridor, more in a room, varied per room by the theme. */
  public static int clearHeight(LevelPlan level, int x, int z) {
    Room r = level.room(level.region(x, z));
    if (r == null) return 3;
    int spread = level.theme.heightSpread();
    int base = r.role == Role.OBJECTIVE ? 8 : 5;
    return spread <= 0 ? base
        : base + Dice.of(Blueprint.key(r.minX(), r.minZ()), level.index, r.id, 0x4E16L).nextInt(spread + 1);
  }

  public static Blueprint build(DungeonPlan plan) {
    Blueprint bp = new Blueprint();
    int n = plan.levels().size();
    for (int li = 0; li < n; li++) shell(bp, plan, li);
    Set<Room> dressed = new HashSet<>();
    for (int li = 0; li < n; li++) roles(bp, plan, li, dressed);
    for (int li = 0; li < n; li++) {
      LevelPlan level = plan.levels().get(li);
      for (Room r : level.rooms)
        if (dressed.add(r)) Dresser.finish(bp, level, r, plan, li, level.theme.dressing(), Dice.of(plan.seed(), li, r.id, 0xD2E5L));
      Shelves.place(bp, plan, li);
    }
    return bp;
  }

  /** Floor, walls, ceiling, doorways and the ladder up from each up-stair. */
  private static void shell(Blueprint bp, DungeonPlan plan, int li) {
    LevelPlan level = plan.levels().get(li);
    int f = floorAt(plan, li, 0, 0);
    for (int[] p : cells(level)) {
      int x = p[0];
      int z = p[1];
      Cell c = level.cell(x, z);
      int h = clearHeight(level, x, z);
      if (c == Cell.WALL) { // as high as the tallest space beside it
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) h = Math.max(h, clearHeight(level, x + dx, z + dz));
        bp.fill(x, z, f - 1, f + h, Part.WALL, li);
        continue;
      }
      bp.fill(x, z, f, f + h - 1, c == Cell.PILLAR ? Part.PILLAR : Part.AIR, li);
      bp.set(x, f + h, z, Part.CEILING, 0, li);
      if (c == Cell.POOL) {
        bp.set(x, f - 2, z, Part.FLOOR, 0, li);
        bp.set(x, f - 1, z, Part.WATER, 0, li);
      } else if (c != Cell.STAIR_DOWN) bp.set(x, f - 1, z, Part.FLOOR, 0, li); // a down-stair is the ladder's top
      if (c.isDoor()) {
        Part lower = c == Cell.SECRET_DOOR ? Part.SECRET_WALL : Part.DOOR_LOWER;
        Part upper = c == Cell.SECRET_DOOR ? Part.SECRET_WALL : Part.DOOR_UPPER;
        // A doorway in a wall that runs along x opens along z.
        boolean alongX = level.cell(x - 1, z) == Cell.WALL || level.cell(x + 1, z) == Cell.WALL
            || level.cell(x - 1, z).isDoor() || level.cell(x + 1, z).isDoor();
        bp.set(x, f, z, lower, alongX ? 2 : 1, li);
        bp.set(x, f + 1, z, upper, alongX ? 2 : 1, li);
        bp.fill(x, z, f + 2, f + h - 1, Part.WALL, li);
      }
      if (c == Cell.STAIR_UP) { // up to the level above's floor, or from level 0 to the surface
        int top = li == 0 ? 0 : floorAt(plan, li - 1, x, z) - 1;
        int d = 0; // against the first side that is no walkway, else a column behind it
        while (d < 3 && level.cell(x - Shelves.DIRS[d][0], z - Shelves.DIRS[d][1]).isWalkable()) d++;
        bp.fill(x - Shelves.DIRS[d][0], z - Shelves.DIRS[d][1], f, top - 1, Part.WALL, li);
        for (int y = f; y <= top; y++) bp.set(x, y, z, Part.LADDER, d, li);
      }
    }
  }

  /** Every cell that is not rock: found from the rooms outwards. */
  private static List<int[]> cells(LevelPlan level) {
    Set<Long> seen = new HashSet<>();
    ArrayDeque<int[]> todo = new ArrayDeque<>();
    for (Room r : level.rooms) for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++)
      if (level.cell(x, z) != Cell.ROCK && seen.add(Blueprint.key(x, z))) todo.add(new int[] {x, z});
    List<int[]> out = new ArrayList<>();
    while (!todo.isEmpty()) {
      int[] c = todo.poll();
      out.add(c);
      for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
        if (level.cell(c[0] + dx, c[1] + dz) != Cell.ROCK && seen.add(Blueprint.key(c[0] + dx, c[1] + dz)))
          todo.add(new int[] {c[0] + dx, c[1] + dz});
    }
    return out;
  }

  /** Each room's triggers and parts by its role. Set-piece rooms are dressed here and noted. */
  private static void roles(Blueprint bp, DungeonPlan plan, int li, Set<Room> dressed) {
    LevelPlan level = plan.levels().get(li);
    int f = floorAt(plan, li, 0, 0);
    Dice dl = Dice.of(plan.seed(), li, 0xB1DL);
    boolean vault = dl.chance(0.5) && level.rooms.stream().anyMatch(r -> r.role == Role.GUARD);
    boolean tomb = dl.chance(0.5);
    int objectives = 0;
    for (Room r : level.rooms) {
      Dice dice = Dice.of(plan.seed(), li, r.id, 0xB1D2L);
      List<int[]> floor = new ArrayList<>();
      for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++)
        if (SetPieces.floor(level, r, x, z)) floor.add(new int[] {x, z});
      if (floor.isEmpty()) continue;
      int[] c = nearest(level, r, floor, 0, 0);
      int[] at = {c[0], f, c[1]};
      switch (r.role) {
        case ROOM, GUARD -> {
          floor.remove(c);
          if (r.role == Role.ROOM && tomb) { // the forbidden tomb, chained and ringed with skulls
            List<int[]> clear = new ArrayList<>(floor);
            clear.removeIf(q -> !fits(level, r, q[0], q[1], 2, 2, true) || nearDoor(level, q[0], q[1]));
            if (!clear.isEmpty()) {
              tomb = false;
              int[] t = clear.get(dice.nextInt(clear.size()));
              floor.removeIf(q -> Math.abs(q[0] - t[0]) <= 1 && Math.abs(q[1] - t[1]) <= 1);
              bp.set(t[0], f, t[1], Part.FORBIDDEN, 0, li);
              bp.set(t[0], f + 1, t[1], Part.CHAIN, 0, li);
              for (int k = 0; k < 4; k++) bp.statue(t[0] + (k < 2 ? 1 : -1), f, t[1] + (k % 2 == 0 ? 1 : -1),
                  "minecraft:skeleton_skull[rotation=" + (k * 4 + 2) + "]", 0, li);
              bp.add(new Trigger(Trigger.Kind.FORBIDDEN, li, t[0], f, t[1], NONE));
            }
          }
          boolean survival = r.role == Role.ROOM && dice.chance(0.25);
          int[][] spots = spots(floor, dice, (r.role == Role.GUARD ? 3 : 2) + dice.nextInt(2), f);
          bp.add(new Trigger(survival ? Trigger.Kind.SURVIVAL : Trigger.Kind.ENCOUNTER, li, at[0], f, at[2],
              spots.length == 0 ? new int[][] {at} : spots));
        }
        case LAIR -> bp.add(new Trigger(Trigger.Kind.BOSS, li, at[0], f, at[2], new int[][] {at}));
        case FALSE_LAIR -> bp.add(new Trigger(Trigger.Kind.DECOY, li, at[0], f, at[2], new int[][] {at}));
        case HALL -> { // the cube's beat: 4 or 5 stops spread along the hall's long axis
          boolean alongX = r.w >= r.h;
          List<int[]> line = new ArrayList<>(floor);
          line.removeIf(q -> alongX ? q[1] != c[1] : q[0] != c[0]);
          int n = 4 + dice.nextInt(2);
          int[][] stops = new int[n][];
          for (int k = 0; k < n; k++) {
            int[] q = line.get(k * (line.size() - 1) / (n - 1));
            stops[k] = new int[] {q[0], f, q[1]};
          }
          bp.add(new Trigger(Trigger.Kind.CUBE, li, at[0], f, at[2], stops));
        }
        case PUZZLE -> maze(bp, level, r, li, f, floor, dice);
        case TREASURE -> {
          List<int[]> clear = new ArrayList<>(floor); // the cauldron keeps clear of doorways
          clear.removeIf(q -> nearDoor(level, q[0], q[1] + 2));
          int[] v = vault ? nearest(level, r, clear, 3, 2) : null;
          if (v != null) { // the vault: three chests behind a portcullis, opened by tokens at the cauldron
            vault = false;
            List<int[]> bars = enclose(bp, level, li, f, v, Part.PORTCULLIS);
            for (int dx = -1; dx <= 1; dx++) bp.set(v[0] + dx, f, v[1], Part.CHEST, 2, li);
            bp.statue(v[0], f, v[1] + 2, "minecraft:cauldron", 0, li);
            bars.add(0, new int[] {3});
            bp.add(new Trigger(Trigger.Kind.TOKEN_VAULT, li, v[0], f, v[1] + 2, bars.toArray(int[][]::new)));
          } else { // chests against the walls and a spawner in the middle
            floor.remove(c);
            floor.removeIf(q -> wallSide(level, q[0], q[1]) < 0 || nearDoor(level, q[0], q[1]));
            for (int[] q : spots(floor, dice, 2, f)) {
              int d = wallSide(level, q[0], q[2]);
              if (!safe(bp, q[0], f, q[2])) continue;
              bp.set(q[0], f, q[2], Part.CHEST, (d + 2) % 4, li);
              bp.add(new Trigger(Trigger.Kind.TREASURE, li, q[0], f, q[2], NONE));
            }
            if (safe(bp, at[0], f, at[2])) bp.set(at[0], f, at[2], Part.SPAWNER, 0, li);
          }
        }
        case OBJECTIVE -> {
          int[] kj = level.gallery ? Gallery.job(objectives++) : new int[] {dice.nextInt(5), dice.nextInt(2)};
          SetPieces.Built b = switch (kj[0]) {
            case 0 -> SetPieces.pit(bp, level, r, f, li, dice);
            case 1 -> SetPieces.firechasm(bp, level, r, f, li, kj[1], dice);
            case 2 -> SetPieces.fountain(bp, level, r, f, li, kj[1], dice);
            case 3 -> SetPieces.tomb(bp, level, r, f, li);
            default -> SetPieces.idol(bp, level, r, f, li);
          };
          if (b == null) break;
          SetPieces.dress(bp, plan, level, r, f, li, b.exit, dice);
          dressed.add(r);
          List<int[]> t = new ArrayList<>(List.of(kj, b.exit, b.anchor));
          t.addAll(b.places);
          bp.add(new Trigger(Trigger.Kind.OBJECTIVE, li, at[0], f, at[2], t.toArray(int[][]::new)));
        }
        case ENTRY -> {
          if (li == plan.levels().size() - 1) altar(bp, level, r, li, f);
        }
        default -> {
        }
      }
    }
  }

  /**
   * A teleport maze: the heart pad walled in with the hoard and a pad back out; of the pads
   * around it each sends on to the next, and one to the heart.
   */
  private static void maze(Blueprint bp, LevelPlan level, Room r, int li, int f, List<int[]> floor, Dice dice) {
    int[] h = nearest(level, r, floor, 3, 2);
    if (h == null) return;
    enclose(bp, level, li, f, h, Part.WALL);
    bp.set(h[0], f - 1, h[1], Part.TP_PAD, 0, li);
    bp.set(h[0] + 1, f, h[1], Part.HOARD_CHEST, 3, li);
    bp.set(h[0] - 1, f - 1, h[1], Part.TP_PAD, 0, li);
    List<int[]> rest = new ArrayList<>(floor);
    rest.removeIf(q -> Math.abs(q[0] - h[0]) <= 2 && Math.abs(q[1] - h[1]) <= 1);
    int[][] pads = spots(rest, dice, 5, f);
    int n = pads.length;
    int[][] jumps = new int[n + 2][];
    jumps[0] = new int[] {h[0] + 1, f, h[1]}; // the hoard
    for (int k = 0; k < n; k++) {
      int[] p = pads[k];
      int[] to = k == n - 1 ? new int[] {h[0], f, h[1]} : pads[(k + 1) % (n - 1)];
      bp.set(p[0], f - 1, p[2], Part.TP_PAD, 0, li);
      jumps[k + 1] = new int[] {p[0], f - 1, p[2], to[0], f, to[2]};
    }
    jumps[n + 1] = new int[] {h[0] - 1, f - 1, h[1], pads[0][0], f, pads[0][2]};
    bp.add(new Trigger(Trigger.Kind.TELEPORT_MAZE, li, h[0], f, h[1], jumps));
  }

  /**
   * Clears the row of three cells around (x, z) and walls it in to the room's height; the south
   * side is {@code side} two high with wall above. Returns the side's blocks.
   */
  private static List<int[]> enclose(Blueprint bp, LevelPlan level, int li, int f, int[] at, Part side) {
    List<int[]> out = new ArrayList<>();
    int h = clearHeight(level, at[0], at[1]);
    for (int dx = -2; dx <= 2; dx++) for (int dz = -1; dz <= 1; dz++) {
      int x = at[0] + dx;
      int z = at[1] + dz;
      boolean inside = dz == 0 && Math.abs(dx) <= 1;
      bp.fill(x, z, f, f + h - 1, inside ? Part.AIR : Part.WALL, li);
      bp.set(x, f - 1, z, Part.FLOOR, 0, li);
      if (dz == 1 && Math.abs(dx) <= 1 && side != Part.WALL) for (int y = f; y <= f + 1; y++) {
        bp.set(x, y, z, side, 2, li);
        out.add(new int[] {x, y, z});
      }
    }
    return out;
  }

  /** Whether every cell within rx, rz of (x, z) is the room's floor, or when not strict any of its cells but a pillar. */
  private static boolean fits(LevelPlan level, Room r, int x, int z, int rx, int rz, boolean strict) {
    for (int dx = -rx; dx <= rx; dx++) for (int dz = -rz; dz <= rz; dz++)
      if (strict ? !SetPieces.floor(level, r, x + dx, z + dz)
          : !r.contains(x + dx, z + dz) || level.cell(x + dx, z + dz) == Cell.PILLAR) return false;
    return true;
  }

  /** The floor cell nearest the room's centre with room within rx, rz around it, or null. */
  private static int[] nearest(LevelPlan level, Room r, List<int[]> floor, int rx, int rz) {
    int[] best = null;
    long bestD = Long.MAX_VALUE;
    for (int[] q : floor) {
      long d = (long) (q[0] - r.centerX()) * (q[0] - r.centerX()) + (long) (q[1] - r.centerZ()) * (q[1] - r.centerZ());
      if (d < bestD && fits(level, r, q[0], q[1], rx, rz, false)) {
        bestD = d;
        best = q;
      }
    }
    return best;
  }

  /** Up to n distinct cells drawn from the list, as {x, f, z}. */
  private static int[][] spots(List<int[]> cells, Dice dice, int n, int f) {
    List<int[]> left = new ArrayList<>(cells);
    int[][] out = new int[Math.min(n, left.size())][];
    for (int k = 0; k < out.length; k++) {
      int[] q = left.remove(dice.nextInt(left.size()));
      out[k] = new int[] {q[0], f, q[1]};
    }
    return out;
  }

  /** The bottom level's altar at the head of the stairs, with a step up to it. */
  private static void altar(Blueprint bp, LevelPlan level, Room r, int li, int f) {
    for (int x = r.minX() - 1; x <= r.maxX() + 1; x++) for (int z = r.minZ() - 1; z <= r.maxZ() + 1; z++) {
      if (level.cell(x, z) != Cell.STAIR_UP) continue;
      for (int[] d : Shelves.DIRS) {
        int ax = x + d[0];
        int az = z + d[1];
        if (!SetPieces.floor(level, r, ax, az) || !SetPieces.floor(level, r, ax + d[0], az + d[1])
            || !Dresser.is(bp, ax, f, az, Part.AIR) || !Dresser.is(bp, ax + d[0], f, az + d[1], Part.AIR)) continue;
        bp.set(ax, f, az, Part.BOSS_ALTAR, facingOf(d[0], d[1]), li);
        bp.set(ax + d[0], f, az + d[1], Part.STAIRS, facingOf(-d[0], -d[1]), li);
        bp.add(new Trigger(Trigger.Kind.ALTAR, li, ax, f, az, NONE));
        return;
      }
    }
  }

  /**
   * Whether a block at (x, y, z) would leave the open cells beside it joined: those on its four
   * sides are open and each two around a corner are joined through that corner.
   */
  static boolean safe(Blueprint bp, int x, int y, int z) {
    int runs = 0; // open sides not joined to the next side round
    for (int d = 0; d < 4; d++) {
      int[] a = Shelves.DIRS[d];
      int[] b = Shelves.DIRS[(d + 1) % 4];
      if (walkable(bp, x + a[0], y, z + a[1])
          && !(walkable(bp, x + a[0] + b[0], y, z + a[1] + b[1]) && walkable(bp, x + b[0], y, z + b[1]))) runs++;
    }
    return runs <= 1;
  }

  private static boolean walkable(Blueprint bp, int x, int y, int z) {
    int code = bp.get(x, y, z);
    return code != 0 && switch (Blueprint.part(code)) {
      case AIR, DOOR_LOWER, SECRET_WALL, LADDER, PLANT, MOSS, MUSHROOM, PORTCULLIS -> true;
      default -> false;
    };
  }

  /** The side (0..3) of a wall beside the cell, or -1. */
  static int wallSide(LevelPlan level, int x, int z) {
    for (int d = 0; d < 4; d++) if (level.cell(x + Shelves.DIRS[d][0], z + Shelves.DIRS[d][1]) == Cell.WALL) return d;
    return -1;
  }

  /** Whether a door or stair lies within two cells. */
  static boolean nearDoor(LevelPlan level, int x, int z) {
    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
      Cell c = level.cell(x + dx, z + dz);
      if (c.isDoor() || c == Cell.STAIR_UP || c == Cell.STAIR_DOWN) return true;
    }
    return false;
  }
}
