package com.norvanex.crawlspace.neoforge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks that give way for a while and then come back, and the mod's other delayed work: every
 * task waits for its level's game time and runs from the server tick.
 */
public final class Crumbles {

    /** The kinds of crumbling, by the sound of giving way. */
    public static final int PLANKS = 0;

    private static final SoundEvent[] SOUNDS = {SoundEvents.WOOD_BREAK};

    /** A task due at a game time; blocks are the ones it holds busy until it is done. */
    private record Task(ServerLevel level, long due, List<BlockPos> blocks, Runnable run) {}

    private static final List<Task> TASKS = new ArrayList<>();

    private Crumbles() {}

    /**
     * The blocks turn to air after {@code delay} ticks and are put back {@code restore} ticks
     * later (where nothing else has filled them); then {@code then} runs, if given.
     */
    public static void start(ServerLevel level, List<BlockPos> blocks, int delay, int restore, Runnable then, int kind) {
        List<BlockPos> at = blocks.stream().map(BlockPos::immutable).toList();
        schedule(level, delay, at, () -> {
            Map<BlockPos, BlockState> was = new HashMap<>();
            for (BlockPos p : at) {
                was.put(p, level.getBlockState(p));
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            if (!at.isEmpty()) level.playSound(null, at.get(0), SOUNDS[kind], SoundSource.BLOCKS, 1f, 0.8f);
            schedule(level, restore, at, () -> {
                was.forEach((p, s) -> {
                    if (level.getBlockState(p).isAir()) level.setBlock(p, s, Block.UPDATE_ALL);
                });
                if (then != null) then.run();
            });
        });
    }

    /** Is this block waiting to fall, or fallen and not yet back? */
    public static boolean busy(BlockPos pos) {
        return TASKS.stream().anyMatch(t -> t.blocks.contains(pos));
    }

    /** Run something {@code ticks} ticks from now. */
    public static void later(ServerLevel level, int ticks, Runnable run) {
        schedule(level, ticks, List.of(), run);
    }

    private static void schedule(ServerLevel level, int ticks, List<BlockPos> blocks, Runnable run) {
        TASKS.add(new Task(level, level.getGameTime() + ticks, blocks, run));
    }

    /** Each server tick: run what is due. Tasks left from another server are dropped. */
    public static void tick(MinecraftServer server) {
        if (TASKS.isEmpty()) return;
        // Iterates a copy, because a task may schedule the next one.
        for (Task t : new ArrayList<>(TASKS)) {
            if (t.level.getServer() != server) TASKS.remove(t);
            else if (t.level.getGameTime() >= t.due) {
                TASKS.remove(t);
                t.run.run();
            }
        }
    }
}
