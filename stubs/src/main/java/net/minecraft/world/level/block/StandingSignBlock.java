// Stand-in for Minecraft's StandingSignBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

public class StandingSignBlock extends Block {
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;

    public StandingSignBlock() {
        super(Kind.PLANT, Map.of("rotation", 0), ROTATION);
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.SignBlockEntity(pos, state);
    }

    /**
     * Always true here; the game's sign needs a solid block below.
     */
    @Override
    public boolean canSurvive(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos) {
        return true;
    }
}
