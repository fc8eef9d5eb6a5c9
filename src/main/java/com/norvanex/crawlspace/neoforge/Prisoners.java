/*
 * Places a caged villager in some boss rooms and lets a player free it for a rumour and a gift.
 * keeps decides whether a boss trigger gets a cell. place scans that room's plan for a floor cell
 * between two walls, away from doors, and picks the one farthest from the boss target. It then
 * bars the open sides two blocks high and spawns a persistent, AI-less villager tagged with TAG.
 * While the tag stands, onHurt blocks all damage, and both onInteract and useBars lead to tryFree.
 * tryFree refuses while a live boss is within 48 blocks. Otherwise free removes the bars, speaks a
 * rumour, drops up to three chest-loot items and removes the tag, and a delayed task discards the
 * villager.
 */
package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Blueprinter;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.Cell;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Room;
import com.norvanex.crawlspace.plan.Gallery;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Prisoners: some boss rooms whose altar does not sleep hold a cell in a walled corner, closed with
 * iron bars, with an inert villager inside. Once no boss is alive nearby a player can free them; they
 * speak one true rumour, leave a small gift and then vanish.
 */
public final class Prisoners {

    private Prisoners() {}

    /**
     * The shared marker. onHurt, onInteract and useBars all look for it, and free removes it, so a
     * freed villager is no longer protected and cannot be freed twice.
     */
    static final String TAG = "crawlspace_prisoner";
    /** Chance that an eligible boss room keeps a prisoner. */
    static final double CHANCE = 0.5;

    /**
     * Only boss triggers whose altar Altars.sleeps reports false qualify. Gallery.on for the site
     * seed always keeps a prisoner; otherwise a Dice roll built from the site seed, the trigger's
     * level and a fixed constant passes with CHANCE.
     */
    static boolean keeps(Site site, Trigger t) {
        return t.kind() == Trigger.Kind.BOSS && !Altars.sleeps(site, t)
                && (Gallery.on(site.seed()) || Dice.of(site.seed(), t.level(), 38933L).chance(CHANCE));
    }

