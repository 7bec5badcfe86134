// Stand-in for Minecraft's LiquidBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Holds no fluid, unlike Minecraft's liquid block, which wraps a flowing fluid.
 */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    public LiquidBlock() {
        super(Kind.FLUID, Map.of("level", 0), LEVEL);
    }
}
