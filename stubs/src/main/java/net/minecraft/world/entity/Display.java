// Stand-in for Minecraft's Display entities: an item display shows its one item, a block display the
// block named in its saved data ("block_state" / "Name"); nothing renders them here.
package net.minecraft.world.entity;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

public class Display extends Entity {
    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public SlotAccess getSlot(int slot) {
            return new SlotAccess() {
                @Override
                public ItemStack get() {
                    return item;
                }

                @Override
                public boolean set(ItemStack stack) {
                    item = stack;
                    return true;
                }
            };
        }

        @Override
        public String toString() {
            return super.toString() + " showing " + item;
        }
    }

    public static class BlockDisplay extends Display {
        private BlockState state = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        public void load(TagValueInput input) {
            try {
                // Only the block's name is read, so saved properties are dropped and the default
                // state is used; a name that fails to parse gives air.
                state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
                        input.tag().getCompoundOrEmpty("block_state").getStringOr("Name", "minecraft:air"), false).blockState();
            } catch (CommandSyntaxException e) {
                state = Blocks.AIR.defaultBlockState();
            }
        }

        @Override
        public String toString() {
            return super.toString() + " showing " + state;
        }
    }
}
