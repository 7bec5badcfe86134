package com.velvinex.skyblock.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Generates a list of chunks over server ticks, a bounded number per tick, and reports progress to
 * the command source that started it. One job runs at a time.
 */
public final class Pregen {

    /** Chunks generated in one server tick. */
    static final int CHUNKS_PER_TICK = 4;
    /** Progress is reported every this many ticks while a job runs. */
    static final int REPORT_TICKS = 20;

    private static final class Job {
        final CommandSourceStack source;
        final ServerLevel level;
        final List<ChunkPos> chunks;
        int done;
        int ticks;

        Job(CommandSourceStack source, ServerLevel level, List<ChunkPos> chunks) {
            this.source = source;
            this.level = level;
            this.chunks = chunks;
        }
    }

    private static Job job;

    private Pregen() {
    }

    /** The chunk the command source stands in. */
    static ChunkPos chunkOf(CommandSourceStack source) {
        return new ChunkPos(BlockPos.containing(source.getPosition().x, source.getPosition().y, source.getPosition().z));
    }

    /** Every chunk within radius chunks of center, a square, row by row. */
    static List<ChunkPos> square(ChunkPos center, int radius) {
        List<ChunkPos> out = new ArrayList<>();
        for (int z = center.z - radius; z <= center.z + radius; z++) {
            for (int x = center.x - radius; x <= center.x + radius; x++) {
                out.add(new ChunkPos(x, z));
            }
        }
        return out;
    }

    /** Starts a job; false, with nothing started, while another job runs. */
    static synchronized boolean start(CommandSourceStack source, ServerLevel level, List<ChunkPos> chunks) {
        if (job != null) {
            return false;
        }
        job = new Job(source, level, List.copyOf(chunks));
        return true;
    }

    /** Drops the running job; true when there was one. */
    public static synchronized boolean cancel() {
        boolean running = job != null;
        job = null;
        return running;
    }

    public static synchronized void onTickPre(ServerTickEvent.Pre event) {
        if (job == null) {
            return;
        }
        for (int i = 0; i < CHUNKS_PER_TICK && job.done < job.chunks.size(); i++) {
            ChunkPos pos = job.chunks.get(job.done);
            job.level.getChunk(pos.x, pos.z);
            job.done++;
        }
    }

    public static synchronized void onTickPost(ServerTickEvent.Post event) {
        if (job == null) {
            return;
        }
        Job current = job;
        current.ticks++;
        if (current.done >= current.chunks.size()) {
            job = null;
            current.source.sendSuccess(() -> Component.literal(String.format("Pregen done: %d chunks in %s in %d ticks",
                    current.done, current.level.dimension().location(), current.ticks)), true);
        } else if (current.ticks % REPORT_TICKS == 0) {
            current.source.sendSuccess(() -> Component.literal(String.format("Pregen: %d of %d chunks",
                    current.done, current.chunks.size())), false);
        }
    }
}
