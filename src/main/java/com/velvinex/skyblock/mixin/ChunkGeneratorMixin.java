/*
 * Hooks two chunk generator entry points at their head and may cancel them. Structure creation
 * first uses a start planned through Showcase, and otherwise suppresses all starts when the
 * chunk's centre matches one of the dimension's clear-slot rules. Locating replaces the vanilla
 * search only when every placement of every requested structure is a random-spread one and at
 * least one of them is a SpacedGridPlacement. The replacement groups structures by placement,
 * expands square rings of grid cells, probes candidates through ChunkGeneratorInvoker in distance
 * order, and prunes placements that can no longer improve the result.
 */
package com.velvinex.skyblock.mixin;

import com.velvinex.skyblock.SkyblockData;
import com.velvinex.skyblock.command.Showcase;
import com.velvinex.skyblock.placement.SpacedGridPlacement;
import com.velvinex.skyblock.world.DimensionAware;
import com.velvinex.skyblock.world.DimensionSettings;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Two structure changes.
 * <p>
 * {@code createStructures}: a start planned through {@link Showcase} for this chunk is set
 * directly, and chunks whose centre falls on a cleared slot of the dimension get no starts.
 * <p>
 * {@code findNearestMapStructure}: when a spaced-grid placement is involved, grid cells are
 * searched ring by ring, ordered by distance, and the search stops once no remaining cell
 * can be closer than the best found.
 */
