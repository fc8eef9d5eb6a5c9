// Stand-in for Minecraft's ChestBlock: it holds a container.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Minecraft gives a chest block entity; here a generic container.
        return new RandomizableContainerBlockEntity(pos);
    }
}
