// Stand-in for Minecraft's BlockEntity: where it is, and NeoForge's persistent data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class BlockEntity {
    private final BlockPos pos;
    protected Level level;
    private final CompoundTag persistentData = new CompoundTag();

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** nothing is saved here, so nothing to mark */
    public void setChanged() {
    }

    /** one game tick; a plain block entity does nothing */
    public void tick() {
    }
}
