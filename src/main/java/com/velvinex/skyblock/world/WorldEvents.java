/*
 * Wires the world-side handlers onto a NeoForge event bus, so none of them runs until register has
 * been called. For void arrival, entities are queued when they join a level and checked on later
 * server ticks. Because that queue and the pregeneration and showcase jobs live in static state,
 * they are cleared or cancelled when the server stops. Placing a sculk shrieker is also adjusted
 * here, and the skyblock commands are added when the command dispatcher is built.
 */
package com.velvinex.skyblock.world;

import com.velvinex.skyblock.command.Pregen;
import com.velvinex.skyblock.command.Showcase;
import com.velvinex.skyblock.command.SkyblockCommand;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers the world-side event listeners: block placement, biome essence use, void arrival,
 * commands, pregeneration ticks and cleanup when the server stops.
 */
public final class WorldEvents {

	private WorldEvents() {
	}

	public static void register(IEventBus bus) {
		bus.addListener(WorldEvents::onBlockPlaced);
		// These overloads take the event class explicitly; false means handlers skip events that
		// are already cancelled.
		bus.addListener(EventPriority.NORMAL, false, PlayerInteractEvent.RightClickItem.class, BiomeEssence::onRightClick);
		// LOW priority lets normal-priority join listeners run first, including any that cancel
		// the join, since cancelled events are not delivered here.
		bus.addListener(EventPriority.LOW, false, EntityJoinLevelEvent.class, VoidArrival::onJoin);
		// The Post tick advances VoidArrival's tick counter, so jobs queued by onJoin come due
		// DELAY_TICKS server ticks later.
		bus.addListener(ServerTickEvent.Post.class, VoidArrival::onTick);
		bus.addListener(ServerTickEvent.Pre.class, Pregen::onTickPre);
		bus.addListener(ServerTickEvent.Post.class, Pregen::onTickPost);
		bus.addListener(ServerStoppedEvent.class, WorldEvents::onServerStopped);
		bus.addListener(RegisterCommandsEvent.class, e -> SkyblockCommand.register(e.getDispatcher()));
	}

	/**
	 * Static state outlives a stopped server in the same process, so pending arrival jobs and
	 * their entity references are dropped here.
	 */
	private static void onServerStopped(ServerStoppedEvent event) {
		VoidArrival.clear();
		Pregen.cancel();
		Showcase.cancel();
	}

	// a placed sculk shrieker that cannot summon is switched to summoning
	private static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
		BlockState state = event.getPlacedBlock();
		// The state checks come first, so non-shriekers and shriekers that can already summon
		// return before anything else runs.
		if (!state.is(Blocks.SCULK_SHRIEKER) || state.getValue(SculkShriekerBlock.CAN_SUMMON)) {
			return;
		}
		if (event.getLevel().isClientSide()) {
			return;
		}
		// SHRIEKING is reset to false, and UPDATE_ALL notifies neighbours and sends the new state
		// to clients.
		event.getLevel().setBlock(event.getPos(),
			state.setValue(SculkShriekerBlock.CAN_SUMMON, true).setValue(SculkShriekerBlock.SHRIEKING, false),
			Block.UPDATE_ALL);
	}

	/** Players count as arrivals; a tagged entity stands in for one in tests. */
	static boolean countsAsArrival(Entity entity) {
		return entity instanceof Player || entity.getTags().contains(VoidArrival.TEST_TAG);
	}
}
