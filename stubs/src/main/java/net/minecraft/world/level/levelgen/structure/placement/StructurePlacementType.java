// Stand-in for Minecraft's StructurePlacementType: a placement kind, named in data packs, giving its codec.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface StructurePlacementType<P extends StructurePlacement> {
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = register("random_spread", () -> RandomSpreadStructurePlacement.CODEC);
    StructurePlacementType<ConcentricRingsStructurePlacement> CONCENTRIC_RINGS = register("concentric_rings", () -> ConcentricRingsStructurePlacement.CODEC);

    MapCodec<P> codec();

    private static <P extends StructurePlacement> StructurePlacementType<P> register(String id, StructurePlacementType<P> type) {
        BuiltInRegistries.STRUCTURE_PLACEMENT.register(ResourceLocation.withDefaultNamespace(id), type);
        return type;
    }

    /** Loads the interface, so the types above are registered. */
    static void bootstrap() {
    }
}
