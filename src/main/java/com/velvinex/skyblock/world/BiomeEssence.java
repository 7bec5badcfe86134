package com.velvinex.skyblock.world;

import com.velvinex.skyblock.ArcadiaSkyblock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Biome essences: items like {@code arcadia:biome_essence_badlands} that set the
 * biome of the chunk the player stands in. One right-click rewrites that chunk and
 * resends its biomes to clients; the item has a short cooldown and is not consumed
 * in creative mode.
 *
 * Guards: the overworld only, and the chunk must be claimed with FTB Chunks by the
 * player's own team (without FTB Chunks or FTB Teams the essences always refuse).
 */
final class BiomeEssence {

    /**
     * Items qualify only in the arcadia namespace with this path prefix; the rest of the path is
     * used as a vanilla biome path, so biome_essence_badlands maps to minecraft:badlands.
     */
    private static final String PREFIX = "biome_essence_";

    private static final int COOLDOWN_TICKS = 20;

    private BiomeEssence() {}

    static void onRightClick(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItemStack();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!itemId.getNamespace().equals("arcadia")
                || !itemId.getPath().startsWith(PREFIX)) return;
        String biomeName = itemId.getPath().substring(PREFIX.length());
        // The cooldown is set before any guard runs, so a refused or failed use still blocks the
        // item for COOLDOWN_TICKS (20 ticks).
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return;
        player.getCooldowns().addCooldown(stack.getItem(), COOLDOWN_TICKS);

        ServerLevel level = player.serverLevel();

        // The biome is looked up before the guards but only checked after them, so a player
        // outside the overworld or an owned claim is told that first, not that the biome is
        // unknown.
        ResourceKey<Biome> biomeKey = ResourceKey.create(
                Registries.BIOME, ResourceLocation.withDefaultNamespace(biomeName));
        Optional<Holder.Reference<Biome>> biome =
                level.registryAccess().registryOrThrow(Registries.BIOME).getHolder(biomeKey);
        // The name always uses the minecraft translation namespace, matching the default namespace
        // used for the key.
        Component name = Component.translatable("biome.minecraft." + biomeName);

        if (level.dimension() != Level.OVERWORLD) {
            tell(player, "arcadia.biome_essence.not_overworld", ChatFormatting.RED);
            return;
        }
        BlockPos pos = player.blockPosition();
        if (!Claims.teamOwns(player, level, pos)) {
            // Another team's claim gets the same answer as unclaimed land
            tell(player, "arcadia.biome_essence.not_claimed", ChatFormatting.RED);
            return;
        }

