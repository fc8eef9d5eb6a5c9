// Stand-in for NeoForge's FinalizeSpawnEvent: a mob about to spawn, and the spawner behind it;
// cancelling keeps it out.
package net.neoforged.neoforge.event.entity.living;

import com.mojang.datafixers.util.Either;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class FinalizeSpawnEvent extends Event implements ICancellableEvent {
    private final Either<BlockEntity, Entity> spawner;

    public FinalizeSpawnEvent(Either<BlockEntity, Entity> spawner) {
        this.spawner = spawner;
    }

    public Either<BlockEntity, Entity> getSpawner() {
        return spawner;
    }
}
