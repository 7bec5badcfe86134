// Stand-in for Minecraft's BlockStateParser: reads a block state string such as minecraft:oak_log[axis=x].
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Optional;

public final class BlockStateParser {
    private BlockStateParser() {}

    /**
     * allowNbt is ignored and no trailing {...} NBT is read, while Minecraft reads one when it is
     * true.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        String spec = text.trim();
        int bracket = spec.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(bracket < 0 ? spec : spec.substring(0, bracket));
        if (id == null) throw error("Invalid block id: " + text);
        Optional<Holder.Reference<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) throw error("Unknown block type '" + id + "'");
        BlockState state = block.get().value().defaultBlockState();
        if (bracket >= 0) {
            if (!spec.endsWith("]")) throw error("Expected end of properties in " + text);
            String body = spec.substring(bracket + 1, spec.length() - 1).trim();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length != 2) throw error("Expected value for property in " + text);
                    // A property given twice keeps its last value here, while Minecraft rejects
                    // the duplicate.
                    state = with(state, kv[0].trim(), kv[1].trim(), text);
                }
            }
        }
        return new BlockResult(state);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState state, String name, String value, String text) throws CommandSyntaxException {
        for (Property p : state.getBlock().getProperties()) {
            if (p.getName().equals(name)) {
                Optional<Comparable> v = p.getValue(value);
                if (v.isEmpty()) throw error("Block " + text + " does not accept '" + value + "' for " + name);
                return state.setValue(p, v.get());
            }
        }
        throw error("Block " + text + " does not have property '" + name + "'");
    }

    private static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }

    public record BlockResult(BlockState blockState) {
    }
}
