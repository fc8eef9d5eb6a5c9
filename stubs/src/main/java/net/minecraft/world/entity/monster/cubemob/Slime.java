// Stand-in for Minecraft's Slime: its size sets its box and health; a big one dying splits in two,
// unless the split event is cancelled.
package net.minecraft.world.entity.monster.cubemob;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;

public class Slime extends Mob {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    public void setSize(int size, boolean resetHealth) {
        // Minecraft also clamps size to 1 to 127 and scales speed and attack damage; this stub
        // sets only max health.
        this.size = size;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(size * size);
        if (resetHealth) setHealth(getMaxHealth());
    }

    @Override
    public float getBbWidth() {
        return super.getBbWidth() * size;
    }

    @Override
    public float getBbHeight() {
        return super.getBbHeight() * size;
    }

    @Override
    protected void die(ServerLevel level, DamageSource source) {
        super.die(level, source);
        if (size < 2 || !isRemoved()) return;
        // Always two children here; Minecraft splits a big slime into two to four.
        List<Mob> children = List.of(child(level), child(level));
        if (!NeoForge.EVENT_BUS.post(new MobSplitEvent(this)).isCanceled()) children.forEach(level::addFreshEntity);
    }

    private Mob child(ServerLevel level) {
        Slime s = (Slime) getType().create(level, EntitySpawnReason.EVENT);
        s.setSize(size / 2, true);
        s.snapTo(getX(), getY(), getZ(), level.getRandom().nextFloat() * 360, 0);
        return s;
    }
}
