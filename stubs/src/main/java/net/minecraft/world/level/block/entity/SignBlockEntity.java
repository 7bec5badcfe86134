// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * setText always returns true; Minecraft returns false for unchanged text.
 */
public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public boolean setText(SignText text, boolean isFront) {
        if (isFront) front = text;
        else back = text;
        return true;
    }

    public SignText getText(boolean isFront) {
        return isFront ? front : back;
    }
}
