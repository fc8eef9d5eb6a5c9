package com.norvanex.crawlspace.neoforge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Champions: armour by tier and a few powers, shown in the name. A tracked champion's powers act
 * once a second while it lives. Also the blessing a held room gives.
 */
public final class Powers {

    private Powers() {}

    /** Tag of a champion: its name came from its powers. */
    static final String ELITE = "crawlspace_elite";

    /** Tag of a mob whose custom name a genus gave it. */
    static final String GENUS = "crawlspace_genus";

    /** A power is kept as a tag: this prefix and the power's name. */
    private static final String POWER = "crawlspace_power_";

    /** What a power does once a second. */
    private enum Power {
        SWIFT("Swift"),         // hastens itself
        UNDYING("Undying"),     // heals a point of health
        FROST("Frost"),         // slows players close by
        VENOM("Venomous"),      // poisons players close by
        BURNING("Burning");     // sets players beside it alight

        final String title;

        Power(String title) {
            this.title = title;
        }
    }

    /** Champions whose powers act; a dead or removed one drops out. */
    private static final Set<Mob> TRACKED = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The effects a blessing may give, and how each is told. */
    private static final List<Holder<MobEffect>> BLESSINGS =
            List.of(MobEffects.REGENERATION, MobEffects.SPEED, MobEffects.STRENGTH, MobEffects.RESISTANCE);
    private static final List<String> BLESSING_NAMES = List.of("regeneration", "speed", "strength", "resistance");

    /** Seconds a blessing lasts, twice that under the BLESSED boon. */
    private static final int BLESSING_SECONDS = 60;

    /** A number in roman numerals: 4 gives IV. */
    static String roman(int n) {
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            for (; n >= values[i]; n -= values[i]) out.append(digits[i]);
        }
        return out.toString();
    }

    /** Make a champion: three points of armour per tier, that many powers, and a name that tells them. */
    static void elite(Mob mob, int tier, RandomSource random, int powers) {
        AttributeInstance armour = mob.getAttribute(Attributes.ARMOR);
        if (armour != null) {
            armour.addOrReplacePermanentModifier(new AttributeModifier(
                    Identifier.fromNamespaceAndPath("crawlspace", "elite_armour"), Math.min(20, 3 * tier),
                    AttributeModifier.Operation.ADD_VALUE));
        }
        List<Power> all = new ArrayList<>(Arrays.asList(Power.values()));
        StringBuilder name = new StringBuilder();
        for (int k = 0; k < Math.min(powers, Power.values().length); k++) {
            Power p = all.remove(random.nextInt(all.size()));
            mob.addTag(POWER + p.name());
            name.append(p.title).append(' ');
        }
        mob.setCustomName(Component.literal(name + mob.getName().getString()).withStyle(ChatFormatting.GOLD));
        mob.setCustomNameVisible(true);
        mob.addTag(ELITE);
    }

    /** Its powers act each second from now on, while it lives. */
    static void track(ServerLevel level, Mob mob) {
        TRACKED.add(mob);
    }

    /** The mod's ticker: once a second every tracked champion's powers act, unless it lies dormant. */
    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0 || TRACKED.isEmpty()) return;
        for (Mob mob : new ArrayList<>(TRACKED)) {
            if (!mob.isAlive() || !(mob.level() instanceof ServerLevel level)) {
                TRACKED.remove(mob);
                continue;
            }
            if (mob.isNoAi()) continue;
            for (Power p : Power.values()) {
                if (!mob.entityTags().contains(POWER + p.name())) continue;
                switch (p) {
                    case SWIFT -> mob.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1));
                    case UNDYING -> mob.heal(1f);
                    default -> {
                        for (ServerPlayer pl : level.players()) {
                            if (pl.isCreative() || pl.isSpectator() || pl.distanceToSqr(mob) > 9) continue;
                            if (p == Power.FROST) pl.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                            else if (p == Power.VENOM) pl.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0));
                            else pl.igniteForSeconds(2f);
                        }
                    }
                }
            }
        }
    }

    /** A timed good effect for the player, twice as long when the dungeon holds the BLESSED boon. */
    static void bless(ServerLevel level, ServerPlayer player, BlockPos pos) {
        int k = level.getRandom().nextInt(BLESSINGS.size());
        int seconds = BLESSING_SECONDS * (Heroic.has(level, pos, Tablets.Boon.BLESSED) ? 2 : 1);
        player.addEffect(new MobEffectInstance(BLESSINGS.get(k), seconds * 20, 0));
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1, player.getZ(),
                20, 0.5, 0.8, 0.5, 0.1);
        Triggers.tell(player, "A blessing: " + BLESSING_NAMES.get(k) + " for " + seconds + " seconds.");
    }

    /** Whether the mob's custom name came from a genus alone, not from its powers or a title. */
    static boolean genusOnly(Mob mob) {
        return mob.hasCustomName() && mob.entityTags().contains(GENUS) && !mob.entityTags().contains(ELITE);
    }
}
