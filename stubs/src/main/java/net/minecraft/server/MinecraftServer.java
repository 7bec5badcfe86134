// Stand-in for Minecraft's dedicated server: registries, data packs and their reload, the three skyblock levels,
// players, ticks and the save of generated chunks (blocks as "x y z state" lines, structure starts as tags).
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import de.melanx.skyblockbuilder.world.chunkgenerators.SkyblockNoiseBasedChunkGenerator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.IglooStructure;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.moddingx.libx.util.data.ResourceList;
import org.slf4j.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final List<ResourceKey<Level>> DIMENSIONS = List.of(Level.OVERWORLD, Level.NETHER, Level.END);

    private final Path worldPath;
    private final long seed;
    private final List<Path> dataPacks;
    private final ResourceList structureList;
    private final StructureTemplateManager templates = new StructureTemplateManager();
    private final Registry<Biome> biomes = new Registry<>(Registries.BIOME, null);
    private final Registry<Structure> structures = new Registry<>(Registries.STRUCTURE, null);
    private final Registry<StructureSet> structureSets = new Registry<>(Registries.STRUCTURE_SET, null);
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private Consumer<String> console = System.out::println;
    private int tickCount;

    public MinecraftServer(Path worldPath, long seed, List<Path> dataPacks, ResourceList structureList) {
        this.worldPath = worldPath;
        this.seed = seed;
        this.dataPacks = List.copyOf(dataPacks);
        this.structureList = structureList;
        Map<ResourceKey<?>, Registry<?>> all = new HashMap<>();
        all.put(Registries.BLOCK, BuiltInRegistries.BLOCK);
        all.put(Registries.ITEM, BuiltInRegistries.ITEM);
        all.put(Registries.STRUCTURE_PLACEMENT, BuiltInRegistries.STRUCTURE_PLACEMENT);
        all.put(Registries.STRUCTURE_PIECE, BuiltInRegistries.STRUCTURE_PIECE);
        all.put(Registries.BIOME, biomes);
        all.put(Registries.STRUCTURE, structures);
        all.put(Registries.STRUCTURE_SET, structureSets);
        this.registryAccess = new RegistryAccess(all);
    }

    /** Loads the registries and data packs, creates the levels (with their saved chunks) and fires the
     * start events in the game's order. */
    public void start() {
        bootstrapWorldgen();
        reload();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        for (ResourceKey<Level> key : DIMENSIONS) levels.put(key, createLevel(key));
        for (ServerLevel level : levels.values()) load(level);
        // No ServerStartingEvent and no LevelEvent.Load are posted here; the game posts both
        // between the about-to-start and started events.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Server started: seed {}, world {}", seed, worldPath);
    }

    private void bootstrapWorldgen() {
        for (ResourceKey<Biome> key : Biomes.ALL) {
            biomes.register(key.location(), new Biome());
        }
        // Only these few biome tags, three structures and three structure sets are built in here;
        // the game loads them all from its built-in data pack.
        tag(biomes, BiomeTags.IS_OCEAN, Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN);
        tag(biomes, net.neoforged.neoforge.common.Tags.Biomes.IS_OCEAN, Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN);
        tag(biomes, BiomeTags.IS_DEEP_OCEAN, Biomes.DEEP_OCEAN);
        List<ResourceKey<Biome>> land = NoiseGeneratorSettings.OVERWORLD.land();
        HolderSet<Biome> overworldLand = HolderSet.direct(land.stream().map(biomes::getHolderOrThrow).toList());
        HolderSet<Biome> snowy = HolderSet.direct(biomes.getHolderOrThrow(Biomes.SNOWY_PLAINS), biomes.getHolderOrThrow(Biomes.TAIGA));

        StructureTemplatePool village = new StructureTemplatePool(List.of(
                new SinglePoolElement(StructureTemplateManager.PLAINS_SMALL_HOUSE_1, StructureTemplatePool.Projection.RIGID),
                new SinglePoolElement(StructureTemplateManager.PLAINS_STRAIGHT_01, StructureTemplatePool.Projection.TERRAIN_MATCHING)));
        ResourceLocation villageId = ResourceLocation.withDefaultNamespace("village_plains");
        structures.register(villageId, new JigsawStructure(new Structure.StructureSettings(overworldLand,
                GenerationStep.Decoration.SURFACE_STRUCTURES, TerrainAdjustment.BEARD_THIN), village));
        structures.bindTag(TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village")), villageId);
        structures.register(ResourceLocation.withDefaultNamespace("igloo"), new IglooStructure(new Structure.StructureSettings(snowy,
                GenerationStep.Decoration.SURFACE_STRUCTURES, TerrainAdjustment.NONE)));
        structures.register(ResourceLocation.withDefaultNamespace("stronghold"), new StrongholdStructure(new Structure.StructureSettings(
                overworldLand, GenerationStep.Decoration.STRONGHOLDS, TerrainAdjustment.BURY)));

        structureSets.register(ResourceLocation.withDefaultNamespace("villages"), new StructureSet(List.of(
                new StructureSet.StructureSelectionEntry(structures.getHolderOrThrow(key(Registries.STRUCTURE, villageId)), 1)),
                new RandomSpreadStructurePlacement(34, 8, RandomSpreadType.LINEAR, 10387312)));
        structureSets.register(ResourceLocation.withDefaultNamespace("igloos"), new StructureSet(List.of(
                new StructureSet.StructureSelectionEntry(structures.getHolderOrThrow(key(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("igloo"))), 1)),
                new RandomSpreadStructurePlacement(32, 8, RandomSpreadType.LINEAR, 14357618)));
        structureSets.register(ResourceLocation.withDefaultNamespace("strongholds"), new StructureSet(List.of(
                new StructureSet.StructureSelectionEntry(structures.getHolderOrThrow(key(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("stronghold"))), 1)),
                new ConcentricRingsStructurePlacement(net.minecraft.core.Vec3i.ZERO, ConcentricRingsStructurePlacement.FrequencyReductionMethod.DEFAULT,
                        1f, 0, Optional.empty(), 32, 3, 16)));

        // Structure sets of the data packs, which may name each other and the built-in ones.
        RegistryOps.setCurrent(registryAccess);
        // A bad structure set is logged and left out here; in the game a bad registry entry stops
        // the world from loading.
        new ResourceManager(dataPacks).listJson("worldgen/structure_set").forEach((id, json) ->
                StructureSet.DIRECT_CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json)
                        .ifSuccess(set -> structureSets.register(id, set))
                        .ifError(err -> LOGGER.error("Bad structure set {}, left out: {}", id, err.message())));
    }

    private static <T> ResourceKey<T> key(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return ResourceKey.create(registry, id);
    }

    @SafeVarargs
    private static <T> void tag(Registry<T> registry, TagKey<T> tag, ResourceKey<T>... keys) {
        for (ResourceKey<T> key : keys) registry.bindTag(tag, key.location());
    }

    private ServerLevel createLevel(ResourceKey<Level> key) {
        NoiseGeneratorSettings settings = key == Level.NETHER ? NoiseGeneratorSettings.NETHER
                : key == Level.END ? NoiseGeneratorSettings.END : NoiseGeneratorSettings.OVERWORLD;
        MultiNoiseBiomeSource source = new MultiNoiseBiomeSource(biomes, settings);
        NoiseBasedChunkGenerator parent = new NoiseBasedChunkGenerator(source, settings);
        ChunkGenerator generator = ModList.get().isLoaded("skyblockbuilder")
                ? new SkyblockNoiseBasedChunkGenerator(parent, key, structureList) : parent;
        RandomState randomState = RandomState.create(settings, seed);
        ChunkGeneratorStructureState state = ChunkGeneratorStructureState.createForNormal(randomState, seed, source, structureSets);
        return new ServerLevel(this, key, new DimensionType(settings.minY(), settings.height(), settings.ceiling()),
                generator, randomState, state, seed);
    }

    /** Fires the reload events: the commands and every data-pack listener are registered again. */
    public void reload() {
        RegistryOps.setCurrent(registryAccess);
        commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        AddReloadListenerEvent event = new AddReloadListenerEvent(registryAccess);
        NeoForge.EVENT_BUS.post(event);
        ResourceManager resources = new ResourceManager(dataPacks);
        // Each listener runs in turn on this thread; the game's listeners reload through futures
        // split over background and main threads.
        for (PreparableReloadListener listener : event.getListeners()) listener.onReload(resources);
    }

    /**
     * Only the tick events and player item cooldowns run here; the game also ticks its levels,
     * entities and chunks and keeps to twenty ticks a second.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerPlayer p : players) p.getCooldowns().tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickCount++;
    }

    /** Saves every level and fires the stop event. */
    public void stop() {
        // No ServerStoppingEvent is posted here; the game posts it before it saves and before
        // ServerStoppedEvent.
        for (ServerLevel level : levels.values()) save(level);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        LOGGER.info("Server stopped, world saved to {}", worldPath);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public StructureTemplateManager getStructureManager() {
        return templates;
    }

    public Path getWorldPath() {
        return worldPath;
    }

    public long getSeed() {
        return seed;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public void setConsole(Consumer<String> console) {
        this.console = console;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(String name) {
        for (ServerPlayer p : players) {
            // Names match case-sensitively here; the game's player list compares them ignoring
            // case.
            if (p.getGameProfile().getName().equals(name)) return p;
        }
        return null;
    }

    /** A player joins the level at a position. */
    public ServerPlayer join(String name, ServerLevel level, double x, double y, double z) {
        // The UUID here comes from the bare name, so it differs from the game's offline UUIDs, and
        // no login event is posted.
        ServerPlayer player = new ServerPlayer(this, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(x, y, z);
        players.add(player);
        level.addFreshEntity(player);
        return player;
    }

    /** The console, standing at the overworld's spawn with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        // The console stands in the middle of the spawn block in x and z here; the game's console
        // uses the block's lower corner.
        return new CommandSourceStack(this, level, new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5), null, 4, "Server", console);
    }

    /** A player runs commands where it stands. */
    public CommandSourceStack sourceOf(Player player) {
        // Every player gets permission level 4 here; in the game a player's level comes from the
        // server's operator list.
        return new CommandSourceStack(this, (ServerLevel) player.level(), new Vec3(player.getX(), player.getY(), player.getZ()), player, 4,
                player.getGameProfile().getName(), console);
    }

    /** Runs a command; a syntax error is told to the source. */
    public int runCommand(CommandSourceStack source, String command) {
        try {
            // A leading slash is not stripped and only syntax errors are caught here; the game
            // drops the slash and reports other exceptions as a failed command.
            return commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
            return 0;
        }
    }

    private Path chunkFolder(ServerLevel level) {
        ResourceLocation id = level.dimension().location();
        return worldPath.resolve("chunks").resolve(id.getNamespace() + "_" + id.getPath());
    }

    private void save(ServerLevel level) {
        Path folder = chunkFolder(level);
        StructurePieceSerializationContext context = new StructurePieceSerializationContext(registryAccess, templates);
        try {
            Files.createDirectories(folder);
            for (LevelChunk chunk : level.getChunkSource().chunks()) {
                // Chunks short of full status are not saved here; the game also saves partly
                // generated chunks with their status.
                if (!chunk.full) continue;
                ChunkPos pos = chunk.getPos();
                try (BufferedWriter out = Files.newBufferedWriter(folder.resolve(pos.x + "." + pos.z + ".txt"), StandardCharsets.UTF_8)) {
                    chunk.forEachBlock((p, state) -> {
                        try {
                            out.write(p.getX() + " " + p.getY() + " " + p.getZ() + " " + state + "\n");
                        } catch (IOException e) {
                            throw new java.io.UncheckedIOException(e);
                        }
                    });
                }
                JsonArray starts = new JsonArray();
                for (StructureStart start : chunk.getAllStarts().values()) starts.add(start.createTag(context, pos).toJson());
                Files.writeString(folder.resolve(pos.x + "." + pos.z + ".starts.json"), starts.toString(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOGGER.error("Could not save {}", level.dimension().location(), e);
        }
    }

    private void load(ServerLevel level) {
        Path folder = chunkFolder(level);
        if (!Files.isDirectory(folder)) return;
        StructurePieceSerializationContext context = new StructurePieceSerializationContext(registryAccess, templates);
        int loaded = 0;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".txt")).sorted().toList()) {
                String[] xz = file.getFileName().toString().replace(".txt", "").split("\\.");
                LevelChunk chunk = level.getChunkSource().holder(Integer.parseInt(xz[0]), Integer.parseInt(xz[1]));
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] parts = line.split(" ", 4);
                    chunk.setBlockState(new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                            BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), parts[3], false).blockState(), false);
                }
                Path startsFile = folder.resolve(xz[0] + "." + xz[1] + ".starts.json");
                if (Files.exists(startsFile)) {
                    for (JsonElement tag : JsonParser.parseString(Files.readString(startsFile, StandardCharsets.UTF_8)).getAsJsonArray()) {
                        StructureStart start = StructureStart.loadStaticStart(context, CompoundTag.fromJson(tag.getAsJsonObject()), seed);
                        if (start != null && start.isValid()) chunk.setStartForStructure(start.getStructure(), start);
                    }
                }
                // Biomes come again from noise here, as they are not saved; the game stores the
                // biomes with the chunk.
                chunk.fillBiomesFromNoise(level.getChunkSource().getGenerator().getBiomeSource(), level.getChunkSource().randomState().sampler());
                chunk.startsDone = true;
                chunk.full = true;
                chunk.setUnsaved(false);
                loaded++;
            }
        } catch (IOException | CommandSyntaxException | RuntimeException e) {
            LOGGER.error("Could not load the saved chunks of {}", level.dimension().location(), e);
        }
        if (loaded > 0) LOGGER.info("Loaded {} saved chunks of {}", loaded, level.dimension().location());
    }
}
