package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Trigger;

import java.util.List;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Vault tokens: what carrier mobs drop, and what the cauldron by a sealed vault takes.
 *
 * <p>Each token is a trial key naming the vault it is for. The cauldron counts deposited tokens
 * as fired marks above itself, and raises the vault's bars once enough are in.
 */
public final class Tokens {

    /** The entity tag marking a mob that drops a token. */
    static final String CARRIER = "crawlspace_token_carrier";

    /** The custom data key holding the vault a token is for. */
    private static final String TAG = "crawlspace_token";

    /** How far above the cauldron the deposit marks start; one mark per token. */
    private static final int BASE = 700;

    private Tokens() {}

    /** A token for the vault on level [li] of the site. */
    static ItemStack make(Site site, int li) {
        ItemStack token = new ItemStack(Items.TRIAL_KEY);
        token.set(DataComponents.CUSTOM_NAME,
                Component.literal("Vault Token").withStyle(
                        s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        token.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(
                "For the cauldron by the sealed vault on level " + (li + 1) + ".").withStyle(
                s -> s.withItalic(false).withColor(ChatFormatting.GRAY)))));
        CompoundTag tag = new CompoundTag();
        // The id ties the token to one vault; use compares it with Keys.id for the trigger's
        // level.
        tag.putString(TAG, Keys.id(site, li));
        token.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        token.set(DataComponents.RARITY, Rarity.UNCOMMON);
        token.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return token;
    }

    /** The vault a token is for, or null if the stack is no token. */
    private static String idOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // A missing key reads as "", which counts as no token.
        String id = data.copyTag().getStringOr(TAG, "");
        return id.isEmpty() ? null : id;
    }

    /** A carrier mob died: it drops a token for the level of the dungeon it died in. */
    static void died(ServerLevel level, Mob mob) {
        if (!mob.entityTags().contains(CARRIER)) return;
        Site site = Dungeons.at(level, mob.blockPosition()).orElse(null);
        // -1 means outside any level of a dungeon, so nothing drops.
        int li = site == null ? -1 : Arrivals.levelAt(site, mob.blockPosition());
        if (li < 0) return;
        mob.spawnAtLocation(level, make(site, li));
    }

    /** How many tokens a cauldron has taken: its fired marks counted up from the base. */
    private static int stored(CrawlState state, BlockPos cauldron) {
        int n = 0;
        while (state.hasFired(cauldron.above(BASE + n))) n++;
        return n;
    }

    /**
     * Use at a token vault cauldron: true if [pos] is one (the cauldron answered, one way or the
     * other), false otherwise.
     */
    static boolean use(ServerLevel level, ServerPlayer player, Site site, BlockPos pos) {
        BlockPos o = site.origin();
        Trigger t = site.built().blueprint()
                .triggerAt(pos.getX() - o.getX(), pos.getY() - o.getY(), pos.getZ() - o.getZ());
        if (t == null || t.kind() != Trigger.Kind.TOKEN_VAULT) return false;
        CrawlState state = CrawlState.of(level);
        // The first target's first value is the number of tokens needed; the other targets are
        // bars.
        int needed = t.targets()[0][0];
        int have = stored(state, pos);
        // Once full, the cauldron only reports that it is open and takes nothing.
        if (have >= needed) {
            Triggers.tell(player, "The vault is open.");
            return true;
        }
        ItemStack hand = player.getMainHandItem();
        String id = Keys.id(site, t.level());
        // An empty hand or a plain stack has no id, so it gets the "wants vault tokens" reply
        // rather than "another vault".
        if (!id.equals(idOf(hand))) {
            Triggers.tell(player, idOf(hand) != null ? "That token is for another vault."
                    : "The cauldron wants vault tokens: " + (needed - have)
                            + " more. One guard room on this level carries them: each of its monsters drops one.");
            return true;
        }
        // Takes only what is still needed: with 5 needed, 3 stored and 4 in hand, 2 are taken and
        // 2 stay in hand.
        int put = Math.min(hand.getCount(), needed - have);
        hand.shrink(put);
        // New marks continue straight after the stored ones, so stored counts them next time.
        for (int k = 0; k < put; k++) state.fire(pos.above(BASE + have + k));
        have += put;
        level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 1f, 1.2f);
        level.sendParticles(ParticleTypes.ENCHANT, pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5, 20, .3, .3, .3, .3);
        if (have < needed) {
            Triggers.tell(player, have + " of " + needed + " tokens. " + (needed - have) + " more to go.");
            return true;
        }
        // targets must hold at least one entry; with only the count, no bars are raised.
        int[][] bars = new int[t.targets().length - 1][]; // the remaining targets are the bars to raise
        System.arraycopy(t.targets(), 1, bars, 0, bars.length);
        Triggers.raise(level, site, bars);
        Triggers.tell(player, "The last token sinks. The vault's portcullis rises!");
        CrawlSpace.LOGGER.info("CrawlSpace: a token vault opened at {}", pos);
        return true;
    }
}
