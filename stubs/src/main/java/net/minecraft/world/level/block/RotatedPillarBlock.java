// Stand-in for Minecraft's RotatedPillarBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Has no rotate override, unlike Minecraft, which swaps the X and Z axes on quarter turns.
 */
public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    public RotatedPillarBlock() {
        super(Kind.SOLID, Map.of("axis", Direction.Axis.Y), AXIS);
    }
}
