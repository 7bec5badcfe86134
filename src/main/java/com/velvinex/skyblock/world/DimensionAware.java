package com.velvinex.skyblock.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Reports the dimension this object belongs to.
 */
public interface DimensionAware {
    /**
     * The arcadia$ prefix keeps the method from clashing with members of the types that implement
     * it.
     */
    ResourceKey<Level> arcadia$dimension();
}
