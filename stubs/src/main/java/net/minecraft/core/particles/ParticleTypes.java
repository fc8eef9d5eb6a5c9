// Stand-in for Minecraft's ParticleTypes: the particles the mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * BLOCK is a ParticleOptions here, whereas in Minecraft it is only a particle type.
     */
    public static final ParticleOptions BLOCK = p(), CLOUD = p(), ENCHANT = p(), END_ROD = p(), FALLING_WATER = p(),
            FLAME = p(), GLOW = p(), HAPPY_VILLAGER = p(), ITEM_SLIME = p(), LARGE_SMOKE = p(), POOF = p(), PORTAL = p(), REVERSE_PORTAL = p(),
            SOUL = p(), SOUL_FIRE_FLAME = p(), SPLASH = p(), TOTEM_OF_UNDYING = p(), WITCH = p();

    private static ParticleOptions p() {
        return new ParticleOptions();
    }
}
