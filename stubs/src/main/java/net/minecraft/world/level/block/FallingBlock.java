// Stand-in for Minecraft's FallingBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

public class FallingBlock extends Block {
    public FallingBlock() {
        super(Kind.SOLID);
    }

    /** Whether a falling block would fall into this state: air, fluids and plants give way. */
    public static boolean isFree(net.minecraft.world.level.block.state.BlockState state) {
        Kind kind = state.getBlock().kind();
        return kind == Kind.AIR || kind == Kind.FLUID || kind == Kind.PLANT;
    }
}
