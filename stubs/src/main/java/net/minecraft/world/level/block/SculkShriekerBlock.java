// Stand-in for Minecraft's SculkShriekerBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

public class SculkShriekerBlock extends Block {
    public static final BooleanProperty CAN_SUMMON = BlockStateProperties.CAN_SUMMON;
    public static final BooleanProperty SHRIEKING = BlockStateProperties.SHRIEKING;

    /**
     * Lacks the game's waterlogged property.
     */
    public SculkShriekerBlock() {
        super(Kind.SOLID, Map.of("can_summon", false, "shrieking", false), CAN_SUMMON, SHRIEKING);
    }
}
