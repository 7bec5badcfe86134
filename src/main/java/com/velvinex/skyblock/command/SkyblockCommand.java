/*
 * Registers a gamemaster-only command tree under the mod id and routes each branch to a handler:
 * pregen with a radius turns the caller's chunk into a square list handed to Pregen, pregen cancel
 * drops the running job, showcase passes a structure id to Showcase.run, and stats prints
 * counters. Pregen and showcase share Pregen's single job slot, so each refuses while any job
 * runs. Handlers return the command result: 0 after a failure message, otherwise a chunk count or
 * 1.
 */
package com.velvinex.skyblock.command;

import com.velvinex.skyblock.ArcadiaSkyblock;
import com.velvinex.skyblock.SkyblockData;
import com.velvinex.skyblock.shell.ShellCache;
import com.velvinex.skyblock.shell.ShellPlacer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

/**
 * The admin command, under the mod id since the builder mod already owns /skyblock: pregen,
 * showcase and stats.
 */
public final class SkyblockCommand {

    /** The largest pregen radius, in chunks. */
    static final int MAX_RADIUS = 64;

    private SkyblockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it gates every branch. The radius
        // argument is parsed in the range 0 to MAX_RADIUS, so 65 is rejected before pregen runs,
        // and 0 asks for just the caller's own chunk.
        dispatcher.register(Commands.literal(ArcadiaSkyblock.MOD_ID)
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("pregen")
                        .then(Commands.literal("cancel").executes(ctx -> cancel(ctx.getSource())))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, MAX_RADIUS))
                                .executes(ctx -> pregen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))
                .then(Commands.literal("showcase")
                        .then(Commands.argument("structure", ResourceLocationArgument.id())
                                .executes(ctx -> Showcase.run(ctx.getSource(), ResourceLocationArgument.getId(ctx, "structure")))))
                .then(Commands.literal("stats").executes(ctx -> stats(ctx.getSource()))));
    }

    /**
     * The square holds (2r+1)² chunks, and that count is also the result: radius 2 gives 25,
     * radius 64 gives 16641.
     */
    private static int pregen(CommandSourceStack source, int radius) {
        ChunkPos center = Pregen.chunkOf(source);
        var chunks = Pregen.square(center, radius);
        // Pregen.start copies the list and changes nothing when it refuses.
        if (!Pregen.start(source, source.getLevel(), chunks)) {
            source.sendFailure(Component.literal("A pregen is already running, cancel it first"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(String.format("Pregen of %d chunks around chunk %s in %s started",
                chunks.size(), center, source.getLevel().dimension().location())), true);
        return chunks.size();
    }

    private static int cancel(CommandSourceStack source) {
        if (!Pregen.cancel()) {
            source.sendFailure(Component.literal("No pregen is running"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Pregen cancelled"), true);
        return 1;
    }

    /**
     * Nanosecond totals are divided down to whole milliseconds, truncating. The three lines go
     * only to the caller and are not broadcast to other operators.
     */
    private static int stats(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(String.format("Shell placer: %d chunks in %d ms, %d builds in %d ms",
                ShellPlacer.chunkCount(), ShellPlacer.totalNanos() / 1_000_000L,
                ShellPlacer.buildCount(), ShellPlacer.buildNanos() / 1_000_000L)), false);
        source.sendSuccess(() -> Component.literal(String.format("Shell cache: %d shells, %d columns, %d bytes",
                ShellCache.size(), ShellCache.columns(), ShellCache.bytes())), false);
        source.sendSuccess(() -> Component.literal(String.format("Loaded %d island profiles and settings for %d dimensions",
                SkyblockData.profiles().size(), SkyblockData.dimensions().size())), false);
        return 1;
    }
}