    /** Place one cell in the boss room, or silently give up if no fitting two-wall spot exists. */
    static void place(ServerLevel level, Site site, Trigger t) {
        LevelPlan lp = site.built().plan().levels().get(t.level());
        // The room is looked up from the region under the trigger's x and z; with no room there,
        // no cell is placed.
        Room r = lp.room(lp.region(t.x(), t.z()));
        if (r == null) return;
        BlockPos o = site.origin();
        // The boss spot is the trigger's first target, offset from the dungeon origin; candidates
        // are ranked by distance from it.
        BlockPos boss = o.offset(t.targets()[0][0], t.targets()[0][1], t.targets()[0][2]);
        // the cell: room floor with exactly two wall neighbours, not by a door, with headroom and
        // solid ground. Farthest from the boss wins.
        BlockPos best = null;
        // Scans the room's bounding box; contains drops cells outside the room's own shape.
        for (int x = r.minX(); x <= r.maxX(); x++) for (int z = r.minZ(); z <= r.maxZ(); z++) {
            if (!r.contains(x, z) || lp.cell(x, z) != Cell.FLOOR || nearDoor(lp, x, z)) continue;
            int walls = 0;
            // Exactly two of the four side neighbours must be WALL. That is an L-corner, or a gap
            // between two opposite walls whose two ends stay open.
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                if (lp.cell(x + d[0], z + d[1]) == Cell.WALL) walls++;
            }
            if (walls != 2) continue;
            // Plan x and z are turned into a world position on that level's floor height from
            // Blueprinter.floorAt.
            BlockPos p = o.offset(x, Blueprinter.floorAt(site.built().plan(), t.level(), x, z), z);
            // Requires air at the spot and above it for the two-block villager, and a non-air
            // block below to stand on.
            if (!level.getBlockState(p).isAir() || !level.getBlockState(p.above()).isAir()
                    || level.getBlockState(p.below()).isAir()) continue;
            // Compared by squared distance with a strict >, so on a tie the first cell scanned is
            // kept.
            if (best == null || p.distSqr(boss) > best.distSqr(boss)) best = p;
        }
        if (best == null) return;
        // the cell's open edges
        List<int[]> open = new ArrayList<>();
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            // Open edges are read from the world at foot level, not from the plan, so blocks
            // already placed there count as closed.
            if (level.getBlockState(best.offset(d[0], 0, d[1])).isAir()) open.add(d);
        }
        List<int[]> spots = new ArrayList<>(open);
        if (open.size() == 2) {                 // an L-corner: block the diagonal air corner too
            int dx = open.get(0)[0] + open.get(1)[0], dz = open.get(0)[1] + open.get(1)[1];
            // A zero dot product means the two open edges are perpendicular: (1,0) and (0,1) add
            // the diagonal (1,1). Opposite edges such as (1,0) and (-1,0) give -1, so no diagonal
            // is added.
            if (open.get(0)[0] * open.get(1)[0] + open.get(0)[1] * open.get(1)[1] == 0)
                spots.add(new int[]{dx, dz});
        }
        List<BlockPos> bars = new ArrayList<>();
        // Bars go two blocks high on each open edge, and only where the block is still air.
        for (int[] d : spots) for (int dy = 0; dy <= 1; dy++) {
            BlockPos b = best.offset(d[0], dy, d[1]);
            if (level.getBlockState(b).isAir()) bars.add(b);
        }
        // If nothing needed barring, no prisoner is spawned either.
        if (bars.isEmpty()) return;
        for (BlockPos b : bars) level.setBlock(b, Blocks.IRON_BARS.defaultBlockState(), Block.UPDATE_ALL);
        // A second pass after all bars exist: each bar was set before its later neighbours, so its
        // shape is recomputed from them to join the panes.
        for (BlockPos b : bars) { // settle the bars' connections
            level.setBlock(b, Block.updateFromNeighbourShapes(level.getBlockState(b), level, b), Block.UPDATE_ALL);
        }
        // If create returns null, the bars already placed stay without a prisoner.
        var mob = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
        if (mob == null) return;
        // Centred on the block so the villager stands in the middle of the cell.
        mob.snapTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5, 0f, 0f);
        // No AI keeps the villager in place; required persistence keeps it from despawning.
        mob.setNoAi(true);
        mob.setPersistenceRequired();
        mob.addTag(TAG);
        mob.setCustomName(Component.literal("Prisoner").withStyle(ChatFormatting.AQUA));
        mob.setCustomNameVisible(true);
        level.addFreshEntity(mob);
        CrawlSpace.LOGGER.info("CrawlSpace: a prisoner at {}", best);
    }

    private static boolean nearDoor(LevelPlan lp, int x, int z) {
        // Any door cell in the 5x5 square centred on the candidate rules it out.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            if (lp.cell(x + dx, z + dz).isDoor()) return true;
        return false;
    }

    /** Prisoners cannot be hurt. */
    public static void onHurt(LivingIncomingDamageEvent e) {
        if (e.getEntity().entityTags().contains(TAG)) e.setCanceled(true);
    }

    /** Right-clicking a prisoner tries to free them. */
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Untagged mobs return before anything is cancelled, so other entity clicks are
        // unaffected.
        if (!(e.getTarget() instanceof Mob c) || !c.entityTags().contains(TAG)) return;
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof ServerPlayer player)) return;
        // Cancelled for either hand so no other handling of the villager runs. Only the main hand
        // calls tryFree, so one click tries to free the prisoner only once.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        tryFree(level, c, player);
    }

    /** Using the bars of a prisoner's cell also tries to free them; true if a prisoner was there. */
    static boolean useBars(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Inflating the block's box by 1 reaches the cell beside the bars, including through the
        // diagonal bar; only the first tagged mob found is handled.
        if (!level.getBlockState(pos).is(Blocks.IRON_BARS)) return false;
        for (Mob c : level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(1),
                m -> m.entityTags().contains(TAG))) {
            tryFree(level, c, player);
            return true;
        }
        return false;
    }

    private static void tryFree(ServerLevel level, Mob prisoner, ServerPlayer player) {
        // Any living boss-tagged mob within 48 blocks of the prisoner's box blocks freeing; the
        // loop returns on the first one found.
        for (Mob boss : level.getEntitiesOfClass(Mob.class, prisoner.getBoundingBox().inflate(48),
                m -> m.isAlive() && m.entityTags().contains("crawlspace_boss"))) {
            Triggers.tell(player, "The prisoner shrinks back. \"Not while it lives! Kill the beast, and I'll tell you what I know.\"");
            return;
        }
        free(level, prisoner, player);
    }

    private static void free(ServerLevel level, Mob prisoner, ServerPlayer player) {
        BlockPos at = prisoner.blockPosition();
        // Clears iron bars in the 3x3 ring at the two heights place used, covering the side and
        // diagonal spots.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = 0; dy <= 1; dy++) {
            BlockPos b = at.offset(dx, dy, dz);
            if (level.getBlockState(b).is(Blocks.IRON_BARS)) level.setBlock(b, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.playSound(null, at, SoundEvents.CHAIN_BREAK,
                SoundSource.BLOCKS, 1f, 1f);
        level.playSound(null, at, SoundEvents.VILLAGER_CELEBRATE,
                SoundSource.NEUTRAL, 1f, 1f);
        Site site = Dungeons.at(level, at).orElse(null);
        String secret = "There is nothing more down here. Get out while you can.";
        // Without a site the level index defaults to 2; inside one, negative levelAt results are
        // clamped to 0.
        int li = 2;
        if (site != null) {
            List<String> truths = Rumours.truths(site, site.built());
            // One truth from Rumours.truths is picked at random; if the list is empty the default
            // line is kept.
            if (!truths.isEmpty()) secret = truths.get(level.getRandom().nextInt(truths.size()));
            li = Math.max(0, Arrivals.levelAt(site, at));
        }
        player.sendSystemMessage(Component.literal("Prisoner: \"Free! Thank you. Take this, and hear me: "
                + secret + "\"").withStyle(ChatFormatting.AQUA));
        // the gift: up to three items from the chest loot tier for this dungeon level
        var loot = level.getServer().reloadableRegistries().getLootTable(ResourceKey
                .create(Registries.LOOT_TABLE,
                        Identifier.fromNamespaceAndPath("crawlspace", "chests/tier" + Math.min(5, 1 + li / 2))));
        // The table above is chests/tier(min(5, 1 + li/2)): level 0 gives tier1, level 3 tier2,
        // level 8 or deeper tier5; the default li 2 gives tier2. Only ORIGIN is supplied, at the
        // prisoner's position, for the CHEST context.
        var params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN,
                        prisoner.position())
                .create(LootContextParamSets.CHEST);
        List<ItemStack> gifts = loot.getRandomItems(params);
        // Only the first three generated stacks are dropped; the rest are thrown away.
        for (int k = 0; k < Math.min(3, gifts.size()); k++) prisoner.spawnAtLocation(level, gifts.get(k));
        // Removed now, not at discard, so clicks and bar use no longer reach tryFree and onHurt
        // stops protecting the villager during the delay.
        prisoner.removeTag(TAG);
        Crumbles.later(level, 60, () -> {   // they make themselves scarce once they have said their piece
            // The villager may have died or been removed during the 60 passed to Crumbles.later,
            // so it is discarded only if still alive.
            if (prisoner.isAlive()) {
                level.sendParticles(ParticleTypes.POOF, prisoner.getX(), prisoner.getY() + 1, prisoner.getZ(),
                        20, 0.3, 0.6, 0.3, 0.02);
                prisoner.discard();
            }
        });
    }
}
