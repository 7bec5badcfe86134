// Stand-in for the dedicated server's entry point: loads the mods as NeoForge does, starts the stand-in server on
// a settings file and reads a console from standard input. Host commands do what the game or a player would do;
// every other line goes to the command dispatcher as the console.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.moddingx.libx.util.data.ResourceList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Main {
    private final MinecraftServer server;

    private Main(MinecraftServer server) {
        this.server = server;
    }

    /** Arguments: the settings file, then any of --world DIR and --without MODID. */
    public static void main(String[] args) throws Exception {
        // The game's server takes only options and reads server.properties from its working
        // folder; here the first argument must be the settings file, and a last option left
        // without a value is skipped.
        Path settingsFile = Path.of(args[0]);
        Set<String> leftOut = new HashSet<>();
        Path world = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--without")) leftOut.add(args[i + 1]);
            else if (args[i].equals("--world")) world = Path.of(args[i + 1]);
        }
        MinecraftServer server = create(settingsFile, world, leftOut);
        server.start();
        new Main(server).console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the mods and builds the server from a settings file:
     * {"seed": 1, "world": "world", "datapacks": ["datapack"], "structures": {"allow_list": false, "ids": []}}. */
    public static MinecraftServer create(Path settingsFile, Path world, Set<String> leftOut) throws Exception {
        ModLoader.load(leftOut);
        JsonObject settings = JsonParser.parseString(Files.readString(settingsFile)).getAsJsonObject();
        Path base = settingsFile.toAbsolutePath().getParent();
        List<Path> packs = new ArrayList<>();
        for (JsonElement pack : settings.getAsJsonArray("datapacks")) packs.add(base.resolve(pack.getAsString()));
        JsonObject list = settings.has("structures") ? settings.getAsJsonObject("structures") : new JsonObject();
        List<String> ids = new ArrayList<>();
        if (list.has("ids")) list.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsString()));
        ResourceList structures = new ResourceList(list.has("allow_list") && list.get("allow_list").getAsBoolean(), ids);
        return new MinecraftServer(world != null ? world : base.resolve(settings.get("world").getAsString()),
                settings.get("seed").getAsLong(), packs, structures);
    }

    private void console(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (!run(line)) return;
            } catch (RuntimeException | CommandSyntaxException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }

    /** Runs one console line; false after stop. */
    private boolean run(String line) throws CommandSyntaxException {
        String[] a = line.split(" ");
        switch (a[0]) {
            case "stop" -> {
                server.stop();
                return false;
            }
            case "reload" -> server.reload();
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) server.tick();
            }
            case "setblock" -> level(a[1]).setBlock(pos(a, 2), state(a[5]), 3);
            case "block" -> {
                ServerLevel level = level(a[1]);
                BlockPos pos = pos(a, 2);
                String text = level.getBlockEntity(pos) instanceof SignBlockEntity sign ? " sign=" + sign.getText(true) : "";
                System.out.println(level.getBlockState(pos) + " biome=" + level.getBiome(pos).unwrapKey().map(ResourceKey::location).orElse(null) + text);
            }
            case "generate" -> {
                ServerLevel level = level(a[1]);
                int x = Integer.parseInt(a[2]);
                int z = Integer.parseInt(a[3]);
                int r = a.length > 4 ? Integer.parseInt(a[4]) : 0;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) level.getChunk(x + dx, z + dz);
                }
                System.out.println("Generated " + (2 * r + 1) * (2 * r + 1) + " chunks around chunk " + x + " " + z);
            }
            case "locate" -> locate(level(a[1]), a[2], a.length > 3 ? Integer.parseInt(a[3]) : 100);
            case "join" -> {
                BlockPos p = pos(a, 3);
                server.join(a[1], level(a[2]), p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                System.out.println(a[1] + " joined");
            }
            case "summon" -> {
                ServerLevel level = level(a[1]);
                Entity entity = new Entity(level);
                BlockPos p = pos(a, 2);
                entity.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                if (a.length > 5) entity.addTag(a[5]);
                level.addFreshEntity(entity);
                System.out.println("Summoned an entity at " + p.toShortString());
            }
            case "gamemode" -> player(a[1]).setCreative(a[2].equals("creative"));
            case "use" -> {
                ServerPlayer player = player(a[1]);
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[2]));
                if (player.getMainHandItem().getItem() != item) player.setMainHandItem(new ItemStack(item, a.length > 3 ? Integer.parseInt(a[3]) : 1));
                // Only the event is posted here; the game also calls the item's own use unless the
                // event is cancelled.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, player.getMainHandItem()));
                System.out.println(a[1] + " holds " + player.getMainHandItem());
            }
            case "place" -> {
                ServerPlayer player = player(a[1]);
                BlockPos pos = pos(a, 2);
                BlockState state = state(a[5]);
                BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(player.level(), pos, state, player);
                player.serverLevel().setBlock(pos, state, 3);
                // A cancelled event leaves the block in place here; in the game a cancelled place
                // event restores the blocks as they were before.
                NeoForge.EVENT_BUS.post(event);
            }
            case "respawn" -> {
                ServerPlayer player = player(a[1]);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
                System.out.println(a[1] + " respawns at " + (player.getRespawnPosition() == null ? "the world spawn"
                        : player.getRespawnPosition().toShortString() + " in " + player.getRespawnDimension().location()
                        + (player.isRespawnForced() ? " (forced)" : "")));
            }
            case "player" -> System.out.println(player(a[1]));
            case "as" -> {
                ServerPlayer player = player(a[1]);
                server.runCommand(server.sourceOf(player), line.split(" ", 3)[2]);
                System.out.println(player);
            }
            default -> server.runCommand(server.createCommandSourceStack(), line);
        }
        return true;
    }

    private void locate(ServerLevel level, String what, int radius) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Holder<Structure>> holders = new ArrayList<>();
        if (what.startsWith("#")) {
            holders.addAll(registry.getTagOrEmpty(TagKey.create(Registries.STRUCTURE, ResourceLocation.parse(what.substring(1)))));
        } else {
            registry.getHolder(ResourceLocation.parse(what)).ifPresent(holders::add);
        }
        if (holders.isEmpty()) {
            System.out.println("Unknown structure " + what);
            return;
        }
        BlockPos from = level.getSharedSpawnPos();
        Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(holders), from, radius, false);
        if (found == null) {
            System.out.println("No " + what + " within " + radius);
        } else {
            BlockPos p = found.getFirst();
            System.out.println("Found " + found.getSecond().unwrapKey().map(ResourceKey::location).orElse(null) + " at "
                    + p.toShortString() + " (chunk " + (p.getX() >> 4) + " " + (p.getZ() >> 4) + ")");
        }
    }

    private ServerLevel level(String id) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().equals(ResourceLocation.parse(id))) return level;
        }
        throw new IllegalArgumentException("Unknown dimension " + id);
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return player;
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static BlockState state(String text) throws CommandSyntaxException {
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false).blockState();
    }
}
