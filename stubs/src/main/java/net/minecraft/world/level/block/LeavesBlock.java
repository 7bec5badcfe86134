// Stand-in for Minecraft's LeavesBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;

    /**
     * Has no distance or waterlogged property.
     */
    public LeavesBlock() {
        super(Kind.SOLID, Map.of("persistent", false), PERSISTENT);
    }
}