        if (biome.isEmpty()) {
            tell(player, "arcadia.biome_essence.failed", ChatFormatting.RED);
            ArcadiaSkyblock.LOGGER.warn("Biome essence {} names an unknown biome", itemId);
            return;
        }
        // Only the chunk's own biome cell at the player's block is compared (the level's lookup is
        // fuzzy and may read a neighbouring chunk); other cells of the chunk may still differ, and
        // the item is not used up here.
        if (level.getChunkAt(pos).getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ())).is(biomeKey)) {
            player.sendSystemMessage(Component.translatable(
                    "arcadia.biome_essence.already", name).withStyle(ChatFormatting.YELLOW));
            return;
        }

        LevelChunk chunk = level.getChunkAt(pos);
        Holder<Biome> target = biome.get();
        // Every cell of the chunk, at all heights, gets the target biome; the sampler is required
        // by the call but the resolver ignores it.
        chunk.fillBiomesFromNoise((x, y, z, cache) -> target,
                level.getChunkSource().randomState().sampler());
        // Marks the chunk dirty so the new biomes are written to disk when the chunk is saved.
        chunk.setUnsaved(true);
        // Clients keep their own copy of chunk biomes, so they are resent explicitly.
        level.getChunkSource().chunkMap.resendBiomesForChunks(List.of(chunk));
        if (!chunk.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ())).is(biomeKey)) {
            // The write did not stick: do not consume the essence
            tell(player, "arcadia.biome_essence.failed", ChatFormatting.RED);
            ArcadiaSkyblock.LOGGER.warn("Biome change did not apply at chunk {} ({})",
                    chunk.getPos(), biomeKey.location());
            return;
        }

        // The essence is used up only after the change is confirmed, and never in creative mode.
        if (!player.isCreative()) stack.shrink(1);
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 1f);
        // Particles are centred on the chunk: the minimum block coordinate plus 8 is the middle of
        // a 16-block chunk.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                chunk.getPos().getMinBlockX() + 8, player.getY(), chunk.getPos().getMinBlockZ() + 8,
                40, 4d, 1d, 4d, 0d);
        player.sendSystemMessage(Component.translatable(
                "arcadia.biome_essence.changed", name).withStyle(ChatFormatting.GREEN));
        ArcadiaSkyblock.LOGGER.info("Chunk {} set to {} by {}",
                chunk.getPos(), biomeKey.location(), player.getGameProfile().getName());
    }

    private static void tell(ServerPlayer player, String key, ChatFormatting color) {
        player.sendSystemMessage(Component.translatable(key).withStyle(color));
    }

    /**
     * FTB Chunks and FTB Teams reached by reflection, so the mod runs without them.
     * A chunk counts as owned when its claiming team has the same id as the
     * player's team.
     */
    static final class Claims {

        /**
         * Set only when a class is missing, so later calls skip reflection; other errors are
         * retried on every use.
         */
        private static volatile boolean failed;

        private Claims() {}

        static boolean teamOwns(ServerPlayer player, ServerLevel level, BlockPos pos) {
            // Any failure below answers false, so essences refuse rather than act on unknown
            // ownership.
            if (failed) return false;
            try {
                Object api = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI")
                        .getMethod("api").invoke(null);
                // Before the claim manager is loaded no chunk can be proven owned.
                if (!(boolean) call(api, "isManagerLoaded")) return false;
                Object manager = call(api, "getManager");
                Class<?> chunkDimPos = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");
                Object chunkDimPosObj = null;
                // Pick the (Level, BlockPos) constructor by parameter types
                for (Constructor<?> ctor : chunkDimPos.getConstructors()) {
                    Class<?>[] p = ctor.getParameterTypes();
                    // Matched by instance checks instead of exact types, so a constructor taking
                    // supertypes of ServerLevel and BlockPos also fits.
                    if (p.length == 2 && p[0].isInstance(level) && p[1].isInstance(pos)) {
                        chunkDimPosObj = ctor.newInstance(level, pos);
                        break;
                    }
                }
                if (chunkDimPosObj == null) throw new NoSuchMethodException("ChunkDimPos(Level, BlockPos)");
                Object claimed = call(manager, "getChunk", chunkDimPosObj);
                // A null chunk means unclaimed land.
                if (claimed == null) return false;
                Object teamId = call(call(call(claimed, "getTeamData"), "getTeam"), "getId");
                Object teamsApi = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI")
                        .getMethod("api").invoke(null);
                var own = (Optional<?>) call(
                        call(teamsApi, "getManager"), "getTeamForPlayer", player);
                // A player without a team never owns a chunk.
                return own.isPresent() && teamId.equals(call(own.get(), "getId"));
            } catch (ClassNotFoundException e) {
                failed = true;
                ArcadiaSkyblock.LOGGER.warn("FTB Chunks or FTB Teams missing: biome essences need a claimed chunk and will refuse");
                return false;
            } catch (ReflectiveOperationException | RuntimeException e) {
                ArcadiaSkyblock.LOGGER.error("FTB Chunks claim check failed", e);
                return false;
            }
        }

        /** Methods are only invoked through public types: the instance may live in a non-public class. */
        private static Object call(Object o, String name, Object... args)
                throws ReflectiveOperationException {
            // Breadth-first walk over the class, its superclasses and interfaces until a public
            // type declares a matching method; interfaces reached twice are scanned again, which
            // is harmless.
            Deque<Class<?>> queue = new ArrayDeque<>();
            queue.add(o.getClass());
            while (!queue.isEmpty()) {
                Class<?> k = queue.poll();
                if (Modifier.isPublic(k.getModifiers())) {
                    for (Method m : k.getMethods()) {
                        if (m.getName().equals(name) && m.getParameterCount() == args.length
                                && Modifier.isPublic(m.getDeclaringClass().getModifiers())
                                && accepts(m, args)) {
                            return m.invoke(o, args);
                        }
                    }
                }
                if (k.getSuperclass() != null) queue.add(k.getSuperclass());
                queue.addAll(List.of(k.getInterfaces()));
            }
            // Reached when no public type along the hierarchy offers a matching method.
            throw new NoSuchMethodException(o.getClass().getName() + "." + name);
        }

        /** Overloads with the same arity are told apart by the argument types. */
        private static boolean accepts(Method m, Object[] args) {
            Class<?>[] wants = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                // A null argument matches any parameter type, so with nulls the first overload
                // found wins.
                if (args[i] != null && !wants[i].isInstance(args[i])) return false;
            }
            return true;
        }
    }
}
