package com.velvinex.skyblock.compat;

import com.velvinex.skyblock.ArcadiaSkyblock;

import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Points the arcadia_spawn spawn point at the SkyblockBuilder spawn.
 * <p>
 * On a start in a skyblock world where the stored spawn is still unset, the
 * current builder spawn is copied over. A stored spawn that is already set is
 * left alone. The state is read with reflection so the mod keeps loading
 * without arcadia_spawn.
 */
public final class SanctuarySpawn {

	/**
	 * Both mods are looked up by class name at runtime, so a renamed class or method in either one
	 * ends up as a logged warning rather than a load failure.
	 */
	private static final String SPAWN_DATA = "com.velvinex.spawn.world.SpawnData";
	private static final String SKYBLOCK_DATA = "de.melanx.skyblockbuilder.data.SkyblockSavedData";
	private static final String SKYBLOCK_WORLD = "de.melanx.skyblockbuilder.util.WorldUtil";

	private SanctuarySpawn() {
	}

	public static void register(IEventBus bus) {
		ModList mods = ModList.get();
		// Without SkyblockBuilder neither listener is registered, so nothing in this class runs.
		if (!mods.isLoaded("skyblockbuilder")) {
			return;
		}
		// Without arcadia_spawn there is no stored spawn to set.
		if (mods.isLoaded("arcadia_spawn")) {
			// LOWEST runs this after the listeners of this event at every higher priority.
			bus.addListener(EventPriority.LOWEST, false, ServerStartedEvent.class, SanctuarySpawn::onServerStarted);
			bus.addListener(EventPriority.HIGHEST, false, PlayerEvent.PlayerRespawnEvent.class, SanctuarySpawn::onRespawn);
		}
	}

	/**
	 * When the stored spawn is unset, it is copied over from the SkyblockBuilder
	 * spawn team, or from the level's shared spawn when that team has no spawn
	 * point. A stored spawn that is already set is kept.
	 */
	private static void onServerStarted(ServerStartedEvent event) {
		MinecraftServer server = event.getServer();
		try {
			ServerLevel overworld = server.overworld();
			if (!isSkyblock(overworld)) {
				// Only skyblock worlds get their spawn copied.
				return;
			}
			Class<?> spawnDataClass = Class.forName(SPAWN_DATA);
			Object spawnData = spawnDataClass.getMethod("get", ServerLevel.class).invoke(null, overworld);
			// Returning here keeps a spawn that was set by hand, or set by an earlier start, from
			// being overwritten on each start.
			if ((Boolean) spawnDataClass.getMethod("isSet").invoke(spawnData)) {
				ArcadiaSkyblock.LOGGER.info("Arcadia Spawn keeps its stored spawn in {}", spawnDataClass.getMethod("getDimensionId").invoke(spawnData));
				return;
			}

			Object data = Class.forName(SKYBLOCK_DATA).getMethod("get", Level.class).invoke(null, overworld);
			Object spawnTeam = data.getClass().getMethod("getSpawn").invoke(data);
			Object spawn = pickSpawn(spawnTeam);
			// The position comes from the spawn team, but the dimension always comes from
			// SkyblockBuilder's configured level, which need not be the overworld.
			ServerLevel level = configuredLevel(server);

			double x;
			double y;
			double z;
			float yaw;
			if (spawn != null) {
				BlockPos pos = spawnPos(spawn);
				// This centres the spawn on the block. For example, block x 10 gives 10.5 and
				// block x -3 gives -2.5, while y stays on the block's floor.
				x = pos.getX() + 0.5;
				y = pos.getY();
				z = pos.getZ() + 0.5;
				yaw = spawnYaw(spawn);
			} else {
				// No spawn point on the spawn team, fall back to the shared spawn.
				BlockPos pos = level.getSharedSpawnPos();
				x = pos.getX() + 0.5;
				y = pos.getY();
				z = pos.getZ() + 0.5;
				yaw = level.getSharedSpawnAngle();
			}

			String dimension = level.dimension().location().toString();
			// The pitch is always stored as 0, so the player looks level.
			spawnDataClass.getMethod("setSpawn", double.class, double.class, double.class, float.class, float.class, String.class).invoke(spawnData, x, y, z, yaw, 0F, dimension);
			ArcadiaSkyblock.LOGGER.info("Arcadia Spawn set to the Sanctuary at {} {} {} (yaw {}) in {}", x, y, z, yaw, dimension);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Nothing is stored on failure, so isSet stays false and the next server start tries
			// again.
			ArcadiaSkyblock.LOGGER.warn("Could not set the Arcadia Spawn point to the Sanctuary", e);
		}
	}

