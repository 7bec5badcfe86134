// Stand-in for Minecraft's Items: air, a few plain items, and the biome essences arcadia:biome_essence_<biome>
// for every biome of the stand-in world.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biomes;

public final class Items {
    public static final Item AIR = register(ResourceLocation.withDefaultNamespace("air"));
    public static final Item STICK = register(ResourceLocation.withDefaultNamespace("stick"));
    public static final Item DIRT = register(ResourceLocation.withDefaultNamespace("dirt"));

    static {
        for (var biome : Biomes.ALL) {
            register(ResourceLocation.fromNamespaceAndPath("arcadia", "biome_essence_" + biome.location().getPath()));
        }
    }

    private Items() {}

    private static Item register(ResourceLocation id) {
        Item item = new Item();
        BuiltInRegistries.ITEM.register(id, item);
        return item;
    }

    public static void bootstrap() {
    }
}
