// Stand-in for Minecraft's SpawnerBlockEntity: while a player is within 16 blocks it spawns one of its
// mob on top of itself, first after 20 ticks and then every 200 to 799, unless the spawn event is
// cancelled.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public class SpawnerBlockEntity extends BlockEntity {
    private EntityType<?> type;
    private int delay = 20;

    public SpawnerBlockEntity(BlockPos pos) {
        super(pos);
    }

    public void setEntityId(EntityType<?> type, RandomSource random) {
        this.type = type;
    }

    @Override
    public void tick() {
        if (type == null || !(level instanceof ServerLevel l) || l.players().stream()
                .noneMatch(p -> !p.isSpectator() && p.distanceToSqr(Vec3.atCenterOf(getBlockPos())) < 16 * 16) || --delay > 0) return;
        delay = 200 + l.getRandom().nextInt(600);
        if (!(type.create(l, EntitySpawnReason.SPAWNER) instanceof Mob m)) return;
        m.snapTo(getBlockPos().getX() + 0.5, getBlockPos().getY() + 1, getBlockPos().getZ() + 0.5, l.getRandom().nextFloat() * 360, 0);
        if (!NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(Either.left(this))).isCanceled()) l.addFreshEntity(m);
    }

    @Override
    public String toString() {
        return "spawner of " + type + " " + getPersistentData();
    }
}
