package com.norvanex.crawlspace.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Carves corridors: the cheapest way through rock from a doorway on one room's edge to a doorway
 * on the other's, keeping a wall's width from every room, bent by the link's style.
 */
public final class Router {

  /** East, south, west, north. */
  private static final int[][] DIRS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
  private static final long SALT = 0x707EL;

  private final LevelPlan level;
  private final long seed;

  public Router(LevelPlan level, long seed) {
    this.level = level;
    this.seed = seed;
  }

  /**
   * A way out of a room: the doorway (x, z), its outward direction, and the first corridor
   * centre (cx, cz) k steps out; cost favours doorways facing the other room.
   */
  private record Mouth(int x, int z, int dir, int k, int cx, int cz, double cost) {
  }

  /** Carves the link's corridor and doorways; false (nothing carved) when no way is found. */
  public boolean route(Link link, Dice dice) {
    double[][] guide = guide(link, dice);
    // A tight search first, a wide one when the rooms between block it.
    return route(link, guide, 12) || route(link, guide, 40);
  }

  private boolean route(Link link, double[][] guide, int margin) {
    Room a = link.a;
    Room b = link.b;
    int lo = -(link.width - 1) / 2;
    int hi = link.width / 2;
    int x0 = Math.min(a.minX(), b.minX()) - margin;
    int z0 = Math.min(a.minZ(), b.minZ()) - margin;
    int bw = Math.max(a.maxX(), b.maxX()) + margin - x0 + 1;
    int bh = Math.max(a.maxZ(), b.maxZ()) + margin - z0 + 1;
    byte[] ok = new byte[bw * bh];
    double[] near = new double[bw * bh];
    Arrays.fill(near, -1);
    double turn = link.style == CorridorStyle.STRAIGHT ? 5 : link.style == CorridorStyle.ANGLED ? 0 : 0.3;

    double[] dist = new double[bw * bh * 4];
    int[] prev = new int[bw * bh * 4];
    Arrays.fill(dist, Double.MAX_VALUE);
    Map<Integer, Mouth> starts = new HashMap<>();
    PriorityQueue<double[]> queue = new PriorityQueue<>((p, q) -> Double.compare(p[0], q[0]));
    for (Mouth m : mouths(a, b, lo, hi)) {
      int c = m.cx - x0;
      int d = m.cz - z0;
      if (c < 0 || d < 0 || c >= bw || d >= bh) {
        continue;
      }
      int s = (c * bh + d) * 4 + m.dir;
      if (m.cost < dist[s]) {
        dist[s] = m.cost;
        prev[s] = -1;
        starts.put(s, m);
        queue.add(new double[] {m.cost, s});
      }
    }
    Map<Long, List<Mouth>> goals = new HashMap<>();
    for (Mouth m : mouths(b, a, lo, hi)) {
      goals.computeIfAbsent(LevelPlan.key(m.cx, m.cz), k -> new ArrayList<>()).add(m);
    }

    double best = Double.MAX_VALUE;
    int end = -1;
    Mouth goal = null;
    while (!queue.isEmpty()) {
      double[] top = queue.poll();
      int s = (int) top[1];
      if (top[0] > dist[s]) {
        continue;
      }
      if (top[0] >= best) {
        break;
      }
      int c = s / 4 / bh;
      int d = s / 4 % bh;
      int dir = s % 4;
      for (Mouth m : goals.getOrDefault(LevelPlan.key(c + x0, d + z0), List.of())) {
        if (top[0] + m.cost < best) {
          best = top[0] + m.cost;
          end = s;
          goal = m;
        }
      }
      for (int nd = 0; nd < 4; nd++) {
        int nc = c + DIRS[nd][0];
        int ndz = d + DIRS[nd][1];
        if (nc < 0 || ndz < 0 || nc >= bw || ndz >= bh || !centre(nc + x0, ndz + z0, lo, hi, ok, x0, z0, bh)) {
          continue;
        }
        int i = nc * bh + ndz;
        if (near[i] < 0) {
          near[i] = distance(guide, nc + x0, ndz + z0);
        }
        double cost = top[0] + 1 + (nd == dir ? 0 : turn) + 0.5 * near[i];
        int ns = i * 4 + nd;
        if (cost < dist[ns]) {
          dist[ns] = cost;
          prev[ns] = s;
          queue.add(new double[] {cost, ns});
        }
      }
    }
    if (goal == null) {
      return false;
    }

    int s = end;
    while (prev[s] >= 0) {
      brush(s / 4 / bh + x0, s / 4 % bh + z0, lo, hi);
      s = prev[s];
    }
    brush(s / 4 / bh + x0, s / 4 % bh + z0, lo, hi);
    link.doorA = mouth(starts.get(s), link.kind, lo, hi);
    link.doorB = mouth(goal, link.kind, lo, hi);
    return true;
  }

