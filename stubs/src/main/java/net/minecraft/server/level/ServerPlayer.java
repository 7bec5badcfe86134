// Stand-in for Minecraft's ServerPlayer: a player on the server with a respawn position and a connection
// whose messages are printed on the console.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final List<Component> messages = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    public void sendSystemMessage(Component message) {
        // Messages are kept in this list for later checks and never reach a client.
        messages.add(message);
        String line = message instanceof MutableComponent m && m.getKey() != null
                ? m.getKey() + " " + Arrays.toString(Arrays.stream(m.getArgs()).map(a -> a instanceof Component c ? c.getString() : a).toArray())
                        + " -> " + m.getString()
                : message.getString();
        System.out.println("[to " + getGameProfile().getName() + "] " + line);
    }

    public List<Component> messages() {
        return messages;
    }

    /**
     * Plays nothing, whereas the game sends the sound to this player's client alone.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
        // Unlike the game, the message is sent even when the spawn is unchanged, and a null
        // position keeps the given dimension rather than resetting to the overworld.
        if (sendMessage) sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
    }
}
