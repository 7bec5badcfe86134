// Stand-in for Minecraft's DoublePlantBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Adds no half check: unlike Minecraft, where an upper half needs a lower half below it, either
 * half here survives on any half of itself.
 */
public class DoublePlantBlock extends Block {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoublePlantBlock() {
        super(Kind.PLANT, Map.of("half", DoubleBlockHalf.LOWER), HALF);
    }
}
