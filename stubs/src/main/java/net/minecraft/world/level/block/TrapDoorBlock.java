// Stand-in for Minecraft's TrapDoorBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

public class TrapDoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /**
     * Lacks the game's powered and waterlogged properties.
     */
    public TrapDoorBlock() {
        super(Kind.THIN, Map.of("facing", Direction.NORTH, "half", Half.BOTTOM, "open", false), FACING, HALF, OPEN);
    }
}
