/*
 * Runs the objective rooms of a generated dungeon site. Each room has one of five kinds and one of
 * two jobs, read from its trigger's targets. A per-player tick announces the room, calls guardians
 * once, spawns foes and restarts lost ones. Right-click, block-break, damage and death handlers
 * advance each job, and complete() lights the portal frame and places the loot. Lasting progress
 * sits in CrawlState as fired positions at fixed heights above the trigger block or a stone.
 * Timers, bars and announcements live in static maps keyed by that block's long form, which
 * clear() empties. complete() is guarded by the DONE flag, so each room finishes only once.
 */
package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.api.CrawlSpaceApi;
import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Room;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DamageResistant;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Objective rooms: each room sets one of two jobs. Doing it lights a portal
 * frame that takes the player back to the surface, and leaves a chest of loot
 * with a few replay tablets.
 */
public final class ObjectiveRooms {

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private ObjectiveRooms() {}

    /**
     * Turns a blueprint-relative triple {dx, dy, dz} into a world position; the array needs at
     * least three entries.
     */
    private static BlockPos at(Site site, int[] p) {
        return site.origin().offset(p[0], p[1], p[2]);
    }

    /** A room's trigger block: the key its state lives under. */
    private static BlockPos key(Site site, Trigger t) {
        // Its asLong() keys every in-memory map here, and the positions STARTED, DONE and the
        // other offsets above it hold the fired flags. Origin (100, 40, 200) with a trigger at (4,
        // 1, 7) gives (104, 41, 207).
        return site.origin().offset(t.x(), t.y(), t.z());
    }

    /** The room a trigger sits in, on its own level. */
    private static Room roomOf(Site site, Trigger t) {
        // Looks up the trigger's own level plan, then the region at its x and z; room() can yield
        // null, which inRoom() checks.
        LevelPlan lp = site.built().plan().levels().get(t.level());
        return lp.room(lp.region(t.x(), t.z()));
    }

    /** True when a world position is inside this trigger's own room. */
    private static boolean inRoom(Site site, Trigger t, BlockPos p) {
        // The room test is horizontal, on origin-relative x and z; height is a band around the
        // trigger.
        Room r = roomOf(site, t);
        BlockPos o = site.origin();
        // With the trigger at world y 41, positions from y 36 to y 46 count as inside; a null room
        // means nothing is inside.
        return r != null
                && r.contains(p.getX() - o.getX(), p.getZ() - o.getZ())
                && Math.abs(p.getY() - (o.getY() + t.y())) <= 5;
    }

    // --- Per-room state, fired keys above the trigger block: 1200 started, 1201 done, etc. ---

    /** Title by kind, and where the room's way out is, for the entry message. */
    private static final String[] NAMES = {"the Fighting Pit", "the Firechasm", "the Fountain of Light", "the Tomb Chamber", "the Idol Chamber"};

    /**
     * Indexed by room kind, like NAMES, and placed into the entry and completion messages.
     */
    private static final String[] WAY_OUT = {"under the gong on the pit's far rim", "in the dragon's plinth", "in the fountain's rim", "at the head of the tomb's plinth", "in the idol's dais"};

    /**
     * Offset of the flag recording that the room's guardians from deeper down have been called.
     */
    private static final int GUARDED = 1203;

    /**
     * Offset of the flag that died() sets when the Eye-Thief falls; tick() then keeps the eye
     * available.
     */
    private static final int THIEF_DEAD = 1204;

    /** The quest lines: kind, then the rooms' two jobs (selected by trigger.targets()[0][1]). */
    private static final String[][] JOBS = {
            {
                    "Drop into the pit, and its champion rises to meet you.",
                    "Its guardian waits in the pit, and will not come out until you go in, or strike it from the rim."
            },
            {
                    "Take the relic from its pedestal and throw it into the fire.",
                    "The Eye-Thief has the dragon's eye. Take it from him, and set it in the dragon's head."
            },
            {
                    "Break the four corrupted stones in its rim. Each will cost you.",
                    "One stone of the fountain's rim holds its light. Find it, collect a vial, and pour it into the dry basin by the wall."
            },
            {
                    "Lift the lid, and lay what rises to rest.",
                    "Break the tomb: twenty blows. While it stands, the dead keep coming."
            },
            {
                    "Its shaman wakes! Kill the shaman.",
                    "Its shaman is summoning something. Kill him before the summoning ends, or he becomes it."
            }
    };

    /**
     * targets()[0] holds {kind, job}: kind 0 to 4 picks the row, job 0 or 1 the line, and anything
     * else throws.
     */
    private static String job(Trigger t) {
        return JOBS[t.targets()[0][0]][t.targets()[0][1]];
    }

    /**
     * The job number is shown from one: kind 3, job 1 reads "the Tomb Chamber (job 2)".
     */
    static String describe(Trigger t) {
        return NAMES[t.targets()[0][0]] + " (job " + (t.targets()[0][1] + 1) + ")";
    }

    static String jobText(Trigger t) {
        return job(t);
    }

    /** Tags for the Eye-Thief and the special items. */
    static final String THIEF = "crawlspace_eye_thief";

    /**
     * Boolean key in an item's custom data that marks the Dragon's Eye; flag() tests for it.
     */
    static final String EYE = "crawlspace_dragon_eye";

    /**
     * Boolean key that marks the Vial of Light, handed out by the fountain rim and consumed at the
     * basin.
     */
    static final String VIAL = "crawlspace_vial";

    /** Summon timings: seconds of ritual before the shaman ascends; the tomb's twenty blows. */
    private static final int SUMMONING_SECONDS = 45;

    /**
     * Blow count at which the tomb breaks and the room completes.
     */
    private static final int TOMB_BLOWS = 20;

    /**
     * Game time per room key: the tomb's last wave, or the start of the shaman's ritual.
     * complete() and clear() drop it.
     */
    private static final Map<Long, Long> SINCE = new HashMap<>();

    /**
     * The summoning bar per room key; it is created when the ritual starts and removed when the
     * ritual ends or the room completes.
     */
    private static final Map<Long, ServerBossEvent> BARS = new HashMap<>();

    /**
     * Game time each room's portal frame was lit; use() swallows frame clicks for 40 ticks after
     * that.
     */
    private static final Map<Long, Long> OPENED = new HashMap<>();

    /**
     * Last time a room's tomb or a wrong rim stone reacted, giving both a 20-tick cooldown per
     * room.
     */
    private static final Map<Long, Long> STRUCK = new HashMap<>();

    /**
     * Offset of the "started" flag: a trigger block at y 41 keeps it at y 1241.
     */
    private static final int STARTED = 1200;

