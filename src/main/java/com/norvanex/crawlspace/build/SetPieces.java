package com.norvanex.crawlspace.build;

import com.norvanex.crawlspace.plan.Cell;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.DungeonPlan;
import com.norvanex.crawlspace.plan.Feeling;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hand-drawn set-piece rooms. Each template is a stack of layers stamped against the room's
 * far wall and turned to face into the room; legend characters become blocks, and any other
 * character is handed back as a socket for the caller to fill.
 */
final class SetPieces {

  private SetPieces() {}

  /**
   * What a stamped set-piece leaves behind for the builder.
   */
  static final class Built {
    int[] exit; // position of the exit frame
    int[] anchor; // focal point of the piece
    // Extra spots inside the piece's footprint.
    final List<int[]> places = new ArrayList<>();
  }

  /**
   * One piece: layers from the floor upwards, each a list of rows running inward from the
   * wall, plus a one-character legend of block states. '.' is left alone; characters missing
   * from the legend are sockets.
   */
  private record Template(Map<Character, String> legend, String[][] layers) {
    int width() {
      return layers[0][0].length();
    }
  }

  private static Map<Character, String> legend(String... pairs) {
    Map<Character, String> m = new HashMap<>();
    // Keys and states alternate. Only a key's first character counts, a repeated key replaces the
    // earlier state, and an odd argument count throws.
    for (int k = 0; k < pairs.length; k += 2) m.put(pairs[k].charAt(0), pairs[k + 1]);
    return m;
  }

  /**
   * The dragon's shrine: a blackstone stepped dais with the exit socket 'X' and the dragon's
   * head socket 'H'.
   */
  private static final Template DRAGON = new Template(
      legend("P", "minecraft:polished_blackstone_bricks", "B", "minecraft:blackstone", "G",
          "minecraft:gilded_blackstone", "M", "minecraft:shroomlight", "s",
          "minecraft:polished_blackstone_brick_stairs[facing=north]", "F",
          "minecraft:campfire[lit=true,facing=south]", "w",
          "minecraft:blackstone_slab[type=top]"),
      new String[][] {
          {"PPPPPPPPP", "PPPPPPPPP", "PPPPPPPPP", "MPPPXPPPM", "sssssssss"},
          {".PBBBBBP.", "..BBBBB..", "..BBBBB..", "F.G...G.F"},
          {"B.BBBBB.B", "..BBBBB..", "...BBB..."},
          {"B..BBB..B", "BB.BBB.BB", "....B...."},
          {"BB.BBB.BB", ".B..B..B.", "....B....", "....H...."},
          {"B..wBw..B"},
          {"B.......B"}});

  /**
   * The tomb: a deepslate platform with the exit socket 'X' and three tomb sockets 'T' in a
   * line, lit by candles and soul lanterns.
   */
  private static final Template TOMB = new Template(
      legend("P", "minecraft:polished_deepslate", "s", "minecraft:polished_deepslate_stairs[facing=north]", "W",
          "minecraft:deepslate_tile_wall", "N", "minecraft:soul_lantern", "c",
          "minecraft:candle[candles=3,lit=true]", "K", "minecraft:skeleton_skull[rotation=8]", "L",
          "minecraft:deepslate_tile_slab[type=bottom]"),
      new String[][] {
          {"WPPPXPPPW", ".PPPPPPP.", ".PPPPPPP.", ".PPPPPPP.", "WsssssssW"},
          {"Wc.....cW", "....T....", "....T....", ".c..T..c.", "W.......W"},
          {"W.......W", "....K....", "....L....", "....L....", "W.......W"},
          {"N.......N", ".........", ".........", ".........", "N.......N"}});

