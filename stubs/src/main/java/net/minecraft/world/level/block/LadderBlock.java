// Stand-in for Minecraft's LadderBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

public class LadderBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Unlike the game's, needs no wall.
     */
    public LadderBlock() {
        super(Kind.THIN, Map.of("facing", Direction.NORTH), FACING);
    }
}