    /**
     * Offset of the "done" flag; once it is set, tick() skips the room and use() reacts only to
     * the exit frame.
     */
    private static final int DONE = 1201;

    /**
     * Offset of the "cleansed" flag above each corrupted stone's own position, not above the
     * trigger block.
     */
    private static final int BROKEN = 1202;

    /**
     * Put on every mob foe() spawns; died() finishes the room for it, and onHurt and rouse look
     * for it on dormant zombies.
     */
    static final String FOE = "crawlspace_objective_foe";

    /**
     * The full tag appends the room key's long, tying a foe back to its room for tick()'s liveness
     * check and for died().
     */
    private static final String OF = "crawlspace_objective_of_";

    /**
     * Per player, the room keys already announced, so each room's message is sent once until
     * clear().
     */
    private static final Map<UUID, Set<Long>> TOLD = new HashMap<>();

    /**
     * Upper-cases only the first character, turning "the Fighting Pit" into "The Fighting Pit"; an
     * empty string would throw.
     */
    private static String capital(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Player, per tick: enter the room, spawn its foe once, watch the relic lava event. */
    static void tick(ServerLevel level, ServerPlayer player, Site site) {
        // Spectators get nothing, not even the entry message.
        if (player.isSpectator()) return;
        CrawlState state = CrawlState.of(level);
        // Each objective trigger whose room holds the player is handled on its own, so several
        // could act in one tick.
        for (Trigger t : site.built().blueprint().triggers()) {
            if (t.kind() != Trigger.Kind.OBJECTIVE || !inRoom(site, t, player.blockPosition())) continue;
            int type = t.targets()[0][0];
            BlockPos k = key(site, t);
            boolean done = state.hasFired(k.above(DONE));
            // Set.add returns true only the first time, so the message goes out once per player
            // and room; done rooms point to the exit instead of the job.
            if (TOLD.computeIfAbsent(player.getUUID(), id -> new HashSet<>()).add(k.asLong())) {
                player.sendSystemMessage(Component.literal(
                        capital(NAMES[type]) + ". " + (done
                                ? "Its work is done. The glowing portal frame " + WAY_OUT[type] + " takes you to the surface."
                                : job(t) + " When it is done, a way out opens " + WAY_OUT[type] + "."))
                        .withStyle(ChatFormatting.GOLD));
            }
            // The fountain sprays for anyone inside, done or not, before the creative and peaceful
            // check.
            if (type == 2) spray(level, k);
            if (done) continue;
            // Creative players and peaceful worlds set nothing off.
            if (player.isCreative() || level.getDifficulty() == Difficulty.PEACEFUL) continue;
            // targets()[2] is the room's anchor: where foes spawn, the pit floor that is tested,
            // and the base of the chest.
            BlockPos anchor = at(site, t.targets()[2]);
            // The flag is fired before the band spawns, so the guardians come once per room, even
            // if none could be made.
            if (!state.hasFired(k.above(GUARDED))) {
                state.fire(k.above(GUARDED));
                // The next level down, clamped to the last index: with three levels, level 2 gives
                // min(3, 2) = 2.
                int below = Math.min(t.level() + 1, site.built().plan().levels().size() - 1);
                BlockPos frame = at(site, t.targets()[1]);
                // The Firechasm spawns from its anchor; other kinds use the midpoint between frame
                // and trigger block, one below the trigger, with integer halves.
                BlockPos from = type == 1 ? anchor
                        : new BlockPos((frame.getX() + k.getX()) / 2, k.getY() - 1, (frame.getZ() + k.getZ()) / 2);
                // The band grows with depth: 2 + level / 2 gives 2 on levels 0 and 1 and 3 on
                // levels 2 and 3.
                int made = Bestiary.band(level, site, below, standAt(level, from), 2 + (t.level() / 2), player);
                if (made > 0) Triggers.tell(player, "Its guardians come for you, from deeper down!");
            }
            // Kind and job pairs whose STARTED flag depends on a live foe: both pit jobs, both
            // shaman jobs, the Tomb Lord, and the Eye-Thief.
            boolean started = state.hasFired(k.above(STARTED));
            int job = t.targets()[0][1];
            boolean foeJob = type == 0 || type == 4 || (type == 3 && job == 0) || (type == 1 && job == 1);
            boolean thiefDead = type == 1 && state.hasFired(k.above(THIEF_DEAD));
            // Once the thief is dead and no eye lies within 32 blocks or sits in any player's
            // inventory, a new eye is dropped by the anchor, so the job can still be finished.
            if (thiefDead && !eyeAbout(level, k)) {
                BlockPos at = standAt(level, anchor.above());
                level.addFreshEntity(new ItemEntity(level,
                        at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                        special(Items.HEART_OF_THE_SEA, "The Dragon's Eye", EYE)));
                Triggers.tell(player, "The dragon's eye glints on the far side, where the thief fell.");
            }
            // A started foe job with no live mob carrying this room's OF tag within 128 blocks is
            // reset, and the foe is spawned again on a later pass. After the thief's death the
            // check is skipped, so he is not remade.
            if (started && foeJob && !thiefDead) {
                var foes = level.getEntitiesOfClass(Mob.class,
                        new AABB(k).inflate(128),
                        m -> m.isAlive() && m.entityTags().contains(OF + k.asLong()));
                // For the Firechasm, an eye still about also stops the reset.
                if (foes.isEmpty() && !(type == 1 && eyeAbout(level, k))) {
                    state.unfire(k.above(STARTED));
                    started = false;
                }
            }
            // Second jobs branch off here; the code below handles only first jobs.
            if (job == 1) {
                second(level, site, t, player, state, k, type, anchor, started);
                continue;
            }
            // The champion rises only once the player has dropped below anchor y + 1.5 within 6
            // blocks of it on both axes, that is, into the pit.
            if (type == 0 && !started && player.getY() < anchor.getY() + 1.5
                    && Math.abs(player.getX() - anchor.getX()) < 6
                    && Math.abs(player.getZ() - anchor.getZ()) < 6) {
                state.fire(k.above(STARTED));
                foe(level, site, t, EntityTypes.ZOMBIE, "The Pit Champion", anchor, player, 2.0);
            } else
            if (type == 4 && !started) {
                state.fire(k.above(STARTED));
                Mob shaman = foe(level, site, t, EntityTypes.EVOKER,
                        "The Shaman", anchor, player, 1.0);
                // The escorts get no FOE or OF tag, so their deaths finish nothing and the
                // liveness check ignores them; a failed shaman spawn skips them.
                for (int g = 0; g < 2 && shaman != null; g++) {
                    Entity e = EntityTypes.VINDICATOR.create(level,
                            EntitySpawnReason.EVENT);
                    if (e instanceof Mob m) {
                        m.snapTo(shaman.getX() + (g == 0 ? 1.5 : -1.5), shaman.getY(), shaman.getZ(), 0, 0);
                        m.finalizeSpawn(level, level.getCurrentDifficultyAt(anchor),
                                EntitySpawnReason.EVENT, null);
                        m.addTag("crawlspace_mob");
                        m.setPersistenceRequired();
                        level.addFreshEntity(m);
                        m.setTarget(player);
                    }
                }
            } else if (type == 1) {
                // The relic is made fire-resistant in use(), so it stays long enough to be found
                // in the lava; only the first match is taken.
                for (ItemEntity item : level.getEntitiesOfClass(
                        ItemEntity.class, player.getBoundingBox().inflate(24),
                        e -> RELIC.equals(tag(e.getItem())) && (e.isInLava() || e.isOnFire()))) {
                    item.discard();
                    complete(level, site, t, player);
                    break;
                }
            }
        }
    }

    /**
     * The eye counts as about if an item entity lies within 32 blocks of the room key, or if any
     * slot of any player in this level holds one.
     */
    private static boolean eyeAbout(ServerLevel level, BlockPos k) {
        if (!level.getEntitiesOfClass(ItemEntity.class, new AABB(k).inflate(32),
                e -> flag(e.getItem(), EYE)).isEmpty()) return true;
        for (ServerPlayer p : level.players())
            for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                if (flag(p.getInventory().getItem(i), EYE)) return true;
        return false;
    }

    /**
     * Same search as for the eye, for the relic; use() checks it so the pedestal gives out only
     * one relic at a time.
     */
    private static boolean relicAbout(ServerLevel level, BlockPos k) {
        if (!level.getEntitiesOfClass(ItemEntity.class, new AABB(k).inflate(32),
                e -> flag(e.getItem(), RELIC)).isEmpty()) return true;
        for (ServerPlayer p : level.players()) if (carries(p, RELIC)) return true;
        return false;
    }

    /**
     * Same search for the Vial of Light, so the fountain hands out one vial at a time.
     */
    private static boolean vialAbout(ServerLevel level, BlockPos k) {
        if (!level.getEntitiesOfClass(ItemEntity.class, new AABB(k).inflate(32),
                e -> flag(e.getItem(), VIAL)).isEmpty()) return true;
        for (ServerPlayer p : level.players()) if (carries(p, VIAL)) return true;
        return false;
    }

    /**
     * Scans every slot the inventory reports and matches on the custom-data flag, not on the item
     * type.
     */
    private static boolean carries(ServerPlayer player, String key) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (flag(player.getInventory().getItem(i), key)) return true;
        return false;
    }

