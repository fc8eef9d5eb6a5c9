/*
 * Drives a console server through text commands against the dungeon a seed raises for region (0,
 * 0), one room event per test. Each test finds a trigger of one kind in the site's blueprint and
 * turns its blueprint-relative spots into world positions with at or cells. It then moves the
 * player there, runs ticks, and checks blocks, tagged entities and the "msgs" log. start returns
 * the site and hands the server back through a one-element array, so the caller gets both. The
 * seal and kill helpers do the set-up shared by the survival and objective tests.
 */
package com.norvanex.crawlspace.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvanex.crawlspace.api.CrawlSpaceApi;
import com.norvanex.crawlspace.api.Perception;
import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Blueprinter;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.Gallery;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Room;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rooms' events, as a player meets them in the console server. */
class RoomsTest {

    /**
     * JUnit gives each test a fresh temporary directory, which start passes to the server, so no
     * test sees another test's world.
     */
    @TempDir
    Path dir;

    /** The server of a seed with region (0, 0)'s dungeon raised: its site. */
    private Site start(Main[] m, long seed) throws Exception {
        // Stored in m[0] so the caller keeps the server while the method returns the site.
        m[0] = new Main(seed, dir, Set.of());
        m[0].run("tp 256 64 256");
        // The tests rely on one tick with the player at (256, 64, 256) to raise the region's
        // dungeon. Dungeons.at then looks for it from (256, 51, 256), and orElseThrow fails the
        // test when nothing is there.
        m[0].run("tick");
        return Dungeons.at(m[0].level, new BlockPos(256, 51, 256)).orElseThrow();
    }

    private static Trigger first(Site site, Trigger.Kind kind) {
        // Gives the first trigger of the kind in blueprint order; a seed whose blueprint has none
        // fails the test here.
        return site.built().blueprint().triggers().stream().filter(t -> t.kind() == kind).findFirst().orElseThrow();
    }

    private static BlockPos at(Site site, int... p) {
        // Reads x, y, z offsets from the site origin; it also takes a whole trigger target row,
        // whose values past the third are ignored.
        return site.origin().offset(p[0], p[1], p[2]);
    }

    private static void tp(Main m, BlockPos p) {
        // Adds 0.5 on x and z so the player stands in the middle of the block, with y left as the
        // block's floor.
        m.run("tp " + (p.getX() + 0.5) + " " + p.getY() + " " + (p.getZ() + 0.5));
    }

