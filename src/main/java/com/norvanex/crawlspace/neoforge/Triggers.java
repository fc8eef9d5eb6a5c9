/*
 * Routes what players and mobs do inside a dungeon to the room systems. check runs each tick for
 * each player: it finds the site, wakes each encounter or survival trigger in the player's room
 * once, and then runs every room system's step. use passes a main-hand right-click to the room
 * handlers in turn, and the first that claims it cancels the event; otherwise chests and barrels
 * make noise, refill and may count as a hoard. died passes a mob's death to each system that
 * counts kills.
 */
package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Room;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The rooms' events: what a player in a dungeon sets off by walking, using blocks and killing. */
public final class Triggers {

    private Triggers() {}

    static void tell(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal(text));
    }

    /** Lifts the portcullis blocks at these spots from the origin. */
    static void raise(ServerLevel level, Site site, int[][] bars) {
        // Each entry is an x, y, z offset from the site origin; UPDATE_ALL tells clients and
        // neighbours of the change.
        for (int[] b : bars) level.setBlock(site.origin().offset(b[0], b[1], b[2]), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static int code(Site site, BlockPos pos) {
        BlockPos o = site.origin();
        // The blueprint is read in origin-relative coordinates; callers treat a code of 0 as no
        // part there.
        return site.built().blueprint().get(pos.getX() - o.getX(), pos.getY() - o.getY(), pos.getZ() - o.getZ());
    }

    /** A player's checks, each tick: the rooms they walk into wake, and each room's watch runs. */
    public static void check(ServerLevel level, ServerPlayer player) {
        Site site = Dungeons.at(level, player.blockPosition()).orElse(null);
        // Arrivals is called before the null check, so it also sees a player who is in no dungeon.
        Arrivals.arrive(level, player, site);
        if (site == null) return;
        BlockPos o = site.origin(), feet = player.blockPosition();
        // A negative index means the feet are on no level; lp and room then stay null and no
        // trigger wakes, but the room steps below still run.
        int li = Arrivals.levelAt(site, feet);
        LevelPlan lp = li < 0 ? null : site.built().plan().levels().get(li);
        Room room = lp == null ? null : lp.room(lp.region(feet.getX() - o.getX(), feet.getZ() - o.getZ()));
        // Creative or spectator players, and peaceful difficulty, wake nothing.
        if (room != null && !player.isSpectator() && !player.isCreative() && level.getDifficulty() != Difficulty.PEACEFUL) {
            CrawlState state = CrawlState.of(level);
            for (Trigger t : site.built().blueprint().triggers()) {
                // Only triggers on the player's level, of an encounter kind or SURVIVAL, and in
                // the same room as the player, are taken.
                if (t.level() != li || !(t.kind().isEncounter() || t.kind() == Trigger.Kind.SURVIVAL)
                        || lp.room(lp.region(t.x(), t.z())) != room) continue;
                BlockPos at = o.offset(t.x(), t.y(), t.z());
                // An altar's boss sleeps until the altar wakes it.
                if (state.hasFired(at) || Altars.sleeps(site, t)) continue;
                // The trigger is marked fired by its world position before it starts, so later
                // ticks skip it.
                state.fire(at);
                if (t.kind() == Trigger.Kind.SURVIVAL) SurvivalRooms.start(level, site, t);
                else Bestiary.wake(level, site, t);
            }
        }
        Cubes.wake(level, player, site);
        Altars.tick(level, player, site);
        Forbidden.tick(level, player, site);
        ObjectiveRooms.tick(level, player, site);
        Seals.wait(level, player, site);
        TeleportMazes.step(level, player, site, player.blockPosition());
        // TeleportMazes.step may move the player, so the feet are read again.
        feet = player.blockPosition();
        if (!ObjectiveRooms.chasm(level, player, site, feet)) {
            int under = code(site, feet.below());
            // The 0 check comes first, for the block under the feet may lie outside the blueprint.
            if (under != 0 && (Blueprint.part(under) == Part.OBJ_PLANK || Blueprint.part(under) == Part.OBJ_ROTTEN))
                ObjectiveRooms.plank(level, player, feet.below(), Blueprint.part(under) == Part.OBJ_ROTTEN);
        }
        Restocks.mend(level, player, site);
        SurvivalRooms.mend(level, player, site);
    }

    /** A use in a dungeon: the first room that answers ends it. Chests and barrels also make noise and refill. */
    public static void use(PlayerInteractEvent.RightClickBlock e) {
        // Only the main hand is taken, so one click does not run the handlers twice.
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof ServerPlayer player)
                || e.getHand() != InteractionHand.MAIN_HAND) return;
        BlockPos pos = e.getPos();
        Site site = Dungeons.at(level, pos).orElse(null);
        if (site == null) return;
        // The handlers are asked in order and stop at the first that answers, so at most one acts
        // on a click.
        if (Altars.use(level, player, site, pos) || Forbidden.use(level, player, site, pos)
                || ObjectiveRooms.use(level, player, site, pos) || Tokens.use(level, player, site, pos)
                || Prisoners.useBars(level, player, pos)) {
            // Cancelling with SUCCESS stops the block's own use, such as a chest opening.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        var block = level.getBlockState(pos).getBlock();
        // Other blocks are left to their own use.
        if (!(block instanceof ChestBlock) && !(block instanceof BarrelBlock)) return;
        Sleepers.noise(level, player, pos);
        Restocks.refill(level, site, pos);
        int code = code(site, pos);
        if (code != 0 && Blueprint.part(code) == Part.HOARD_CHEST) Seals.hoard(level, player, site, pos);
    }

    /** A mob's death in a dungeon level, for every room that waits on one. */
    public static void died(LivingDeathEvent e) {
        // Only mobs in a server level are passed on.
        if (!(e.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        Altars.died(level, mob);
        Cubes.died(level, mob);
        Decoys.died(level, mob);
        Forbidden.died(level, mob);
        Heroic.died(level, mob);
        ObjectiveRooms.died(level, mob);
        Seals.died(level, mob);
        Tokens.died(level, mob);
    }
}
