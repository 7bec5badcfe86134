// Stand-in for Minecraft's PreparableReloadListener: something reloaded with the data packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void onReload(ResourceManager resourceManager);
}
