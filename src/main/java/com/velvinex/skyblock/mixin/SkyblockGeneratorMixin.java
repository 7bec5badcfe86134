/*
 * Exposes the generator's dimension through DimensionAware, which ChunkGeneratorMixin uses to find
 * its clear-slot rules. When the dimension's settings enable structure islands, base columns come
 * from the parent noise generator, and base heights are routed through SkyblockData.levelHeight
 * while the level is active. Separately, the possible biomes used in decoration are cached per
 * biome source. Every injection uses require = 0, so targets absent from the class are tolerated.
 */
package com.velvinex.skyblock.mixin;

import com.velvinex.skyblock.SkyblockData;
import com.velvinex.skyblock.world.DimensionAware;
import com.velvinex.skyblock.world.DimensionSettings;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In dimensions with structure islands, base columns come from the parent noise generator,
 * and the base height may be replaced while level height handling is active.
 */
@Pseudo
@Mixin(targets = "de.melanx.skyblockbuilder.world.chunkgenerators.SkyblockNoiseBasedChunkGenerator")
public abstract class SkyblockGeneratorMixin implements DimensionAware {

    /**
     * remap = false because these members belong to the mod class, not to the mapped game code.
     */
    @Shadow(remap = false) @Final protected NoiseBasedChunkGenerator parent;
    @Shadow(remap = false) @Final public ResourceKey<Level> dimension;

    @Unique private volatile Map<BiomeSource, Set<Holder<Biome>>> arcadia$biomes;

    @Override
    public ResourceKey<Level> arcadia$dimension() {
        return this.dimension;
    }

    @ModifyReturnValue(method = "getBaseHeight", at = @At("RETURN"), require = 0)
    private int arcadia$levelHeight(int height) {
        // Both checks must hold. The original height is handed over as a supplier, and otherwise
        // it is returned unchanged.
        return SkyblockData.levelActive() && arcadia$islands()
                ? SkyblockData.levelHeight(() -> height)
                : height;
    }

    private boolean arcadia$islands() {
        // A null dimension yields no settings, so islands count as off.
        DimensionSettings settings = this.dimension == null ? null : SkyblockData.dimension(this.dimension);
        return settings != null && settings.structureIslands();
    }

    @Inject(method = "getBaseColumn", at = @At("HEAD"), cancellable = true, require = 0)
    private void arcadia$terrainColumn(int x, int z, LevelHeightAccessor level, RandomState randomState,
                                       CallbackInfoReturnable<NoiseColumn> cir) {
        // Without a parent or islands, the original column logic runs.
        if (this.parent == null || !arcadia$islands()) return;
        cir.setReturnValue(this.parent.getBaseColumn(x, z, level, randomState));
    }

    /**
     * The possible biomes used during decoration are copied once per biome source and kept.
     */
    @Redirect(
            method = "applyBiomeDecoration",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/BiomeSource;possibleBiomes()Ljava/util/Set;"),
            require = 0
    )
    private Set<Holder<Biome>> arcadia$cachedPossibleBiomes(BiomeSource biomeSource) {
        Map<BiomeSource, Set<Holder<Biome>>> cache = this.arcadia$biomes;
        // The map is created lazily on the first decoration call.
        if (cache == null) {
            cache = new ConcurrentHashMap<>();
            this.arcadia$biomes = cache;
        }
        // Set.copyOf stores an immutable snapshot, so later changes to a source's biome set are
        // not seen by decoration.
        return cache.computeIfAbsent(biomeSource, source -> Set.copyOf(source.possibleBiomes()));
    }
}
