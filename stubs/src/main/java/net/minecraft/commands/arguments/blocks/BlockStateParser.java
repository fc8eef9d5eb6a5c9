// Stand-in for Minecraft's BlockStateParser: "ns:block[name=value,...]", with block entity data
// ("{...}") only when allowed.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private static final Pattern FORM = Pattern.compile("([^\\[{]+)(?:\\[([^\\]]*)])?(\\{.*})?");

    public record BlockResult(BlockState blockState) {
    }

    public static BlockResult parseForBlock(Registry<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        Matcher m = FORM.matcher(text.trim());
        if (!m.matches() || (m.group(3) != null && !allowNbt)) throw new CommandSyntaxException("Malformed block state: " + text);
        Identifier id = Identifier.tryParse(m.group(1));
        Block block = id == null ? null : blocks.getValue(id);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + m.group(1) + "'");
        Map<String, String> values = new TreeMap<>();
        if (m.group(2) != null && !m.group(2).isBlank())
            for (String pair : m.group(2).split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length < 2) throw new CommandSyntaxException("Expected value for property '" + pair + "'");
                // Properties are kept as written, and a repeat overwrites the earlier value;
                // Minecraft's parser rejects a property or value the block lacks, and a repeated
                // property.
                values.put(kv[0].trim(), kv[1].trim());
            }
        return new BlockResult(new BlockState(block, values));
    }
}
