// Stand-in for Minecraft's MobEffects: the effects the mod names.
package net.minecraft.world.effect;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    public static final Holder<MobEffect> INVISIBILITY = e("invisibility"), SLOWNESS = e("slowness"), SPEED = e("speed"),
            STRENGTH = e("strength"), REGENERATION = e("regeneration"), RESISTANCE = e("resistance"), POISON = e("poison");

    /**
     * Free-standing, tagless holders; Minecraft's are entries of its mob-effect registry.
     */
    private static Holder<MobEffect> e(String path) {
        return new Holder<>(new MobEffect(),
                new ResourceKey<>(Identifier.withDefaultNamespace("mob_effect"), Identifier.withDefaultNamespace(path)), Set.of());
    }
}