  /**
   * The idol: a sandstone sill with the exit socket 'X' and a golden idol built up above it,
   * with the anchor socket 'A' in front.
   */
  private static final Template IDOL = new Template(
      legend("S", "minecraft:cut_sandstone", "C", "minecraft:chiseled_sandstone", "s",
          "minecraft:sandstone_stairs[facing=north]", "G", "minecraft:gold_block", "R",
          "minecraft:raw_gold_block", "E", "minecraft:redstone_block", "O", "minecraft:shroomlight",
          "b", "minecraft:bone_block", "c", "minecraft:candle[candles=4,lit=true]"),
      new String[][] {
      {"SSSSSSSSS", "SSSSSSSSS", "SSSSSSSSS", "SSSSCSSSS", "CSSSXSSSC", "sssssssss"},
      {"..RGGGR..", "..GGGGG..", ".G.....G.", "....C....", "c.A.....c"},
      {"..GGGGG..", "...GGG...", ".G.....G.", "....O...."},
      {".GGGGGGG.", ".G.GGG.G."},
      {"..GGGGG..", "...GGG..."},
      {"..RGGGR..", "...EGE..."},
      {"..b.G.b..", "...GGG..."}});

  /** Number of quarter turns for an inward facing (fx,fz). */
  private static int turns(int fx, int fz) {
    // Turns carry the template's inward axis (+z at zero turns) onto the facing. fz > 0 is tested
    // first, so this order settles a diagonal facing.
    if (fz > 0) return 0;
    if (fx < 0) return 1;
    if (fz < 0) return 2;
    return 3; // fx > 0
  }

  /** Template offset (along, inward) turned t quarter turns into a world offset. */
  private static int[] turn(int a, int d, int t) {
    int x = a;
    int z = d;
    // Each step maps (x,z) to (-z,x), and t & 3 keeps the count in 0..3, negative t included.
    // Example: along 2, inward 1 at one turn gives (-1,2), so inward points to -x, matching
    // turns() for fx < 0.
    for (int k = 0; k < (t & 3); k++) {
      int nx = -z;
      z = x;
      x = nx;
    }
    return new int[] {x, z};
  }

  /**
   * Stamps a template centred on (bx,by,bz) and facing (fx,fz). Legend characters are placed
   * as statues; the positions of all other characters are returned by character.
   */
  private static Map<Character, List<int[]>> stamp(Blueprint bp, int level, Template tp, int bx, int by, int bz, int fx,
      int fz) {
    int t = turns(fx, fz);
    // The first row of the first layer sets the centre. Width 9 gives half 4, so columns run -4..4
    // about (bx,bz), and row 0 lies on the given cell itself.
    int half = tp.width() / 2;
    Map<Character, List<int[]>> specials = new HashMap<>();
    for (int y = 0; y < tp.layers().length; y++) {
      String[] rows = tp.layers()[y];
      for (int d = 0; d < rows.length; d++) {
        for (int c = 0; c < rows[d].length(); c++) {
          char ch = rows[d].charAt(c);
          if (ch == '.') continue;
          int[] off = turn(c - half, d, t);
          int x = bx + off[0];
          int z = bz + off[1];
          String state = tp.legend().get(ch);
          // Sockets are listed in scan order (layer, then row inward, then column), which callers
          // rely on when they index a socket list.
          if (state == null) specials.computeIfAbsent(ch, k -> new ArrayList<>()).add(new int[] {x, by + y, z});
          else bp.statue(x, by + y, z, state, t, level);
        }
      }
    }
    return specials;
  }

  /**
   * Picks the room edge whose middle cell is floor backed by wall and lies farthest from any
   * door. Returns {x, z, inward x, inward z, depth}, or null when no edge qualifies.
   */
  static int[] farWall(LevelPlan level, Room r) {
    // Each entry is an edge's middle cell, the inward step and the room's extent along that step.
    int[][] walls = {
        {r.centerX(), r.minZ(), 0, 1, r.maxZ() - r.minZ() + 1},
        {r.centerX(), r.maxZ(), 0, -1, r.maxZ() - r.minZ() + 1},
        {r.minX(), r.centerZ(), 1, 0, r.maxX() - r.minX() + 1},
        {r.maxX(), r.centerZ(), -1, 0, r.maxX() - r.minX() + 1}};
    int[] best = null;
    int bestD = -1;
    for (int[] w : walls) {
      if (level.cell(w[0], w[1]) != Cell.FLOOR) continue;
      // The cell one step outward must be wall, so the piece backs onto solid wall.
      if (level.cell(w[0] - w[2], w[1] - w[3]) != Cell.WALL) continue;
      int near = Integer.MAX_VALUE; // distance to the nearest door
      // Door distance is Manhattan within a 49-by-49 window. With no door in reach it stays at
      // Integer.MAX_VALUE, so that edge beats any edge with a door. Strict > keeps the earliest of
      // equal edges, in the order min z, max z, min x, max x.
      for (int dx = -24; dx <= 24; dx++) for (int dz = -24; dz <= 24; dz++)
        if (level.cell(w[0] + dx, w[1] + dz).isDoor()) near = Math.min(near, Math.abs(dx) + Math.abs(dz));
      if (near > bestD) {
        bestD = near;
        best = w;
      }
    }
    return best;
  }