    /**
     * Removes one item from the first flagged stack it finds; without one it changes nothing and
     * returns false.
     */
    private static boolean take(ServerPlayer player, String key) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (flag(s, key)) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Missing custom data, or a missing key, both read as false.
     */
    private static boolean flag(ItemStack stack, String key) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(key, false);
    }

    /**
     * Builds a flagged item: gold non-italic name, the boolean key in custom data, and a forced
     * enchantment glint.
     */
    private static ItemStack special(Item item, String name, String key) {
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(name)
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(key, true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    /** The second jobs: pit guardian, Eye-Thief, vial and dry basin, the tomb, the summoning. */
    private static void second(ServerLevel level, Site site, Trigger t, ServerPlayer player, CrawlState state, BlockPos k, int type, BlockPos anchor, boolean started) {
        // Dispatch by kind for job 1; kind 2's vial and basin steps and kind 1's eye socket are
        // handled in use().
        switch (type) {
            // The pit guardian spawns frozen, with no target and triple health; it wakes when the
            // player drops into the pit, or through onHurt when struck from the rim.
            case 0 -> {
                if (!started) {
                    state.fire(k.above(STARTED));
                    var g = foe(level, site, t, EntityTypes.ZOMBIE, "The Pit Guardian", anchor, null, 3.0);
                    if (g != null) g.setNoAi(true);
                }
                // The same pit-floor test as the champion's: below anchor y + 1.5 and within 6
                // blocks on x and z.
                if (player.getY() < anchor.getY() + 1.5 && Math.abs(player.getX() - anchor.getX()) < 6
                        && Math.abs(player.getZ() - anchor.getZ()) < 6) rouse(level, k, player);
            }
            // The thief keeps his OF tag, so tick()'s liveness check still finds him. Swapping FOE
            // for THIEF sends his death through died()'s eye branch instead of completing the
            // room.
            case 1 -> {
                if (!started) {
                    state.fire(k.above(STARTED));
                    var thief = foe(level, site, t, EntityTypes.PILLAGER, "The Eye-Thief", anchor, player, 1.0);
                    if (thief != null) {
                        thief.removeTag(FOE);
                        thief.addTag(THIEF);
                    }
                }
            }
            // Hints go only to players without a vial: light over the anchor each tick, and about
            // one tick in three a glow on the true stone, targets()[3].
            case 2 -> {
                if (!carries(player, VIAL)) {
                    level.sendParticles(ParticleTypes.END_ROD,
                            anchor.getX() + 0.5, anchor.getY() + 0.9, anchor.getZ() + 0.5, 4, 0.8, 0.1, 0.8, 0.03);
                    if (t.targets().length > 3 && level.getRandom().nextInt(3) == 0) {
                        BlockPos src = at(site, t.targets()[3]);
                        level.sendParticles(ParticleTypes.GLOW,
                                src.getX() + 0.5, src.getY() + 1.05, src.getZ() + 0.5, 1, 0.2, 0, 0.2, 0);
                    }
                }
            }
            // Waves come only after the first blow has fired STARTED. An absent time reads as 0,
            // so the first wave comes right away, and then one after each gap of more than 400
            // ticks.
            case 3 -> {
                if (started && level.getGameTime() - SINCE.getOrDefault(k.asLong(), 0L) > 400) {
                    SINCE.put(k.asLong(), level.getGameTime());
                    // Waves spawn on the room's own level, two blocks east of the anchor, with the
                    // shove weapons.
                    Bestiary.band(level, site, t.level(), standAt(level, anchor.above().offset(2, 0, 0)),
                            2, player, ObjectiveRooms::shove);
                    Triggers.tell(player, "The dead answer the tomb's call!");
                }
            }
            // The shaman stands frozen through the ritual, its start time goes into SINCE, and a
            // purple bar is made for the countdown.
            case 4 -> {
                if (!started) {
                    state.fire(k.above(STARTED));
                    var shaman = foe(level, site, t, EntityTypes.EVOKER, "The Shaman",
                            anchor, player, 1.0);
                    if (shaman != null) shaman.setNoAi(true);
                    SINCE.put(k.asLong(), level.getGameTime());
                    var bar = new ServerBossEvent(UUID.randomUUID(),
                            Component.literal("The summoning")
                                    .withStyle(ChatFormatting.DARK_PURPLE),
                            BossEvent.BossBarColor.PURPLE,
                            BossEvent.BossBarOverlay.PROGRESS);
                    BARS.put(k.asLong(), bar);
                }
                // Runs every tick while a player is in the room, both to drive the countdown and
                // to end it.
                summoning(level, k, player);
            }
            default -> {}
        }
    }

    /** Forty-five seconds of ritual, a bar and a chant, then the shaman becomes the summoning. */
    private static void summoning(ServerLevel level, BlockPos k, ServerPlayer player) {
        // Advances or ends the ritual for one room, showing the bar to whichever player is
        // ticking.
        var bar = BARS.get(k.asLong());
        Long since = SINCE.get(k.asLong());
        // Only frozen FOE mobs within 32 blocks count, so once the shaman ascends with its AI on,
        // later calls find none and only tidy the bar.
        var shamans = level.getEntitiesOfClass(Mob.class,
                new AABB(k).inflate(32), m -> m.isAlive() && m.entityTags().contains(FOE) && m.isNoAi());
        // If the frozen shaman is gone, the bar is detached from its players and dropped, and
        // nothing else happens.
        if (shamans.isEmpty()) {
            if (bar != null) {
                bar.removeAllPlayers();
                BARS.remove(k.asLong());
            }
            return;
        }
        var shaman = shamans.get(0);
        // A missing start time counts as the full 900 ticks, so the shaman ascends at once instead
        // of waiting without a timer.
        long elapsed = since == null ? SUMMONING_SECONDS * 20L : level.getGameTime() - since;
        if (bar != null) {
            bar.addPlayer(player);
            // The bar drains from full to empty: 450 of 900 ticks gives 0.5, and it is clamped at
            // zero past the end.
            bar.setProgress(Math.max(0.0f, 1.0f - elapsed / (SUMMONING_SECONDS * 20f)));
        }
        level.sendParticles(ParticleTypes.WITCH,
                shaman.getX(), shaman.getY() + 2.0, shaman.getZ(), 6, 0.4, 0.4, 0.4, 0.02);
        // Before 900 ticks only the bar and particles update.
        if (elapsed < SUMMONING_SECONDS * 20L) return;
        if (bar != null) {
            bar.removeAllPlayers();
            BARS.remove(k.asLong());
        }
        // Ascension: AI back on, base max health tripled on top of foe()'s scaling, and health
        // refilled to the new maximum.
        shaman.setNoAi(false);
        var max = shaman.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(max.getBaseValue() * 3);
            shaman.setHealth(shaman.getMaxHealth());
        }
        shaman.setCustomName(Component.literal("The Ascended Shaman")
                .withStyle(ChatFormatting.DARK_PURPLE));
        // From here Bosses.track shows the shaman with its own purple bar.
        Bosses.track(level, shaman,
                BossEvent.BossBarColor.PURPLE);
        shaman.setTarget(player);
        level.playSound(null, shaman.blockPosition(), SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 0.8f, 1.2f);
        Triggers.tell(player, "Too late: the summoning is done, and the shaman has become it!");
    }

    /** Wake the room's dormant zombies: noise, and whoever struck is marked. */
    private static void rouse(ServerLevel level, BlockPos k, ServerPlayer player) {
        // Wakes every dormant FOE zombie within 32 blocks of the given position with a roar. A
        // null player wakes them without a target.
        for (var g : level.getEntitiesOfClass(Mob.class, new AABB(k).inflate(32),
                m -> m.isAlive() && m.entityTags().contains(FOE) && m.isNoAi() && m.getType() == EntityTypes.ZOMBIE)) {
            g.setNoAi(false);
            if (player != null) g.setTarget(player);
            level.playSound(null, g.blockPosition(), SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 1.5f, 1.0f);
        }
    }

    /** Hitting a room's foe wakes it too: strike to begin. */
    public static void onHurt(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof Mob m)) return;
        // Only a frozen FOE zombie reacts, which here is the pit guardian; the damage event is not
        // cancelled, so the blow still lands.
        if (!m.entityTags().contains(FOE) || !m.isNoAi() || m.getType() != EntityTypes.ZOMBIE) return;
        if (!(m.level() instanceof ServerLevel level)) return;
        // Damage from anything other than a server player still wakes the guardian, but without a
        // target.
        ServerPlayer p = e.getSource().getEntity() instanceof ServerPlayer sp ? sp : null;
        rouse(level, m.blockPosition(), p);
    }

    /** The relic tag on an item stack, or null. */
    private static String tag(ItemStack stack) {
        // The same test as flag(stack, RELIC), but it returns the key or null for an equals check.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(RELIC, false) ? RELIC : null;
    }

    /**
     * Boolean custom-data key on the relic made in use(); tick() looks for it in burning or
     * lava-bound items.
     */
    static final String RELIC = "crawlspace_relic";

    /** Spawn a room's foe, armoured to the level like the rest, marked and tracked for its death. */
    private static Mob foe(ServerLevel level, Site site, Trigger t,
            EntityType<?> type, String name, BlockPos at, ServerPlayer player, double health) {
        // Spawns at the block's centre, scales and names the mob, tags it FOE and OF plus room
        // key, and keeps it from despawning. A non-mob type gives null, and callers check for
        // that.
        Entity e = type.create(level, EntitySpawnReason.EVENT);
        if (!(e instanceof Mob mob)) return null;
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        mob.addTag("zombiemod.noroll");
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                EntitySpawnReason.EVENT, null);
        Powers.elite(mob, t.level() + 2, level.getRandom(), 1);
        var max = mob.getAttribute(Attributes.MAX_HEALTH);
        // Scaled after Powers.elite: a base of 20 with a factor of 2.0 on level 3 gives 20 * 2 +
        // 24 = 64.
        if (max != null) max.setBaseValue(max.getBaseValue() * health + 8 * t.level());
        // Health is refilled after the maximum changes, or the mob would start at its old value.
        mob.setHealth(mob.getMaxHealth());
        mob.setCustomName(Component.literal(name)
                .withStyle(ChatFormatting.DARK_RED));
        mob.setCustomNameVisible(true);
        mob.addTag(FOE);
        mob.addTag(OF + key(site, t).asLong());
        mob.addTag("crawlspace_mob");
        mob.setPersistenceRequired();
        level.addFreshEntity(mob);
        Powers.track(level, mob);
        // A null player leaves the mob without a target, which the frozen second-job foes rely on.
        mob.setTarget(player);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 30, 0.5, 0.8, 0.5, 0.02);
        level.playSound(null, at, SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 1.5f, 0.7f);
        return mob;
    }

    /** A player right-click on a blueprint block: what it is, decide. */
    static boolean use(ServerLevel level, ServerPlayer player, Site site, BlockPos pos) {
        // Looks up the blueprint code under the clicked block, relative to the origin; 0 means the
        // block is not part of the blueprint.
        BlockPos o = site.origin();
        int code = site.built().blueprint().get(pos.getX() - o.getX(), pos.getY() - o.getY(), pos.getZ() - o.getZ());
        if (code == 0) return false;
        Part part = Blueprint.part(code);
        // Only these objective parts are handled; any other block returns false so the click
        // proceeds as usual.
        if (!(part == Part.OBJ_RELIC || part == Part.OBJ_TOMB || part == Part.EXIT_FRAME
                || part == Part.OBJ_DRAGON || part == Part.OBJ_BASIN || part == Part.OBJ_RIM || part == Part.OBJ_GLOW)) return false;
        // A block with a container, such as the loot chest, opens normally.
        if (level.getBlockEntity(pos) instanceof Container) return false;
        // The first objective trigger whose room holds the clicked block takes the click; a match
        // always returns true, even when no branch acts.
        for (Trigger t : site.built().blueprint().triggers()) {
            if (t.kind() != Trigger.Kind.OBJECTIVE || !inRoom(site, t, pos)) continue;
            CrawlState state = CrawlState.of(level);
            BlockPos k = key(site, t);
            boolean done = state.hasFired(k.above(DONE));
            int type = t.targets()[0][0];
            int job = t.targets()[0][1];
            // In a finished room only the exit frame still responds.
            if (done && part != Part.EXIT_FRAME) return false;
            // The frame works only once the room is done, and not within 40 ticks of being lit.
            if (part == Part.EXIT_FRAME) {
                Long opened = OPENED.get(k.asLong());
                if (!done) return false;
                if (opened != null && level.getGameTime() - opened < 40) return true;
                surface(level, player, site);
            } else if (part == Part.OBJ_BASIN && !done) {
                // Pouring the vial fills the block as a full water cauldron, level 3, and
                // completes the room.
                if (take(player, VIAL)) {
                    level.setBlock(pos, Blocks.WATER_CAULDRON
                            .defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3), Block.UPDATE_ALL);
                    level.playSound(null, pos, SoundEvents.BOTTLE_EMPTY,
                            SoundSource.BLOCKS, 1, 1);
                    complete(level, site, t, player);
                } else {
                    Triggers.tell(player, "The basin is dry. Collect a vial from the fountain.");
                }
            } else if ((part == Part.OBJ_RIM || part == Part.OBJ_GLOW) && type == 2 && job == 1 && !done) {
                // The rim checks run in order: already carrying a vial, a vial already about, a
                // wrong stone, then the true stone.
                if (carries(player, VIAL)) {
                    Triggers.tell(player, "You already carry a Vial of Light. Pour it into the dry basin by the wall.");
                    return true;
                }
                if (vialAbout(level, k)) {
                    Triggers.tell(player, "The fountain has given its light: someone carries the vial, or it lies nearby.");
                    return true;
                }
                // Without a fourth target there is no true stone, and every rim stone gives the
                // vial.
                if (t.targets().length > 3 && !pos.equals(at(site, t.targets()[3]))) {
                    Long last = STRUCK.get(k.asLong());
                    // The wrong stone's band is limited by the room's 20-tick cooldown, but its
                    // message is sent every time.
                    if (last == null || level.getGameTime() - last >= 20) {
                        STRUCK.put(k.asLong(), level.getGameTime());
                        // The wrong stone draws a single foe from the next level down, clamped
                        // like the guardians.
                        int below = Math.min(t.level() + 1, site.built().plan().levels().size() - 1);
                        Bestiary.band(level, site, below, standAt(level, pos.above()), 1, player,
                                ObjectiveRooms::shove);
                        level.playSound(null, pos, SoundEvents.WATER_AMBIENT,
                                SoundSource.BLOCKS, 1, 0.6f);
                    }
                    Triggers.tell(player, "Only cold stone, and something rises from the water! The light is in another stone of the rim.");
                    return true;
                }
                ItemStack vial = special(Items.DRAGON_BREATH, "Vial of Light", VIAL);
                // A full inventory drops the vial at the player's feet instead of losing it.
                if (!player.getInventory().add(vial))
                    level.addFreshEntity(new ItemEntity(level,
                            player.getX(), player.getY() + 0.5, player.getZ(), vial));
                level.playSound(null, pos, SoundEvents.BOTTLE_FILL,
                        SoundSource.BLOCKS, 1, 1);
                Triggers.tell(player, "You collect a Vial of Light from the fountain. Now pour it into the dry basin by the wall.");
            } else if (part == Part.OBJ_DRAGON && type == 1 && job == 1 && !done) {
                // Setting the eye consumes one flagged item and completes the room.
                if (take(player, EYE)) {
                    level.sendParticles(ParticleTypes.FLAME,
                            pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 30, 0.3, 0.3, 0.3, 0.05);
                    complete(level, site, t, player);
                } else {
                    Triggers.tell(player, "The dragon's eye socket is empty. The Eye-Thief has it.");
                }
            } else if (part == Part.OBJ_TOMB && type == 3 && job == 1 && !done) {
                // Blows closer together than 20 ticks are swallowed without counting.
                Long last = STRUCK.get(k.asLong());
                if (last != null && level.getGameTime() - last < 20) return true;
                STRUCK.put(k.asLong(), level.getGameTime());
                // The first blow starts the room, which lets second() begin its 400-tick waves.
                state.fire(k.above(STARTED));
                String key = "tomb:" + k.asLong();
                // The blow count lives in CrawlState under "tomb:" plus the room key, as a decimal
                // string, so it survives clear(). An absent entry counts no blows before this one.
                int blows = (state.get(key) == null ? 0 : Integer.parseInt(state.get(key))) + 1;
                state.put(key, Integer.toString(blows));
                // The pitch rises with each blow: 0.6 + 20 * 0.02 = 1.0 on the last.
                level.playSound(null, pos, SoundEvents.STONE_BREAK,
                        SoundSource.BLOCKS, 1.2f, 0.6f + blows * 0.02f);
                level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, level.getBlockState(pos)),
                        pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 12, 0.3, 0.2, 0.3, 0.1);
                // Counts live dungeon mobs within 16 blocks to cap each wave.
                int about = level.getEntitiesOfClass(Mob.class,
                        new AABB(pos).inflate(16), m -> m.isAlive() && m.entityTags().contains("crawlspace_mob")).size();
                // One to three more, capped so no more than 12 are about: with 11 about and a roll
                // of 2, min(3, 1) = 1; at 12 or more none come.
                int more = Math.min(1 + level.getRandom().nextInt(3), 12 - about);
                // The final blow brings no wave.
                if (more > 0 && blows < TOMB_BLOWS) {
                    Bestiary.band(level, site, t.level(), standAt(level, pos.above().offset(2, 0, 0)),
                            more, player, ObjectiveRooms::shove);
                }
                if (blows >= TOMB_BLOWS) {
                    // Every target from index 3 on is a tomb block, and it and the block above it
                    // are cleared before the room completes.
                    for (int i = 3; i < t.targets().length; i++) {
                        BlockPos b = at(site, t.targets()[i]);
                        level.setBlock(b.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        level.setBlock(b, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                    complete(level, site, t, player);
                } else {
                    player.sendOverlayMessage(Component.literal(
                            "The tomb cracks: " + (TOMB_BLOWS - blows) + " more blows.")
                            .withStyle(ChatFormatting.GRAY));
                }
            } else if (part == Part.OBJ_RELIC && job == 0 && !done) {
                // The relic branch also runs only on job 0; the pedestal refuses a second relic
                // while one is carried or lies nearby.
                if (carries(player, RELIC)) {
                    Triggers.tell(player, "You already carry the relic. Throw it into the fire (drop it into the lava).");
                    return true;
                }
                if (relicAbout(level, k)) {
                    Triggers.tell(player, "The pedestal is empty: someone carries the relic, or it lies nearby.");
                    return true;
                }
                // The relic itself: a named heart of the sea.
                ItemStack relic = new ItemStack(Items.HEART_OF_THE_SEA);
                relic.set(DataComponents.CUSTOM_NAME, Component.literal("The Relic")
                        .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
                CompoundTag tag = new CompoundTag();
                tag.putBoolean(RELIC, true);
                relic.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                // Fire-resistant, so it lasts in the lava long enough to be seen there.
                relic.set(DataComponents.DAMAGE_RESISTANT, new DamageResistant(
                        level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypeTags.IS_FIRE)));
                // As with the vial, a full inventory drops the relic at the player.
                if (!player.getInventory().add(relic))
                    level.addFreshEntity(new ItemEntity(level,
                            player.getX(), player.getY() + 0.5, player.getZ(), relic));
                Triggers.tell(player, "You take the relic. Throw it into the fire (drop it into the lava).");
            } else if (part == Part.OBJ_TOMB && job == 0 && !done && !state.hasFired(k.above(STARTED))) {
                // The first click on the tomb lifts the lid and raises the Tomb Lord two blocks
                // above it. Later clicks, with STARTED fired, only consume the click.
                state.fire(k.above(STARTED));
                level.playSound(null, pos, SoundEvents.STONE_BREAK,
                        SoundSource.BLOCKS, 1.5f, 0.5f);
                foe(level, site, t, EntityTypes.WITHER_SKELETON,
                        "The Tomb Lord", pos.above(2), player, 2.0);
            }
            // Consumes the click for the matched room, whether or not a branch acted.
            return true;
        }
        return false;
    }

    /** A room's foe or the Eye-Thief has died: drop the eye, or finish the room. */
    static void died(ServerLevel level, Mob mob) {
        // The thief branch marks THIEF_DEAD for the room named in his OF tag, drops the eye where
        // he fell, and tells players within 24 blocks; it never completes the room.
        if (mob.entityTags().contains(THIEF)) {
            for (String tag : mob.entityTags())
                if (tag.startsWith(OF))
                    CrawlState.of(level).fire(BlockPos.of(Long.parseLong(tag.substring(OF.length()))).above(THIEF_DEAD));
            mob.spawnAtLocation(level, special(Items.HEART_OF_THE_SEA, "The Dragon's Eye", EYE));
            for (ServerPlayer p : level.players())
                if (p.distanceToSqr(mob) < 24 * 24)
                    Triggers.tell(p, "The Eye-Thief drops the dragon's eye. Set it in the dragon's head.");
            return;
        }
        // Only FOE mobs finish a room; vindicator escorts and band mobs do nothing here.
        if (!mob.entityTags().contains(FOE)) return;
        // A foe that dies outside any site completes nothing.
        var site = Dungeons.at(level, mob.blockPosition()).orElse(null);
        if (site == null) return;
        // Long.MIN_VALUE stands for "no OF tag"; if there are several, the last one read wins.
        long of = Long.MIN_VALUE;
        for (String tag : mob.entityTags()) if (tag.startsWith(OF)) of = Long.parseLong(tag.substring(OF.length()));
        for (Trigger t : site.built().blueprint().triggers()) {
            // Without an OF tag, the first objective trigger within 24 blocks of the corpse is
            // used instead.
            if (t.kind() == Trigger.Kind.OBJECTIVE
                    && (of == Long.MIN_VALUE ? key(site, t).closerThan(mob.blockPosition(), 24)
                        : key(site, t).asLong() == of)) {
                // Credit goes to the nearest player within 32 blocks, or null; complete() accepts
                // either.
                ServerPlayer near = level.getNearestPlayer(mob, 32) instanceof ServerPlayer p ? p : null;
                complete(level, site, t, near);
                return;
            }
        }
    }

    /** Breaking a corrupted stone cleanses it instead, at a cost; the last one completes the room. */
    public static void onBreak(BreakBlockEvent e) {
        // Only a server player breaking a block inside a site, on an OBJ_CORRUPT blueprint cell,
        // is handled here.
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getPlayer() instanceof ServerPlayer player)) return;
        BlockPos pos = e.getPos();
        var site = Dungeons.at(level, pos).orElse(null);
        if (site == null) return;
        BlockPos o = site.origin();
        int code = site.built().blueprint().get(pos.getX() - o.getX(), pos.getY() - o.getY(),
                pos.getZ() - o.getZ());
        if (code == 0 || Blueprint.part(code) != Part.OBJ_CORRUPT) return;
        for (Trigger t : site.built().blueprint().triggers()) {
            if (t.kind() != Trigger.Kind.OBJECTIVE || !inRoom(site, t, pos)) continue;
            CrawlState state = CrawlState.of(level);
            // The break is cancelled for every corrupted stone inside an objective room, so the
            // block is swapped, not dropped.
            e.setCanceled(true);
            // A stone already cleansed is only protected, with no cost paid again.
            if (state.hasFired(pos.above(BROKEN))) return;
            state.fire(pos.above(BROKEN));
            // The cleansed stone becomes smooth quartz, and the player takes 4 magic damage.
            level.setBlock(pos, Blocks.SMOOTH_QUARTZ.defaultBlockState(), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.BLOCKS, 1.2f, 0.8f);
            player.hurtServer(level, level.damageSources().magic(), 4.0f);
            // Each cleansing draws two foes from the next level down, clamped to the last level.
            int below = Math.min(t.level() + 1, site.built().plan().levels().size() - 1);
            Bestiary.band(level, site, below, standAt(level, pos.above()), 2, player, ObjectiveRooms::shove);
            // Counts targets from index 3 on still without a BROKEN flag; the current stone was
            // flagged above, so it is not counted. Four stones with one cleansed leave 3.
            int left = 0;
            for (int k = 3; k < t.targets().length; k++)
                left += state.hasFired(at(site, t.targets()[k]).above(BROKEN)) ? 0 : 1;
            level.sendParticles(ParticleTypes.SOUL,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.02);
            // The last stone completes the room.
            if (left == 0) complete(level, site, t, player);
            else Triggers.tell(player, "The corruption bites as it is cleansed, and its guardians come! "
                    + left + " more.");
            return;
        }
    }

    /** The room is won: the way out opens, a chest with tablets appears, and it is recorded. */
    private static void complete(ServerLevel level, Site site, Trigger t, ServerPlayer player) {
        // A DONE flag already set makes this return at once, so repeated calls from died(), use()
        // or onBreak do nothing.
        CrawlState state = CrawlState.of(level);
        BlockPos k = key(site, t);
        if (state.hasFired(k.above(DONE))) return;
        state.fire(k.above(DONE));
        // Ends any summoning bar and clears the ritual or tomb timer for the room.
        var bar = BARS.remove(k.asLong());
        if (bar != null) bar.removeAllPlayers();
        SINCE.remove(k.asLong());
        // The way out: a lit end portal frame block at the room's frame position.
        BlockPos frame = at(site, t.targets()[1]);
        // The frame faces away from the anchor along the larger axis of the gap.
        BlockPos anchor = at(site, t.targets()[2]);
        // dx = 5, dz = -2 gives EAST toward the anchor, so the frame faces WEST; ties go to the
        // north-south axis.
        int dx = anchor.getX() - frame.getX();
        int dz = anchor.getZ() - frame.getZ();
        Direction in = Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        // The frame is set lit, with its eye in place, which is what use() lets players click on.
        level.setBlock(frame, Blocks.END_PORTAL_FRAME.defaultBlockState()
                .setValue(EndPortalFrameBlock.FACING, in.getOpposite())
                .setValue(EndPortalFrameBlock.HAS_EYE, true), Block.UPDATE_ALL);
        // Starts the 40-tick window in which use() ignores frame clicks.
        OPENED.put(k.asLong(), level.getGameTime());
        // The chest: loot tier by level, with a few tablets dropped on it.
        BlockPos chest = standAt(level, anchor.above());
        // The chest goes only on a free cell. If standAt() found none, it returns the position
        // above the anchor as it was, and if that is not air no chest is placed.
        if (level.getBlockState(chest).isAir()) {
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            // Loot tier grows with depth: min(5, 3 + level / 2) gives tier 3 on level 0, tier 4 on
            // level 2, and tier 5 from level 4 on.
            RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(),
                    chest, ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("crawlspace",
                            "chests/tier" + Math.min(5, 3 + t.level() / 2))));
        }
        // One to three tablets, dropped as items a block above the chest.
        int tablets = 1 + level.getRandom().nextInt(3);
        for (int n = 0; n < tablets; n++) {
            level.addFreshEntity(new ItemEntity(level,
                    chest.getX() + 0.5, chest.getY() + 1, chest.getZ() + 0.5,
                    Tablets.make(level.getRandom())));
        }
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                chest.getX() + 0.5, chest.getY() + 1, chest.getZ() + 0.5, 40, 0.5, 0.8, 0.5, 0.3);
        level.sendParticles(ParticleTypes.END_ROD,
                frame.getX() + 0.5, frame.getY() + 1, frame.getZ() + 0.5, 30, 0.3, 0.6, 0.3, 0.05);
        level.playSound(null, frame, SoundEvents.END_PORTAL_FRAME_FILL,
                SoundSource.BLOCKS, 1.5f, 1.0f);
        level.playSound(null, chest, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 1, 1);
        // Only players inside the room get the completion message.
        for (ServerPlayer p : level.players()) {
            if (inRoom(site, t, p.blockPosition()))
                p.sendSystemMessage(Component.literal("Objective complete! A chest appears, with "
                        + tablets + " replay tablet" + (tablets == 1 ? "" : "s")
                        + ", and a way out opens " + WAY_OUT[t.targets()[0][0]] + ": use the glowing portal frame to return to the surface.")
                        .withStyle(ChatFormatting.GOLD));
        }
        CrawlSpace.LOGGER.info("CrawlSpace: objective ({}) at {} done; {} tablet(s)",
                NAMES[t.targets()[0][0]], k, tablets);
    }

    /** Nearest free standing cell within a small radius, for a chest or a spawn. */
    private static BlockPos standAt(ServerLevel level, BlockPos near) {
        // Searches a 7 by 5 by 7 box around the given position; if no cell qualifies, that
        // position is returned as given.
        BlockPos best = near;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(near.offset(-3, -2, -3), near.offset(3, 2, 3))) {
            // A cell needs two air blocks for a body, over a block with a sturdy top face.
            if (!level.getBlockState(p).isAir() || !level.getBlockState(p.above()).isAir()) continue;
            // A sturdy top face keeps chests and mobs off slabs, fences and other partial blocks.
            if (!level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) continue;
            double d = p.distSqr(near);
            if (d < bestD) {
                bestD = d;
                // betweenClosed reuses one mutable position, so the winner is copied; on equal
                // distances the first one found stays.
                best = p.immutable();
            }
        }
        return best;
    }

    /** Knockback II on the mob's weapon (a stone sword if it has none), or Punch II for bows. */
    static void shove(Mob mob) {
        // Equips an empty-handed mob with a stone sword so the enchantment has something to sit
        // on.
        if (!(mob.level() instanceof ServerLevel level)) return;
        var enchants = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ItemStack held = mob.getMainHandItem();
        if (held.isEmpty()) {
            held = new ItemStack(Items.STONE_SWORD);
            mob.setItemSlot(EquipmentSlot.MAINHAND, held);
        }
        // Bows and crossbows get Punch II, since Knockback would not act on their arrows; any
        // other item gets Knockback II.
        boolean bow = held.is(Items.BOW) || held.is(Items.CROSSBOW);
        held.enchant(enchants.getOrThrow(
                bow ? Enchantments.PUNCH
                    : Enchantments.KNOCKBACK), 2);
        // Drop chance 0 keeps the enchanted weapon from dropping on death.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
    }

    /** Water and light showering from the fountain. */
    private static void spray(ServerLevel level, BlockPos k) {
        // Particles centre on the fountain's trigger block: falling water two above it, splashes
        // just below it, and a little light on top.
        double x = k.getX() + 0.5, y = k.getY() + 2.0, z = k.getZ() + 0.5;
        level.sendParticles(ParticleTypes.FALLING_WATER,
                x, y, z, 12, 1.0, 0.1, 1.0, 0);
        level.sendParticles(ParticleTypes.SPLASH,
                x, k.getY() - 0.1, z, 10, 1.6, 0, 1.6, 0);
        level.sendParticles(ParticleTypes.END_ROD,
                x, y + 0.6, z, 2, 0.3, 0.3, 0.3, 0.02);
    }

    /**
     * A plank underfoot starts to crumble. A rotten one snaps at once, unless
     * the player's perception gets them across first.
     */
    static void plank(ServerLevel level, ServerPlayer player, BlockPos pos, boolean rotten) {
        // A plank already crumbling is left alone, so one step cannot stack timers.
        if (Crumbles.busy(pos)) return;
        if (rotten) {
            // With no perception API present the check reads false, and a rotten plank always
            // snaps.
            boolean quick = CrawlSpaceApi.perception()
                    .map(p -> p.recovers(player, 1)).orElse(false);
            // A failed check passes 1 where the ordinary path passes 6, and returns before
            // reaching it.
            if (!quick) {
                Crumbles.start(level, List.of(pos), 1, 200, null, Crumbles.PLANKS);
                Triggers.tell(player, "The plank is rotten! It snaps under you.");
                return;
            }
            Triggers.tell(player, "The plank is rotten, but you are across it before it snaps.");
        }
        // Both a sound plank and a rotten one crossed in time take this path.
        Crumbles.start(level, List.of(pos), 6, 200, null, Crumbles.PLANKS);
    }

    /**
     * A player in the Firechasm's chasm or lava is put back at the room's foot.
     * From the chasm a perceptive player catches the edge; otherwise they burn.
     */
    static boolean chasm(ServerLevel level, ServerPlayer player, Site site, BlockPos feet) {
        // Reacts only when the player's feet are on a chasm or lava cell of the blueprint.
        BlockPos o = site.origin();
        int code = site.built().blueprint().get(feet.getX() - o.getX(), feet.getY() - o.getY(),
                feet.getZ() - o.getZ());
        // Unlike inRoom(), the room check is horizontal only, with no height band, so a fall deep
        // into the chasm still matches.
        if (code == 0 || !(Blueprint.part(code) == Part.OBJ_CHASM
                || Blueprint.part(code) == Part.OBJ_LAVA)) return false;
        // Only Firechasm triggers with a fourth target, the room's foot, can take the player back.
        for (Trigger t : site.built().blueprint().triggers()) {
            if (t.kind() != Trigger.Kind.OBJECTIVE || t.targets()[0][0] != 1
                    || t.targets().length < 4) continue;
            if (!roomOf(site, t).contains(feet.getX() - o.getX(), feet.getZ() - o.getZ())) continue;
            // targets()[3] is the place the player is set back at.
            BlockPos foot = at(site, t.targets()[3]);
            // Only a fall into the chasm can be caught, never the lava.
            boolean caught = Blueprint.part(code) == Part.OBJ_CHASM
                    && CrawlSpaceApi.perception().map(p -> p.recovers(player, t.level()))
                    .orElse(false);
            // Momentum and fall distance are cleared first, so the player does not keep falling or
            // take fall damage on arrival.
            player.setDeltaMovement(Vec3.ZERO);
            player.resetFallDistance();
            // The teleport keeps the player's facing.
            player.teleportTo(level, foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5,
                    Set.of(), player.getYRot(), player.getXRot(), false);
            if (caught) {
                Triggers.tell(player, "You catch the edge as you fall, and haul yourself back up.");
            } else {
                // An uncaught fall costs 6 lava damage and 80 ticks, four seconds, of burning.
                player.hurtServer(level, level.damageSources().lava(), 6.0f);
                player.setRemainingFireTicks(80);
                level.playSound(null, foot, SoundEvents.LAVA_EXTINGUISH,
                        SoundSource.PLAYERS, 1, 0.8f);
                Triggers.tell(player, "You plunge into the fire, and drag yourself out burning. "
                        + "The bridge will mend in a moment.");
            }
            return true;
        }
        return false;
    }

    /** Out through the way out: back to the surface, by the dungeon's entrance. */
    private static void surface(ServerLevel level, ServerPlayer player, Site site) {
        // Lands the player outside the dungeon, nine blocks north of the origin, on the highest
        // motion-blocking block there, with leaves ignored.
        BlockPos o = site.origin();
        // A few blocks north of the origin, on the surface.
        int x = o.getX(), z = o.getZ() - (6 + 3);
        // Origin (100, 40, 200) lands the player at x 100.5, z 191.5, at that column's height.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                player.getX(), player.getY() + 1, player.getZ(), 40, 0.3, 0.8, 0.3, 0.1);
        // Rotation is reset to yaw and pitch zero on arrival.
        player.teleportTo(level, x + 0.5, y, z + 0.5, Set.of(), 0f, 0f, false);
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1, 0.8f);
        Triggers.tell(player, "Out, into the open air, by the dungeon's entrance.");
    }

    /** Forget all per-room memory and drop the summoning bars. */
    public static void clear() {
        // Only in-memory state is dropped; CrawlState flags, the tomb's blow count included, stay.
        TOLD.clear();
        // Bars are detached from their players before the map is emptied, so no client keeps a bar
        // that can no longer be updated.
        BARS.values().forEach(ServerBossEvent::removeAllPlayers);
        BARS.clear();
        SINCE.clear();
        OPENED.clear();
        STRUCK.clear();
    }
}
