// Stand-in for Minecraft's SpawnerBlockEntity: the mob it spawns.
package net.minecraft.world.level.block.entity;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public class SpawnerBlockEntity extends BlockEntity {
    private EntityType<?> type;

    public void setEntityId(EntityType<?> type, RandomSource random) {
        this.type = type;
    }

    public EntityType<?> getEntityType() {
        return type;
    }

    @Override
    public String toString() {
        return "spawner of " + type + " " + getPersistentData();
    }
}
