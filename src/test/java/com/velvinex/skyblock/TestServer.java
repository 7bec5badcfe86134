package com.velvinex.skyblock;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.ModLoader;

import org.moddingx.libx.util.data.ResourceList;

/**
 * Starts the stand-in server with the mod loaded as NeoForge loads it, on the test data pack
 * (src/test/resources/testpack) and a fresh world folder, optionally with a mods.json for the other
 * mods. Command feedback is kept in {@link #output}.
 */
public final class TestServer implements AutoCloseable {

    public static final long SEED = 20260801L;

    public final MinecraftServer server;
    final List<String> output = new ArrayList<>();
    final Path world;

    private TestServer(Path world, String modsJson) throws Exception {
        ModLoader.load(Set.of());
        this.world = world;
        if (modsJson != null) {
            Files.writeString(world.resolve("mods.json"), modsJson);
        }
        server = new MinecraftServer(world, SEED, List.of(pack()), new ResourceList(false, List.of()));
        server.setConsole(output::add);
        server.start();
    }

    public static TestServer start() throws Exception {
        return new TestServer(Files.createTempDirectory("arcadia-test"), null);
    }

    static TestServer start(String modsJson) throws Exception {
        return new TestServer(Files.createTempDirectory("arcadia-test"), modsJson);
    }

    /** A new server on the same world folder, as after a restart. */
    TestServer restart() throws Exception {
        close();
        return new TestServer(world, null);
    }

    static Path pack() throws URISyntaxException {
        return Path.of(TestServer.class.getResource("/testpack").toURI());
    }

    ServerLevel overworld() {
        return server.overworld();
    }

    ServerLevel nether() {
        return server.getLevel(Level.NETHER);
    }

    /** Runs a command as the console; returns its result. */
    int run(String command) {
        return server.runCommand(server.createCommandSourceStack(), command);
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    @Override
    public void close() throws IOException {
        server.stop();
    }
}
