// Stand-in for arcadia_spawn's SpawnData: the stored spawn point, kept in the "arcadia_spawn" part of mods.json.
package com.velvinex.spawn.world;

import com.google.gson.JsonObject;
import com.velvinex.spawn.SpawnMod;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.WorldState;

public class SpawnData {
    private final MinecraftServer server;

    private SpawnData(MinecraftServer server) {
        this.server = server;
    }

    public static SpawnData get(ServerLevel level) {
        return new SpawnData(level.getServer());
    }

    public static SpawnData get() {
        MinecraftServer current = SpawnMod.getServer();
        return current == null ? null : new SpawnData(current);
    }

    private JsonObject spawn() {
        JsonObject section = WorldState.section(server, SpawnMod.MOD_ID);
        return section.has("spawn") && section.get("spawn").isJsonObject() ? section.getAsJsonObject("spawn") : null;
    }

    private double number(String key) {
        JsonObject s = spawn();
        return s != null && s.has(key) ? s.get(key).getAsDouble() : 0;
    }

    public boolean isSet() {
        return spawn() != null;
    }

    public String getDimensionId() {
        JsonObject s = spawn();
        return s != null && s.has("dimension") ? s.get("dimension").getAsString() : "minecraft:overworld";
    }

    public double getX() {
        return number("x");
    }

    public double getY() {
        return number("y");
    }

    public double getZ() {
        return number("z");
    }

    public float getYaw() {
        return (float) number("yaw");
    }

    public float getPitch() {
        return (float) number("pitch");
    }

    public void setSpawn(double x, double y, double z, float yaw, float pitch, String dimension) {
        JsonObject s = new JsonObject();
        s.addProperty("x", x);
        s.addProperty("y", y);
        s.addProperty("z", z);
        s.addProperty("yaw", yaw);
        s.addProperty("pitch", pitch);
        s.addProperty("dimension", dimension);
        WorldState.section(server, SpawnMod.MOD_ID).add("spawn", s);
        WorldState.save(server);
    }
}
