// Stand-in for Minecraft's Blocks: the blocks the mod and the host name. Its registry takes any other
// minecraft: id as a plain block (the stand-in has no full block list).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Registry<Block> REGISTRY = new Registry<>(id -> id.getPath().endsWith("_door") ? new DoorBlock() : new Block());
    /**
     * Water cauldron, end portal frame and iron bars are plain Blocks here, not Minecraft's own
     * block classes, so instanceof checks on them fail.
     */
    public static final Block AIR = reg("air", new Block()), STONE = reg("stone", new Block()),
            WATER = reg("water", new Block()), LAVA = reg("lava", new Block()),
            STONE_BRICKS = reg("stone_bricks", new Block()), MOSSY_COBBLESTONE = reg("mossy_cobblestone", new Block()),
            SMOOTH_QUARTZ = reg("smooth_quartz", new Block()), IRON_BARS = reg("iron_bars", new Block()),
            END_PORTAL_FRAME = reg("end_portal_frame", new Block()), WATER_CAULDRON = reg("water_cauldron", new Block()),
            CHEST = reg("chest", new ChestBlock()), BARREL = reg("barrel", new BarrelBlock()),
            SPAWNER = reg("spawner", new Block() {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return new SpawnerBlockEntity(pos);
                }
            });

    private static Block reg(String path, Block block) {
        return REGISTRY.register(Identifier.withDefaultNamespace(path), block);
    }
}