  static boolean floor(LevelPlan level, Room r, int x, int z) {
    return r.contains(x, z) && level.cell(x, z) == Cell.FLOOR;
  }

  private static Built exitFrom(Blueprint bp, int i, Map<Character, List<int[]>> sp, int fx, int fz, String disguise) {
    Built b = new Built();
    // Every template used here must carry an 'X' socket, and only the first one found becomes the
    // exit.
    int[] x = sp.get('X').get(0);
    bp.set(x[0], x[1], x[2], Part.EXIT_FRAME, Blueprinter.facingOf(fx, fz), i);
    bp.disguise(x[0], x[1], x[2], disguise);
    b.exit = x;
    return b;
  }

  /**
   * The dragon room: the dragon shrine on the far wall and a lava chasm across the room,
   * crossed by a plank bridge that may have a rotten plank. For job 0 the relic is placed
   * beside the shrine, or past the chasm where the chasm reaches the shrine.
   */
  static Built firechasm(Blueprint bp, LevelPlan level, Room r, int f, int i, int job, Dice dice) {
    int[] w = farWall(level, r);
    if (w == null) return null;
    int ix = w[2];
    int iz = w[3]; // into the room
    int jx = -iz;
    int jz = ix; // along the wall
    Map<Character, List<int[]>> sp = stamp(bp, i, DRAGON, w[0], f, w[1], ix, iz);
    Built b = exitFrom(bp, i, sp, ix, iz, "minecraft:chiseled_polished_blackstone");
    int[] head = sp.get('H').get(0);
    bp.set(head[0], head[1], head[2], Part.OBJ_DRAGON, Blueprinter.facingOf(ix, iz), i);
    int depth = w[4];
    int width = depth >= 17 ? 5 : 4; // chasm width
    // Example: depth 17 gives width 5 and c0 = min(7, 9) = 7, so rows 7 to 11 are chasm. Depth 12
    // gives width 4 and c0 = 5.
    int c0 = Math.min(7, depth - width - 3);
    for (int d = c0; d < c0 + width; d++) {
      // Each chasm row draws once: a 40% chance of a rotten plank, and which of the two bridge
      // planks (a = 0 or 1) it is.
      boolean rot = dice.chance(0.4);
      int which = dice.nextInt(2);
      for (int a = -12; a <= 12; a++) {
        int x = w[0] + ix * d + jx * a;
        int z = w[1] + iz * d + jz * a;
        if (!floor(level, r, x, z)) continue;
        boolean bridge = (a == 0) || (a == 1); // two planks wide
        bp.set(x, f - 1, z, bridge ? (rot && a == which ? Part.OBJ_ROTTEN : Part.OBJ_PLANK) : Part.OBJ_CHASM, 0, i);
        bp.fill(x, z, f - 3, f - 2, Part.OBJ_CHASM, i);
        bp.set(x, f - 4, z, Part.OBJ_LAVA, 0, i);
        bp.set(x, f - 5, z, Part.WALL, 0, i); // floor under the lava
        for (int[] n : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) { // wall off the chasm's sides
          int nx = x + n[0];
          int nz = z + n[1];
          // nd is the neighbour's depth into the room. Walls go where the neighbour leaves the
          // room's floor or the chasm rows, so the drop and lava are enclosed. The fill stops at f
          // - 2, leaving the walking layer at f - 1 as it was.
          int nd = (nx - w[0]) * ix + (nz - w[1]) * iz;
          if (!floor(level, r, nx, nz) || nd < c0 || nd >= c0 + width) bp.fill(nx, nz, f - 5, f - 2, Part.WALL, i);
        }
      }
    }
    for (int d : new int[] {c0 - 1, c0 + width}) { // the edges either side of the chasm
      for (int a = -12; a <= 12; a++) {
        int x = w[0] + ix * d + jx * a;
        int z = w[1] + iz * d + jz * a;
        if (floor(level, r, x, z))
          bp.statue(x, f - 1, z, dice.chance(0.3) ? "minecraft:blackstone" : "minecraft:cracked_polished_blackstone_bricks", 0,
              i);
      }
    }
    // Just past the chasm on the near side.
    int nd = c0 + width;
    // This is the same row as the near chasm edge, and the spot is taken without a floor check.
    b.places.add(new int[] {w[0] + ix * nd, f, w[1] + iz * nd});
    int rd = c0 > 5 ? 5 : nd; // the relic's row
    int[] relic = {w[0] + ix * rd + jx * 3, f, w[1] + iz * rd + jz * 3};
    // The relic goes five cells in (or just past the chasm) and three along, mirrored when that
    // cell is not floor. The mirrored cell is taken as is.
    if (!floor(level, r, relic[0], relic[2])) relic = new int[] {w[0] + ix * rd - jx * 3, f, w[1] + iz * rd - jz * 3};
    if (job == 0) {
      bp.set(relic[0], f, relic[2], Part.OBJ_RELIC, 0, i);
      bp.statue(relic[0], f + 1, relic[2], "minecraft:candle[candles=1,lit=true]", 0, i);
    }
    // The anchor is the relic spot whatever the job.
    b.anchor = relic;
    return b;
  }

