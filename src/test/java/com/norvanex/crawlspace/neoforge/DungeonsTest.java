/*
 * Tests how the mod raises dungeons in the console server as a player walks up to them, checking
 * where the site lands, which block each level's walls use, that loot and spawners are placed, and
 * that a restart raises and wakes nothing twice. Each test writes its config files into a fresh
 * temp folder before building the server. The helpers then walk the player to region (0, 0) and
 * read the site's blueprint, turning its part codes back into world positions. Further tests show
 * type and theme files changing which dungeon appears, and bad config entries being logged and
 * skipped while the rest loads.
 */
package com.norvanex.crawlspace.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.DungeonPlan;
import com.norvanex.crawlspace.plan.LevelPlanner;
import com.norvanex.crawlspace.plan.Theme;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dungeons the mod raises in the console server, as a player walks up to them. */
class DungeonsTest {

    /**
     * JUnit gives each test its own empty folder, so no config or saved level carries over between
     * tests.
     */
    @TempDir
    Path dir;

    /** Writes these config files (path, text) in the game folder. */
    static void write(Path dir, String... files) throws Exception {
        // Files come as flat pairs: the even index is a path under config/crawlspace and the next
        // is its text. An odd count ends in an out-of-bounds index on the last path.
        for (int i = 0; i < files.length; i += 2) {
            Path f = dir.resolve("config/crawlspace").resolve(files[i]);
            // Paths such as types/deep.json need their subfolder made before writing.
            Files.createDirectories(f.getParent());
            Files.writeString(f, files[i + 1]);
        }
    }

    /** The server of a seed in the temp folder, with these config files written first. */
    private Main start(long seed, String... files) throws Exception {
        write(dir, files);
        // The empty set means no other mods are present, unlike MonstersTest, which can pass one
        // in.
        return new Main(seed, dir, Set.of());
    }

    /** Walks the player to the centre of region (0, 0) and ticks: its site, or null. */
    private static Site walk(Main m) {
        // Regions are 512 blocks wide, as the eastward walk in the type test steps by 512, so 256
        // is region (0, 0)'s centre.
        m.run("tp 256 64 256");
        m.run("tick");
        // Looks up the site covering a point below the surface, twelve blocks under the origin
        // found in the first test; an empty Optional becomes null.
        return Dungeons.at(m.level, new BlockPos(256, 51, 256)).orElse(null);
    }

    private static String block(Main m, BlockPos p) {
        // The text carries the block's properties in brackets after its id, which blocksOf strips.
        return m.level.getBlockState(p).toString();
    }

    /** The first cell of each level laid as this part. */
    private static Map<Integer, BlockPos> cells(Site site, Part part) {
        // Maps level number to world position, so a level with no cell of the part has no key.
        Map<Integer, BlockPos> out = new HashMap<>();
        site.built().blueprint().forEachColumn(c -> {
            for (int i = 0; i < c.codes().length; i++) {
                int code = c.codes()[i];
                // Code 0 is an empty cell and is skipped; putIfAbsent keeps the first cell met per
                // level in forEachColumn's order. Index i counts up from the column's y0.
                if (code != 0 && Blueprint.part(code) == part)
                    out.putIfAbsent(Blueprint.level(code), site.origin().offset(c.x(), c.y0() + i, c.z()));
            }
        });
        return out;
    }

    /** The world's block, without its properties, at the first cell of each level laid as this part. */
    private static Map<Integer, String> blocksOf(Main m, Site site, Part part) {
        Map<Integer, String> out = new HashMap<>();
        // Cuts everything from the first "[" on, so "minecraft:stone_bricks[x=y]" becomes
        // "minecraft:stone_bricks".
        cells(site, part).forEach((level, p) -> out.put(level, block(m, p).replaceAll("\\[.*", "")));
        return out;
    }

