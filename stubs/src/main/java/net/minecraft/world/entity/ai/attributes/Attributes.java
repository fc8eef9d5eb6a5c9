// Stand-in for Minecraft's Attributes: the attributes the mod names, with their defaults.
package net.minecraft.world.entity.ai.attributes;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = a("max_health", 20), ATTACK_DAMAGE = a("attack_damage", 2),
            FOLLOW_RANGE = a("follow_range", 32), ARMOR = a("armor", 0);

    /**
     * Only a default here; Minecraft's ranged attributes also clamp their values, which these do
     * not.
     */
    private static Holder<Attribute> a(String path, double defaultValue) {
        return new Holder<>(new Attribute(defaultValue),
                new ResourceKey<>(Identifier.withDefaultNamespace("attribute"), Identifier.withDefaultNamespace(path)), Set.of());
    }
}
