// Stand-in for Minecraft's BlockEntity: the level it is in, and NeoForge's persistent data.
package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class BlockEntity {
    protected Level level;
    private final CompoundTag persistentData = new CompoundTag();

    public void setLevel(Level level) {
        this.level = level;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** nothing is saved here, so nothing to mark */
    public void setChanged() {
    }
}
