// Stand-in for Minecraft's RegistryOps: the registries that data being decoded may name by id. The game passes
// them inside its DynamicOps; the stand-in's JSON-only codecs read them from here while the server decodes.
package net.minecraft.resources;

import net.minecraft.core.RegistryAccess;

public final class RegistryOps {
    private static volatile RegistryAccess current;

    private RegistryOps() {}

    public static RegistryAccess current() {
        return current;
    }

    public static void setCurrent(RegistryAccess access) {
        current = access;
    }
}
