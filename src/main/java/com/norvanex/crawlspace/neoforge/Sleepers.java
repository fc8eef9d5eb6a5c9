package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.Gallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Sleeping bosses. On some seeds a boss room's mob is lulled: it has no AI until a player comes
 * close without sneaking, strikes it, or opens a chest or barrel nearby. Then every sleeper near
 * it wakes at once.
 */
public final class Sleepers {

    private Sleepers() {}

    /** Tag marking a sleeping mob. */
    static final String TAG = "crawlspace_asleep";

    /** Chance that a boss sleeps. */
    static final double CHANCE = 0.4;

    /** Distance in blocks at which a sleeper hears a player. */
    private static final int HEARS = 8;

    /** Distance in blocks at which a sleeper hears a chest or barrel opened. */
    private static final int CHEST_HEARS = 12;

    /** A mob asleep. {@link Mob#isNoAi} rests it; we keep the handle and the level. */
    private record Sleeper(ServerLevel level, UUID id) {}

    /**
     * Not saved with the world; onJoin rebuilds it from the tag.
     */
    private static final Map<UUID, Sleeper> ASLEEP = new HashMap<>();

    /** Game time each player was last seen sneaking. */
    private static final Map<UUID, Long> SNEAKED = new HashMap<>();

    /** Ticks after sneaking during which a player still counts as quiet. */
    private static final int GRACE = 30;

    /** Sneaking right now, or within the last GRACE ticks. */
    private static boolean quiet(ServerPlayer p, long now) {
        // Records the sneak time as a side effect, so a sneak counts only if seen on a check.
        // Stopping at 1000 stays quiet through 1030.
        if (p.isShiftKeyDown()) {
            SNEAKED.put(p.getUUID(), now);
            return true;
        }
        Long last = SNEAKED.get(p.getUUID());
        return last != null && now - last <= GRACE;
    }

    /** Does this boss room's mob sleep? Deterministic in the seed; always on showcase seeds. */
    static boolean sleeps(Site site, Trigger t) {
        if (t.kind() != Trigger.Kind.BOSS) return false;
        // Checked first, so altar boss rooms never sleep here, even on showcase seeds.
        if (Altars.sleeps(site, t)) return false; // altar rooms keep their own sleep
        // The roll has no room position, so on a given seed and level every non-altar boss room
        // sleeps, or none does.
        return Gallery.on(site.seed()) || Dice.of(site.seed(), t.level(), 20787L).chance(CHANCE);
    }

    /** Lull this mob: no AI until it is woken. */
    static void lull(ServerLevel level, Mob mob) {
        // The tag survives on the entity and is what onJoin and the tick loop rely on.
        mob.setNoAi(true);
        mob.addTag(TAG);
        ASLEEP.put(mob.getUUID(), new Sleeper(level, mob.getUUID()));
    }

    // -- wake triggers --------------------------------------------------------

