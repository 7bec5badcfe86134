// Stand-in for NeoForge's NeoForge class: holds the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.WorldState;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        // The stand-in mods' shared state follows the running server.
        EVENT_BUS.addListener(EventPriority.HIGHEST, ServerAboutToStartEvent.class, e -> WorldState.setServer(e.getServer()));
        EVENT_BUS.addListener(EventPriority.LOWEST, ServerStoppedEvent.class, e -> WorldState.setServer(null));
    }

    private NeoForge() {
    }
}
