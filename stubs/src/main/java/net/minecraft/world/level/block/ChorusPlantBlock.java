// Stand-in for Minecraft's ChorusPlantBlock.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Survives anywhere here; the game's needs end stone or chorus support.
 */
public class ChorusPlantBlock extends PipeBlock {

}