@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {

    @Inject(method = "createStructures", at = @At("HEAD"), cancellable = true)
    private void arcadia$clearSlots(RegistryAccess registryAccess, ChunkGeneratorStructureState state,
                                    StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templates,
                                    CallbackInfo ci) {
        Showcase.Planned plan = Showcase.take(state, chunk.getPos());
        // A planned start wins over both the slot rules and normal generation, and cancelling
        // keeps vanilla from computing any further starts for this chunk.
        if (plan != null) {
            // The start is stored under the chunk's bottom section, the key the structure manager
            // uses for starts.
            structureManager.setStartForStructure(SectionPos.bottomOf(chunk), plan.structure(), plan.start(), chunk);
            ci.cancel();
            return;
        }
        // Only generators implementing DimensionAware can name their dimension; others always fall
        // through to vanilla.
        if (this instanceof DimensionAware aware) {
            DimensionSettings settings = SkyblockData.dimension(aware.arcadia$dimension());
            if (settings == null || settings.clearSlots().isEmpty()) return;
            var pos = chunk.getPos();
            for (SpacedGridPlacement.SlotRule rule : settings.clearSlots()) {
                // Only the chunk's middle block is tested, e.g. chunk (2, 3) is checked at x = 40,
                // z = 56, so a rule covering part of a chunk but not that block does not suppress
                // it.
                if (rule.blocks(pos.getMiddleBlockX(), pos.getMiddleBlockZ())) {
                    ci.cancel();
                    return;
                }
            }
        }
    }

    @Inject(method = "findNearestMapStructure", at = @At("HEAD"), cancellable = true)
    private void arcadia$exactLocate(ServerLevel level, HolderSet<Structure> structures, BlockPos pos, int radius,
                                     boolean skipKnown, CallbackInfoReturnable<Pair<BlockPos, Holder<Structure>>> cir) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        // Insertion order fixes the order placements are searched in, and a placement shared by
        // several structures collects all of their holders in one set.
        Map<RandomSpreadStructurePlacement, Set<Holder<Structure>>> onPlacement = new LinkedHashMap<>();
        boolean spaced = false;
        for (Holder<Structure> holder : structures) {
            for (StructurePlacement placement : state.getPlacementsForStructure(holder)) {
                if (placement instanceof RandomSpreadStructurePlacement grid) {
                    spaced |= grid instanceof SpacedGridPlacement;
                    onPlacement.computeIfAbsent(grid, p -> new LinkedHashSet<>()).add(holder);
                } else {
                    return; // another placement kind: leave the search to vanilla
                }
            }
        }
        // No spaced grid, including an empty structure set, means the vanilla search runs
        // unchanged.
        if (!spaced) return;
        // Setting the value cancels vanilla even when the result is null, so "nothing within the
        // radius" is final.
        cir.setReturnValue(arcadia$search(level, onPlacement, pos, radius, skipKnown, state.getLevelSeed()));
    }

    /**
     * The distance is the squared block distance from the origin to the placement's locate
     * position for that chunk.
     */
    private record Candidate(RandomSpreadStructurePlacement placement, ChunkPos chunk, double distance) {
    }

    /**
     * Walks rings of grid cells around the origin. Each ring's candidates are checked nearest
     * first, and placements whose unexamined cells can no longer beat the best match are dropped.
     */
    private static Pair<BlockPos, Holder<Structure>> arcadia$search(
            ServerLevel level, Map<RandomSpreadStructurePlacement, Set<Holder<Structure>>> onPlacement,
            BlockPos pos, int radius, boolean skipKnown, long seed) {
        StructureManager structureManager = level.structureManager();
        // Converts block coordinates to chunk coordinates; x = -1 becomes chunk -1.
        int originX = SectionPos.blockToSectionCoord(pos.getX());
        int originZ = SectionPos.blockToSectionCoord(pos.getZ());
        List<RandomSpreadStructurePlacement> active = new ArrayList<>(onPlacement.keySet());
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDistance = Double.MAX_VALUE;
        // The radius is used as a count of grid-cell rings rather than chunks, and the loop ends
        // early once every placement has been dropped.
        for (int cellRadius = 0; cellRadius <= radius && !active.isEmpty(); cellRadius++) {
            List<Candidate> ring = new ArrayList<>();
            for (RandomSpreadStructurePlacement placement : active) {
                int spacing = placement.spacing();
                // floorDiv keeps negative positions in the right cell: chunk -1 with spacing 32 is
                // cell -1, not 0.
                int homeX = Math.floorDiv(originX, spacing);
                int homeZ = Math.floorDiv(originZ, spacing);
                for (int dx = -cellRadius; dx <= cellRadius; dx++) {
                    for (int dz = -cellRadius; dz <= cellRadius; dz++) {
                        // Only cells on the ring's border are kept, so ring 0 is the home cell and
                        // ring r adds 8r cells.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != cellRadius) continue;
                        // The cell's corner chunk is passed, and the placement returns the chunk
                        // it picks inside that cell for this seed.
                        ChunkPos grid = placement.getPotentialStructureChunk(
                                seed, (homeX + dx) * spacing, (homeZ + dz) * spacing);
                        ring.add(new Candidate(placement, grid, pos.distSqr(placement.getLocatePos(grid))));
                    }
                }
            }
            ring.sort(Comparator.comparingDouble(Candidate::distance));
            for (Candidate candidate : ring) {
                if (candidate.distance() >= bestDistance) break; // sorted: nothing later can be closer
                // Asks for a start of any of this placement's structures in the candidate chunk,
                // and null means none is there.
                Pair<BlockPos, Holder<Structure>> found = ChunkGeneratorInvoker.arcadia$structureAt(
                        onPlacement.get(candidate.placement()), level, structureManager, skipKnown,
                        candidate.placement(), candidate.chunk());
                if (found == null) continue;
                // The real position can differ from the estimated locate position, so the distance
                // is measured again before comparing.
                double distance = pos.distSqr(found.getFirst());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = found;
                }
            }
            // Pruning only starts once a match exists, because until then there is no distance to
            // beat.
            if (best != null) {
                int done = cellRadius;
                double limit = bestDistance;
                active.removeIf(placement -> {
                    // Worked example: after ring 2 with spacing 32, rings = 64 chunks = 1024
                    // blocks, the bound is 976, and its square 952576 is compared with the best
                    // squared distance.
                    long rings = (long) done * placement.spacing();
                    long ringBlocks = rings * 16L;
                    // Lower bound on the distance of this grid's unexamined cells; once it reaches
                    // the best distance found, the placement is settled.
                    long bound = ringBlocks - 48L;
                    // The bound > 0 test keeps early rings, where the bound is negative, from
                    // dropping anything; the bound is squared to match the squared distances.
                    return bound > 0 && (double) bound * bound >= limit;
                });
            }
        }
        // Null when no ring up to the radius held a match.
        return best;
    }
}