    @Test
    void aPlayerWalkingUpRaisesTheDungeonOnceEvenThroughARestart() throws Exception {
        Main m = start(42);
        // Ticks once with the player still at its spawn point, so nothing should be raised yet.
        m.run("tick");
        assertTrue(CrawlState.of(m.level).sites.isEmpty(), "nothing is raised far from a player");
        Site site = walk(m);
        BlockPos o = site.origin();
        // The origin sits one block below the player's y of 64.
        assertEquals(new BlockPos(256, 63, 256), o);
        assertFalse(m.level.getBlockState(o.offset(3, 1, 0)).isAir(), "the entrance's wall");
        assertTrue(m.level.getBlockState(o.offset(0, 1, -3)).isAir(), "the entrance's door");
        // Checks y from 0 down to -11: twelve ladder cells in the shaft.
        for (int y = 0; y > -12; y--) assertTrue(block(m, o.offset(0, y, 0)).startsWith("minecraft:ladder"), "the shaft at " + y);
        // Five levels, 0 to 4, each with the wall block of its default theme.
        assertEquals(Map.of(0, "minecraft:stone_bricks", 1, "minecraft:stone", 2, "minecraft:prismarine_bricks",
                3, "minecraft:stone", 4, "minecraft:deepslate_bricks"), blocksOf(m, site, Part.WALL));
        BlockPos chest = cells(site, Part.CHEST).get(1);
        // The block report lists contents under " holding", so an indented line after it means at
        // least one item.
        assertTrue(m.run("block " + chest.getX() + " " + chest.getY() + " " + chest.getZ()).contains(" holding\n  "), "its loot");
        assertTrue(m.level.getBlockEntity(cells(site, Part.SPAWNER).get(1)).toString().startsWith("spawner of minecraft:"));
        // A restart keeps the level's memory: no second raise or wake, the restock clock's first mark.
        long raised = m.run("near 400").lines().count(), woken = rooms(m, site);
        // The restock clock is stored in the level's state under a key built from the origin's
        // packed long.
        String clock = "restockAt:" + o.asLong(), mark = CrawlState.of(m.level).get(clock);
        assertTrue(mark != null && woken > raised, "rooms wake");
        m.run("restart");
        assertEquals(mark, CrawlState.of(m.level).get(clock));
        // Walking up and entering the same two rooms again must leave the entity count unchanged.
        assertEquals(woken, rooms(m, walk(m)), "nothing raised or woken again");
    }

    /** Walks into the site's first two rooms of monsters: the entities about then. */
    private static long rooms(Main m, Site site) {
        // Takes the first two encounter triggers in blueprint order and teleports onto each one,
        // ticking once so it fires.
        site.built().blueprint().triggers().stream().filter(t -> t.kind() == Trigger.Kind.ENCOUNTER).limit(2).forEach(t -> {
            BlockPos p = site.origin().offset(t.x(), t.y(), t.z());
            m.run("tp " + p.getX() + " " + p.getY() + " " + p.getZ());
            m.run("tick");
        });
        // Counts output lines of "near", one per entity within 400 blocks.
        return m.run("near 400").lines().count();
    }

    @Test
    void aTypeFileChoosesTheDungeonOfItsBiome() throws Exception {
        String biome = "minecraft:swamp"; // region (0, 0)'s, with seed 42
        // classic's weight of 0 keeps it out; deep fits the swamp with two levels and the mine
        // entrance; woods matches forests by tag and is exclusive.
        Main m = start(42, "types/classic.json", "{\"weight\": 0}", "types/deep.json", "{\"biomes\": [\"" + biome
                + "\"], \"levels\": [\"Caverns\", \"deep halls\"], \"entrance\": \"mine\", \"weight\": 3}",
                "types/woods.json", "{\"biomes\": [\"#minecraft:is_forest\"], \"levels\": [\"Crypt\"], \"exclusive\": true}");
        Site site = walk(m);
        // deep's two levels give Caverns' stone and deep halls' deepslate bricks.
        assertEquals(Map.of(0, "minecraft:stone", 1, "minecraft:deepslate_bricks"), blocksOf(m, site, Part.WALL));
        // The mine entrance style puts spruce logs where the classic entrance has its wall.
        assertEquals("minecraft:spruce_log", block(m, site.origin().offset(3, 1, 0)), "the type's entrance");
        // East of the swamp lie a forest (a type fits it by its tag), a swamp and a jungle (none fits).
        for (int x = 768; x <= 1792; x += 512) {
            m.run("tp " + x + " 64 256");
            m.run("tick");
        }
        // A site appears at 768 (woods by tag) and 1280 (deep's swamp), but none at 1792's jungle,
        // where no type fits.
        assertEquals(List.of(256, 768, 1280), CrawlState.of(m.level).sites.stream().map(s -> s.origin().getX()).toList());
    }

