// Stand-in for Minecraft's Block: known by its registry id; a block entity only for the blocks that hold one.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class Block {
    public static final int UPDATE_CLIENTS = 2, UPDATE_ALL = 3, UPDATE_KNOWN_SHAPE = 16;

    public BlockState defaultBlockState() {
        return new BlockState(this, Map.of());
    }

    /** the block entity this block holds at pos, or null */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    /** iron bars join the solid blocks and bars beside them; every other state stays as it is */
    public static BlockState updateFromNeighbourShapes(BlockState state, Level level, BlockPos pos) {
        if (!state.is(Blocks.IRON_BARS)) return state;
        for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockState n = level.getBlockState(pos.relative(d, 1));
            state = state.setValue(BooleanProperty.create(d.getSerializedName()), n.is(Blocks.IRON_BARS) || n.isFaceSturdy(level, pos, d));
        }
        return state;
    }

    @Override
    public String toString() {
        return String.valueOf(Blocks.REGISTRY.getKey(this));
    }
}
