/*
 * Checks two lookups on a site with origin (-256, 63, 256) and seed 42. Arrivals.levelAt maps a
 * position to the level whose height band holds it, or to -1 when none does. Site.tableFor names a
 * container's loot table from its part, a value set with it and its level.
 */
package com.norvanex.crawlspace.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The rules the glue rests on: a site's level bands and its loot tiers. */
class SiteTest {

    private final Site site = new Site(new BlockPos(-256, 63, 256), 42, null);

    @Test
    void levelBandsRunHalfASpacingEachSideOfAFloor() {
        // Level 0's floor lies 12 under the origin, level 1's 14 lower: the bands meet 7 under level 0's floor.
        assertEquals(0, Arrivals.levelAt(site, new BlockPos(-256, 58, 256)));
        assertEquals(-1, Arrivals.levelAt(site, new BlockPos(-256, 59, 256)));
        assertEquals(0, Arrivals.levelAt(site, new BlockPos(-256, 45, 256)));
        assertEquals(1, Arrivals.levelAt(site, new BlockPos(-256, 44, 256)));
        // A position far from the site along z belongs to no level.
        assertEquals(-1, Arrivals.levelAt(site, new BlockPos(-256, 51, 1000)));
    }

    @Test
    void containersTakeTheTierOfTheirLevel() {
        Blueprint bp = new Blueprint();
        bp.set(0, 0, 0, Part.CHEST, 0, 0);
        bp.set(1, 0, 0, Part.CHEST, 0, 4);
        bp.set(2, 0, 0, Part.HOARD_CHEST, 0, 1);
        bp.set(3, 0, 0, Part.BARREL, 0, 2);
        bp.set(4, 0, 0, Part.WALL, 0, 2);
        Site.Built b = new Site.Built(site.built().plan(), bp);
        assertEquals("crawlspace:chests/tier1", Site.tableFor(b, bp.get(0, 0, 0), 0));
        // Level 1 moves a plain chest from tier1 to tier2, and a chest set with 4 reads tier5
        // there; a hoard chest set with 1 reads tier3 at level 0.
        assertEquals("crawlspace:chests/tier2", Site.tableFor(b, bp.get(0, 0, 0), 1));
        assertEquals("crawlspace:chests/tier5", Site.tableFor(b, bp.get(1, 0, 0), 1));
        assertEquals("crawlspace:chests/tier3", Site.tableFor(b, bp.get(2, 0, 0), 0));
        assertEquals("crawlspace:chests/supplies", Site.tableFor(b, bp.get(3, 0, 0), 0));
        // A barrel gets the supplies table instead of a tier, and a wall gets no table at all.
        assertNull(Site.tableFor(b, bp.get(4, 0, 0), 0));
    }
}
