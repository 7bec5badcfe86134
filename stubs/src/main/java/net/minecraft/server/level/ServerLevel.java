// Stand-in for Minecraft's ServerLevel: one dimension of the running server with its chunks, entities and spawn.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import java.util.ArrayList;
import java.util.List;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final long seed;
    private final StructureManager structureManager;
    private final ServerChunkCache chunkSource;
    private final List<Entity> entities = new ArrayList<>();
    /**
     * Fixed spawn with no setter here, whereas the game reads it from the level data and lets it
     * change.
     */
    private final BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private final float sharedSpawnAngle = 0f;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, ChunkGenerator generator,
            RandomState randomState, ChunkGeneratorStructureState generatorState, long seed) {
        this.server = server;
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.seed = seed;
        this.structureManager = new StructureManager(this);
        this.chunkSource = new ServerChunkCache(this, generator, randomState, generatorState);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getMaxBuildHeight() {
        return dimensionType.minY() + dimensionType.height();
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkSource.getChunk(chunkX, chunkZ);
    }

    @Override
    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunkAt(pos).getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        // The flags argument is ignored, so no neighbour updates, block-entity callbacks or client
        // sync follow the change, which in the game depend on these flags.
        return getChunkAt(pos).setBlockState(pos, state, false) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    /** Fuzzy as the game's lookup: reads the cell of a point up to two blocks away on x and z, picked by a hash. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        long h = (pos.asLong() ^ seed) * 0x9E3779B97F4A7C15L;
        BlockPos at = pos.offset((int) ((h >>> 40) % 5) - 2, 0, (int) ((h >>> 20) % 5) - 2);
        return getChunkAt(at).getNoiseBiome(QuartPos.fromBlock(at.getX()), QuartPos.fromBlock(at.getY()), QuartPos.fromBlock(at.getZ()));
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public float getSharedSpawnAngle() {
        return sharedSpawnAngle;
    }

    /** Adds the entity unless a listener cancels its join. */
    public boolean addFreshEntity(Entity entity) {
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        // No duplicate check is made, so the same entity can be added twice, while the game
        // refuses an entity whose UUID is already in the level.
        entities.add(entity);
        return true;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        }
        return out;
    }

    public int sendParticles(ParticleTypes.ParticleOptions type, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        // Sends nothing and counts every player in the level, while the game counts only the
        // players near enough to receive the particle packet.
        return players().size();
    }

}