    private static String xyz(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    private static String use(Main m, BlockPos p) {
        return m.run("use " + xyz(p));
    }

    private static <T extends Entity> List<T> all(Main m, Class<T> type, String tag) {
        // The box spans ±3e7 across and ±1e4 up and down, so the whole level is searched and only
        // the tag decides.
        return m.level.getEntitiesOfClass(type, new AABB(-3e7, -1e4, -3e7, 3e7, 1e4, 3e7), e -> e.entityTags().contains(tag));
    }

    /** The cells laid as this part in the room of a trigger. */
    private static List<BlockPos> cells(Site site, Trigger t, Part part) {
        // The room is the one whose region holds the trigger's own column on the trigger's level.
        LevelPlan lp = site.built().plan().levels().get(t.level());
        Room room = lp.room(lp.region(t.x(), t.z()));
        List<BlockPos> out = new ArrayList<>();
        site.built().blueprint().forEachColumn(c -> {
            // Index i of a column's codes is at height c.y0() + i. A code of 0 is skipped as empty
            // before its part is decoded, and only columns inside the room count.
            for (int i = 0; i < c.codes().length; i++)
                if (c.codes()[i] != 0 && Blueprint.part(c.codes()[i]) == part && room.contains(c.x(), c.z()))
                    out.add(at(site, c.x(), c.y0() + i, c.z()));
        });
        return out;
    }

    @Test
    void aCubeWakesNearAPlayerPatrolsCarryingWhatItHoldsAndSpillsItWhenItDies() throws Exception {
        Main[] m = new Main[1];
        Site site = start(m, 42);
        // Before the player comes near, no tagged cube exists anywhere.
        assertTrue(all(m[0], Slime.class, Cubes.TAG).isEmpty(), "no cube far from its beat");
        // The player stands two blocks along z from the first target of the first CUBE trigger,
        // close enough that two ticks wake it.
        tp(m[0], at(site, first(site, Trigger.Kind.CUBE).targets()[0]).offset(0, 0, 2));
        m[0].run("tick 2");
        // Exactly one cube exists, so waking does not spawn a second one.
        assertEquals(1, all(m[0], Slime.class, Cubes.TAG).size(), "one cube, once");
        Slime cube = all(m[0], Slime.class, Cubes.TAG).get(0);
        List<Entity> held = all(m[0], Entity.class, Cubes.HELD);
        Mob inside = all(m[0], Mob.class, Cubes.HELD).get(0);
        // Records the offset of the second held entity from the cube before the cube moves.
        double x = cube.getX(), z = cube.getZ(), dx = held.get(1).getX() - x, dz = held.get(1).getZ() - z;
        m[0].run("tick 10");
        assertTrue(Math.abs(cube.getX() - x) + Math.abs(cube.getZ() - z) > 1, "it glides along its beat");
        // After ten ticks of patrol the offset matches to 1e-9, so what the cube holds moves
        // rigidly with it.
        assertEquals(dx, held.get(1).getX() - cube.getX(), 1e-9);
        assertEquals(dz, held.get(1).getZ() - cube.getZ(), 1e-9);
        float health = inside.getHealth();
        // Attacks by entity id with 5 damage; the held mob's health must stay the same.
        m[0].run("attack " + inside.getId() + " 5");
        assertEquals(health, inside.getHealth(), "what it holds takes no hits");
        m[0].run("attack " + cube.getId() + " 1000");
        assertFalse(cube.isAlive());
        // After the lethal hit there is no live slime within 8 blocks of the cube, so it leaves no
        // smaller slimes.
        assertTrue(m[0].level.getEntitiesOfClass(Slime.class, new AABB(cube.blockPosition()).inflate(8), Slime::isAlive).isEmpty(),
                "it never splits");
        assertFalse(inside.isNoAi() || inside.entityTags().contains(Cubes.HELD), "its mobs are freed");
        // Collects the item entities within 4 blocks of where the cube died; there must be at
        // least five, one of them an iron sword.
        List<String> items = m[0].level.getEntitiesOfClass(ItemEntity.class, new AABB(cube.blockPosition()).inflate(4), e -> true)
                .stream().map(e -> e.getItem().toString()).toList();
        assertTrue(items.toString().contains("iron_sword") && items.size() > 4, items.toString());
        assertTrue(all(m[0], Entity.class, Cubes.BODY).isEmpty(), "its body goes");
        assertTrue(m[0].run("msgs").contains("The cube collapses."));
    }

    /** Walks into a survival room, away from its doorways, while another player stands in one, who then leaves: the doorway. */
    private static BlockPos seal(Main m, Site site, Trigger t) {
        LevelPlan lp = site.built().plan().levels().get(t.level());
        Room room = lp.room(lp.region(t.x(), t.z()));
        // For each link touching this room, takes the door on this room's side: doorA when the
        // room is the link's a end, otherwise doorB.
        List<int[]> doors = lp.links.stream().filter(k -> k.a == room || k.b == room).map(k -> k.a == room ? k.doorA : k.doorB).toList();
        int[] d = doors.get(0);
        // The doorway's y is the plan's floor height at that column on the trigger's level.
        BlockPos door = at(site, d[0], Blueprinter.floorAt(site.built().plan(), t.level(), d[0], d[1]), d[1]);
        for (int x = room.minX(); x <= room.maxX(); x++) for (int z = room.minZ(); z <= room.maxZ(); z++) {
            int cx = x, cz = z;
            // Teleports the player to every room cell that is more than 2 away on x or z from all
            // doorways, with no tick between. The player ends on the last such cell in x-then-z
            // order.
            if (room.contains(x, z) && doors.stream().allMatch(q -> Math.abs(q[0] - cx) > 2 || Math.abs(q[1] - cz) > 2))
                tp(m, at(site, x, t.y(), z));
        }
        // A second player stands centred in the first doorway while 20 ticks run.
        ServerPlayer other = new ServerPlayer(m.level);
        other.snapTo(door.getX() + 0.5, door.getY(), door.getZ() + 0.5, 0, 0);
        m.level.addFreshEntity(other);
        m.run("tick 20");
        assertFalse(m.level.getBlockState(door).is(Blocks.IRON_BARS), "not while a doorway is held");
        // Once that player is removed, 10 ticks are enough for iron bars to fill the doorway.
        other.discard();
        m.run("tick 10");
        assertTrue(m.level.getBlockState(door).is(Blocks.IRON_BARS), "sealed");
        return door;
    }

    @Test
    void aSurvivalRoomSealsSendsWavesThenOpensWithAChestAndABlessing() throws Exception {
        Main[] m = new Main[1];
        Site site = start(m, 42);
        Trigger t = first(site, Trigger.Kind.SURVIVAL);
        BlockPos door = seal(m[0], site, t);
        assertTrue(m[0].run("msgs").contains("The doors slam shut!"));
        // Gives the player a tablet reading "BLESSED:TOUGH" and uses it mid-fight; the closing
        // message later names the blessing for 120 seconds.
        m[0].player.getInventory().add(MonstersTest.tablet("BLESSED:TOUGH"));
        assertEquals("used: SUCCESS", m[0].run("useitem"));
        // 300 ticks in, a second wave has come and tagged dungeon mobs are about.
        m[0].run("tick 300");
        assertTrue(m[0].run("msgs").contains("More of them!"));
        assertFalse(all(m[0], Mob.class, "crawlspace_mob").isEmpty());
        // After 900 more ticks, 1200 since the blessing, the bars are gone.
        m[0].run("tick 900");
        assertFalse(m[0].level.getBlockState(door).is(Blocks.IRON_BARS), "open again");
        BlockPos centre = at(site, t.x(), t.y(), t.z());
        // The reward chest may sit at the room's centre or one block below it.
        assertTrue(m[0].level.getBlockState(centre).is(Blocks.CHEST) || m[0].level.getBlockState(centre.below()).is(Blocks.CHEST));
        String said = m[0].run("msgs");
        assertTrue(said.contains("You held!") && said.contains("for 120 seconds"), said);
    }

    @Test
    void barsThatARestartStrandedAreLifted() throws Exception {
        Main[] m = new Main[1];
        Site site = start(m, 42);
        BlockPos door = seal(m[0], site, first(site, Trigger.Kind.SURVIVAL));
        // The fight is lost to the restart, and the bars stay where they were.
        m[0].stop();
        m[0].level.setBlock(door, Blocks.IRON_BARS.defaultBlockState(), 3);
        m[0].run("msgs");
        m[0].run("tick");
        // One tick after the restart turns the stranded bars to air.
        assertTrue(m[0].level.getBlockState(door).isAir());
        assertTrue(m[0].run("msgs").contains("The bars across a doorway have lifted."));
    }

    @Test
    void aTeleportMazeMovesAPlayerPadToPadAndTellsThemAtTheHeart() throws Exception {
        Main[] m = new Main[1];
        Site site = start(m, 42);
        Trigger t = first(site, Trigger.Kind.TELEPORT_MAZE);
        // Each target row is a jump: its first three values give the pad, its last three where the
        // player lands.
        int[][] jumps = t.targets();
        // Tries the second jump and the second-to-last one. The heart message must come only for k
        // > 1, which can differ between the two passes only when there are at least four jumps.
        for (int k : new int[] {1, jumps.length - 2}) {
            int[] j = jumps[k];
            m[0].run("tick 10");
            // Sets the player one block above the pad, standing on it, and one tick carries them
            // to the landing cell.
            tp(m[0], at(site, j[0], j[1] + 1, j[2]));
            m[0].run("tick");
            assertEquals(at(site, j[3], j[4], j[5]), m[0].player.blockPosition());
            assertEquals(k > 1, m[0].run("msgs").contains("The heart of the maze!"));
        }
        // The second-to-last jump lands on the trigger's own cell.
        assertEquals(at(site, t.x(), t.y(), t.z()), m[0].player.blockPosition());
    }

    /** Kills the mob of an objective room. */
    private static BlockPos kill(Main m, Site site, Trigger t) {
        // The objective mob carries a tag built from the trigger centre's BlockPos.asLong(), so
        // each room's foe is found apart from the others. The method returns where the foe stood
        // so a caller can go there afterwards.
        Mob foe = all(m, Mob.class, "crawlspace_objective_of_" + at(site, t.x(), t.y(), t.z()).asLong()).get(0);
        BlockPos was = foe.blockPosition();
        m.run("attack " + foe.getId() + " 10000");
        return was;
    }

    @Test
    void everyObjectiveRoomOfAGalleryCanBeDoneAndItsWayOutLeadsUp() throws Exception {
        Main[] m = new Main[1];
        Site site = start(m, Gallery.seed(7));
        BlockPos o = site.origin();
        Set<Integer> jobs = new HashSet<>();
        for (Trigger t : site.built().blueprint().triggers()) {
            if (t.kind() != Trigger.Kind.OBJECTIVE) continue;
            // Row 0 of the targets holds the room and job numbers, row 1 the way-out block used
            // afterwards, and later rows each job's own spots.
            int[][] p = t.targets();
            tp(m[0], at(site, t.x(), t.y(), t.z()));
            m[0].run("tick");
            // The code is room * 2 + job, so room 1 job 1 gives 3, the eye case. Seven codes have
            // their own case, and any other code only has its mob killed.
            switch (p[0][0] * 2 + p[0][1]) {
                case 0 -> { // the pit's champion rises as the player drops in
                    tp(m[0], at(site, p[2]));
                    m[0].run("tick");
                    kill(m[0], site, t);
                }
                case 2 -> { // the relic into the fire
                    use(m[0], at(site, p[2]));
                    BlockPos lava = cells(site, t, Part.OBJ_LAVA).get(0);
                    m[0].run("drop " + xyz(lava));
                    m[0].run("tick");
                }
                case 3 -> { // the eye from the thief into the dragon
                    tp(m[0], kill(m[0], site, t));
                    m[0].run("pickup");
                    use(m[0], cells(site, t, Part.OBJ_DRAGON).get(0));
                }
                case 4 -> { // the corrupt stones
                    for (int k = 3; k < p.length; k++) m[0].run("break " + xyz(at(site, p[k])));
                }
                case 5 -> { // the vial into the basin
                    use(m[0], at(site, p[3]));
                    use(m[0], cells(site, t, Part.OBJ_BASIN).get(0));
                }
                case 6 -> { // the tomb's lid, and what rises
                    use(m[0], at(site, p[3]));
                    kill(m[0], site, t);
                }
                case 7 -> { // twenty blows
                    for (int k = 1; k <= 20; k++) {
                        // Checked before each blow, so completion may come only after the
                        // twentieth.
                        assertFalse(m[0].run("msgs").contains("Objective complete!"), "blow " + k);
                        use(m[0], at(site, p[3]));
                        m[0].run("tick 20");
                    }
                }
                default -> kill(m[0], site, t); // the pit's guardian, the shaman, the summoner
            }
            assertTrue(m[0].run("msgs").contains("Objective complete!"), "room " + p[0][0] + " job " + p[0][1]);
            m[0].run("tick 40");
            // After 40 ticks, using the way-out block carries the player to the origin's z minus 9
            // and higher than the origin's y minus 3.
            use(m[0], at(site, p[1]));
            assertEquals(o.getZ() - 9, m[0].player.getBlockZ(), "out by the entrance");
            assertTrue(m[0].player.getY() > o.getY() - 3 && m[0].run("msgs").contains("into the open air"));
            jobs.add(p[0][0] * 2 + p[0][1]);
        }
        // Ten distinct codes must be met; with seven named cases, at least three of them came
        // through the default branch.
        assertEquals(10, jobs.size());
    }

    @Test
    void aRottenPlankSnapsUnlessAPerceptionGetsThePlayerAcross() throws Exception {
        Main[] m = new Main[1];
        Site site = start(m, Gallery.seed(7));
        // Takes the first rotten plank cell of any objective room, in trigger order.
        BlockPos plank = site.built().blueprint().triggers().stream().filter(t -> t.kind() == Trigger.Kind.OBJECTIVE)
                .flatMap(t -> cells(site, t, Part.OBJ_ROTTEN).stream()).findFirst().orElseThrow();
        tp(m[0], plank.above());
        m[0].run("tick 2");
        // With no Perception registered, two ticks standing on the plank break it to air.
        assertTrue(m[0].level.getBlockState(plank).isAir() && m[0].run("msgs").contains("It snaps under you."));
        m[0].run("tp 256 64 256");
        // After 200 ticks away from it, the plank is rebuilt.
        m[0].run("tick 200");
        assertFalse(m[0].level.getBlockState(plank).isAir(), "it comes back");
        // Only recovers answers true, so now the plank holds while the player crosses.
        CrawlSpaceApi.register(new Perception() {
            public boolean notices(ServerPlayer player, Hidden hidden, int depth) { return false; }
            public boolean disarms(ServerPlayer player, int depth) { return false; }
            public boolean recovers(ServerPlayer player, int depth) { return true; }
        });
        try {
            tp(m[0], plank.above());
            m[0].run("tick 2");
            assertFalse(m[0].level.getBlockState(plank).isAir());
            assertTrue(m[0].run("msgs").contains("you are across it before it snaps"));
            m[0].run("tick 5");
            // Five ticks later the plank breaks anyway.
            assertTrue(m[0].level.getBlockState(plank).isAir(), "it crumbles behind them");
        } finally {
            // The Perception is registered statically through CrawlSpaceApi, so null is registered
            // in finally, which runs even when an assertion fails.
            CrawlSpaceApi.register(null);
        }
    }
}