    /** The mean area of level 0's rooms. */
    private static double area(DungeonPlan plan) {
        // orElseThrow fails the test if level 0 has no rooms.
        return plan.levels().get(0).rooms.stream().mapToInt(r -> r.w * r.h).average().orElseThrow();
    }

    @Test
    void aThemeFileRetunesItsLevels() throws Exception {
        // Overrides the crypt theme only: a new flavour of dressing and rooms scaled to 0.8.
        Main m = start(42, "themes/crypt.json", "{\"dressing\": {\"flavour\": \"Deep Halls\"}, \"layout\": {\"room_scale\": 0.8}}");
        Site site = walk(m);
        // Level 0's walls now show deepslate bricks, which the default plan puts on level 4.
        assertEquals("minecraft:deepslate_bricks", blocksOf(m, site, Part.WALL).get(0));
        // Compares against a plan of the same seed with the default themes by depth, so only the
        // room scale differs.
        assertTrue(area(site.built().plan()) < area(LevelPlanner.plan(site.seed(), Theme.BY_DEPTH)), "smaller rooms");
        // Level 1 keeps its default theme; the override touches crypt alone.
        assertEquals(Theme.OLD_MINES, site.built().plan().levels().get(1).theme);
    }

    @Test
    void aBadEntryIsLoggedAndSkipped() throws Exception {
        // Keeps the real stderr so it can be restored after capture.
        PrintStream was = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush makes each log line reach the buffer at once.
        System.setErr(new PrintStream(err, true));
        Main m;
        try {
            // Five files, each broken differently: an unknown theme, truncated JSON, an unknown
            // entrance and a non-id biome, a string weight, and an empty chest entry in loot.
            m = start(42, "types/bad.json", "{\"levels\": [\"Crypt\", \"Nowhere\"]}", "themes/broken.json", "{\"layout\": ",
                    "types/odd.json", "{\"levels\": [\"Crypt\"], \"entrance\": \"castle\", \"biomes\": [\"Not A Biome\"]}",
                    "types/heavy.json", "{\"levels\": [\"Crypt\"], \"weight\": \"heavy\"}", "themes/crypt.json", "{\"loot\": {\"chests\": [{}]}}");
        } finally {
            // Restores stderr even if the server fails to start.
            System.setErr(was);
        }
        String log = err.toString();
        assertTrue(log.contains("no theme called 'Nowhere'"), log);
        assertTrue(log.contains("broken.json is not a JSON object"), log);
        assertTrue(log.contains("no entrance style called 'castle'") && log.contains("'Not A Biome' is not a biome id"), log);
        // A type naming an unknown theme is dropped entirely, while odd keeps its entry with the
        // bad entrance and biomes emptied.
        assertNull(DungeonTypes.type("bad"));
        assertNull(DungeonTypes.type("odd").entrance());
        assertTrue(DungeonTypes.type("odd").biomes().isEmpty());
        assertTrue(log.contains("types/heavy.json could not be read") && log.contains("the loot of theme 'Crypt' could not be"), log);
        // A weight that is not a number makes the whole file unreadable, so heavy is dropped.
        assertNull(DungeonTypes.type("heavy"));
        // Crypt's loot falls back to the tier 1 chest table for level 1.
        assertEquals("crawlspace:chests/tier1", ThemeLoot.chest("Crypt", 1));
        assertTrue(walk(m) != null, "the rest still loads");
    }
}
