package com.velvinex.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.MixinAgent;

import org.junit.jupiter.api.Test;

/** The loader constructs the mod, its placement type resolves and its listeners run. */
class ModLoadTest {

    @Test
    void modLoadsWithItsPlacementTypeAndListeners() throws Exception {
        try (TestServer t = TestServer.start()) {
            assertTrue(ModList.get().isLoaded(ArcadiaSkyblock.MOD_ID));
            assertSame(ArcadiaSkyblock.SPACED_GRID.get(), BuiltInRegistries.STRUCTURE_PLACEMENT
                    .get(ResourceLocation.fromNamespaceAndPath(ArcadiaSkyblock.MOD_ID, "spaced_grid")));
            // The reload listeners ran at start, and the command listener registered the command.
            assertEquals(3, SkyblockData.profiles().size());
            assertEquals(1, t.run(ArcadiaSkyblock.MOD_ID + " stats"));
            assertTrue(MixinAgent.failures().isEmpty(), () -> MixinAgent.failures().toString());
        }
    }
}
