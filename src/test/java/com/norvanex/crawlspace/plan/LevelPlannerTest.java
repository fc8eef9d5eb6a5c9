/*
 * Checks LevelPlanner's plans on generated levels and Router on hand-built ones. Cells are keyed
 * by a long with x in the high 32 bits and z in the low 32, which cells decodes. reached floods
 * walkable cells side by side from the up stair, and reaches asks whether any cell of a room lies
 * in that flood. The plan tests use these helpers to prove every walkable cell and every room is
 * connected. The router test lays square rooms by hand with rect and full.
 */
package com.norvanex.crawlspace.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class LevelPlannerTest {

  private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

  private static List<int[]> cells(LevelPlan l, Cell cell) {
    List<int[]> out = new ArrayList<>();
    for (Map.Entry<Long, Cell> e : l.cells.entrySet()) {
      if (e.getValue() == cell) {
        // The cast through long keeps the low 32 bits, so a negative z comes back with its sign.
        out.add(new int[] {(int) (e.getKey() >> 32), (int) (long) e.getKey()});
      }
    }
    return out;
  }

  /** The walkable cells reached side by side from the level's stairs up. */
  private static Set<Long> reached(LevelPlan l) {
    int[] up = cells(l, Cell.STAIR_UP).get(0);
    Set<Long> seen = new HashSet<>(Set.of(LevelPlan.key(up[0], up[1])));
    List<int[]> todo = new ArrayList<>(List.of(up));
    while (!todo.isEmpty()) {
      // Taking from the end makes the flood depth-first. seen.add returns false for a cell already
      // met, so each cell is queued once.
      int[] c = todo.remove(todo.size() - 1);
      for (int[] s : SIDES) {
        int x = c[0] + s[0];
        int z = c[1] + s[1];
        if (l.cell(x, z).isWalkable() && seen.add(LevelPlan.key(x, z))) {
          todo.add(new int[] {x, z});
        }
      }
    }
    return seen;
  }

  private static boolean reaches(LevelPlan l, Set<Long> reach, Room r) {
    for (int x = r.minX(); x <= r.maxX(); x++) {
      for (int z = r.minZ(); z <= r.maxZ(); z++) {
        if (r.contains(x, z) && reach.contains(LevelPlan.key(x, z))) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  void classicDungeonsAreWholeStackedAndCastInFull() {
    for (long seed : new long[] {1, 42, -7}) {
      DungeonPlan plan = LevelPlanner.plan(seed, Theme.BY_DEPTH);
      // Each plan has five levels, and level 0's up stair is at (0, 0).
      assertEquals(5, plan.levels().size());
      assertEquals(0, cells(plan.levels().get(0), Cell.STAIR_UP).get(0)[0]);
      assertEquals(0, cells(plan.levels().get(0), Cell.STAIR_UP).get(0)[1]);
      Set<Role> roles = EnumSet.noneOf(Role.class);
      for (LevelPlan l : plan.levels()) {
        Set<Long> reach = reached(l);
        long walkable = l.cells.values().stream().filter(Cell::isWalkable).count();
        // The counts match only if the flood reached every walkable cell, so no part of the level
        // is cut off.
        assertEquals(walkable, reach.size(), "every walkable cell reached, seed " + seed + " level " + l.index);
        for (Room r : l.rooms) {
          roles.add(r.role);
          assertTrue(reaches(l, reach, r), "room " + r.id + " reached");
          if (r.role == Role.OBJECTIVE) {
            assertTrue(r.open && r.shape == Shape.RECT && r.w >= 15 && r.h >= 15);
          }
        }
        assertTrue(l.rooms.stream().filter(r -> r.role == Role.ROOM).count() >= 3);
        assertEquals(l.rooms.size(), l.links.size(), "a link per grown room plus one loop");
        // No corridor opens into a room but at a doorway of one of that room's links.
        for (Map.Entry<Long, Cell> e : l.cells.entrySet()) {
          int x = (int) (e.getKey() >> 32);
          int z = (int) (long) e.getKey();
          for (int[] s : SIDES) {
            int id = l.region(x + s[0], z + s[1]);
            // A walkable cell outside any region that borders a room's cell must lie within one
            // step, diagonals included, of that room's door on one of its links.
            if (e.getValue().isWalkable() && l.region(x, z) < 0 && id >= 0) {
              assertTrue(l.links.stream().anyMatch(k -> k.a.id == id && near(k.doorA, x, z)
                  || k.b.id == id && near(k.doorB, x, z)), "stray opening at " + x + "," + z);
            }
          }
        }
        List<int[]> down = cells(l, Cell.STAIR_DOWN);
        // Level 4 is the last and has no way down; every other level has one down stair above the
        // next level's up stair at the same x and z.
        if (l.index == 4) {
          assertTrue(down.isEmpty());
        } else {
          assertEquals(1, down.size());
          assertEquals(Cell.STAIR_UP, plan.levels().get(l.index + 1).cell(down.get(0)[0], down.get(0)[1]));
        }
      }
      // Roles are gathered over all five levels of a seed, so each role need only appear somewhere
      // in the stack.
      assertTrue(roles.containsAll(EnumSet.of(Role.ENTRY, Role.EXIT, Role.ROOM, Role.GUARD, Role.TREASURE,
          Role.LAIR, Role.FALSE_LAIR, Role.HALL, Role.PUZZLE, Role.OBJECTIVE)), "roles " + roles);
    }
  }

  private static boolean near(int[] door, int x, int z) {
    return Math.abs(door[0] - x) <= 1 && Math.abs(door[1] - z) <= 1;
  }

  @Test
  void galleryRoutesEveryObjectiveRoom() {
    DungeonPlan plan = LevelPlanner.plan(Gallery.seed(7), Theme.BY_DEPTH);
    LevelPlan l = plan.levels().get(0);
    assertTrue(l.gallery);
    Set<Long> reach = reached(l);
    // Every objective room on the gallery level is reached from the stairs, and their count equals
    // Gallery.rooms().
    assertEquals(Gallery.rooms(), l.rooms.stream().filter(r -> r.role == Role.OBJECTIVE && reaches(l, reach, r)).count());
  }

  private static Theme theme(double narrow, double pools, Dressing dressing) {
    Theme c = Theme.CRYPT;
    // Copies the crypt theme's shape and style weights, varying only the narrow and pools values
    // and the dressing.
    return new Theme("t", c.shapeWeights(), c.styleWeights(), narrow, 0, pools, 1.2, dressing);
  }

  @Test
  void themeDecidesWidthsPoolsAndPillarsButOpenRoomsStayClear() {
    Theme bare = theme(1, 0, Dressing.OLD_MINES);
    // With narrow 1 and pools 0, every corridor is one cell wide and no pool or pillar is laid.
    // With narrow 0 and pools 1, every corridor is wider and both appear, yet none lies inside an
    // open room's bounding box.
    for (LevelPlan l : LevelPlanner.plan(3, List.of(bare, bare, bare)).levels()) {
      assertTrue(l.links.stream().allMatch(k -> k.width == 1));
      assertTrue(cells(l, Cell.POOL).isEmpty() && cells(l, Cell.PILLAR).isEmpty());
    }
    Theme full = theme(0, 1, Dressing.CRYPT);
    int pools = 0;
    int pillars = 0;
    for (LevelPlan l : LevelPlanner.plan(3, List.of(full, full, full)).levels()) {
      assertTrue(l.links.stream().allMatch(k -> k.width > 1));
      pools += cells(l, Cell.POOL).size();
      pillars += cells(l, Cell.PILLAR).size();
      for (Room r : l.rooms) {
        for (int x = r.minX(); x <= r.maxX(); x++) {
          for (int z = r.minZ(); z <= r.maxZ(); z++) {
            assertFalse(r.open && (l.cell(x, z) == Cell.POOL || l.cell(x, z) == Cell.PILLAR));
          }
        }
      }
    }
    assertTrue(pools > 0 && pillars > 0);
  }

  private static Room rect(LevelPlan l, int id, int x, int z, int w, boolean[][] mask) {
    Room r = new Room(id, Role.ROOM, Shape.RECT, w, w, mask);
    // The centre is the square's middle before snap(); for example, x = 10 and w = 9 give cx =
    // 14.5. Only masked cells become floor in the room's region.
    r.cx = x + w / 2.0;
    r.cz = z + w / 2.0;
    r.snap();
    for (int i = 0; i < w; i++) {
      for (int j = 0; j < w; j++) {
        if (mask[i][j]) {
          l.set(x + i, z + j, Cell.FLOOR);
          l.setRegion(x + i, z + j, id);
        }
      }
    }
    return r;
  }

  private static boolean[][] full(int w, int hole) {
    boolean[][] m = new boolean[w][w];
    for (int i = 0; i < w; i++) {
      for (int j = 0; j < w; j++) {
        // A cell is kept when its doubled distance from the centre is at least hole. For w = 15
        // and hole = 7, kept cells have max(|i - 7|, |j - 7|) ≥ 3.5, which leaves a ring four
        // cells thick around an empty 7×7 middle running from 4 to 10.
        m[i][j] = Math.max(Math.abs(2 * i - w + 1), Math.abs(2 * j - w + 1)) >= hole;
      }
    }
    return m;
  }

  @Test
  void routerGoesRoundAThirdRoomAndFailsWhenShutOut() {
    LevelPlan l = new LevelPlan(0, Theme.CRYPT);
    // a spans x 0 to 4, c spans x 10 to 18 and z -2 to 6, and b spans x 24 to 28, so the straight
    // line from a to b runs through c.
    Room a = rect(l, 0, 0, 0, 5, full(5, 0));
    Room c = rect(l, 1, 10, -2, 9, full(9, 0));
    Room b = rect(l, 2, 24, 0, 5, full(5, 0));
    Link link = new Link(a, b, LinkKind.DOOR, false);
    link.style = CorridorStyle.STRAIGHT;
    assertTrue(new Router(l, 1).route(link, Dice.of(1, 0, 1)));
    assertEquals(Cell.DOOR, l.cell(link.doorA[0], link.doorA[1]));
    assertEquals(Cell.DOOR, l.cell(link.doorB[0], link.doorB[1]));
    // Every cell of c and of the one-cell band around it is c's region or rock, so the corridor
    // went round c without touching it.
    for (int x = c.minX() - 1; x <= c.maxX() + 1; x++) {
      for (int z = c.minZ() - 1; z <= c.maxZ() + 1; z++) {
        assertTrue(l.region(x, z) == 1 || l.cell(x, z) == Cell.ROCK, "corridor by the third room");
      }
    }
    // A room inside a ring-shaped one has no way out.
    LevelPlan m = new LevelPlan(0, Theme.CRYPT);
    Room out = rect(m, 0, -20, 0, 5, full(5, 0));
    rect(m, 1, 0, 0, 15, full(15, 7));
    // The inner room spans 6 to 8 on both axes, inside the ring's empty middle, so any corridor
    // out would have to cross the ring.
    Room in = rect(m, 2, 6, 6, 3, full(3, 0));
    int before = m.cells.size();
    assertFalse(new Router(m, 1).route(new Link(out, in, LinkKind.SECRET, false), Dice.of(1, 0, 1)));
    // A failed route leaves the level's cell count unchanged.
    assertEquals(before, m.cells.size());
  }
}
