// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns counted in server ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> until = new HashMap<>();
    private int tick;

    public boolean isOnCooldown(Item item) {
        return until.getOrDefault(item, 0) > tick;
    }

    public void addCooldown(Item item, int ticks) {
        until.put(item, tick + ticks);
    }

    /** One server tick passes. */
    public void tick() {
        tick++;
    }
}
