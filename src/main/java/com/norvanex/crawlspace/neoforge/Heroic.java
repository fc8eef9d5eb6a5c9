/*
 * Replay tablets put a dungeon into a heroic run, and other hooks then change the mobs and rewards
 * inside it. onUseItem stores the tablet's "BOON:BANE" text in per-level CrawlState under a key
 * built from the dungeon origin, then restocks the rooms and tells the players inside. Each other
 * hook reads that one string: strengthen buffs spawned mobs by bane, onExperience doubles XP for
 * the XP boon, and died drops extra gold for the GOLD boon. died also calls finale, which writes
 * null over the string when a boss falls near a bottom-level boss or altar trigger.
 */
package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Trigger;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Replay tablets (Heroics): read inside a dungeon, a tablet is used up, re-stocks the dungeon's rooms
 * and gives the dungeon the tablet's boon and bane. The traits end when a boss on the dungeon's
 * bottom level falls.
 */
public final class Heroic {

    /**
     * Tag that marks a mob strengthen has already handled, so later calls for the same mob do
     * nothing.
     */
    private static final String APPLIED = "crawlspace_heroic";

    private Heroic() {
    }

    /**
     * The origin is packed with BlockPos.asLong, so each dungeon origin gets its own
     * "traits:<number>" entry in CrawlState.
     */
    private static String key(Site site) {
        return "traits:" + site.origin().asLong();
    }

    /** The current heroic traits as {@code "BOON:BANE"}, or null. */
    static String traits(ServerLevel level, Site site) {
        return CrawlState.of(level).get(key(site));
    }

    /** Whether the dungeon holding pos is heroic and holds the given trait kind. */
    static boolean has(ServerLevel level, BlockPos pos, Enum<?> trait) {
        Site s = Dungeons.at(level, pos).orElse(null);
        String t = s == null ? null : traits(level, s);
        // Only the enum constant's name is compared, as a prefix before the colon or a suffix
        // after it: with "GOLD:TOUGH", GOLD matches by startsWith and TOUGH by endsWith.
        return t != null && (t.startsWith(trait.name() + ":") || t.endsWith(":" + trait.name()));
    }

    static void clear(ServerLevel level, Site site) {
        CrawlState.of(level).put(key(site), null);
    }

