package com.norvanex.crawlspace.build;

import com.norvanex.crawlspace.plan.Cell;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.Dressing;
import com.norvanex.crawlspace.plan.DungeonPlan;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Room;
import com.norvanex.crawlspace.plan.Shape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shelf units along room walls and around pillars, rolled per room from the theme's dressing chances.
 * If the shelves laid in a room would cut off a tile by a doorway, stair or trigger that was reachable
 * before, they are all taken back out.
 */
final class Shelves {

    static final int[][] DIRS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    private Shelves() { }

    static void place(Blueprint bp, DungeonPlan plan, int levelIndex) {
        LevelPlan level = plan.levels().get(levelIndex);
        Dressing dr = level.theme.dressing();
        if (dr.pillarShelves() <= 0 && dr.wallShelves() <= 0) return;
        // Seeded from the plan seed and level index, so the same plan always lays the same
        // shelves.
        Dice dice = Dice.of(plan.seed(), levelIndex, 385525L);
        Set<Long> busy = triggered(bp, levelIndex);
        for (Room r : level.rooms) {
            // Both chances are rolled for every room before any room is skipped, so each room
            // always takes the same two rolls and later rooms keep their results whatever earlier
            // rooms turn out to be.
            boolean pillars = dice.chance(dr.pillarShelves());
            boolean walls = dice.chance(dr.wallShelves());
            if (!suits(r) || (!pillars && !walls)) continue;
            // The reachability snapshot is taken before anything is laid. Any must-tile reached
            // now but not after laying undoes the whole room.
            Set<Long> before = reached(bp, plan, levelIndex, level, r);
            List<int[]> laid = new ArrayList<>();
            // Only straight-walled rooms at least 7 tiles on their short side get wall shelves.
            // Pillar shelves have no size limit.
            if (walls && squared(r) && Math.min(r.w, r.h) >= 7) walls(bp, plan, levelIndex, level, r, busy, laid);
            // This runs after walls(), so corner columns just built there also count as columns to
            // shelve around.
            if (pillars) pillars(bp, plan, levelIndex, level, r, busy, laid);
            // An empty "before" set is contained in anything, so a room with no open doorway,
            // stair or trigger tile keeps its shelves.
            if (!laid.isEmpty() && !reached(bp, plan, levelIndex, level, r).containsAll(before)) {
                // Every laid block was explicit AIR before (free and column demand it), so writing
                // AIR back restores the room exactly.
                for (int[] c : laid) bp.set(c[0], c[1], c[2], Part.AIR, 0, levelIndex);
            }
        }
    }

    /** A walkable tile of the room whose floor-level block does not bar the way. */
    private static boolean open(Blueprint bp, DungeonPlan plan, int levelIndex, LevelPlan level,
                                Room r, int x, int z) {
        if (!r.contains(x, z) || !level.cell(x, z).isWalkable()) return false;
        int code = bp.get(x, Blueprinter.floorAt(plan, levelIndex, x, z), z);
        // An unset block counts as open here, although free() rejects it.
        if (code == 0) return true;
        return switch (Blueprint.part(code)) {
            case AIR, CARPET, MOSS, RAIL, WATER,
                 DOOR_LOWER, LOCKED_LOWER, SECRET_WALL, LIGHT, BANNER, WALL_TORCH, CHAIN,
                 STEP, STEP_SLAB, LANDING, RUG, PLANT, MUSHROOM, VINE, ROOTS, TABLE_TOP,
                 TRAP_PLATE, TRAP_WIRE, DECOY_PLATE, DECOY_WIRE,
                 PORTCULLIS, PORTCULLIS_GAP, ONEWAY_LOWER, LEVER, WINCH,
                 TELL_PEBBLE, TELL_FROST, TELL_SCORCH, TELL_SCULK, TELL_DEAD -> true;
            default -> false;
        };
    }

