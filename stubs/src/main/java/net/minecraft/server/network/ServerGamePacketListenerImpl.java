// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, here only its chunk sender.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
}
