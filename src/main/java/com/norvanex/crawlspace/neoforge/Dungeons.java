package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.Gallery;
import com.norvanex.crawlspace.plan.Theme;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The dungeons of a level. The world is cut into square regions, each with at most one dungeon at
 * its centre, raised whole when a player first comes near it.
 */
public final class Dungeons {

    /** A region's side, and how near its centre a player comes before its dungeon is raised. */
    static final int REGION = 512, NEAR = 128;
    /** The entrance: walls this far from the shaft each way, the door on the north side. */
    private static final int REACH = 3;
    /** Words in a biome's id that choose its entrance style, when the type names none. */
    private static final String[][] BIOME_STYLES = {
        {"desert", "shrine"}, {"badlands", "shrine"}, {"savanna", "shrine"}, {"taiga", "mine"}, {"peak", "mine"},
        {"hill", "mine"}, {"slope", "mine"}, {"swamp", "ruin"}, {"jungle", "ruin"}, {"dark", "crypt"}};

    private Dungeons() {}

    /** The raised site that holds pos. */
    static Optional<Site> at(ServerLevel level, BlockPos pos) {
        for (Site s : CrawlState.of(level).sites) if (s.contains(pos)) return Optional.of(s);
        return Optional.empty();
    }

    /** Raises the dungeon of the player's region once the player is near its centre. */
    public static void raise(ServerLevel level, ServerPlayer player) {
        int rx = Math.floorDiv(player.getBlockX(), REGION), rz = Math.floorDiv(player.getBlockZ(), REGION);
        int x = rx * REGION + REGION / 2, z = rz * REGION + REGION / 2;
        if (Math.abs(player.getBlockX() - x) > NEAR || Math.abs(player.getBlockZ() - z) > NEAR) return;
        CrawlState state = CrawlState.of(level);
        if (!state.regions.add(Blueprint.key(rx, rz))) return;
        state.setDirty(); // the site recorded below, if any, is saved with the region
        long world = level.getSeed();
        long seed = Dice.of(world, rx, rz, 0x51E5L).nextLong();
        if (Gallery.on(world)) seed = Gallery.seed(seed);
        BlockPos origin = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        Holder<Biome> biome = level.getBiome(origin);
        DungeonTypes.Type type = DungeonTypes.pick(seed, biome);
        if (type == null) return;
        List<Theme> themes = DungeonTypes.themesOf(type);
        if (type.maxLevels() > 0 && themes.size() > type.maxLevels()) themes = themes.subList(0, type.maxLevels());
        Site site = new Site(origin, seed, DungeonTypes.snapshot(themes));
        entrance(level, origin, type.entrance() != null ? type.entrance() : style(biome));
        Site.Built built = site.built();
        built.blueprint().forEachColumn(c -> {
            for (int i = 0; i < c.codes().length; i++) {
                int code = c.codes()[i];
                if (code == 0) continue;
                BlockPos p = origin.offset(c.x(), c.y0() + i, c.z());
                level.setBlock(p, site.state(built, code, p), Block.UPDATE_CLIENTS);
                site.afterPlace(built, level, p, code, level.getRandom());
            }
        });
        for (Trigger t : built.blueprint().triggers()) if (Prisoners.keeps(site, t)) Prisoners.place(level, site, t);
        state.sites.add(site);
        CrawlSpace.LOGGER.info("CrawlSpace: raised a {} dungeon of {} level(s) at {}", type.name(),
                built.plan().levels().size(), origin);
    }

    /** The entrance style a biome chooses by the words in its id; a tower by default. */
    private static String style(Holder<Biome> biome) {
        String path = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        for (String[] s : BIOME_STYLES) if (path.contains(s[0])) return s[1];
        return "tower";
    }

    /** A walled, roofed house over the shaft, its floor on the surface and its door facing north. */
    private static void entrance(ServerLevel level, BlockPos o, String style) {
        String[] s = Palettes.TOWERS.get(style);
        BlockState wall = StatueBlocks.state("minecraft:" + s[0], 0), top = StatueBlocks.state("minecraft:" + s[1], 0);
        int h = Integer.parseInt(s[2]);
        for (int dx = -REACH; dx <= REACH; dx++) for (int dz = -REACH; dz <= REACH; dz++) for (int dy = 0; dy <= h + 1; dy++) {
            boolean rim = Math.abs(dx) == REACH || Math.abs(dz) == REACH;
            boolean door = dx == 0 && dz == -REACH && dy <= 2;
            level.setBlock(o.offset(dx, dy, dz), dy == 0 || dy == h + 1 ? top
                    : rim && !door ? wall : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
