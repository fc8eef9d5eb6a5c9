// Stand-in for NeoForge's FinalizeSpawnEvent: a mob about to spawn, and the spawner behind it (or null);
// cancelling keeps it out.
package net.neoforged.neoforge.event.entity.living;

import com.mojang.datafixers.util.Either;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class FinalizeSpawnEvent extends Event implements ICancellableEvent {
    private final Mob entity;
    private final Either<BlockEntity, Entity> spawner;

    public FinalizeSpawnEvent(Mob entity, Either<BlockEntity, Entity> spawner) {
        this.entity = entity;
        this.spawner = spawner;
    }

    public Mob getEntity() {
        return entity;
    }

    public Either<BlockEntity, Entity> getSpawner() {
        return spawner;
    }
}