    /** The tiles beside doorways and stairs, and around lever, winch, one-way and treasure triggers,
     *  that can be reached from the first open one of them. */
    private static Set<Long> reached(Blueprint bp, DungeonPlan plan, int levelIndex,
                                     LevelPlan level, Room r) {
        List<int[]> must = new ArrayList<>();
        for (int x = r.minX(); x <= r.maxX(); x++)
            for (int z = r.minZ(); z <= r.maxZ(); z++) {
                if (!r.contains(x, z) || !level.cell(x, z).isWalkable()) continue;
                boolean byDoor = false;
                for (int[] d : DIRS) byDoor |= level.cell(x + d[0], z + d[1]).isDoor();
                Cell c = level.cell(x, z);
                if (byDoor || c == Cell.STAIR_UP || c == Cell.STAIR_DOWN) must.add(new int[]{x, z});
            }
        for (Trigger t : bp.triggers()) {
            if (t.level() != levelIndex || !r.contains(t.x(), t.z())) continue;
            // All four neighbours are added, even outside the room; open() rejects those, so they
            // never appear in the result.
            if (t.kind() == Trigger.Kind.LEVER || t.kind() == Trigger.Kind.WINCH
                    || t.kind() == Trigger.Kind.ONEWAY || t.kind() == Trigger.Kind.TREASURE)
                for (int[] d : DIRS) must.add(new int[]{t.x() + d[0], t.z() + d[1]});
        }
        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // the first open must-tile seeds the search
        for (int[] m : must) if (open(bp, plan, levelIndex, level, r, m[0], m[1])) {
            seen.add(Blueprint.key(m[0], m[1]));
            queue.add(m);
            break;
        }
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (int[] d : DIRS) {
                int x = c[0] + d[0], z = c[1] + d[1];
                if (!seen.contains(Blueprint.key(x, z)) && open(bp, plan, levelIndex, level, r, x, z)) {
                    seen.add(Blueprint.key(x, z));
                    queue.add(new int[]{x, z});
                }
            }
        }
        // Only must-tiles are reported. Other tiles the search reached are dropped.
        Set<Long> out = new HashSet<>();
        for (int[] m : must)
            if (seen.contains(Blueprint.key(m[0], m[1]))) out.add(Blueprint.key(m[0], m[1]));
        return out;
    }

    /** Rooms with straight walls: not caves, circles or rounded rooms. */
    private static boolean squared(Room r) {
        return r.shape != Shape.CAVE && r.shape != Shape.CIRCLE && r.shape != Shape.ROUNDED;
    }

    /** No shelves in puzzle or objective rooms. */
    private static boolean suits(Room r) {
        return switch (r.role) {
            case PUZZLE, OBJECTIVE -> false;
            default -> true;
        };
    }

    /** Shelves against a single plain wall face, and full-height columns in corners where two walls meet. */
    private static void walls(Blueprint bp, DungeonPlan plan, int levelIndex, LevelPlan level, Room r,
                              Set<Long> busy, List<int[]> laid) {
        for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++) {
            if (!free(bp, plan, levelIndex, level, r, x, z, busy)) continue;
            // "along" ends up as the last wall side found. It is only used when there is exactly
            // one wall.
            int walls = 0, along = -1;
            boolean plain = true;
            for (int d = 0; d < 4; d++)
                if (level.cell(x + DIRS[d][0], z + DIRS[d][1]) == Cell.WALL) {
                    walls++; along = d;
                    plain &= plainWall(bp, plan, levelIndex, x + DIRS[d][0], z + DIRS[d][1], x, z);
                }
            // One wall side that is not plain rules the tile out for both a shelf and a column.
            if (!plain) continue;
            int f = Blueprinter.floorAt(plan, levelIndex, x, z);
            if (walls == 1) {
                // The shelf faces away from its wall. For example, a wall at index 0 (z-1) gives
                // facing 2 (z+1).
                bp.set(x, f, z, Part.SHELF_UNIT, facing((along + 2) % 4), levelIndex);
                laid.add(new int[]{x, f, z});
            } else if (walls == 2 && corner(level, x, z)) {
                column(bp, level, levelIndex, x, z, f, laid);
            }
        }
    }

    /** A wall on a north or south side and on an east or west side. */
    private static boolean corner(LevelPlan level, int x, int z) {
        boolean ns = level.cell(x, z - 1) == Cell.WALL || level.cell(x, z + 1) == Cell.WALL;
        boolean ew = level.cell(x - 1, z) == Cell.WALL || level.cell(x + 1, z) == Cell.WALL;
        return ns && ew;
    }

    /** A corner column up the full clear height in {dado, pillar…, dado}, only where all of it is air. */
    private static void column(Blueprint bp, LevelPlan level, int levelIndex, int x, int z, int f,
                               List<int[]> laid) {
        int h = Blueprinter.clearHeight(level, x, z);
        for (int y = f; y < f + h; y++) {
            int code = bp.get(x, y, z);
            // Any unset or non-air block cancels the whole column, so a column is never half
            // built.
            if (code == 0 || Blueprint.part(code) != Part.AIR) return;
        }
        for (int y = f; y < f + h; y++) {
            // With a clear height of 1 the column is a single dado. With height 2 it is two dados
            // and no pillar.
            bp.set(x, y, z, y == f || y == f + h - 1 ? Part.DADO : Part.PILLAR, 0, levelIndex);
            laid.add(new int[]{x, y, z});
        }
    }

    /** Shelves on the free sides of every pillar column in the room and one tile beyond it. */
    private static void pillars(Blueprint bp, DungeonPlan plan, int levelIndex, LevelPlan level, Room r,
                                Set<Long> busy, List<int[]> laid) {
        // The scan reaches one tile past the room so pillars on its edge are found. free() still
        // keeps the shelves inside the room.
        for (int x = r.minX() - 1; x <= r.maxX() + 1; x++) for (int z = r.minZ() - 1; z <= r.maxZ() + 1; z++) {
            if (!column(bp, plan, levelIndex, level, x, z)) continue;
            for (int d = 0; d < 4; d++) {
                int nx = x + DIRS[d][0], nz = z + DIRS[d][1];
                if (!free(bp, plan, levelIndex, level, r, nx, nz, busy)) continue;
                int f = Blueprinter.floorAt(plan, levelIndex, nx, nz);
                // The shelf faces its direction from the pillar, that is, away from the pillar.
                bp.set(nx, f, nz, Part.SHELF_UNIT, facing(d), levelIndex);
                laid.add(new int[]{nx, f, nz});
            }
        }
    }

    /** A pillar in the plan, or a floor tile built as a dado or pillar with a pillar above it. */
    private static boolean column(Blueprint bp, DungeonPlan plan, int levelIndex, LevelPlan level, int x, int z) {
        if (level.cell(x, z) == Cell.PILLAR) return true;
        if (level.cell(x, z) != Cell.FLOOR) return false;
        int f = Blueprinter.floorAt(plan, levelIndex, x, z);
        Part foot = Blueprint.part(bp.get(x, f, z));
        return bp.get(x, f, z) != 0 && (foot == Part.DADO || foot == Part.PILLAR)
                && bp.get(x, f + 1, z) != 0 && Blueprint.part(bp.get(x, f + 1, z)) == Part.PILLAR;
    }

    /** A shelf tile: floor in the room, not a trigger tile, air at foot and head height, floor beneath. */
    private static boolean free(Blueprint bp, DungeonPlan plan, int levelIndex, LevelPlan level, Room r,
                                int x, int z, Set<Long> busy) {
        // Trigger tiles and their target tiles never take a shelf.
        if (!r.contains(x, z) || level.cell(x, z) != Cell.FLOOR || busy.contains(Blueprint.key(x, z))) return false;
        // every neighbour must be floor, wall, pillar or rock; doors, stairs and the like rule the tile out
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            Cell c = level.cell(x + dx, z + dz);
            if (c != Cell.FLOOR && c != Cell.WALL && c != Cell.PILLAR && c != Cell.ROCK) return false;
        }
        int f = Blueprinter.floorAt(plan, levelIndex, x, z);
        int here = bp.get(x, f, z);
        int above = bp.get(x, f + 1, z), below = bp.get(x, f - 1, z);
        return here != 0 && Blueprint.part(here) == Part.AIR
            && above != 0 && Blueprint.part(above) == Part.AIR
            && below != 0 && switch (Blueprint.part(below)) {
                case FLOOR, FLOOR_ACCENT, FLOOR_INLAY, MOSS_FLOOR -> true;
                default -> false;
            };
    }

    /** A wall tile a shelf can stand against: plain wall blocks at the shelf's floor level and the one above. */
    private static boolean plainWall(Blueprint bp, DungeonPlan plan, int levelIndex,
                                     int wx, int wz, int x, int z) {
        int f = Blueprinter.floorAt(plan, levelIndex, x, z);
        for (int y = f; y <= f + 1; y++) {
            int code = bp.get(wx, y, wz);
            if (code == 0) return false;
            switch (Blueprint.part(code)) {
                case WALL, WALL_ACCENT, PANEL, DADO, PILASTER, PILLAR: break;
                default: return false;
            }
        }
        return true;
    }

    /** Tiles of this level's triggers and of their targets. */
    private static Set<Long> triggered(Blueprint bp, int levelIndex) {
        Set<Long> out = new HashSet<>();
        for (Trigger t : bp.triggers()) {
            if (t.level() != levelIndex) continue;
            out.add(Blueprint.key(t.x(), t.z()));
            if (t.targets() != null)
                for (int[] p : t.targets()) if (p.length >= 3) out.add(Blueprint.key(p[0], p[2]));
        }
        return out;
    }

    /** The shelf facing for a direction index; the index is used as it is. */
    private static int facing(int d) {
        return d;
    }
}
