/*
 * Runs the seal altar at a dungeon's bottom level, keeping all of its progress as fired markers in
 * CrawlState at fixed heights above the altar block. Seals are echo shards whose custom data
 * carries an id from Keys.id. died hands a seal out when a boss dies, and hoard hands one out once
 * from a puzzle hoard. use matches the held seal or trial-key token against this site's id prefix,
 * fires the matching marker and shows the item floating over the altar. open reports the altar as
 * open once enough markers are fired, and wait advances the patience markers, throttled by game
 * time in an in-memory map that clear empties.
 */
package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * The seal altar: every level above the bottom that has a boss or a puzzle
 * yields a seal (the boss drops it, or it lies with the puzzle's hoard). Set
 * them all on the altar at the dungeon's bottom and it opens. A vault token
 * from this dungeon can stand in for a seal, and after enough waiting the
 * altar gives up on the seals altogether.
 */
public final class Seals {

    private Seals() {}

    /**
     * Custom-data key for the seal id; sealId treats an absent key as no seal at all.
     */
    private static final String TAG = "crawlspace_seal";
    // Fired-marker offsets above the altar: set seals at BASE + level,
    // stand-in tokens from STAND_IN, patience steps from PATIENCE.
    private static final int BASE = 900, STAND_IN = 940, PATIENCE = 980;
    // The altar runs out of patience after PATIENCE_STEPS steps of
    // PATIENCE_STEP_TICKS game ticks each.
    private static final int PATIENCE_STEPS = 6;
    /**
     * With 6 steps of 6000 ticks each, patience runs out no sooner than 36000 game ticks after
     * wait first sees the altar, and only while wait keeps being called.
     */
    private static final long PATIENCE_STEP_TICKS = 6000;
    /** Game time of the last patience step per altar. */
    private static final Map<Long, Long> LAST_STEP = new HashMap<>();

    /** The levels that yield a seal: any level with a boss or a puzzle, except the bottom one. */
    static List<Integer> sources(Site site) {
        List<Integer> out = new ArrayList<>();
        // The bottom level holds the altar, so the loop stops before it; with 4 levels, last is 3
        // and only levels 0, 1 and 2 are checked.
        int last = site.built().plan().levels().size() - 1;
        for (int li = 0; li < last; li++) {
            if (hasBoss(site, li) || puzzle(site, li) != null) out.add(li);
        }
        return out;
    }

    private static boolean hasBoss(Site site, int li) {
        // Scans every trigger; any BOSS trigger on the level is enough.
        for (Trigger t : site.built().blueprint().triggers()) {
            if (t.kind() == Trigger.Kind.BOSS && t.level() == li) return true;
        }
        return false;
    }

    private static Trigger puzzle(Site site, int li) {
        for (Trigger t : site.built().blueprint().triggers()) {
            // Any of the three puzzle kinds counts, and the first one found is returned.
            if (t.level() == li && (t.kind() == Trigger.Kind.PUZZLE
                    || t.kind() == Trigger.Kind.ICE_BOARD
                    || t.kind() == Trigger.Kind.TELEPORT_MAZE)) return t;
        }
        return null;
    }

    static ItemStack make(Site site, int li) {
        // The displayed level number is 1-based, while the id and every marker use the 0-based
        // index.
        String theme = site.built().plan().levels().get(li).theme.name();
        ItemStack s = new ItemStack(Items.ECHO_SHARD);
        s.set(DataComponents.CUSTOM_NAME, Component
            .literal("Seal of the " + theme + " (level " + (li + 1) + ")")
            .withStyle(c -> c.withItalic(false).withColor(ChatFormatting.LIGHT_PURPLE)));
        s.set(DataComponents.LORE, new ItemLore(List.of(Component
            .literal("Set it on the altar at the bottom of this dungeon.")
            .withStyle(c -> c.withItalic(false).withColor(ChatFormatting.GRAY)))));
        CompoundTag tag = new CompoundTag();
        // Ties the seal to this site and level; use later matches it by the site prefix and reads
        // the level back with Keys.levelOf.
        tag.putString(TAG, Keys.id(site, li));
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        s.set(DataComponents.RARITY, Rarity.EPIC);
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    private static String sealId(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        String id = data.copyTag().getStringOr(TAG, "");
        return id.isEmpty() ? null : id;
    }

    /** Boss death: the boss drops its level's seal. */
    static void died(ServerLevel level, Mob mob) {
        // Only mobs tagged as bosses and not tagged as decoys drop seals.
        if (!mob.entityTags().contains("crawlspace_boss")
                || mob.entityTags().contains("crawlspace_decoy")) return;
        Site site = Dungeons.at(level, mob.blockPosition()).orElse(null);
        if (site == null) return;
        int li = Arrivals.levelAt(site, mob.blockPosition());
        // A negative index means the mob died outside every level; the bottom level and levels
        // without a BOSS trigger yield no seal.
        if (li < 0 || li >= site.built().plan().levels().size() - 1 || !hasBoss(site, li)) return;
        mob.spawnAtLocation(level, make(site, li));
        // 1024 is 32 squared, so only players within 32 blocks of the mob are told.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(mob) < 1024) Triggers.tell(p,
                "It drops a seal. The altar at the bottom of this dungeon wants it.");
        }
    }

    /** Puzzle-room hoard: on a level without a boss, the hoard gives the level's seal once. */
    static void hoard(ServerLevel level, ServerPlayer player,
                      Site site, BlockPos at) {
        int li = Arrivals.levelAt(site, at);
        // Levels with a boss get their seal from died instead, so a hoard only pays out on a
        // puzzle level that has no boss.
        if (li < 0 || li >= site.built().plan().levels().size() - 1 || hasBoss(site, li)
                || puzzle(site, li) == null) return;
        CrawlState data = CrawlState.of(level);
        // This once-only marker sits BASE blocks above the hoard position, not the altar, so a
        // second visit gives nothing.
        if (data.hasFired(at.above(BASE))) return;
        data.fire(at.above(BASE));
        ItemStack s = make(site, li);
        // When the inventory is full, the seal is dropped half a block above the player's feet.
        if (!player.getInventory().add(s)) {
            level.addFreshEntity(new ItemEntity(level,
                player.getX(), player.getY() + 0.5, player.getZ(), s));
        }
        Triggers.tell(player, "A seal lies with the hoard. The altar at the bottom of this dungeon wants it.");
    }

    private static int set(CrawlState data, BlockPos altar, List<Integer> needed) {
        int n = 0;
        for (int li : needed) if (data.hasFired(altar.above(BASE + li))) n++;
        int stand = 0;
        while (data.hasFired(altar.above(STAND_IN + stand))) stand++;
        return Math.min(needed.size(), n + stand);
    }

    private static boolean patient(CrawlState data, BlockPos altar) {
        // Only the last step marker is checked; wait fires the steps in order, so this one being
        // fired means all of them are.
        return data.hasFired(altar.above(PATIENCE + PATIENCE_STEPS - 1));
    }

    /** Whether the altar is open: no seals wanted, patience run out, or every seal set. */
    static boolean open(ServerLevel level, Site site, BlockPos altar) {
        CrawlState data = CrawlState.of(level);
        List<Integer> needed = sources(site);
        // The checks run cheapest first and stop at the first one that holds.
        return needed.isEmpty() || patient(data, altar) || set(data, altar, needed) >= needed.size();
    }

    /** Right-click with a seal sets it; a trial key from this dungeon can stand in for one. */
    static boolean use(ServerLevel level, ServerPlayer player,
                       Site site, BlockPos altar) {
        // On an open altar this returns false and leaves the click unhandled here.
        if (open(level, site, altar)) return false;
        CrawlState data = CrawlState.of(level);
        List<Integer> needed = sources(site);
        ItemStack hand = player.getMainHandItem();
        String seal = sealId(hand);
        String token = hand.is(Items.TRIAL_KEY) ? tokenId(hand) : null;
        String prefix = Keys.id(site, 0);
        // Keeps everything up to and including the last '/', so the id of any level of this site
        // starts with the prefix.
        prefix = prefix.substring(0, prefix.lastIndexOf('/') + 1);
        if (seal != null && seal.startsWith(prefix)) {
            int li = Keys.levelOf(seal);
            // A seal from a level that wants none is reported as already set too.
            if (!needed.contains(li) || data.hasFired(altar.above(BASE + li))) {
                Triggers.tell(player, "That seal is already set.");
                return true;
            }
            hand.shrink(1);
            data.fire(altar.above(BASE + li));
            // The new count picks the display slot, so each seal floats at its own angle.
            show(level, altar, set(data, altar, needed), make(site, li));
        } else if (token != null && token.startsWith(prefix)) {
            hand.shrink(1);
            int stand = 0;
            while (data.hasFired(altar.above(STAND_IN + stand))) stand++;
            data.fire(altar.above(STAND_IN + stand));
            // The shown item is a fresh token rebuilt for the held token's level.
            show(level, altar, set(data, altar, needed), Tokens.make(site, Keys.levelOf(token)));
        } else {
            int have = set(data, altar, needed);
            // Name the levels whose seals are still missing.
            StringBuilder missing = new StringBuilder();
            for (int li : needed) {
                if (!data.hasFired(altar.above(BASE + li))) {
                    // Levels are printed 1-based and joined with commas, and a comma switches the
                    // text to the plural.
                    missing.append(missing.isEmpty() ? "" : ", ").append(li + 1);
                }
            }
            Triggers.tell(player, "The altar is sealed: " + have + " of " + needed.size()
                + " seals. Still wanted from level" + (missing.indexOf(",") >= 0 ? "s " : " ") + missing
                + ". (A vault token will stand in for one; and in time it will take gold alone.)");
            return true;
        }
        int have = set(data, altar, needed);
        // Reached only after a seal or token was set; the count is re-read so the last one
        // triggers the gold message.
        Triggers.tell(player, have >= needed.size()
            ? "The last seal is set. The altar will take an offering of gold now."
            : "A seal is set: " + have + " of " + needed.size() + ".");
        return true;
    }

    private static String tokenId(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // The token id lives under its own key, separate from the seal key.
        String id = data == null ? "" : data.copyTag().getStringOr("crawlspace_token", "");
        return id.isEmpty() ? null : id;
    }

    private static void show(ServerLevel level, BlockPos altar,
                             int slot, ItemStack item) {
        Display.ItemDisplay display = EntityTypes.ITEM_DISPLAY.create(level,
            EntitySpawnReason.EVENT);
        if (display != null) {
            // Slots sit 1.2 radians apart on a circle of radius 0.6 around the block centre, each
            // turned a further 40 degrees.
            double ang = slot * 1.2;
            display.getSlot(0).set(item.copyWithCount(1));
            display.snapTo(altar.getX() + 0.5 + Math.cos(ang) * 0.6, altar.getY() + 1.6,
                altar.getZ() + 0.5 + Math.sin(ang) * 0.6, slot * 40.0F, 0);
            display.addTag("crawlspace_seal_shown");
            level.addFreshEntity(display);
        }
        // The sound and particles play even when the display entity could not be created.
        level.playSound(null, altar, SoundEvents.END_PORTAL_FRAME_FILL,
            SoundSource.BLOCKS, 1.0f, 1.0f);
        level.sendParticles(ParticleTypes.END_ROD,
            altar.getX() + 0.5, altar.getY() + 1.5, altar.getZ() + 0.5, 20, 0.3, 0.4, 0.3, 0.02);
    }

    /** Steps the altar on the player's level toward the gold-only fallback. */
    static void wait(ServerLevel level, ServerPlayer player, Site site) {
        int li = Arrivals.levelAt(site, player.blockPosition());
        // Only a level that has an altar marker can step; a negative index means the player is
        // outside every level.
        Trigger marker = li < 0 ? null : Altars.altarOf(site, li);
        if (marker == null) return;
        BlockPos altar = site.origin().offset(marker.x(), marker.y(), marker.z());
        CrawlState data = CrawlState.of(level);
        // Nothing is counted once patience has run out or when no seals are wanted.
        if (sources(site).isEmpty() || patient(data, altar)) return;
        // Throttle: one step per PATIENCE_STEP_TICKS of game time.
        long now = level.getGameTime();
        // The first sighting only records the time, so the first step needs a full
        // PATIENCE_STEP_TICKS of game time.
        long last = LAST_STEP.computeIfAbsent(altar.asLong(), k -> now);
        if (now - last < PATIENCE_STEP_TICKS) return;
        LAST_STEP.put(altar.asLong(), now);
        int step = 0;
        while (data.hasFired(altar.above(PATIENCE + step))) step++;
        data.fire(altar.above(PATIENCE + step));
        // Only the step that makes patient() true is announced, and only to players on the altar's
        // level.
        if (step == PATIENCE_STEPS - 1) {
            for (ServerPlayer p : level.players()) {
                if (Arrivals.levelAt(site, p.blockPosition()) == li) Triggers.tell(p,
                    "The altar has waited long enough. It will take an offering of gold alone now.");
            }
            CrawlSpace.LOGGER.info("CrawlSpace: the altar at {} ran out of patience", altar);
        }
    }

    /** Forgets every altar's patience timer. */
    public static void clear() { LAST_STEP.clear(); }
}