	/**
	 * Keeps players without a respawn position at their island's spawn point.
	 * Runs at HIGHEST priority so later handlers can still override this.
	 */
	private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Players returning from the End keep the vanilla handling.
		if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// A bed, an anchor or an earlier call to this method wins. Once the respawn position below
		// is set, later respawns stop here.
		if (player.getRespawnPosition() != null) {
			// A respawn position is already set.
			return;
		}
		try {
			if (!isSkyblock(player.serverLevel())) {
				return;
			}
			Object data = Class.forName(SKYBLOCK_DATA).getMethod("get", Level.class).invoke(null, player.serverLevel());
			Object team = data.getClass().getMethod("getTeamFromPlayer", Player.class).invoke(data, player);
			// Players without a team are skipped, and so are members of a team that reports itself
			// as the spawn team.
			if (team == null || (Boolean) team.getClass().getMethod("isSpawn").invoke(team)) {
				return;
			}
			Object spawn = pickSpawn(team);
			if (spawn == null) {
				return;
			}
			ServerLevel level = configuredLevel(player.server);
			// Forced is true, so no bed or anchor is needed at the position. The last argument
			// turns off the chat message.
			player.setRespawnPosition(level.dimension(), spawnPos(spawn), spawnYaw(spawn), true, false);
		} catch (ReflectiveOperationException | RuntimeException e) {
			ArcadiaSkyblock.LOGGER.warn("Could not keep the island respawn point of {}", player.getName().getString(), e);
		}
	}

	private static boolean isSkyblock(Level level) throws ReflectiveOperationException {
		return (Boolean) Class.forName(SKYBLOCK_WORLD).getMethod("isSkyblock", Level.class).invoke(null, level);
	}

	/**
	 * The level SkyblockBuilder is configured to use.
	 */
	private static ServerLevel configuredLevel(MinecraftServer server) throws ReflectiveOperationException {
		return (ServerLevel) Class.forName(SKYBLOCK_WORLD).getMethod("getConfiguredLevel", MinecraftServer.class).invoke(null, server);
	}

	/**
	 * Prefers a SOUTH facing spawn, otherwise the one with the lowest x, then
	 * the lowest z.
	 */
	private static Object pickSpawn(Object team) throws ReflectiveOperationException {
		// An empty collection gives null. If several spawns face SOUTH, the first one in iteration
		// order wins.
		Collection<?> spawns = (Collection<?>) team.getClass().getMethod("getPossibleSpawns").invoke(team);
		Object pick = null;
		for (Object spawn : spawns) {
			// The direction is compared by its string form, so this works without compiling
			// against its type.
			if ("SOUTH".equals(String.valueOf(spawn.getClass().getMethod("direction").invoke(spawn)))) {
				return spawn;
			}
			// isBefore is strict, so on equal x and z the earlier spawn is kept.
			if (pick == null || isBefore(spawnPos(spawn), spawnPos(pick))) {
				pick = spawn;
			}
		}
		return pick;
	}

	private static boolean isBefore(BlockPos first, BlockPos second) {
		// For example, (2, 5) comes before (3, -9), and (2, 5) comes before (2, 7).
		return first.getX() != second.getX() ? first.getX() < second.getX() : first.getZ() < second.getZ();
	}

	private static BlockPos spawnPos(Object spawn) throws ReflectiveOperationException {
		return (BlockPos) spawn.getClass().getMethod("pos").invoke(spawn);
	}

	private static float spawnYaw(Object spawn) throws ReflectiveOperationException {
		Object direction = spawn.getClass().getMethod("direction").invoke(spawn);
		Method yRot = direction.getClass().getMethod("getYRot");
		// The result is read as a Number, so either a float or a double return type works.
		return ((Number) yRot.invoke(direction)).floatValue();
	}
}
