package com.velvinex.skyblock.world;

import com.velvinex.skyblock.ArcadiaSkyblock;
import com.velvinex.skyblock.SkyblockData;
import com.velvinex.skyblock.shell.ArrivalIsland;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Builds an arrival island around a portal that a player (or a tagged test entity) arrives at in
 * a dimension whose settings enable {@code arrival}, and places the configured sign on it.
 */
final class VoidArrival {

	private VoidArrival() {
	}

	/** Entities with this tag are treated as arriving players and have their results logged. */
	static final String TEST_TAG = "arcadia_arrival_test";

	/**
	 * The entity, the dimension it joined, and the tick count at which it is due.
	 */
	private record Job(Entity entity, ResourceKey<Level> dimension, long at) {
	}

	/** Ticks to wait after an entity joins before the arrival check runs. */
	private static final int DELAY_TICKS = 5;

	private static final List<Job> PENDING = new ArrayList<>();
	/**
	 * Counts server ticks since class load; clear() empties the queue but never resets this.
	 */
	private static long ticks;

	/**
	 * Queues a check for a player or tagged entity joining server-side where arrival is enabled.
	 * Each join queues its own job, so repeated joins give repeated checks.
	 */
	static void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide() || !WorldEvents.countsAsArrival(event.getEntity())) {
			return;
		}
		ResourceKey<Level> dim = event.getLevel().dimension();
		DimensionSettings settings = SkyblockData.dimension(dim);
		if (settings == null || settings.arrival().isEmpty() || !settings.arrival().get().enabled()) {
			return;
		}
		// Joining at tick 100 makes the job due on the first tick where ticks reaches 105.
		PENDING.add(new Job(event.getEntity(), dim, ticks + DELAY_TICKS));
	}

	static void clear() {
		PENDING.clear();
	}

	static void onTick(ServerTickEvent.Post event) {
		ticks++;
		if (PENDING.isEmpty()) {
			return;
		}
		// Due jobs are taken out first and run afterwards, so a job queued while arrive runs never
		// touches this iteration and waits for a later tick.
		Iterator<Job> it = PENDING.iterator();
		List<Job> due = new ArrayList<>();
		while (it.hasNext()) {
			Job job = it.next();
			if (ticks >= job.at()) {
				due.add(job);
				it.remove();
			}
		}
		for (Job job : due) {
			Entity entity = job.entity();
			// Skips entities that were removed or changed dimension while waiting.
			if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)
				|| level.dimension() != job.dimension()) {
				continue;
			}
			// Settings are looked up again when the job runs, not taken from the join.
			DimensionSettings settings = SkyblockData.dimension(job.dimension());
			if (settings == null || settings.arrival().isEmpty()) {
				continue;
			}
			// One failing check is logged and the remaining due jobs still run.
			try {
				arrive(level, entity, settings.arrival().get());
			} catch (RuntimeException ex) {
				ArcadiaSkyblock.LOGGER.error("Void arrival check failed in {}", job.dimension().location(), ex);
			}
		}
	}

	private static void arrive(ServerLevel level, Entity entity, DimensionSettings.Arrival arrival) {
		// Unknown ids and air are dropped, so air is never taken for a portal; with none left
		// nothing is done.
		Set<Block> portals = new HashSet<>();
		for (ResourceLocation id : arrival.portalBlocks()) {
			BuiltInRegistries.BLOCK.getOptional(id).filter(b -> b != Blocks.AIR).ifPresent(portals::add);
		}
		if (portals.isEmpty()) {
			return;
		}
		BlockPos p = findPortal(level, portals, entity.blockPosition());
		if (p == null) {
			note(entity, "no portal next to the arrival point");
			return;
		}
		// island top relative to the portal block
		int top = p.getY() + arrival.topOffset();
		// a portal at or above the floor line that already has enough ground around it needs no island
		if (p.getY() >= arrival.floorY() && groundShare(level, p.getX(), top, p.getZ()) > arrival.groundShare()) {
			note(entity, "portal " + p.toShortString() + " on ground");
			return;
		}
		ArrivalIsland island = new ArrivalIsland(arrival);
		// Below the floor but without relocate_y, the island is built at the portal's own height.
		if (p.getY() < arrival.floorY() && arrival.relocateY().isPresent()) {
			// Read before the clearing loop replaces it with air.
			BlockState portal = level.getBlockState(p);
			int ny = arrival.relocateY().get();
			// clear the old portal and the blocks around it
			for (int dx = -1; dx <= 2; dx++) {
				for (int dz = -1; dz <= 2; dz++) {
					for (int dy = -1; dy <= 1; dy++) {
						level.setBlock(p.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}
			}
			// Built before the dirt and portal so those two layers overwrite the island there.
			island.build(level, p.getX(), ny, p.getZ());
			// a dirt floor under the portal, then the portal blocks at the new height
			for (int dx = 0; dx <= 1; dx++) {
				for (int dz = 0; dz <= 1; dz++) {
					level.setBlock(new BlockPos(p.getX() + dx, ny - 1, p.getZ() + dz), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
					level.setBlock(new BlockPos(p.getX() + dx, ny, p.getZ() + dz), portal, Block.UPDATE_CLIENTS);
				}
			}
			// Places the entity at the centre of the block two west of the portal, one above the
			// new island top.
			entity.teleportTo(p.getX() - 1.5, ny + 1, p.getZ() + 0.5);
			// Keeps the sign above the relocated island.
			top = ny;
			ArcadiaSkyblock.LOGGER.info("Portal in {} moved from the bottom of the dimension to {} {} {}",
				level.dimension().location(), p.getX(), ny, p.getZ());
		} else {
			island.build(level, p.getX(), top, p.getZ());
			ArcadiaSkyblock.LOGGER.info("Arrival island built in {} at {} {} {}",
				level.dimension().location(), p.getX(), top, p.getZ());
		}
		// With the default offsets and an island top at 64, the sign goes two blocks west and
		// north of p at y 65.
		sign(level, p.offset(arrival.signDx(), 0, arrival.signDz()).atY(top + 1), arrival.sign());
	}

	/** The lowest portal block within three blocks of the arrival point, ties broken by x, then z. */
	private static BlockPos findPortal(ServerLevel level, Set<Block> portals, BlockPos at) {
		BlockPos best = null;
		BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
		for (int dy = -3; dy <= 3; dy++) {
			for (int dx = -3; dx <= 3; dx++) {
				for (int dz = -3; dz <= 3; dz++) {
					mut.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
					// Unloaded positions are never read or chosen.
					if (!level.isLoaded(mut) || !portals.contains(level.getBlockState(mut).getBlock())) {
						continue;
					}
					if (best == null || mut.getY() < best.getY()
						|| (mut.getY() == best.getY() && (mut.getX() < best.getX() || (mut.getX() == best.getX() && mut.getZ() < best.getZ())))) {
						// The mutable position is reused, so a copy is kept.
						best = mut.immutable();
					}
				}
			}
		}
		return best;
	}

	/** Share of non-air blocks in the ring 3 to 6 blocks around the column, at height y. */
	private static double groundShare(ServerLevel level, int cx, int y, int cz) {
		int solid = 0;
		int total = 0;
		BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
		for (int dx = -6; dx <= 6; dx++) {
			for (int dz = -6; dz <= 6; dz++) {
				// Skips the 5x5 centre, leaving 169 - 25 = 144 cells; total is never zero.
				if (Math.max(Math.abs(dx), Math.abs(dz)) < 3) {
					continue;
				}
				total++;
				mut.set(cx + dx, y, cz + dz);
				// Unloaded cells count as air.
				if (level.isLoaded(mut) && !level.getBlockState(mut).isAir()) {
					solid++;
				}
			}
		}
		return (double) solid / total;
	}

	/** Places an oak sign with up to four lines, only where there is air. */
	private static void sign(ServerLevel level, BlockPos pos, List<String> lines) {
		if (lines.isEmpty() || !level.getBlockState(pos).isAir()) {
			return;
		}
		level.setBlock(pos, Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION, 8), Block.UPDATE_ALL);
		if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
			SignText text = new SignText();
			// Lines past the fourth are ignored.
			for (int i = 0; i < Math.min(4, lines.size()); i++) {
				text = text.setMessage(i, Component.literal(lines.get(i)));
			}
			sign.setText(text, true);
			sign.setChanged();
			// Sends the new text to clients.
			level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), Block.UPDATE_ALL);
		}
	}

	/** Logs a result only for entities carrying the test tag. */
	private static void note(Entity entity, String text) {
		if (entity.getTags().contains(TEST_TAG)) {
			ArcadiaSkyblock.LOGGER.info("Void arrival test at {}: {}", entity.blockPosition().toShortString(), text);
		}
	}
}