    /** Re-adopt sleepers after a reload — no-AI mobs persist, the map doesn't. */
    public static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel() instanceof ServerLevel level
                && e.getEntity() instanceof Mob mob
                && mob.entityTags().contains(TAG)) {
            ASLEEP.put(mob.getUUID(), new Sleeper(level, mob.getUUID()));
        }
    }

    /** Tick the sleepers: wake for a player who comes close, snore otherwise. */
    public static void tick(long gameTime) {
        if (gameTime % 5 != 0 || ASLEEP.isEmpty()) return;
        for (Sleeper s : new ArrayList<>(ASLEEP.values())) {
            Entity e = s.level().getEntity(s.id());
            // A missing tag means it was woken elsewhere.
            if (!(e instanceof Mob mob) || !mob.isAlive() || !mob.entityTags().contains(TAG)) {
                ASLEEP.remove(s.id());
                continue;
            }
            for (ServerPlayer p : s.level().players()) {
                if (p.isCreative() || p.isSpectator()) continue;
                if (quiet(p, gameTime)) continue; // sneaking past
                if (p.distanceToSqr(mob) > HEARS * HEARS) continue; // out of earshot
                // Ignore players more than six blocks above or below.
                if (Math.abs(p.getY() - mob.getY()) > 6) continue;
                wake(s.level(), mob, p, "hears you");
                // The first loud player in earshot wakes it; the rest are not checked.
                break;
            }
            // wake removes the tag from this mob too, since it is at distance zero from itself.
            if (!mob.entityTags().contains(TAG)) continue; // just woke
            // Still asleep: its snore, staggered per mob.
            if (gameTime % 60 == mob.getId() % 12 * 5) {
                s.level().playSound(null, mob.blockPosition(), SoundEvents.FOX_SLEEP,
                        SoundSource.HOSTILE, 0.8f, 0.5f);
                s.level().sendParticles(ParticleTypes.CLOUD,
                        mob.getX(), mob.getEyeY() + 0.4, mob.getZ(), 2, 0.1, 0.1, 0.1, 0.01);
            }
        }
    }

    /** Strike a sleeper and it wakes, turned on the attacker if a player struck it. */
    public static void onHurt(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof Mob mob) || !mob.entityTags().contains(TAG)) return;
        if (!(mob.level() instanceof ServerLevel level)) return;
        // Anything other than a player as the cause, or no cause at all, wakes it with no target.
        ServerPlayer p = e.getSource().getEntity() instanceof ServerPlayer sp ? sp : null;
        wake(level, mob, p, "is struck awake");
    }

    /** Opening a chest or barrel within earshot of a sleeper wakes it and its neighbours,
     *  unless the player is sneaking. */
    static void noise(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (ASLEEP.isEmpty() || player.isCreative() || player.isSpectator()) return;
        Block block = level.getBlockState(pos).getBlock();
        if (!(block instanceof ChestBlock)
                && !(block instanceof BarrelBlock)) return;
        // The first sleeper within earshot of the container decides.
        for (Sleeper s : new ArrayList<>(ASLEEP.values())) {
            if (s.level() != level) continue;
            if (!(level.getEntity(s.id()) instanceof Mob mob)) continue;
            if (mob.distanceToSqr(Vec3.atCenterOf(pos))
                    > CHEST_HEARS * CHEST_HEARS) continue;
            if (quiet(player, level.getGameTime())) {
                player.sendOverlayMessage(Component.literal(
                        "You ease the lid open. It does not stir.").withStyle(ChatFormatting.GRAY));
            } else {
                wake(level, mob, player, "hears the lid creak");
            }
            return;
        }
    }

    /** Wake this sleeper and every sleeper within twenty blocks of it, turned on the player if
     *  there is one. */
    private static void wake(ServerLevel level, Mob first, ServerPlayer player, String why) {
        for (Sleeper s : new ArrayList<>(ASLEEP.values())) {
            if (s.level() != level) continue;
            if (!(level.getEntity(s.id()) instanceof Mob mob)) continue;
            // 400 is twenty squared. The first mob itself is at distance zero.
            if (mob.distanceToSqr(first) > 400) continue; // within twenty blocks
            mob.setNoAi(false);
            mob.removeTag(TAG);
            ASLEEP.remove(s.id());
            if (player != null) mob.setTarget(player);
        }
        // One alarm, not one per sleeper.
        level.playSound(null, first.blockPosition(), SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 2f, 0.8f);
        String name = first.hasCustomName() ? first.getCustomName().getString()
                : first.getName().getString();
        for (ServerPlayer p : level.players()) {
            // 1024 is 32 squared: players within 32 blocks are told.
            if (p.distanceToSqr(first) < 1024) {
                Triggers.tell(p, name + " " + why + ", and wakes!");
            }
        }
    }

    /** Drop every sleeper. */
    public static void clear() {
        // Forgets sneak times as well as sleepers.
        SNEAKED.clear();
        ASLEEP.clear();
    }
}
