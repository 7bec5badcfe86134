/*
 * Resolves the arcadia_spawn getters once into a cached Methods holder, then answers each find
 * call by comparing the position against the stored spawn first and the lobby locations second,
 * returning the first match. The static methods and broken fields are shared by every call and are
 * not guarded by any lock. Once broken is set, methods() returns null for all later calls, even if
 * a holder was already built.
 */
package com.velvinex.skyblock.compat;

import com.velvinex.skyblock.ArcadiaSkyblock;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Reads the spawn rotations out of the arcadia_spawn data without compiling
 * against it, for the stored spawn and the lobby locations. On any failure a
 * warning is logged and null is returned from then on, callers then keep the
 * player's rotation.
 */
public final class SpawnRotation {

	private static final String SPAWN_DATA = "com.velvinex.spawn.world.SpawnData";
	private static final String LOBBY_MANAGER = "com.velvinex.spawn.lobby.LobbyManager";
	private static final String LOBBY_LOCATION = "com.velvinex.spawn.lobby.LobbyLocation";

	// Tolerance when matching a configured position.
	private static final double EPSILON = 0.01D;

	/**
	 * Filled lazily by methods(); stays null until the first find call reaches it.
	 */
	private static Methods methods;
	/**
	 * Set by either failure path and never cleared, so lookups stay disabled for the rest of the
	 * run.
	 */
	private static boolean broken;

	private SpawnRotation() {
	}

	/**
	 * @return the rotation configured at the given position as `{yaw, pitch}`,
	 * or null when no configured location sits there or anything failed.
	 */
	public static float[] find(ServerLevel level, double x, double y, double z) {
		Methods m = methods();
		if (m == null) {
			return null;
		}
		ResourceKey<Level> dimension = level.dimension();
		try {
			Object spawn = m.spawnGet.invoke(null);
			// The stored spawn is tested before any lobby location, so a lobby at the same spot is
			// never reached; its dimension is compared as a string, while lobby dimensions below
			// are compared as keys.
			if (spawn != null && (Boolean) m.spawnIsSet.invoke(spawn)
					&& dimension.location().toString().equals(m.spawnDimension.invoke(spawn))
					&& near((Double) m.spawnX.invoke(spawn), (Double) m.spawnY.invoke(spawn), (Double) m.spawnZ.invoke(spawn), x, y, z)) {
				return new float[]{(Float) m.spawnYaw.invoke(spawn), (Float) m.spawnPitch.invoke(spawn)};
			}
			// Lobby locations are scanned in list order and the first one within tolerance wins.
			for (Object loc : (List<?>) m.locations.invoke(null)) {
				if (dimension.equals(m.locDimension.invoke(loc))
						&& near((Double) m.locX.invoke(loc), (Double) m.locY.invoke(loc), (Double) m.locZ.invoke(loc), x, y, z)) {
					return new float[]{(Float) m.locYaw.invoke(loc), (Float) m.locPitch.invoke(loc)};
				}
			}
			return null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A failure while invoking also disables later lookups, not only a failure while
			// building the holder.
			broken = true;
			ArcadiaSkyblock.LOGGER.warn("Could not read the Arcadia Spawn rotations, teleports keep the player's rotation", e);
			return null;
		}
	}

	private static boolean near(double ax, double ay, double az, double bx, double by, double bz) {
		// Each axis must differ by strictly less than EPSILON, e.g. x 10.0 against 10.005 matches,
		// against 10.02 does not.
		return Math.abs(ax - bx) < EPSILON && Math.abs(ay - by) < EPSILON && Math.abs(az - bz) < EPSILON;
	}

	private static Methods methods() {
		if (methods == null && !broken) {
			try {
				methods = new Methods();
			} catch (ReflectiveOperationException | RuntimeException e) {
				broken = true;
				ArcadiaSkyblock.LOGGER.warn("Arcadia Spawn rotations not available, teleports keep the player's rotation", e);
			}
		}
		// Testing broken rather than methods means a failure inside find also hides a fully built
		// holder.
		return broken ? null : methods;
	}

	private static final class Methods {
		final Method spawnGet;
		final Method spawnIsSet;
		final Method spawnDimension;
		final Method spawnX, spawnY, spawnZ, spawnYaw, spawnPitch;
		final Method locations;
		final Method locDimension;
		final Method locX, locY, locZ, locYaw, locPitch;

		/**
		 * Any missing class or method throws here, so a holder only exists when all fifteen
		 * lookups succeeded.
		 */
		Methods() throws ReflectiveOperationException {
			Class<?> data = Class.forName(SPAWN_DATA);
			spawnGet = data.getMethod("get");
			spawnIsSet = data.getMethod("isSet");
			spawnDimension = data.getMethod("getDimensionId");
			spawnX = data.getMethod("getX");
			spawnY = data.getMethod("getY");
			spawnZ = data.getMethod("getZ");
			spawnYaw = data.getMethod("getYaw");
			spawnPitch = data.getMethod("getPitch");
			locations = Class.forName(LOBBY_MANAGER).getMethod("getLocations");

			Class<?> loc = Class.forName(LOBBY_LOCATION);
			locDimension = loc.getMethod("dimension");
			locX = loc.getMethod("x");
			locY = loc.getMethod("y");
			locZ = loc.getMethod("z");
			locYaw = loc.getMethod("yaw");
			locPitch = loc.getMethod("pitch");
		}
	}
}