  /**
   * Every way out of room r: a rock doorway row beside its edge touching no other room, then a
   * neck out to the first cell where the corridor's brush keeps clear of all rooms.
   */
  private List<Mouth> mouths(Room r, Room other, int lo, int hi) {
    List<Mouth> out = new ArrayList<>();
    for (int x = r.minX(); x <= r.maxX(); x++) {
      for (int z = r.minZ(); z <= r.maxZ(); z++) {
        if (!r.contains(x, z) || level.region(x, z) != r.id) {
          continue;
        }
        for (int dir = 0; dir < 4; dir++) {
          int ox = DIRS[dir][0];
          int oz = DIRS[dir][1];
          int px = oz == 0 ? 0 : 1;
          int pz = 1 - px;
          int dx = x + ox;
          int dz = z + oz;
          boolean fit = true;
          for (int j = lo; j <= hi && fit; j++) {
            int cx = dx + j * px;
            int cz = dz + j * pz;
            fit = level.region(cx, cz) < 0 && level.cell(cx, cz) == Cell.ROCK && !touches(cx, cz, r.id);
          }
          for (int k = 1; k <= 3 && fit; k++) {
            for (int j = lo; j <= hi && fit; j++) {
              fit = clear(dx + k * ox + j * px, dz + k * oz + j * pz);
            }
            if (fit && centre(dx + k * ox, dz + k * oz, lo, hi, null, 0, 0, 0)) {
              double cost = 0.1 * (Math.abs(dx - other.centerX()) + Math.abs(dz - other.centerZ()));
              out.add(new Mouth(dx, dz, dir, k, dx + k * ox, dz + k * oz, cost));
              break;
            }
          }
        }
      }
    }
    return out;
  }

  /** Lays a mouth's doorway row and neck; returns the doorway. */
  private int[] mouth(Mouth m, LinkKind kind, int lo, int hi) {
    int ox = DIRS[m.dir][0];
    int oz = DIRS[m.dir][1];
    int px = oz == 0 ? 0 : 1;
    int pz = 1 - px;
    for (int j = lo; j <= hi; j++) {
      for (int k = 0; k < m.k; k++) {
        int x = m.x + k * ox + j * px;
        int z = m.z + k * oz + j * pz;
        if (k > 0 || kind == LinkKind.OPEN) {
          level.set(x, z, Cell.FLOOR);
        }
      }
    }
    if (kind != LinkKind.OPEN) {
      level.set(m.x, m.z, kind == LinkKind.SECRET ? Cell.SECRET_DOOR : Cell.DOOR);
    }
    return new int[] {m.x, m.z};
  }

  private void brush(int x, int z, int lo, int hi) {
    for (int i = lo; i <= hi; i++) {
      for (int j = lo; j <= hi; j++) {
        if (level.cell(x + i, z + j) == Cell.ROCK) {
          level.set(x + i, z + j, Cell.FLOOR);
        }
      }
    }
  }

  /** Whether a corridor centred here keeps a wall's width from every room (cached in ok when given). */
  private boolean centre(int x, int z, int lo, int hi, byte[] ok, int x0, int z0, int bh) {
    int i = ok == null ? 0 : (x - x0) * bh + (z - z0);
    if (ok != null && ok[i] != 0) {
      return ok[i] == 1;
    }
    boolean fit = true;
    for (int a = lo; a <= hi && fit; a++) {
      for (int b = lo; b <= hi && fit; b++) {
        fit = clear(x + a, z + b);
      }
    }
    if (ok != null) {
      ok[i] = (byte) (fit ? 1 : 2);
    }
    return fit;
  }

  /** No room cell in the 8-neighbourhood. */
  private boolean clear(int x, int z) {
    return !touches(x, z, -1);
  }

  /** Whether a cell of a room other than except lies in the 8-neighbourhood. */
  private boolean touches(int x, int z, int except) {
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        int id = level.region(x + dx, z + dz);
        if (id >= 0 && id != except) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Points the corridor is drawn towards, from a's centre to b's: none for straight, the
   * straight line for angled, one bow for curved, a wave for winding.
   */
  private double[][] guide(Link link, Dice dice) {
    if (link.style == CorridorStyle.STRAIGHT) {
      return new double[0][];
    }
    Dice own = Dice.of(seed, level.index, link.a.id * 4096L + link.b.id, SALT);
    double ax = link.a.centerX();
    double az = link.a.centerZ();
    double vx = link.b.centerX() - ax;
    double vz = link.b.centerZ() - az;
    double len = Math.max(1, Math.hypot(vx, vz));
    double side = dice.chance(0.5) ? 1 : -1;
    double bow = side * len * (0.2 + own.nextInt(20) / 100.0);
    double amp = side * (2 + own.nextInt(3));
    int waves = 2 + own.nextInt(2);
    int n = (int) len * 2 + 2;
    double[][] pts = new double[n + 1][];
    for (int i = 0; i <= n; i++) {
      double t = (double) i / n;
      double off = switch (link.style) {
        case CURVED -> 4 * t * (1 - t) * bow;
        case WINDING -> amp * Math.sin(Math.PI * waves * t);
        default -> 0;
      };
      pts[i] = new double[] {ax + t * vx - off * vz / len, az + t * vz + off * vx / len};
    }
    return pts;
  }

  private static double distance(double[][] guide, int x, int z) {
    double best = guide.length == 0 ? 0 : Double.MAX_VALUE;
    for (double[] p : guide) {
      best = Math.min(best, Math.hypot(p[0] - x, p[1] - z));
    }
    return best;
  }
}
