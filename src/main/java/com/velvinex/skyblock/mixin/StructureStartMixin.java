/*
 * Attaches an array of made piece boxes to each structure start through StartBoxes.Kept. On save,
 * only the entries that differ from the current piece boxes are written as an int array, and on
 * load they are restored against the loaded pieces. The start's bounding box is widened
 * horizontally by the structure's island reach. Each placement into a chunk is bracketed by
 * ShellPlacer: place runs before the pieces are placed and endPlacement runs after.
 */
package com.velvinex.skyblock.mixin;

import com.velvinex.skyblock.SkyblockData;
import com.velvinex.skyblock.shell.ShellPlacer;
import com.velvinex.skyblock.shell.StartBoxes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the boxes of the made pieces on the start, widens the start's bounding box by the
 * structure's island reach, and places island shells around chunk placement.
 */
@Mixin(StructureStart.class)
public abstract class StructureStartMixin implements StartBoxes.Kept {

    /**
     * Stays null until arcadia$keepMadeBoxes is called, and the accessor then returns null.
     */
    @Unique private volatile BoundingBox[] arcadia$made;

    @Override
    public BoundingBox[] arcadia$madeBoxes() {
        return this.arcadia$made;
    }

    @Override
    public void arcadia$keepMadeBoxes(BoundingBox[] made) {
        this.arcadia$made = made;
    }

    @Redirect(
            method = "getBoundingBox",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/structure/Structure;adjustBoundingBox(Lnet/minecraft/world/level/levelgen/structure/BoundingBox;)Lnet/minecraft/world/level/levelgen/structure/BoundingBox;")
    )
    private BoundingBox arcadia$widenForIsland(Structure structure, BoundingBox fromPieces) {
        // The vanilla adjustment is kept and only then widened. With reach 8, a box spanning x
        // 0..47 becomes -8..55, and y is unchanged.
        BoundingBox adjusted = structure.adjustBoundingBox(fromPieces);
        int reach = SkyblockData.reach(structure);
        // A zero or negative reach leaves the adjusted box as it is.
        return reach > 0 ? adjusted.inflatedBy(reach, 0, reach) : adjusted;
    }

    @Inject(method = "placeInChunk", at = @At("HEAD"))
    private void arcadia$placeIsland(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                     RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, CallbackInfo ci) {
        // Runs before any piece of this start is placed in the chunk.
        ShellPlacer.place((StructureStart) (Object) this, level, structureManager, generator, chunkPos);
    }

    @Inject(method = "placeInChunk", at = @At("RETURN"))
    private void arcadia$endIsland(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                   RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, CallbackInfo ci) {
        // Paired with the head hook, it runs when placeInChunk returns normally.
        ShellPlacer.endPlacement(level, chunkPos);
    }

    /**
     * Saves the made boxes that differ from the current piece boxes, so they can be restored
     * when the start is loaded again.
     */
    @Inject(method = "createTag", at = @At("RETURN"))
    private void arcadia$saveMadeBoxes(StructurePieceSerializationContext context, ChunkPos chunkPos,
                                       CallbackInfoReturnable<CompoundTag> cir) {
        StructureStart self = (StructureStart) (Object) this;
        BoundingBox[] made = this.arcadia$made;
        // Invalid starts and starts without made boxes add nothing to the tag.
        if (made == null || !self.isValid()) return;
        int[] moved = StartBoxes.moved(made, StartBoxes.boxes(self.getPieces()));
        // The tag is written only when at least one box moved, so unchanged starts save no extra
        // data.
        if (moved.length > 0) {
            cir.getReturnValue().putIntArray(StartBoxes.TAG, moved);
        }
    }

    @Inject(method = "loadStaticStart", at = @At("RETURN"))
    private static void arcadia$loadMadeBoxes(StructurePieceSerializationContext context, CompoundTag tag, long seed,
                                              CallbackInfoReturnable<StructureStart> cir) {
        StructureStart start = cir.getReturnValue();
        // The type check ignores an entry under the same key that is not an int array, and
        // restoring maps the saved entries onto the loaded pieces' current boxes.
        if (start == null || !start.isValid() || !tag.contains(StartBoxes.TAG, Tag.TAG_INT_ARRAY)) return;
        ((StartBoxes.Kept) start).arcadia$keepMadeBoxes(
                StartBoxes.restore(tag.getIntArray(StartBoxes.TAG), StartBoxes.boxes(start.getPieces())));
    }
}