    /** Reading a replay tablet inside a dungeon wakes that dungeon again with the tablet's traits. */
    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        // Runs only on the server and only for server players, so the state write and the messages
        // happen once.
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = e.getItemStack();
        String traits = Tablets.traitsOf(stack);
        // Items that are not replay tablets return before the event is cancelled, so their normal
        // use goes ahead.
        if (traits == null) return;
        // Cancelled before the dungeon check, so a tablet read outside a dungeon does nothing but
        // show the hint, and the stack is not shrunk.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        Site site = Dungeons.at(level, player.blockPosition()).orElse(null);
        if (site == null) {
            Triggers.tell(player, "A replay tablet is read inside a dungeon: it wakes that dungeon again, harder.");
            return;
        }
        // The tablet is used up only after a dungeon was found at the reader's position.
        stack.shrink(1);
        CrawlState.of(level).put(key(site), traits);
        int rooms = Restocks.restock(level, site);
        // Splits at the first colon: "GOLD:TOUGH" gives boon GOLD and bane TOUGH; Enum.valueOf
        // throws if either half is not a constant name.
        Tablets.Boon boon = Tablets.Boon.valueOf(traits.substring(0, traits.indexOf(':')));
        Tablets.Bane bane = Tablets.Bane.valueOf(traits.substring(traits.indexOf(':') + 1));
        // Every player standing inside the site hears about it, not only the reader.
        for (ServerPlayer p : level.players()) {
            if (site.contains(p.blockPosition())) {
                p.sendSystemMessage(Component.literal("The tablet crumbles as it is read. The dungeon wakes again, harder ("
                        + rooms + " rooms full again): ").withStyle(ChatFormatting.AQUA)
                        .append(Component.literal("+ " + boon.text + ". ").withStyle(ChatFormatting.GREEN))
                        .append(Component.literal("- " + bane.text + ".").withStyle(ChatFormatting.RED)));
            }
        }
        level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.5, player.getZ(), 60, 0.6, 0.8, 0.6, 0.6);
        level.playSound(null, player.blockPosition(), SoundEvents.EVOKER_PREPARE_WOLOLO, SoundSource.PLAYERS, 1f, 0.6f);
        CrawlSpace.LOGGER.info("CrawlSpace: a replay tablet ({}) woke the dungeon at {}", traits, site.origin());
    }

    /** Strengthen a spawned mob in a heroic dungeon ('tough' / 'fierce' banes), once. */
    static void strengthen(ServerLevel level, Mob mob) {
        // Checked first, so a tagged mob keeps whatever it got, even if the dungeon's traits
        // change later.
        if (mob.entityTags().contains(APPLIED)) return;
        Site site = Dungeons.at(level, mob.blockPosition()).orElse(null);
        String t = site == null ? null : traits(level, site);
        if (t == null) return;
        // The tag is set as soon as the dungeon has traits, before the bane checks, so a mob in a
        // dungeon with some other bane is also marked and never checked again.
        mob.addTag(APPLIED);
        if (t.endsWith(":" + Tablets.Bane.TOUGH.name())) {
            AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                // ADD_MULTIPLIED_TOTAL with 0.5 scales the final value by 1.5, so 20 max health
                // becomes 30; the fixed id makes a repeat replace the modifier instead of adding
                // to it.
                health.addOrReplacePermanentModifier(new AttributeModifier(Identifier.fromNamespaceAndPath("crawlspace", "heroic_tough"),
                        0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                // Without this the mob would keep its old health, for example 20 of 30.
                mob.setHealth(mob.getMaxHealth());
            }
        }
        if (t.endsWith(":" + Tablets.Bane.FIERCE.name())) {
            AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attack != null) {
                attack.addOrReplacePermanentModifier(new AttributeModifier(Identifier.fromNamespaceAndPath("crawlspace", "heroic_fierce"),
                        0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /** Mobs tagged for no XP drop none; the XP boon doubles experience from dungeon mobs in a heroic dungeon. */
    public static void onExperience(LivingExperienceDropEvent e) {
        // This check comes before the heroic one and applies wherever the mob dies, not only in
        // dungeons.
        if (e.getEntity().entityTags().contains("crawlspace_noxp")) {
            e.setDroppedExperience(0);
            return;
        }
        // Only mobs tagged as dungeon mobs, in a dungeon with the XP boon, get the doubling, for
        // example 5 XP to 10.
        if (e.getEntity() instanceof Mob mob && mob.entityTags().contains("crawlspace_mob")
                && mob.level() instanceof ServerLevel level && has(level, mob.blockPosition(), Tablets.Boon.XP)) {
            e.setDroppedExperience(e.getDroppedExperience() * 2);
        }
    }

    /** The heroic run ends when a boss near a boss or altar trigger on the bottom level falls. */
    private static void finale(ServerLevel level, Mob mob) {
        // Only tagged bosses end the run; bosses also tagged as decoys never do.
        if (!mob.entityTags().contains("crawlspace_boss") || mob.entityTags().contains("crawlspace_decoy")) return;
        Site site = Dungeons.at(level, mob.blockPosition()).orElse(null);
        if (site == null || traits(level, site) == null) return;
        // Index of the last planned level: a plan with 4 levels gives 3.
        int bottom = site.built().plan().levels().size() - 1;
        for (Trigger t : site.built().blueprint().triggers()) {
            // All must hold: the trigger is a boss or altar on the bottom level, the mob stands on
            // the bottom level, and the mob is strictly closer than 48 blocks to the trigger's
            // position.
            if ((t.kind() == Trigger.Kind.BOSS || t.kind() == Trigger.Kind.ALTAR) && t.level() == bottom
                    && Arrivals.levelAt(site, mob.blockPosition()) == bottom
                    && site.origin().offset(t.x(), t.y(), t.z()).closerThan(mob.blockPosition(), 48)) {
                // The return below ends the loop, so clearing and the messages happen at most once
                // per death.
                clear(level, site);
                for (ServerPlayer p : level.players()) {
                    if (site.contains(p.blockPosition())) {
                        p.sendSystemMessage(Component.literal("The heroic run is won: the dungeon's boon and bane fade with its master.")
                                .withStyle(ChatFormatting.AQUA));
                    }
                }
                CrawlSpace.LOGGER.info("CrawlSpace: the heroic run at {} ended with its bottom boss", site.origin());
                return;
            }
        }
    }

    /** The gold boon: extra gold drops from dungeon mobs in a heroic dungeon. */
    static void died(ServerLevel level, Mob mob) {
        // finale runs before the gold drop on every death, and it does nothing unless the mob is a
        // qualifying boss.
        finale(level, mob);
        if (mob.entityTags().contains("crawlspace_mob") && has(level, mob.blockPosition(), Tablets.Boon.GOLD)) {
            // nextInt(5) gives 0 to 4, so 2 to 6 nuggets, and a 20% chance of one extra ingot.
            mob.spawnAtLocation(level, new ItemStack(Items.GOLD_NUGGET, 2 + level.getRandom().nextInt(5)));
            if (level.getRandom().nextFloat() < 0.20f) mob.spawnAtLocation(level, new ItemStack(Items.GOLD_INGOT));
        }
    }
}
