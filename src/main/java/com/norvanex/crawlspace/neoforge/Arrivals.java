package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.plan.DungeonPlan;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Which level of a dungeon a position is on, and the players arriving in a dungeon. */
final class Arrivals {

    /** The site each player stood in at the last check. */
    private static final Map<ServerPlayer, Site> IN = new WeakHashMap<>();

    private Arrivals() {}

    /**
     * The level whose band holds pos, or -1 outside the site. Level n's band runs from half the
     * spacing below its floor (excluded) to half the spacing above it.
     */
    static int levelAt(Site site, BlockPos pos) {
        if (!site.contains(pos)) return -1;
        DungeonPlan plan = site.built().plan();
        int li = Math.floorDiv(-plan.depth() - (pos.getY() - site.origin().getY()) + plan.spacing() / 2, plan.spacing());
        return li < plan.levels().size() ? Math.max(-1, li) : -1;
    }

    /** Notes the site the player is in (null for none); walking into one runs its restock check. */
    static void arrive(ServerLevel level, ServerPlayer player, Site site) {
        Site was = site == null ? IN.remove(player) : IN.put(player, site);
        if (site != null && site != was) Restocks.check(level, player, site);
    }
}
