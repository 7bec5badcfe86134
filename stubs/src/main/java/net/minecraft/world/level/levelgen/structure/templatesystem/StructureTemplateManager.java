// Stand-in for Minecraft's StructureTemplateManager: templates by id, with a few small built-in ones made in code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class StructureTemplateManager {
    public static final ResourceLocation PLAINS_SMALL_HOUSE_1 =
            ResourceLocation.withDefaultNamespace("village/plains/houses/plains_small_house_1");
    public static final ResourceLocation PLAINS_STRAIGHT_01 =
            ResourceLocation.withDefaultNamespace("village/plains/streets/straight_01");
    public static final ResourceLocation IGLOO_TOP = ResourceLocation.withDefaultNamespace("igloo/top");

    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();

    public StructureTemplateManager() {
        // These shapes are built in code; Minecraft reads these ids from structure files in its
        // resources.
        register(PLAINS_SMALL_HOUSE_1, smallHouse());
        register(PLAINS_STRAIGHT_01, street());
        register(IGLOO_TOP, iglooTop());
    }

    /**
     * Looks only in this map, so an id neither built in nor registered gives empty; Minecraft's
     * get also tries to load the template from resources, data packs and the generated structures
     * folder.
     */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        return Optional.ofNullable(templates.get(id));
    }

    /** The template with this id; an unknown id gets (and keeps) an empty template. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        return templates.computeIfAbsent(id, k -> new StructureTemplate());
    }

    public void register(ResourceLocation id, StructureTemplate template) {
        templates.put(id, template);
    }

    /** Collects block infos for a built-in template. */
    private static final class Cells {
        final List<StructureTemplate.StructureBlockInfo> infos = new ArrayList<>();

        void set(int x, int y, int z, Block block) {
            infos.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), block.defaultBlockState(), null));
        }
    }

    /** A 7x6x7 hut: cobblestone floor, plank walls with log corners, a door on the north wall (z=0). */
    private static StructureTemplate smallHouse() {
        Cells c = new Cells();
        for (int y = 0; y <= 4; y++) {
            for (int z = 0; z < 7; z++) {
                for (int x = 0; x < 7; x++) {
                    boolean edgeX = x == 0 || x == 6;
                    boolean edgeZ = z == 0 || z == 6;
                    if (y == 0) {
                        if (x == 3 && z == 0) {
                            // The jigsaw block in the floor at the door turns into cobblestone.
                            CompoundTag nbt = new CompoundTag();
                            nbt.putString("final_state", "minecraft:cobblestone");
                            c.infos.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z),
                                    Blocks.JIGSAW.defaultBlockState(), nbt));
                        } else {
                            c.set(x, y, z, Blocks.COBBLESTONE);
                        }
                    } else if (y == 4) {
                        c.set(x, y, z, Blocks.OAK_PLANKS);
                    } else if (edgeX && edgeZ) {
                        c.set(x, y, z, Blocks.OAK_LOG);
                    } else if (x == 3 && z == 0 && y <= 2) {
                        c.set(x, y, z, Blocks.AIR);
                    } else if (edgeX || edgeZ) {
                        c.set(x, y, z, Blocks.OAK_PLANKS);
                    } else {
                        c.set(x, y, z, Blocks.AIR);
                    }
                }
            }
        }
        // A ridge along the middle of the roof.
        for (int x = 0; x < 7; x++) c.set(x, 5, 3, Blocks.OAK_PLANKS);
        return new StructureTemplate(new Vec3i(7, 6, 7), c.infos);
    }

    /** A 5x1x7 gravel strip. */
    private static StructureTemplate street() {
        Cells c = new Cells();
        for (int z = 0; z < 7; z++) {
            for (int x = 0; x < 5; x++) c.set(x, 0, z, Blocks.GRAVEL);
        }
        return new StructureTemplate(new Vec3i(5, 1, 7), c.infos);
    }

    /** A 7x5x7 snow dome: cave air inside, a two-high air doorway on the south side (z=6). */
    private static StructureTemplate iglooTop() {
        Cells c = new Cells();
        for (int z = 0; z < 7; z++) {
            for (int x = 0; x < 7; x++) {
                boolean corner = (x == 0 || x == 6) && (z == 0 || z == 6);
                boolean edge = x == 0 || x == 6 || z == 0 || z == 6;
                boolean inner = x >= 1 && x <= 5 && z >= 1 && z <= 5;
                boolean innerEdge = inner && (x == 1 || x == 5 || z == 1 || z == 5);
                if (corner) continue;
                c.set(x, 0, z, Blocks.SNOW_BLOCK);
                for (int y = 1; y <= 2; y++) {
                    if (x == 3 && z == 6) c.set(x, y, z, Blocks.AIR);
                    else c.set(x, y, z, edge ? Blocks.SNOW_BLOCK : Blocks.CAVE_AIR);
                }
                if (edge) c.set(x, 3, z, Blocks.SNOW);
                else c.set(x, 3, z, innerEdge ? Blocks.SNOW_BLOCK : Blocks.CAVE_AIR);
                if (x >= 2 && x <= 4 && z >= 2 && z <= 4) c.set(x, 4, z, Blocks.SNOW_BLOCK);
            }
        }
        return new StructureTemplate(new Vec3i(7, 5, 7), c.infos);
    }
}
