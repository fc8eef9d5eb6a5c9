package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The restock clock: once {@link CrawlConfig#restockHours} have passed since
 * the last restock, the next player to arrive (with nobody else down there)
 * finds the rooms full again and the chests ready to be rolled afresh.
 */
public final class Restocks {

    private Restocks() {}

    /**
     * Restock state is keyed by the site origin's packed position, so each site keeps its own
     * clock.
     */
    private static String atKey(Site s) { return "restockAt:" + s.origin().asLong(); }

    private static String epochKey(Site s) { return "epoch:" + s.origin().asLong(); }

    /** Which restock cycle this site is up to (0 = never restocked). */
    static int epoch(CrawlState data, Site site) {
        String e = data.get(epochKey(site));
        // An absent key reads as epoch 0. A stored value that is not a number throws here.
        return e == null ? 0 : Integer.parseInt(e);
    }

    /**
     * Arrival check: if this site has slept past the clock AND nobody else
     * is down there, restock it now.
     */
    static void check(ServerLevel level, ServerPlayer arriving, Site site) {
        int hours = CrawlConfig.restockHours();
        // Zero or a negative hour count turns restocking off entirely.
        if (hours <= 0) return;
        CrawlState data = CrawlState.of(level);
        long now = System.currentTimeMillis();
        String mark = data.get(atKey(site));
        // On the first arrival the clock only starts, so a site is never restocked on its first
        // visit.
        if (mark == null) {
            data.put(atKey(site), Long.toString(now)); // start the clock
            return;
        }
        // The multiplication is done in long so large hour counts cannot overflow int; 24 hours is
        // 86,400,000 ms. The clock runs on wall time, not game time.
        if (now - Long.parseLong(mark) < hours * 3_600_000L) return;
        // Any other non-spectator player inside the site blocks the restock; the arriving player
        // is excluded.
        for (ServerPlayer p : level.players()) {
            if (p != arriving && !p.isSpectator() && site.contains(p.blockPosition())) return;
        }
        Heroic.clear(level, site);
        restock(level, site);
        arriving.sendSystemMessage(Component.literal(
            "The dungeon has stirred since anyone was last here: its rooms are full again, "
            + "and its chests too.").withStyle(ChatFormatting.GOLD));
    }

    /**
     * The actual restock: bumps the site's epoch, re-arms every fired
     * encounter and cube room, and clears the chest markers.
     * Returns the number of rooms re-armed.
     */
    static int restock(ServerLevel level, Site site) {
        CrawlState data = CrawlState.of(level);
        // Restamping the clock here makes the next interval count from this restock, whichever
        // caller triggered it.
        data.put(atKey(site), Long.toString(System.currentTimeMillis()));
        // Bumping the epoch is what lets mend and refill act again, since they compare their
        // per-position markers against it.
        data.put(epochKey(site), Integer.toString(epoch(data, site) + 1));
        BlockPos o = site.origin();
        int cleared = 0;
        for (Trigger t : site.built().blueprint().triggers()) {
            if (t.kind().isEncounter() || t.kind() == Trigger.Kind.CUBE) {
                BlockPos mark = o.offset(t.x(), t.y(), t.z());
                // Only rooms that had actually fired are counted as re-armed.
                if (data.hasFired(mark)) {
                    data.unfire(mark);
                    cleared++;
                }
            }
        }
        // Chest markers sit 150 blocks above each chest.
        site.built().blueprint().forEachColumn(col -> {
            for (int i = 0; i < col.codes().length; i++) {
                int code = col.codes()[i];
                if (code == 0 || Blueprint.part(code) != Part.CHEST) continue;
                // Only plain CHEST parts are cleared here; these markers are cleared whether or
                // not they were set, and they are not counted.
                data.unfire(o.offset(col.x(), col.y0() + i, col.z()).above(150));
            }
        });
        CrawlSpace.LOGGER.info("CrawlSpace: the dungeon at {} restocked (epoch {}): {} room(s) will wake again",
            o, epoch(data, site), cleared);
        return cleared;
    }

    /** Blueprint-relative positions and codes of every chest, hoard chest, barrel, door and spawner, per built site. */
    private static final Map<Site.Built, List<int[]>> FIXTURES =
        Collections.synchronizedMap(new WeakHashMap<>());

    private static List<int[]> fixtures(Site.Built built) {
        return FIXTURES.computeIfAbsent(built, b -> {
            List<int[]> out = new ArrayList<>();
            b.blueprint().forEachColumn(col -> {
                for (int i = 0; i < col.codes().length; i++) {
                    int code = col.codes()[i];
                    if (code == 0) continue;
                    Part part = Blueprint.part(code);
                    if (part == Part.CHEST || part == Part.HOARD_CHEST || part == Part.BARREL
                            || part == Part.DOOR_LOWER || part == Part.SPAWNER) {
                        // Each entry is {x, y, z, code}, relative to the site origin.
                        out.add(new int[]{col.x(), col.y0() + i, col.z(), code});
                    }
                }
            });
            return out;
        });
    }

    /**
     * Mends the fixtures near the player after a restock. Each fixture
     * records one {@code mend:} marker per site epoch, so it is mended at
     * most once per restock: doors are closed (or rebuilt when smashed),
     * spawners are reset (or rebuilt), and missing containers are replaced.
     */
    static void mend(ServerLevel level, ServerPlayer player, Site site) {
        CrawlState data = CrawlState.of(level);
        int epoch = epoch(data, site);
        if (epoch == 0) return; // never restocked: nothing to mend yet
        BlockPos o = site.origin();
        for (int[] f : fixtures(site.built())) {
            BlockPos at = o.offset(f[0], f[1], f[2]);
            // Only fixtures within 24 blocks horizontally and 12 vertically of the player, checked
            // per axis, are considered.
            if (Math.abs(at.getX() - player.getBlockX()) > 24
                    || Math.abs(at.getZ() - player.getBlockZ()) > 24
                    || Math.abs(at.getY() - player.getBlockY()) > 12) continue;
            String tag = "mend:" + at.asLong();
            String done = data.get(tag);
            if (done != null && Integer.parseInt(done) >= epoch) continue;
            // The marker is written before any repair, so a fixture that is intact or cannot be
            // repaired also counts as done for this epoch.
            data.put(tag, Integer.toString(epoch));
            int code = f[3];
            BlockState now = level.getBlockState(at);
            if (Blueprint.part(code) == Part.DOOR_LOWER) {
                if (now.getBlock() instanceof DoorBlock door) {
                    door.setOpen(null, level, now, at, false);
                } else if (now.isAir() && level.getBlockState(at.above()).isAir()) {
                    // Only rebuild a door whose both halves are gone.
                    int upperCode = site.built().blueprint().get(f[0], f[1] + 1, f[2]);
                    // UPDATE_CLIENTS places the block without neighbour updates; the other placements in
                    // this class use UPDATE_ALL.
                    level.setBlock(at, site.state(site.built(), code, at), Block.UPDATE_CLIENTS);
                    // If the blueprint has nothing above the lower half, only the lower half is
                    // placed.
                    if (upperCode != 0) {
                        level.setBlock(at.above(), site.state(site.built(), upperCode, at.above()), Block.UPDATE_CLIENTS);
                    }
                }
            } else if (Blueprint.part(code) == Part.SPAWNER) {
                // A standing spawner forgets its spawn count; a missing or
                // mossy one is rebuilt.
                if (now.is(Blocks.SPAWNER)) {
                    if (level.getBlockEntity(at) instanceof SpawnerBlockEntity sp) {
                        // Removing this key resets the count kept in the spawner's persistent
                        // data.
                        sp.getPersistentData().remove("crawlspace_spawns");
                        sp.setChanged();
                    }
                } else if (now.isAir() || now.is(Blocks.MOSSY_COBBLESTONE)) {
                    level.setBlock(at, site.state(site.built(), code, at), Block.UPDATE_ALL);
                    site.afterPlace(site.built(), level, at, code, level.getRandom());
                    level.sendParticles(ParticleTypes.FLAME,
                        at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.01);
                }
            } else if (now.isAir()) {
                // Replace a missing container.
                level.setBlock(at, site.state(site.built(), code, at), Block.UPDATE_ALL);
                site.afterPlace(site.built(), level, at, code, level.getRandom());
                // The replaced container counts as already filled for this
                // epoch, so refill passes it by.
                data.put("chest:" + at.asLong(), Integer.toString(epoch));
                level.sendParticles(ParticleTypes.POOF,
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.01);
            }
        }
    }

    /** Re-roll a chest or barrel that has not yet been refilled in this site's current epoch. */
    static void refill(ServerLevel level, Site site, BlockPos pos) {
        BlockPos o = site.origin();
        // The blueprint is indexed relative to the site origin.
        int code = site.built().blueprint().get(pos.getX() - o.getX(), pos.getY() - o.getY(), pos.getZ() - o.getZ());
        if (code == 0) return;
        String table = Site.tableFor(site.built(), code,
            Heroic.has(level, pos, Tablets.Boon.LOOT) ? 1 : 0);
        if (table == null) return;
        // The block must still be a chest block or a barrel; anything else put in its place is not
        // touched.
        if (!(level.getBlockState(pos).getBlock() instanceof ChestBlock)
                && !level.getBlockState(pos).is(Blocks.BARREL)) return;
        if (!(level.getBlockEntity(pos)
                instanceof RandomizableContainerBlockEntity be)) return;
        CrawlState data = CrawlState.of(level);
        int epoch = epoch(data, site);
        String cid = "chest:" + pos.asLong();
        String cmark = data.get(cid);
        if (epoch == 0 || (cmark != null && Integer.parseInt(cmark) >= epoch)) {
            // Never restocked, or already refilled in this epoch.
            return;
        }
        // The epoch is recorded before the loot is set, so each position is rolled at most once
        // per epoch.
        data.put(cid, Integer.toString(epoch));
        // Old contents are discarded, and the new loot table is given a fresh random seed.
        be.clearContent();
        be.setLootTable(ResourceKey.create(
                Registries.LOOT_TABLE,
                Identifier.parse(table)),
            level.getRandom().nextLong());
    }
}
