// Stand-in for Minecraft's StairBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

public class StairBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    /**
     * Lacks the game's shape and waterlogged properties.
     */
    public StairBlock() {
        super(Kind.THIN, Map.of("facing", Direction.NORTH, "half", Half.BOTTOM), FACING, HALF);
    }
}
