/*
 * Lays a room's finish and dressing into the blueprint after every room's role has been built, so
 * trigger tiles are already known and can be kept clear. finish() takes the floor y and clear
 * height at the room's centre, collects the room's wall faces and floor cells, and then layers
 * pilasters, floor accents and the inlay. With dice it adds niches, shelves, torches, the cove,
 * panelling, ceiling dressing, timber and clutter. Each change either swaps one named part for
 * another with the same facing or places into a cell tested for air.
 */
package com.norvanex.crawlspace.build;

import com.norvanex.crawlspace.plan.Cell;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.Dressing;
import com.norvanex.crawlspace.plan.DungeonPlan;
import com.norvanex.crawlspace.plan.Feeling;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Room;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A room's finish and dressing by its theme's table. Only shell parts are changed and only air
 * is filled, so whatever the room's role laid stays.
 */
final class Dresser {

  private Dresser() {}

  /**
   * The fixed finish (pilasters on built walls, accents on finished floors) and, with dice, the
   * rolled dressing; no lights on a dark level.
   */
  static void finish(Blueprint bp, LevelPlan level, Room r, DungeonPlan plan, int li, Dressing d, Dice dice) {
    // floorAt ignores x and z, and clearHeight depends only on the room found there, so the
    // centre's values hold for the whole room.
    int f = Blueprinter.floorAt(plan, li, r.centerX(), r.centerZ());
    int h = Blueprinter.clearHeight(level, r.centerX(), r.centerZ());
    List<int[]> walls = faces(level, r);
    List<int[]> floor = new ArrayList<>();
    for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++)
      if (SetPieces.floor(level, r, x, z)) floor.add(new int[] {x, z});
    // Every wall face whose x + z is a multiple of 4 becomes a pilaster from the floor up to the
    // ceiling. floorMod keeps the pattern across negative offsets: x = -3, z = -1 gives -4, which
    // counts.
    if (d.built()) for (int[] w : walls)
      if (Math.floorMod(w[0] + w[1], 4) == 0) for (int y = f; y < f + h; y++) swap(bp, w[0], y, w[1], Part.WALL, Part.PILASTER, li);
    if (d.finished()) {
      for (int[] q : floor) if (Blueprinter.wallSide(level, q[0], q[1]) >= 0) swap(bp, q[0], f - 1, q[1], Part.FLOOR, Part.FLOOR_ACCENT, li);
      // Only plain FLOOR is swapped, so a centre cell already turned into an accent keeps that
      // accent.
      swap(bp, r.centerX(), f - 1, r.centerZ(), Part.FLOOR, Part.FLOOR_INLAY, li);
    }
    // A null dice stops here, after the fixed finish only.
    if (dice == null) return;
    boolean dark = level.feeling == Feeling.DARK;
    for (int[] w : walls) { // niches with a statue, shelves set into the wall, torches
      // w[2] and w[3] point from the wall into the room, so the facing looks inward.
      int facing = Blueprinter.facingOf(w[2], w[3]);
      if (dice.chance(d.nicheStatues() * 0.2) && is(bp, w[0], f, w[1], Part.WALL) && is(bp, w[0], f + 1, w[1], Part.WALL)) {
        bp.statue(w[0], f, w[1], "minecraft:chiseled_stone_bricks", 0, li);
        // The skull's rotation is ((facing + 2) % 4) * 4; for facing 1 this gives 12.
        bp.statue(w[0], f + 1, w[1], "minecraft:skeleton_skull[rotation=" + (facing + 2) % 4 * 4 + "]", 0, li);
      } else if (dice.chance(d.shelves() * 0.2) && is(bp, w[0], f + 1, w[1], Part.WALL)) {
        bp.set(w[0], f + 1, w[1], Part.SHELF_UNIT, facing, li);
      }
      // A torch sits one cell inward from the wall and two above the floor, only in rooms at least
      // 4 high where 3x + z is a multiple of 7; for example, x = 2, z = 1 gives 7.
      if (!dark && h >= 4 && Math.floorMod(3 * w[0] + w[1], 7) == 0 && is(bp, w[0] + w[2], f + 2, w[1] + w[3], Part.AIR))
        bp.set(w[0] + w[2], f + 2, w[1] + w[3], Part.WALL_TORCH, facing, li);
    }
    if (d.built()) cove(bp, level, r, plan, li);
    panel(bp, level, r, plan, li);
    Set<Long> busy = new HashSet<>(); // trigger and target tiles stay clear
    for (Trigger t : bp.triggers()) {
      if (t.level() != li) continue;
      busy.add(Blueprint.key(t.x(), t.z()));
      // Targets with fewer than three entries, such as the objective's leading kind and job pair
      // or the vault's {3}, carry no position and are skipped.
      for (int[] p : t.targets()) if (p.length >= 3) busy.add(Blueprint.key(p[0], p[2]));
    }
    List<int[]> sides = new ArrayList<>(); // free cells against a wall, away from doors
    for (int[] q : floor) {
      int x = q[0];
      int z = q[1];
      boolean free = !busy.contains(Blueprint.key(x, z)) && is(bp, x, f, z, Part.AIR);
      int wallsBy = 0;
      for (int[] e : Shelves.DIRS) if (level.cell(x + e[0], z + e[1]) == Cell.WALL) wallsBy++;
      if (dice.chance(d.overgrowth() * 0.15)) {
        // Both plain and accented floor can turn mossy, but a plant goes only on a free tile.
        swap(bp, x, f - 1, z, Part.FLOOR, Part.MOSS_FLOOR, li);
        swap(bp, x, f - 1, z, Part.FLOOR_ACCENT, Part.MOSS_FLOOR, li);
        if (free && dice.chance(0.3)) bp.set(x, f, z, Part.PLANT, 0, li);
      }
      if (is(bp, x, f + h - 1, z, Part.AIR)) {
        // The top air row gets at most one of three things: a cobweb, only where two or more walls
        // meet, then roots, then a beam on every fourth x.
        if (wallsBy >= 2 && dice.chance(d.cobwebs())) bp.statue(x, f + h - 1, z, "minecraft:cobweb", 0, li);
        else if (d.roots() && dice.chance(0.06)) bp.set(x, f + h - 1, z, Part.ROOTS, 0, li);
        else if (d.beams() && h >= 4 && Math.floorMod(x, 4) == 0) bp.statue(x, f + h - 1, z, "minecraft:spruce_log[axis=z]", 0, li);
      }
      boolean byWall = wallsBy > 0 && !Blueprinter.nearDoor(level, x, z);
      // Timber is a fence column from the floor to one below the ceiling. It needs a wall to the
      // north or south, an x that is a multiple of 4, and safe() to confirm that the open cells
      // around it stay joined.
      if (free && byWall && d.timber() && h >= 4 && Math.floorMod(x, 4) == 0
          && (level.cell(x, z - 1) == Cell.WALL || level.cell(x, z + 1) == Cell.WALL) && Blueprinter.safe(bp, x, f, z)) {
        for (int y = f; y < f + h - 1; y++) bp.statue(x, y, z, "minecraft:spruce_fence", 0, li);
      } else if (free && byWall) sides.add(q);
    }
    // The number of tries is floor.size() / 16, rounded down, so 40 floor cells give 2 and fewer
    // than 16 give none. A try that fails the dark or safe test still uses up its side cell.
    for (int n = d.clutter().isEmpty() ? 0 : floor.size() / 16; n > 0 && !sides.isEmpty(); n--) {
      int[] q = sides.remove(dice.nextInt(sides.size()));
      String key = d.clutter().get(dice.nextInt(d.clutter().size()));
      if ((!dark || !(key.equals("candles") || key.equals("floor_lantern"))) && Blueprinter.safe(bp, q[0], f, q[1]))
        clutter(bp, key, q[0], f, q[1], li, dice);
    }
  }

  /** A cove where the walls meet the ceiling. */
  static void cove(Blueprint bp, LevelPlan level, Room r, DungeonPlan plan, int li) {
    int f = Blueprinter.floorAt(plan, li, r.centerX(), r.centerZ());
    int h = Blueprinter.clearHeight(level, r.centerX(), r.centerZ());
    for (int[] w : faces(level, r)) swap(bp, w[0], f + h - 1, w[1], Part.WALL, Part.COVE, li);
  }

  /** Panelling with a dado rail on the walls, in rooms drawn by the theme's panels rate. */
  static void panel(Blueprint bp, LevelPlan level, Room r, DungeonPlan plan, int li) {
    if (!Dice.of(plan.seed(), li, r.id, 0x9A7EL).chance(level.theme.dressing().panels())) return;
    int f = Blueprinter.floorAt(plan, li, r.centerX(), r.centerZ());
    for (int[] w : faces(level, r)) {
      swap(bp, w[0], f, w[1], Part.WALL, Part.PANEL, li);
      swap(bp, w[0], f + 1, w[1], Part.WALL, Part.DADO, li);
    }
  }

  /** The room's wall cells, each as {x, z, inward x, inward z}. */
  private static List<int[]> faces(LevelPlan level, Room r) {
    // The map is keyed by wall position, so a wall shared by two floor cells is kept once with the
    // first inward step found, in a fixed order.
    Map<Long, int[]> out = new LinkedHashMap<>();
    for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++) {
      if (!r.contains(x, z) || !level.cell(x, z).isWalkable()) continue;
      for (int[] d : Shelves.DIRS)
        if (level.cell(x + d[0], z + d[1]) == Cell.WALL) out.putIfAbsent(Blueprint.key(x + d[0], z + d[1]), new int[] {x + d[0], z + d[1], -d[0], -d[1]});
    }
    return new ArrayList<>(out.values());
  }

  /**
   * Code 0 must be caught first, because Blueprint.part(0) would index PARTS at -1.
   */
  static boolean is(Blueprint bp, int x, int y, int z, Part part) {
    int code = bp.get(x, y, z);
    return code != 0 && Blueprint.part(code) == part;
  }

  private static void swap(Blueprint bp, int x, int y, int z, Part from, Part to, int li) {
    // The new part keeps the facing of the one it replaces.
    if (is(bp, x, y, z, from)) bp.set(x, y, z, to, Blueprint.facing(bp.get(x, y, z)), li);
  }

  private static void clutter(Blueprint bp, String key, int x, int y, int z, int li, Dice dice) {
    switch (key) {
      case "barrel" -> bp.set(x, y, z, Part.BARREL, 0, li);
      case "moss" -> bp.set(x, y, z, Part.MOSS, 0, li);
      case "mushroom" -> bp.set(x, y, z, Part.MUSHROOM, 0, li);
      default -> bp.statue(x, y, z, switch (key) {
        case "skull" -> "minecraft:skeleton_skull[rotation=" + dice.nextInt(16) + "]";
        case "candles" -> "minecraft:candle[candles=" + (1 + dice.nextInt(4)) + ",lit=true]";
        case "pot" -> "minecraft:decorated_pot";
        case "floor_lantern" -> "minecraft:lantern";
        case "bones" -> "minecraft:bone_block";
        case "stalagmite" -> "minecraft:pointed_dripstone[vertical_direction=up]";
        case "grindstone" -> "minecraft:grindstone[face=floor]";
        // Any key not listed above is spelled as "minecraft:" followed by the key.
        default -> "minecraft:" + key; // cobweb, cauldron, anvil, lectern
      }, 0, li);
    }
  }
}
