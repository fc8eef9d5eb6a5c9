package com.norvanex.crawlspace.neoforge;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.norvanex.crawlspace.CrawlSpace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A statue's blocks, parsed from their text form and turned.
 */
final class StatueBlocks {

    /** Parsed once per distinct spelling. */
    private static final Map<String, BlockState> PARSED = new ConcurrentHashMap<>();

    private StatueBlocks() {}

    /** The block state for its text spelling, turned {@code turns} quarter-turns clockwise.
     *  A spelling that does not parse logs a warning once and becomes stone bricks. */
    static BlockState state(String text, int turns) {
        // The stone-brick fallback is cached too, so a bad spelling warns only once.
        BlockState b = PARSED.computeIfAbsent(text, t -> {
            try {
                // false refuses block entity data in the spelling, which then falls back.
                return BlockStateParser
                        .parseForBlock(BuiltInRegistries.BLOCK, t, false)
                        .blockState();
            } catch (CommandSyntaxException e) {
                CrawlSpace.LOGGER.warn(
                        "CrawlSpace: statue block '{}' does not parse: {}", t, e.getMessage());
                return Blocks.STONE_BRICKS.defaultBlockState();
            }
        });
        // turns & 3 maps any count onto the four rotations: 5 becomes 1, a clockwise quarter-turn,
        // and -1 becomes 3, a counter-clockwise quarter-turn.
        return turns == 0 ? b : b.rotate(Rotation.values()[turns & 3]);
    }
}
