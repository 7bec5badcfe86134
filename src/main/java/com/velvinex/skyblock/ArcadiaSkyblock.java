/*
 * Wires the mod into NeoForge when it is constructed: one structure placement type is registered
 * on the mod bus, and handlers are subscribed on the game bus. The registry snapshot kept by
 * SkyblockData follows the server lifecycle. It is set when reload listeners are gathered and
 * again just before the server starts. Once the server stops, it is cleared along with the shell
 * cache. Each reload adds three data-pack loaders, but only after the registries have been stored.
 */
package com.velvinex.skyblock;

import com.velvinex.skyblock.compat.SanctuarySpawn;
import com.velvinex.skyblock.placement.SpacedGridPlacement;
import com.velvinex.skyblock.shell.ShellCache;
import com.velvinex.skyblock.world.WorldEvents;
import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * Mod entry point: registers the spaced-grid placement type and the data-pack reload listeners
 * for {@code data/<ns>/island_profiles/}, {@code data/<ns>/skyblock_dimensions/}, and
 * {@code data/<ns>/island_styles/}.
 */
@Mod(ArcadiaSkyblock.MOD_ID)
public final class ArcadiaSkyblock {

    public static final String MOD_ID = "arcadia_skyblock";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, MOD_ID);

    /**
     * The outer lambda is the supplier given to the register, and the inner one implements the
     * placement type by returning the codec; the entry's id becomes arcadia_skyblock:spaced_grid.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SpacedGridPlacement>> SPACED_GRID =
            PLACEMENTS.register("spaced_grid", () -> () -> SpacedGridPlacement.CODEC);

    public ArcadiaSkyblock(IEventBus modBus) {
        // Deferred entries are only created once the register is attached to the mod bus; without
        // this, SPACED_GRID would never resolve.
        PLACEMENTS.register(modBus);

        NeoForge.EVENT_BUS.addListener(ArcadiaSkyblock::onReloadListeners);
        NeoForge.EVENT_BUS.addListener(ArcadiaSkyblock::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(ArcadiaSkyblock::onServerStopped);
        WorldEvents.register(NeoForge.EVENT_BUS);
        SanctuarySpawn.register(NeoForge.EVENT_BUS);
    }

    private static void onReloadListeners(AddReloadListenerEvent event) {
        // Cache the live registries up front, before the loaders run.
        SkyblockData.setRegistries(event.getRegistryAccess());
        event.addListener(SkyblockData.profileLoader());
        event.addListener(SkyblockData.styleLoader());
        event.addListener(SkyblockData.dimensionLoader());
    }

    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Setting the registries also empties the per-structure reach and level caches, so nothing
        // computed against an earlier registry snapshot survives.
        SkyblockData.setRegistries(event.getServer().registryAccess());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // With the registries null, reach returns 0 and level returns false until the next server
        // start or reload sets them again.
        SkyblockData.setRegistries(null);
        ShellCache.clear();
    }
}