  /**
   * The idol room: the idol on the far wall, anchored at its 'A' socket, and a patterned
   * floor patch further into the room.
   */
  static Built idol(Blueprint bp, LevelPlan level, Room r, int f, int i) {
    int[] w = farWall(level, r);
    if (w == null) return null;
    Map<Character, List<int[]>> sp = stamp(bp, i, IDOL, w[0], f, w[1], w[2], w[3]);
    Built b = exitFrom(bp, i, sp, w[2], w[3], "minecraft:chiseled_sandstone");
    b.anchor = sp.get('A').get(0);
    // A 5x5 floor patch four cells short of the opposite wall, gold at its centre.
    int cx = w[0] + w[2] * (w[4] - 4);
    int cz = w[1] + w[3] * (w[4] - 4);
    // Row 0 is the edge cell, so depth 15 centres the patch 11 cells in, covering rows 9 to 13.
    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
      if (!floor(level, r, cx + dx, cz + dz)) continue;
      boolean edge = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
      bp.statue(cx + dx, f - 1, cz + dz, edge ? "minecraft:chiseled_sandstone"
          : (dx == 0 && dz == 0 ? "minecraft:gold_block" : "minecraft:smooth_sandstone"), 0, i);
    }
    return b;
  }

  /**
   * The tomb room: the tomb platform set halfway into the room, a tomb with a lid at each
   * 'T' socket, and cobwebs in the corners.
   */
  static Built tomb(Blueprint bp, LevelPlan level, Room r, int f, int i) {
    int[] w = farWall(level, r);
    if (w == null) return null;
    int ix = w[2];
    int iz = w[3];
    // Example: depth 14 gives back 5, so the platform's first row sits five cells in from the far
    // edge.
    int back = w[4] / 2 - 2;
    Map<Character, List<int[]>> sp = stamp(bp, i, TOMB, w[0] + ix * back, f, w[1] + iz * back, ix, iz);
    Built b = exitFrom(bp, i, sp, ix, iz, "minecraft:chiseled_deepslate");
    List<int[]> tomb = sp.get('T');
    for (int[] t : tomb) {
      bp.set(t[0], t[1], t[2], Part.OBJ_TOMB, 0, i);
      bp.set(t[0], t[1] + 1, t[2], Part.OBJ_LID, turns(ix, iz), i);
      b.places.add(t);
    }
    // 'T' sockets are collected row by row inward, so index 1 is the middle of the three.
    b.anchor = tomb.get(1); // the middle tomb
    // Cobwebs high in the room's corners.
    for (int x : new int[] {r.minX(), r.maxX()})
      for (int z : new int[] {r.minZ(), r.maxZ()}) {
        if (!floor(level, r, x, z)) continue;
        bp.statue(x, f + 6, z, "minecraft:cobweb", 0, i);
        bp.statue(x, f + 5, z, "minecraft:cobweb", 0, i);
      }
    return b;
  }

  /**
   * The pit room: a square pit in the room's centre with a ladder down, a barred cell off
   * one side, a bell gallows over the exit, and debris and dripstone in the pit.
   */
  static Built pit(Blueprint bp, LevelPlan level, Room r, int f, int i, Dice dice) {
    int[] w = farWall(level, r);
    if (w == null) return null;
    int ix = w[2];
    int iz = w[3]; // into the room
    int jx = -iz;
    int jz = ix; // along the wall
    int cx = r.centerX();
    int cz = r.centerZ();
    // min(w,h) - 6 is clamped to 5..9, and | 1 forces it odd so the pit has a centre cell. A
    // 12-wide room gives 7 (h = 3), 10 gives 5, and 14 gives 9.
    int s = Math.max(5, Math.min(9, Math.min(r.w, r.h) - 6)) | 1; // odd pit size
    int h = s / 2;
    // The square reaches one cell past the pit for its ring wall. That wall stops at f - 2, so the
    // floor layer at f - 1 around the pit stays.
    for (int x = cx - h - 1; x <= cx + h + 1; x++) for (int z = cz - h - 1; z <= cz + h + 1; z++) {
      boolean in = Math.abs(x - cx) <= h && Math.abs(z - cz) <= h;
      if (in) {
        bp.set(x, f - 4, z, Part.FLOOR, 0, i);
        bp.fill(x, z, f - 3, f - 1, Part.AIR, i);
      } else bp.fill(x, z, f - 4, f - 2, Part.WALL, i); // walls around the pit
    }
    int lx = cx + ix * h; // ladder on the pit's inward edge
    int lz = cz + iz * h;
    for (int y = f - 3; y <= f - 1; y++) bp.set(lx, y, lz, Part.LADDER, Blueprinter.facingOf(-ix, -iz), i);
    // A barred cell with a skull beyond the pit's wall-side edge.
    int gx = cx - ix * (h + 1);
    int gz = cz - iz * (h + 1);
    int bx = gx - ix;
    int bz = gz - iz;
    // gx,gz is the ring cell on the far wall's side. The barred cell is only dug when the cell
    // beyond it is room floor.
    if (floor(level, r, bx, bz)) {
      // Bars connect along the wall's direction: north/south when the inward axis is x.
      bp.statue(gx, f - 3, gz, "minecraft:iron_bars[" + (ix != 0 ? "north=true,south=true" : "east=true,west=true") + "]", 0, i);
      bp.statue(gx, f - 2, gz, "minecraft:iron_bars[" + (ix != 0 ? "north=true,south=true" : "east=true,west=true") + "]", 0, i);
      bp.set(bx, f - 4, bz, Part.FLOOR, 0, i);
      bp.fill(bx, bz, f - 3, f - 2, Part.AIR, i);
      bp.statue(bx, f - 3, bz, "minecraft:skeleton_skull[rotation=4]", 0, i);
      for (int[] n : new int[][] {{jx, jz}, {-jx, -jz}, {-ix, -iz}}) bp.fill(bx + n[0], bz + n[1], f - 4, f - 2, Part.WALL, i);
    }
    Built b = new Built();
    // The exit is set over the ring cell whether or not the barred cell was dug.
    bp.set(gx, f, gz, Part.EXIT_FRAME, Blueprinter.facingOf(ix, iz), i);
    bp.disguise(gx, f, gz, "minecraft:chiseled_stone_bricks");
    b.exit = new int[] {gx, f, gz};
    for (int side : new int[] {1, -1}) { // posts either side of the exit
      int px = gx + jx * side;
      int pz = gz + jz * side;
      for (int y = f; y <= f + 2; y++) bp.statue(px, y, pz, "minecraft:dark_oak_fence", 0, i);
      bp.statue(px, f + 3, pz, "minecraft:dark_oak_planks", 0, i);
    }
    bp.statue(gx, f + 3, gz, "minecraft:dark_oak_planks", 0, i); // the crossbar ties them
    // The bell hangs from the crossbar at f + 3.
    bp.statue(gx, f + 2, gz, "minecraft:bell[attachment=ceiling,facing=" + (ix != 0 ? "east" : "north") + "]", 0, i);
    for (int[] c : new int[][] {{h, h}, {h, -h}, {-h, h}, {-h, -h}}) // dripstone in the pit's corners, but not on the ladder
      if (cx + c[0] != lx || cz + c[1] != lz) bp.statue(cx + c[0], f - 3, cz + c[1],
          "minecraft:pointed_dripstone[vertical_direction=up,thickness=tip]", 0, i);
    // Debris on the pit floor, clear of the centre and the ladder.
    String[] mess = {"minecraft:red_carpet", "minecraft:red_carpet", "minecraft:skeleton_skull[rotation=3]",
        "minecraft:bone_block[axis=x]", "minecraft:red_carpet", "minecraft:skeleton_skull[rotation=11]"};
    for (String m : mess) {
      // Offsets run -h..h, but the strict < h test keeps debris off the pit's outer row, where the
      // ladder and dripstone stand. Fewer than six pieces may land, and repeats may share a cell.
      int x = cx + dice.nextInt(s) - h;
      int z = cz + dice.nextInt(s) - h;
      if (x == cx && z == cz) continue;
      if (x == lx && z == lz) continue;
      if (Math.abs(x - cx) < h && Math.abs(z - cz) < h) bp.statue(x, f - 3, z, m, 0, i);
    }
    // A lantern hanging on chains over the pit.
    bp.statue(cx, f + 6, cz, "minecraft:iron_chain", 0, i);
    bp.statue(cx, f + 5, cz, "minecraft:iron_chain", 0, i);
    bp.statue(cx, f + 4, cz, "minecraft:lantern[hanging=true]", 0, i);
    b.anchor = new int[] {cx, f - 3, cz}; // the pit floor's centre
    return b;
  }

  /**
   * The fountain room: a quartz and prismarine fountain in the room's centre with the exit
   * on its rim. Job 0 corrupts the middle rim blocks; job 1 adds a basin and picks one rim
   * spot. Cracked floor, pots and a moss patch surround it.
   */
  static Built fountain(Blueprint bp, LevelPlan level, Room r, int f, int i, int job, Dice dice) {
    int[] w = farWall(level, r);
    if (w == null) return null;
    int ix = w[2];
    int iz = w[3]; // into the room
    int jx = -iz;
    int jz = ix; // along the wall
    int cx = r.centerX();
    int cz = r.centerZ();
    Built b = new Built();
    List<int[]> rims = new ArrayList<>();
    for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
      int ax = Math.abs(dx);
      int az = Math.abs(dz);
      int x = cx + dx;
      int z = cz + dz;
      if (ax == 3 && az == 3) continue;
      // The rim is the 7x7 ring without its corners plus the four (2,2) glow cells: 20 + 4 = 24
      // spots. mid marks the four ring midpoints, which job 0 turns into corrupt blocks and
      // returns as places.
      boolean rim = Math.max(ax, az) == 3 || (ax == 2 && az == 2);
      if (rim) {
        boolean glow = ax == 2 && az == 2;
        boolean mid = ax == 0 || az == 0;
        bp.set(x, f, z, glow ? Part.OBJ_GLOW : ((mid && job == 0) ? Part.OBJ_CORRUPT : Part.OBJ_RIM), 0, i);
        rims.add(new int[] {x, f, z});
        if (glow) bp.statue(x, f + 1, z, "minecraft:end_rod[facing=up]", 0, i);
        if (mid && job == 0) b.places.add(new int[] {x, f, z});
      } else if (dx == 0 && dz == 0) {
        bp.set(x, f - 1, z, Part.FLOOR, 0, i); // the central column
        bp.statue(x, f, z, "minecraft:quartz_pillar", 0, i);
        bp.statue(x, f + 1, z, "minecraft:sea_lantern", 0, i);
        bp.statue(x, f + 2, z, "minecraft:water", 0, i);
      } else {
        bp.statue(x, f - 1, z, ax <= 1 && az <= 1 ? "minecraft:glowstone" : "minecraft:prismarine_bricks", 0, i);
        bp.set(x, f, z, Part.WATER, 0, i);
        if (ax <= 1 && az <= 1) { // a quartz cap around the central column
          String dir = dx > 0 ? "east" : (dx < 0 ? "west" : (dz > 0 ? "south" : "north"));
          bp.statue(x, f + 2, z,
              (ax == 1 && az == 1) ? "minecraft:smooth_quartz_slab[type=bottom]"
                  : "minecraft:quartz_stairs[facing=" + dir + ",half=top]", 0, i);
        }
      }
    }
    // This is three cells from the centre on the side away from the far wall, and one along. It is
    // a rim cell, overwritten as the exit but still in rims.
    int ex = cx + ix * 3 + jx; // the exit sits on the rim
    int ez = cz + iz * 3 + jz;
    bp.set(ex, f, ez, Part.EXIT_FRAME, Blueprinter.facingOf(ix, iz), i);
    bp.disguise(ex, f, ez, "minecraft:chiseled_quartz_block");
    b.exit = new int[] {ex, f, ez};
    if (job == 1) {
      int bx = cx + ix * 3 - jx;
      int bz = cz + iz * 3 - jz;
      bp.set(bx, f, bz, Part.OBJ_BASIN, 0, i);
      // Exit and basin leave 22 of the 24 rim spots, so the pick below never draws from an empty
      // list.
      rims.removeIf(q -> (q[0] == ex && q[2] == ez) || (q[0] == bx && q[2] == bz));
      b.places.add(rims.get(dice.nextInt(rims.size())));
    }
    // Cracked floor around the fountain, a few pots and a moss patch.
    for (int n = 0; n < 14; n++) {
      int x = r.minX() + dice.nextInt(r.maxX() - r.minX() + 1);
      int z = r.minZ() + dice.nextInt(r.maxZ() - r.minZ() + 1);
      // This marks up to 14 cells, fewer when draws miss floor, fall on the fountain's 7x7 square
      // or repeat.
      if (!floor(level, r, x, z) || Math.abs(x - cx) <= 3 && Math.abs(z - cz) <= 3) continue;
      bp.statue(x, f - 1, z, "minecraft:cracked_stone_bricks", 0, i);
    }
    for (int[] p : new int[][] {{5, 1}, {-5, -2}, {2, -5}}) {
      int x = cx + p[0];
      int z = cz + p[1];
      if (floor(level, r, x, z)) bp.statue(x, f, z, "minecraft:decorated_pot", 0, i);
    }
    // The moss patch sits six cells back toward the far wall and six along.
    int gx = cx - ix * 6 + jx * 6;
    int gz = cz - iz * 6 + jz * 6;
    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
      if (!floor(level, r, gx + dx, gz + dz)) continue;
      bp.statue(gx + dx, f - 1, gz + dz, "minecraft:moss_block", 0, i);
      bp.statue(gx + dx, f, gz + dz, (dx == 0 && dz == 0) ? "minecraft:flowering_azalea" : "minecraft:moss_carpet", 0, i);
    }
    b.anchor = new int[] {cx, f, cz};
    return b;
  }

  private static boolean air(Blueprint bp, int x, int y, int z) {
    int code = bp.get(x, y, z);
    // Code 0, an unset cell, counts as air.
    return code == 0 || Blueprint.part(code) == Part.AIR;
  }

  /**
   * Dresses a set-piece room: wall finish, cove and panels, a ring of pillars, hanging
   * chains with lights, and banners on the walls. Pillars and banners keep clear of doors
   * and the exit.
   */
  static void dress(Blueprint bp, DungeonPlan plan, LevelPlan level, Room r, int f, int i, int[] exit, Dice dice) {
    int h = Blueprinter.clearHeight(level, r.centerX(), r.centerZ());
    Dresser.finish(bp, level, r, plan, i, level.theme.dressing(), null);
    Dresser.cove(bp, level, r, plan, i);
    Dresser.panel(bp, level, r, plan, i);
    // Pillars on a ring two cells in from the room's edge, every fourth diagonal.
    for (int x = r.minX() + 2; x <= r.maxX() - 2; x++) for (int z = r.minZ() + 2; z <= r.maxZ() - 2; z++) {
      boolean ring = x == r.minX() + 2 || x == r.maxX() - 2 || z == r.minZ() + 2 || z == r.maxZ() - 2;
      // floorMod keeps the every-fourth pattern unbroken across negative coordinates. Banners use
      // remainder 2, so they never share a pillar's diagonal.
      if (!ring || Math.floorMod(x + z, 4) != 0) continue;
      if (!standClear(bp, level, r, f, h, x, z, exit, 1)) continue;
      // The bottom and top of each pillar are dado and the rest is pillar. The height h is
      // measured at the room's centre.
      for (int y = f; y < f + h; y++) bp.set(x, y, z, (y == f || y == f + h - 1) ? Part.DADO : Part.PILLAR, 0, i);
    }
    // Chains from the ceiling at four points around the centre, with a light unless the level feels dark.
    for (int[] q : new int[][] {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}) {
      // Chains sit max(3, w/4) from the centre: 3 for a 12-wide room, 5 for a 20-wide one.
      int x = r.centerX() + q[0] * Math.max(3, r.w / 4);
      int z = r.centerZ() + q[1] * Math.max(3, r.h / 4);
      if (!r.contains(x, z)) continue;
      // All three cells must be empty, so a chain never replaces a pillar or other piece. On dark
      // levels the chain still hangs, without its light.
      if (!air(bp, x, f + h - 1, z) || !air(bp, x, f + h - 2, z) || !air(bp, x, f + h - 3, z)) continue;
      bp.set(x, f + h - 1, z, Part.CHAIN, 0, i);
      bp.set(x, f + h - 2, z, Part.CHAIN, 0, i);
      if (level.feeling != Feeling.DARK) bp.set(x, f + h - 3, z, Part.LIGHT, 0, i);
    }
    int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++) {
      if (!floor(level, r, x, z) || Math.floorMod(x + z, 4) != 2 || nearDoorway(level, x, z)) continue;
      if (!air(bp, x, f + 2, z)) continue;
      // Only horizontal distance to the exit counts; its height is ignored.
      if (exit != null && Math.abs(x - exit[0]) + Math.abs(z - exit[2]) < 3) continue;
      // Directions are tried north, east, south, west. The banner sits in the floor cell at f + 2,
      // facing away from the first wall found. Cells with no adjoining wall get none.
      for (int[] d : dirs) if (level.cell(x + d[0], z + d[1]) == Cell.WALL) { // hang on the first adjoining wall
        bp.set(x, f + 2, z, Part.BANNER, Blueprinter.facingOf(-d[0], -d[1]), i);
        break;
      }
    }
  }

  /**
   * Whether a pillar can stand at (x,z): on plain floor, away from doors and the exit, with
   * nothing but shell parts within the margin.
   */
  private static boolean standClear(
      Blueprint bp, LevelPlan level, Room r, int f, int h, int x, int z, int[] exit, int margin) {
    if (!floor(level, r, x, z) || nearDoorway(level, x, z)) return false;
    int under = bp.get(x, f - 1, z);
    // An unset cell under the pillar, or any part but floor or floor accent, rules the spot out.
    if (under == 0 || (Blueprint.part(under) != Part.FLOOR && Blueprint.part(under) != Part.FLOOR_ACCENT)) return false;
    if (exit != null && Math.abs(x - exit[0]) + Math.abs(z - exit[2]) < 3) return false;
    // This checks a (2 margin + 1) square from the floor layer up to the clear height. Unset cells
    // and the listed shell parts count as open, and any other part blocks.
    for (int dx = -margin; dx <= margin; dx++) for (int dz = -margin; dz <= margin; dz++)
      for (int y = f - 1; y < f + h; y++) {
        int code = bp.get(x + dx, y, z + dz);
        if (code == 0) continue;
        Part p = Blueprint.part(code);
        boolean open = p == Part.AIR || p == Part.FLOOR || p == Part.FLOOR_ACCENT || p == Part.FLOOR_INLAY
            || p == Part.WALL || p == Part.PILASTER || p == Part.PANEL || p == Part.DADO || p == Part.COVE
            || p == Part.CEILING;
        if (!open) return false; // something already stands there
      }
    return true;
  }

  private static boolean nearDoorway(LevelPlan level, int x, int z) {
    // This is a 5x5 window: any door within two cells on both axes, diagonals included.
    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
      if (level.cell(x + dx, z + dz).isDoor()) return true;
    return false;
  }
}
