package com.velvinex.skyblock.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Places one structure on demand: its start is made ahead, kept as a plan for the chunk it belongs
 * to, and set there by ChunkGeneratorMixin when that chunk's starts are made during a pregen.
 */
public final class Showcase {

    /** A start made ahead for one chunk. */
    public record Planned(Structure structure, StructureStart start) {
    }

    /**
     * Starts are made for every chunk within this many chunks of a generated one, so a chunk this
     * far from all generated chunks has not had its starts made yet.
     */
    static final int CLEARANCE = 8;
    /** How far east the search for a free chunk goes. */
    static final int SEARCH = 4096;

    private static final Map<ChunkGeneratorStructureState, Map<ChunkPos, Planned>> PLANS = new ConcurrentHashMap<>();

    private Showcase() {
    }

    /** Removes and returns the plan for the chunk, or null when there is none. */
    public static Planned take(ChunkGeneratorStructureState state, ChunkPos chunkPos) {
        Map<ChunkPos, Planned> plans = PLANS.get(state);
        return plans == null ? null : plans.remove(chunkPos);
    }

    /** Drops every plan. */
    public static void cancel() {
        PLANS.clear();
    }

    static int run(CommandSourceStack source, ResourceLocation id) {
        ServerLevel level = source.getLevel();
        Optional<Structure> found = level.registryAccess().registryOrThrow(Registries.STRUCTURE).getOptional(id);
        if (found.isEmpty()) {
            source.sendFailure(Component.literal("Unknown structure " + id));
            return 0;
        }
        Structure structure = found.get();
        ChunkPos target = freeChunkEast(level, Pregen.chunkOf(source));
        if (target == null) {
            source.sendFailure(Component.literal("No ungenerated chunk east of here for " + id));
            return 0;
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        StructureStart start = structure.generate(level.registryAccess(), generator, generator.getBiomeSource(),
                state.randomState(), level.getStructureManager(), level.getSeed(), target, 0, level, biome -> true);
        if (!start.isValid()) {
            source.sendFailure(Component.literal("Structure " + id + " can't be placed at chunk " + target));
            return 0;
        }
        PLANS.computeIfAbsent(state, s -> new ConcurrentHashMap<>()).put(target, new Planned(structure, start));
        BoundingBox box = start.getBoundingBox();
        List<ChunkPos> chunks = new ArrayList<>();
        for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
            for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        if (!Pregen.start(source, level, chunks)) {
            take(state, target);
            source.sendFailure(Component.literal("A pregen is already running"));
            return 0;
        }
        BlockPos at = box.getCenter();
        source.sendSuccess(() -> Component.literal(String.format("Showcasing %s at %d %d %d (chunk %s), generating %d chunks",
                id, at.getX(), at.getY(), at.getZ(), target, chunks.size())), true);
        return 1;
    }

    /** The nearest chunk east of from with no generated chunk within CLEARANCE chunks, or null. */
    private static ChunkPos freeChunkEast(ServerLevel level, ChunkPos from) {
        for (int dx = 1; dx <= SEARCH; dx++) {
            ChunkPos c = new ChunkPos(from.x + dx, from.z);
            if (areaFree(level, c)) {
                return c;
            }
        }
        return null;
    }

    private static boolean areaFree(ServerLevel level, ChunkPos c) {
        for (int x = c.x - CLEARANCE; x <= c.x + CLEARANCE; x++) {
            for (int z = c.z - CLEARANCE; z <= c.z + CLEARANCE; z++) {
                if (level.getChunkSource().getChunkNow(x, z) != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
