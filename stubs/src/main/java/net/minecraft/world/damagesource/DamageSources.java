// Stand-in for Minecraft's DamageSources: the sources the mod and the console hand out.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    public DamageSource magic() {
        return new DamageSource(null);
    }

    public DamageSource lava() {
        return new DamageSource(null);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(player);
    }
}
