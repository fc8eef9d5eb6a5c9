package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Blueprinter;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.plan.DungeonPlan;
import com.norvanex.crawlspace.plan.LevelPlanner;
import com.norvanex.crawlspace.plan.Theme;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One dungeon in the world: its origin (the surface block over its centre), its seed and the
 * themes it was raised with. The plan and blueprint are made again from those, once.
 */
public final class Site {

    /** The dungeon's plan and the blueprint built from it. */
    public record Built(DungeonPlan plan, Blueprint blueprint) {}

    private final BlockPos origin;
    private final long seed;
    /** DungeonTypes.snapshot of the themes by depth; null for the built-in ones. */
    final String themes;
    private Built built;
    /** The blueprint's bounds from the origin: min x, y, z, then max x, y, z. */
    private int[] box;

    Site(BlockPos origin, long seed, String themes) {
        this.origin = origin;
        this.seed = seed;
        this.themes = themes;
    }

    public BlockPos origin() { return origin; }

    public long seed() { return seed; }

    public synchronized Built built() {
        if (built == null) {
            DungeonPlan plan = LevelPlanner.plan(seed, DungeonTypes.restore(themes));
            built = new Built(plan, Blueprinter.build(plan));
        }
        return built;
    }

    /** Inside the box the blueprint fills. */
    public boolean contains(BlockPos pos) {
        if (box == null) {
            int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            built().blueprint().forEachColumn(c -> {
                int[] lo = {c.x(), c.y0(), c.z()}, hi = {c.x(), c.y0() + c.codes().length - 1, c.z()};
                for (int i = 0; i < 3; i++) {
                    b[i] = Math.min(b[i], lo[i]);
                    b[i + 3] = Math.max(b[i + 3], hi[i]);
                }
            });
            box = b;
        }
        int x = pos.getX() - origin.getX(), y = pos.getY() - origin.getY(), z = pos.getZ() - origin.getZ();
        return x >= box[0] && y >= box[1] && z >= box[2] && x <= box[3] && y <= box[4] && z <= box[5];
    }

    private static Theme theme(Built built, int code) {
        return built.plan().levels().get(Blueprint.level(code)).theme;
    }

    /** The block a code stands for at pos. */
    BlockState state(Built built, int code, BlockPos pos) {
        Part part = Blueprint.part(code);
        if (part == Part.STATUE) return StatueBlocks.state(built.blueprint().statueOf(code), Blueprint.turns(code));
        if (part == Part.EXIT_FRAME) {
            String disguise = built.blueprint().disguiseAt(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
            if (disguise != null) return StatueBlocks.state(disguise, 0);
        }
        return Palettes.state(theme(built, code).dressing().flavour(), part, Blueprint.facing(code));
    }

    /** A container gets its loot table, a spawner a monster of its level's theme. */
    void afterPlace(Built built, ServerLevel level, BlockPos pos, int code, RandomSource random) {
        var be = level.getBlockEntity(pos);
        if (be instanceof RandomizableContainerBlockEntity c) {
            String table = tableFor(built, code, Heroic.has(level, pos, Tablets.Boon.LOOT) ? 1 : 0);
            if (table != null) c.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(table)), random.nextLong());
        } else if (be instanceof SpawnerBlockEntity spawner) {
            Mob mob = Bestiary.make(level, theme(built, code).name(), random, EntitySpawnReason.SPAWNER);
            if (mob != null) spawner.setEntityId(mob.getType(), random);
            spawner.setChanged();
        }
    }

    /** The loot table of a chest, hoard chest or barrel: its tier is its level's, one richer per bonus. */
    static String tableFor(Built built, int code, int tierBonus) {
        String theme = theme(built, code).name();
        int tier = Math.min(5, Blueprint.level(code) + 1 + tierBonus);
        return switch (Blueprint.part(code)) {
            case CHEST -> ThemeLoot.chest(theme, tier);
            case HOARD_CHEST -> ThemeLoot.hoard(theme, tier);
            case BARREL -> ThemeLoot.supplies(theme);
            default -> null;
        };
    }
}
