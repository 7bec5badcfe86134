// Stand-in for Minecraft's IglooPieces: the igloo's template piece.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class IglooPieces {
    public static final ResourceLocation STRUCTURE_LOCATION_IGLOO = ResourceLocation.withDefaultNamespace("igloo/top");

    private IglooPieces() {}

    public static class IglooPiece extends TemplateStructurePiece {
        public IglooPiece(StructureTemplateManager templates, ResourceLocation location, BlockPos pos, Rotation rotation) {
            super(StructurePieceType.IGLOO, 0, templates, location, location.toString(), makeSettings(rotation), pos);
        }

        public IglooPiece(StructurePieceSerializationContext context, CompoundTag tag) {
            super(StructurePieceType.IGLOO, tag, context.structureTemplateManager(),
                    location -> makeSettings(rotationByName(tag.getString("Rot"))));
        }

        /** Turns around the middle of the 7x7 footprint. */
        private static StructurePlaceSettings makeSettings(Rotation rotation) {
            // Every template location gets this same pivot and no processors here, whereas the
            // game's igloo picks a pivot per template.
            return new StructurePlaceSettings().setRotation(rotation).setMirror(Mirror.NONE)
                    .setRotationPivot(new BlockPos(3, 0, 3));
        }

        /**
         * A name that matches no Rotation gives NONE here, whereas the game's loader uses
         * Rotation.valueOf and throws.
         */
        private static Rotation rotationByName(String name) {
            for (Rotation r : Rotation.values()) {
                if (r.name().equals(name)) return r;
            }
            return Rotation.NONE;
        }
    }
}
