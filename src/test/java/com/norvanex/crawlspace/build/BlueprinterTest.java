/*
 * Checks that a Blueprint built from a plan agrees with that plan. LevelPlanner.plan makes plans
 * from fixed seeds and themes, Blueprinter.build turns each into a Blueprint, and the tests read
 * parts and triggers back out of it. checkShape holds each trigger to the parts at its targets and
 * to its room. The tests then check that seeds 1 to 4 together lay the listed trigger kinds and
 * parts, that ladders run up from up-stairs, that dressing leaves a room's doorways joined, that
 * dark levels have no torches or lights, and that pillars show up only when the dressing has
 * columns. The helpers read codes back and take code 0 as nothing set.
 */
package com.norvanex.crawlspace.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvanex.crawlspace.plan.Cell;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.Dressing;
import com.norvanex.crawlspace.plan.DungeonPlan;
import com.norvanex.crawlspace.plan.Feeling;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.LevelPlanner;
import com.norvanex.crawlspace.plan.Role;
import com.norvanex.crawlspace.plan.Room;
import com.norvanex.crawlspace.plan.Shape;
import com.norvanex.crawlspace.plan.Theme;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BlueprinterTest {

  /**
   * Four side neighbours, north first; neither the door scan nor the flood fill depends on their
   * order.
   */
  private static final int[][] DIRS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

  private static Part at(Blueprint bp, int[] p) {
    // Code 0 means no part was set there, so it gives null instead of being decoded.
    int code = bp.get(p[0], p[1], p[2]);
    return code == 0 ? null : Blueprint.part(code);
  }

  private static Room roomOf(DungeonPlan plan, Trigger t) {
    LevelPlan lp = plan.levels().get(t.level());
    // A spot in no room has region -1, and no room has id -1, so the result is null; only the
    // trigger kinds that read r need a room here.
    return lp.room(lp.region(t.x(), t.z()));
  }

  /** Each trigger holds what its reader in neoforge/ takes from it. */
  private static void checkShape(DungeonPlan plan, Blueprint bp, Trigger t) {
    // Every trigger must sit at the floor height Blueprinter reports for its own column.
    int f = Blueprinter.floorAt(plan, t.level(), t.x(), t.z());
    int[][] g = t.targets();
    Room r = roomOf(plan, t);
    assertEquals(f, t.y(), t.toString());
    switch (t.kind()) {
      case ENCOUNTER, SURVIVAL, BOSS, DECOY, CUBE -> {
        assertTrue(g.length > 0);
        // Each target is an {x, y, z} on the floor and in the open, inside the trigger's own room.
        for (int[] p : g) { // spots to stand on in the trigger's own room
          assertEquals(3, p.length);
          assertTrue(r.contains(p[0], p[2]) && p[1] == f && at(bp, p) == Part.AIR, t.kind() + " spot");
        }
        if (t.kind() == Trigger.Kind.CUBE) assertTrue(g.length == 4 || g.length == 5);
      }
      case TELEPORT_MAZE -> {
        assertEquals(Part.HOARD_CHEST, at(bp, g[0]));
        int hearts = 0;
        for (int k = 1; k < g.length; k++) {
          assertEquals(6, g[k].length);
          assertEquals(Part.TP_PAD, at(bp, g[k]));
          // A pad target holds six numbers: the pad itself, then a destination that must stand one
          // above another pad.
          assertEquals(Part.TP_PAD, at(bp, new int[] {g[k][3], g[k][4] - 1, g[k][5]}));
          // Exactly one destination must lead back to the trigger's own column.
          if (g[k][3] == t.x() && g[k][5] == t.z()) hearts++;
        }
        assertEquals(1, hearts);
        assertEquals(Part.TP_PAD, at(bp, new int[] {t.x(), f - 1, t.z()}));
      }
      case TOKEN_VAULT -> {
        // The first target holds values, not a position: its first value must be positive, and
        // every later target is a portcullis.
        assertTrue(g[0][0] > 0);
        assertTrue(g.length > 1);
        for (int k = 1; k < g.length; k++) assertEquals(Part.PORTCULLIS, at(bp, g[k]));
        assertEquals(t, bp.triggerAt(t.x(), t.y(), t.z()));
      }
      case ALTAR -> {
        assertEquals(plan.levels().size() - 1, t.level());
        assertEquals(Part.BOSS_ALTAR, at(bp, new int[] {t.x(), t.y(), t.z()}));
        // On the bottom level the lair grows first, from the entry, and no more than 30 cells from
        // it; so each boss there must stand within 40 of the altar.
        bp.triggers().stream().filter(b -> b.kind() == Trigger.Kind.BOSS && b.level() == t.level())
            .forEach(b -> assertTrue(Math.hypot(b.x() - t.x(), b.z() - t.z()) < 40, "its boss near"));
      }
      case FORBIDDEN -> assertEquals(Part.FORBIDDEN, at(bp, new int[] {t.x(), t.y(), t.z()}));
      case OBJECTIVE -> {
        assertEquals(Role.OBJECTIVE, r.role);
        // Here too the first target holds values: the first is 0 to 4 and the second 0 or 1, and
        // some pairs of them need more than three targets.
        assertTrue(g[0][0] >= 0 && g[0][0] < 5 && (g[0][1] == 0 || g[0][1] == 1));
        assertEquals(Part.EXIT_FRAME, at(bp, g[1]));
        assertNotNull(bp.disguiseAt(g[1][0], g[1][1], g[1][2]));
        assertTrue(r.contains(g[2][0], g[2][2]));
        if (g[0][0] == 1 || g[0][0] == 3 || g[0][0] == 2 && g[0][1] == 1) assertTrue(g.length > 3);
      }
      default -> {
      }
    }
  }

  @Test
  void classicDungeonsLayEveryKindOfTrigger() {
    Set<Trigger.Kind> kinds = EnumSet.noneOf(Trigger.Kind.class);
    Set<Part> parts = EnumSet.noneOf(Part.class);
    // Kinds and parts are gathered over all four seeds and checked only after the loop, so one
    // seed need not lay them all.
    for (long seed = 1; seed <= 4; seed++) {
      DungeonPlan plan = LevelPlanner.plan(seed, Theme.BY_DEPTH);
      Blueprint bp = Blueprinter.build(plan);
      for (Trigger t : bp.triggers()) {
        kinds.add(t.kind());
        checkShape(plan, bp, t);
      }
      bp.forEachColumn(c -> {
        for (int code : c.codes()) if (code != 0) parts.add(Blueprint.part(code));
      });
      for (int li = 0; li < plan.levels().size(); li++) { // ladders from each up-stair to the level above or the surface
        LevelPlan lp = plan.levels().get(li);
        int f = Blueprinter.floorAt(plan, li, 0, 0);
        // On level 0 the ladder climbs to y 0; deeper, it stops one block under the floor of the
        // level above. If f is above top, the inner loop checks nothing.
        int top = li == 0 ? 0 : Blueprinter.floorAt(plan, li - 1, 0, 0) - 1;
        for (Room r : lp.rooms) for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++)
          if (lp.cell(x, z) == Cell.STAIR_UP) for (int y = f; y <= top; y++) assertEquals(Part.LADDER, at(bp, new int[] {x, y, z}));
      }
    }
    for (Trigger.Kind k : List.of(Trigger.Kind.ENCOUNTER, Trigger.Kind.SURVIVAL, Trigger.Kind.FORBIDDEN, Trigger.Kind.BOSS,
        Trigger.Kind.DECOY, Trigger.Kind.CUBE, Trigger.Kind.TELEPORT_MAZE, Trigger.Kind.TOKEN_VAULT, Trigger.Kind.ALTAR,
        Trigger.Kind.OBJECTIVE)) assertTrue(kinds.contains(k), k.toString());
    assertTrue(parts.containsAll(List.of(Part.HOARD_CHEST, Part.PORTCULLIS, Part.BOSS_ALTAR, Part.DOOR_LOWER, Part.DOOR_UPPER,
        Part.SECRET_WALL, Part.STAIRS, Part.STATUE, Part.SHELF_UNIT, Part.CHEST, Part.SPAWNER)), parts.toString());
  }

  @Test
  void aShallowFirechasmKeepsItsRelicOffTheChasm() {
    boolean[][] mask = new boolean[12][12];
    for (boolean[] col : mask) Arrays.fill(col, true);
    // cx and cz start at 0, so snap gives minX = round(0 - 6) = -6, and the box runs from -6 to 5
    // on both axes.
    Room r = new Room(0, Role.OBJECTIVE, Shape.RECT, 12, 12, mask);
    LevelPlan lp = new LevelPlan(0, Theme.CRYPT);
    // A fully masked room of floor with a ring of wall one cell wide round it.
    for (int x = r.minX() - 1; x <= r.maxX() + 1; x++) for (int z = r.minZ() - 1; z <= r.maxZ() + 1; z++)
      lp.set(x, z, r.contains(x, z) ? Cell.FLOOR : Cell.WALL);
    Blueprint bp = new Blueprint();
    int[] relic = SetPieces.firechasm(bp, lp, r, 10, 0, 0, Dice.of(1, 0, 1)).anchor;
    assertEquals(Part.OBJ_RELIC, at(bp, relic));
    assertNotEquals(Part.OBJ_CHASM, at(bp, new int[] {relic[0], 9, relic[2]}), "the relic stands on floor");
  }

  /** Walkable: nothing at foot height bars the way. */
  private static boolean open(Blueprint bp, int x, int y, int z) {
    int code = bp.get(x, y, z);
    // Code 0 counts as blocked; each listed part leaves foot height passable.
    return code != 0 && switch (Blueprint.part(code)) {
      case AIR, DOOR_LOWER, SECRET_WALL, LADDER, PLANT, MOSS, MUSHROOM, WALL_TORCH, BANNER, PORTCULLIS -> true;
      default -> false;
    };
  }

  @Test
  void dressingNeverCutsOffADoorway() {
    for (long seed : new long[] {1, 2, 3, 16}) { // seed 16: shelves that would cut one off must be taken back
      DungeonPlan plan = LevelPlanner.plan(seed, Theme.BY_DEPTH);
      Blueprint bp = Blueprinter.build(plan);
      for (int li = 0; li < plan.levels().size(); li++) {
        LevelPlan lp = plan.levels().get(li);
        int f = Blueprinter.floorAt(plan, li, 0, 0);
        for (Room r : lp.rooms) {
          if (r.role == Role.OBJECTIVE) continue;
          Set<Long> doors = new HashSet<>();
          ArrayDeque<int[]> todo = new ArrayDeque<>();
          // A room cell beside a door cell is a doorway cell; the fill starts from the first one
          // found, so that one fill must reach all the rest.
          for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++)
            for (int[] d : DIRS) if (r.contains(x, z) && lp.cell(x + d[0], z + d[1]).isDoor()) {
              doors.add(Blueprint.key(x, z));
              if (todo.isEmpty()) todo.add(new int[] {x, z});
            }
          Set<Long> seen = new HashSet<>();
          while (!todo.isEmpty()) {
            int[] c = todo.poll();
            // seen.add is the visited check too; a cell leaves the fill if it lies outside the
            // room or is blocked at floor height f.
            if (!r.contains(c[0], c[1]) || !open(bp, c[0], f, c[1]) || !seen.add(Blueprint.key(c[0], c[1]))) continue;
            for (int[] d : DIRS) todo.add(new int[] {c[0] + d[0], c[1] + d[1]});
          }
          assertTrue(seen.containsAll(doors), "seed " + seed + " level " + li + " room " + r.id + " " + r.role);
        }
      }
    }
  }

  private static long count(Blueprint bp, Part part, Set<Integer> levels) {
    long[] n = {0};
    bp.forEachColumn(c -> {
      // Only codes whose level, read by Blueprint.level, is in the given set are counted.
      for (int code : c.codes()) if (code != 0 && Blueprint.part(code) == part && levels.contains(Blueprint.level(code))) n[0]++;
    });
    return n[0];
  }

  @Test
  void darkLevelsHaveNoLightsAndColumnlessThemesNoPillars() {
    Set<Integer> dark = new HashSet<>();
    Set<Integer> lit = new HashSet<>();
    DungeonPlan plan = null;
    // The first seed from 1 upward with at least one dark level is used; both sets are cleared for
    // each seed because the loop condition reads dark.
    for (long seed = 1; dark.isEmpty(); seed++) {
      plan = LevelPlanner.plan(seed, Theme.BY_DEPTH);
      dark.clear();
      lit.clear();
      for (LevelPlan lp : plan.levels()) (lp.feeling == Feeling.DARK ? dark : lit).add(lp.index);
    }
    Blueprint bp = Blueprinter.build(plan);
    assertEquals(0, count(bp, Part.WALL_TORCH, dark) + count(bp, Part.LIGHT, dark));
    assertTrue(count(bp, Part.WALL_TORCH, lit) > 0);

    Dressing d = Theme.CRYPT.dressing();
    for (boolean columns : new boolean[] {true, false}) {
      // A copy of the crypt dressing in which only the columns flag changes.
      Dressing e = new Dressing(d.flavour(), d.built(), d.finished(), columns, d.cobwebs(), d.shelves(), d.clutter(),
          d.overgrowth(), d.roots(), d.nicheStatues(), d.beams(), d.timber(), d.panels(), d.pillarShelves(), 0);
      Theme t = Theme.CRYPT;
      Theme theme = new Theme(t.name(), t.shapeWeights(), t.styleWeights(), t.narrowChance(), t.heightSpread(),
          t.poolChance(), t.roomScale(), e);
      // Two levels of the one theme under seed 7; pillars are looked for one block above the
      // floor.
      DungeonPlan p = LevelPlanner.plan(7, List.of(theme, theme));
      Blueprint b = Blueprinter.build(p);
      long pillars = 0;
      for (int li = 0; li < 2; li++) {
        LevelPlan lp = p.levels().get(li);
        int f = Blueprinter.floorAt(p, li, 0, 0);
        for (Room r : lp.rooms) {
          if (r.role == Role.OBJECTIVE) continue; // a set-piece room has its own ring of pillars
          for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++)
            if (at(b, new int[] {x, f + 1, z}) == Part.PILLAR) pillars++;
        }
      }
      // The planner sets pillars only in rooms of at least 9 by 9 when the dressing has columns,
      // so with columns some must appear, and without them none.
      assertEquals(columns, pillars > 0);
    }
  }
}
