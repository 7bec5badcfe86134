/*
 * Places structures on a grid of square cells, each `cell` chunks wide, with one seeded candidate
 * chunk per cell and candidates at least min_distance chunks apart. isStructureChunk accepts a
 * chunk only if it is its cell's candidate and it survives a per-cell frequency roll, block-space
 * exclusion discs and avoid rules. Avoid rules rebuild the candidates of other structure sets near
 * the chunk. Against other grids of this type they recurse, with a depth cap. The parent
 * random-spread placement gets clamped settings, while spacing, separation and the candidate
 * lookup are overridden to use the unclamped values.
 */
package com.velvinex.skyblock.placement;

import com.velvinex.skyblock.ArcadiaSkyblock;
import com.velvinex.skyblock.mixin.ChunkGeneratorStructureStateAccessor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * spacing() and separation() return cell and min_distance as given; only the super call sees the
 * clamped copies.
 */
public class SpacedGridPlacement extends RandomSpreadStructurePlacement {

    // How deep nested avoid checks go before a position is assumed to survive.
    private static final int MAX_AVOID_DEPTH = 4;

    // A structure set whose instances must not lie within `distance` chunks of this placement.
    // With biome_y, an avoided random-spread candidate only counts where one of the set's
    // structures has a biome around it, sampled from biome_y up through biome_span and out to
    // biome_radius blocks.
    public record AvoidRule(Holder<StructureSet> set, int distance, Optional<Integer> biomeY, int biomeSpan, int biomeRadius) {

        /**
         * A distance of 0 makes near() false for every candidate, so such a rule never conflicts.
         * biome_span and biome_radius default to 0, meaning one height and only the chunk's corner
         * and middle.
         */
        public static final Codec<AvoidRule> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryFileCodec.create(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, false).fieldOf("set").forGetter(AvoidRule::set),
                Codec.intRange(0, 256).fieldOf("distance").forGetter(AvoidRule::distance),
                Codec.INT.optionalFieldOf("biome_y").forGetter(AvoidRule::biomeY),
                Codec.intRange(0, 384).optionalFieldOf("biome_span", 0).forGetter(AvoidRule::biomeSpan),
                Codec.intRange(0, 128).optionalFieldOf("biome_radius", 0).forGetter(AvoidRule::biomeRadius)
        ).apply(i, AvoidRule::new));
    }

    // Exclusion discs around fixed block coordinates: repeated on a grid when spacing is
    // positive, a single disc when zero.
    public record SlotRule(int spacing, int radius, int offsetX, int offsetZ) {

        /**
         * With the default spacing of 0 there is one disc centred on (offset_x, offset_z); radius
         * 0 blocks nothing because the distance test is strict.
         */
        public static final Codec<SlotRule> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 1_048_576).optionalFieldOf("spacing", 0).forGetter(SlotRule::spacing),
                Codec.intRange(0, 65_536).fieldOf("radius").forGetter(SlotRule::radius),
                Codec.INT.optionalFieldOf("offset_x", 0).forGetter(SlotRule::offsetX),
                Codec.INT.optionalFieldOf("offset_z", 0).forGetter(SlotRule::offsetZ)
        ).apply(i, SlotRule::new));

        /**
         * Snaps the block to the nearest grid centre, then tests whether it lies strictly inside
         * that centre's disc. Example: spacing 1000, offset 0, radius 100 and block x 1950 give
         * 1.95, which rounds to 2, so the centre is 2000 and dx is -50.
         */
        public boolean blocks(int blockX, int blockZ) {
            double sx = offsetX;
            double sz = offsetZ;

            if (spacing > 0) {
                sx = (double) Math.round((blockX - offsetX) / (double) spacing) * spacing + offsetX;
                sz = (double) Math.round((blockZ - offsetZ) / (double) spacing) * spacing + offsetZ;
            }

            double dx = blockX - sx;
            double dz = blockZ - sz;
            // Squaring in double keeps radius 65536 from overflowing int.
            return dx * dx + dz * dz < (double) radius * radius;
        }
    }

    /**
     * frequency defaults to 1, which skips the roll in survives; after decoding, validate rejects
     * min_distance >= cell.
     */
    public static final MapCodec<SpacedGridPlacement> CODEC = RecordCodecBuilder.<SpacedGridPlacement>mapCodec(i -> i.group(
            Vec3i.offsetCodec(16).optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(p -> p.locateOffset),
            Codec.INT.fieldOf("salt").forGetter(p -> p.salt()),
            Codec.intRange(1, 4096).fieldOf("cell").forGetter(p -> p.cell),
            Codec.intRange(0, 4095).fieldOf("min_distance").forGetter(p -> p.minDistance),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("frequency", 1.0f).forGetter(p -> p.chance),
            AvoidRule.CODEC.listOf().optionalFieldOf("avoid", List.of()).forGetter(p -> p.avoid),
            SlotRule.CODEC.listOf().optionalFieldOf("avoid_slots", List.of()).forGetter(p -> p.slots)
    ).apply(i, SpacedGridPlacement::new)).validate(SpacedGridPlacement::validate);

    private final Vec3i locateOffset;
    private final int cell;
    private final int minDistance;
    private final float chance;
    private final List<AvoidRule> avoid;
    private final List<SlotRule> slots;

    /**
     * Example of the clamping: cell 1 gives the parent spacing 2 and separation 0, and cell 10
     * with min_distance 12 gives separation 9. The parent's own frequency is fixed at 1, so chance
     * is applied only in survives.
     */
    public SpacedGridPlacement(Vec3i locateOffset, int salt, int cell, int minDistance, float chance,
                               List<AvoidRule> avoid, List<SlotRule> slots) {
        // The parent gets a spacing and separation clamped to values it accepts.
        super(locateOffset, StructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0f, salt,
                Optional.empty(), Math.max(2, cell), Math.max(0, Math.min(minDistance, cell - 1)),
                RandomSpreadType.LINEAR);

        this.locateOffset = locateOffset;
        this.cell = cell;
        this.minDistance = minDistance;
        this.chance = chance;
        // List.copyOf gives unmodifiable lists, so later edits to the caller's lists do not change
        // the placement; it rejects null elements.
        this.avoid = List.copyOf(avoid);
        this.slots = List.copyOf(slots);
    }

    /**
     * Decoding fails with this message when min_distance is not below cell; the constructor does
     * not check this itself.
     */
    private static DataResult<SpacedGridPlacement> validate(SpacedGridPlacement placement) {
        return placement.minDistance >= placement.cell
                ? DataResult.error(() -> "min_distance must be smaller than cell")
                : DataResult.success(placement);
    }

    public int cell() {
        return cell;
    }

    public int minDistance() {
        return minDistance;
    }

    public List<AvoidRule> avoid() {
        return avoid;
    }

    public List<SlotRule> slots() {
        return slots;
    }

    @Override
    public int spacing() {
        // Reports the real cell size, including cell 1, so callers that size cells from spacing()
        // match the grid candidate uses.
        return cell;
    }

    /**
     * Also unclamped, unlike the value given to the parent.
     */
    public int separation() {
        return minDistance;
    }

    @Override
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        // floorDiv maps negative chunks to the right cell: with cell 10, chunk -1 falls in cell
        // -1, not 0.
        return candidate(seed, Math.floorDiv(chunkX, cell), Math.floorDiv(chunkZ, cell));
    }

    // Maps a cell and the world seed to its candidate chunk; also used to rebuild the candidates
    // of avoided grids.
    public ChunkPos candidate(long seed, int cx, int cz) {
        // A fresh random is reseeded from seed, cell indices and salt on each call, so a candidate
        // depends only on those values and can be rebuilt anywhere without stored state.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, cx, cz, salt());
        // Offsets span 0..cell-minDistance, so neighbouring candidates are at least minDistance
        // chunks apart. Cell 10, min 3 gives offsets 0..7; min 0 spans 0..cell-1 like min 1, so the
        // candidate stays inside its own cell.
        int range = cell - Math.max(1, minDistance) + 1;
        // The x offset is drawn before z from the same stream; swapping the order would move every
        // candidate.
        int ox = random.nextInt(range);
        int oz = random.nextInt(range);
        // Cell origin plus the offset: cell 10, cx -2 and ox 3 give chunk -17.
        return new ChunkPos(cx * cell + ox, cz * cell + oz);
    }

    // Only the grid question; survival is checked separately.
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        // A chunk is on the grid only when it equals the candidate of the cell that contains it.
        ChunkPos candidate = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        return candidate.x == x && candidate.z == z;
    }

    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        // Passes the generator state, so ring positions and biome sampling are available to the
        // avoid checks.
        return isPlacementChunk(state, x, z) && survives(state.getLevelSeed(), x, z, state, 0);
    }

    @Override
    public boolean applyAdditionalChunkRestrictions(int x, int z, long seed) {
        // With no generator state here, avoid rules against concentric-ring sets never conflict,
        // and random-spread rules with biome_y never count a candidate.
        return survives(seed, x, z, null, 0);
    }

    /**
     * Other-structure checks always pass here; the avoid rules in survives take that role.
     */
    public boolean applyInteractionsWithOtherStructures(ChunkGeneratorStructureState state, int x, int z) {
        return true;
    }

    public StructurePlacementType<?> type() {
        return ArcadiaSkyblock.SPACED_GRID.get();
    }

    // Whether the placement at chunk (x, z) passes its frequency, slot and avoid rules.
    public boolean survives(long seed, int x, int z, ChunkGeneratorStructureState state, int depth) {
        // The roll is made per cell with the salt XOR-ed with a fixed constant, so it uses a
        // different stream from the candidate and gives every chunk of a cell the same outcome.
        if (chance < 1.0f) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureWithSalt(seed, Math.floorDiv(x, cell), Math.floorDiv(z, cell), salt() ^ 0x02f6b3a1);
            // Example: chance 0.25 rejects the cell when the float is 0.25 or more, so about a
            // quarter of cells are kept.
            if (random.nextFloat() >= chance) return false;
        }

        // Slot discs are tested at the chunk's centre block: chunk 3 gives 56 and chunk -1 gives
        // -8.
        int bx = (x << 4) + 8;
        int bz = (z << 4) + 8;
        for (SlotRule slot : slots) {
            if (slot.blocks(bx, bz)) return false;
        }

        // Past the depth limit, nested avoid checks assume survival.
        if (depth >= MAX_AVOID_DEPTH) return true;

        // The frequency and slot checks above apply at every depth. Only the avoid scan is cut
        // off, which stops two grids that avoid each other from recursing without end.
        for (AvoidRule rule : avoid) {
            // A set that is not bound in the registry is skipped and cannot block placement.
            if (!rule.set().isBound()) continue;
            if (conflicts(rule, seed, x, z, state, depth)) return false;
        }

        return true;
    }

    // Whether an instance of the avoided set lies within the rule's distance (in chunks) of (x, z).
    private static boolean conflicts(AvoidRule rule, long seed, int x, int z, ChunkGeneratorStructureState state, int depth) {
        // The other set's placement type decides how its instances are found; any type other than
        // these three never conflicts.
        StructurePlacement other = rule.set().value().placement();
        int d = rule.distance();

        if (other instanceof SpacedGridPlacement grid) {
            int c = grid.cell;
            // Scans each cell of the other grid that overlaps the square x±d, z±d: x 25, d 5 and
            // cell 10 give cells 2 to 3.
            for (int cx = Math.floorDiv(x - d, c); cx <= Math.floorDiv(x + d, c); ++cx) {
                for (int cz = Math.floorDiv(z - d, c); cz <= Math.floorDiv(z + d, c); ++cz) {
                    ChunkPos p = grid.candidate(seed, cx, cz);
                    if (!near(p, x, z, d)) continue;
                    // p is already that grid's candidate, so only its survival is checked, one
                    // level deeper.
                    if (grid.survives(seed, p.x, p.z, state, depth + 1)) {
                        return true;
                    }
                }
            }
            return false;
        }

        if (other instanceof RandomSpreadStructurePlacement spread) {
            // Flooring spacing at 1 keeps floorDiv from dividing by zero.
            int s = Math.max(1, spread.spacing());
            for (int cx = Math.floorDiv(x - d, s); cx <= Math.floorDiv(x + d, s); ++cx) {
                for (int cz = Math.floorDiv(z - d, s); cz <= Math.floorDiv(z + d, s); ++cz) {
                    // The cell index is turned back into a chunk inside that cell, because
                    // getPotentialStructureChunk takes chunk coordinates.
                    ChunkPos p = spread.getPotentialStructureChunk(seed, cx * s, cz * s);
                    if (!near(p, x, z, d)) continue;
                    // The candidate counts only if the other placement's chunk restrictions pass
                    // and the biome check allows it.
                    if (spread.applyAdditionalChunkRestrictions(p.x, p.z, seed) && biomeAllows(rule, state, p)) {
                        return true;
                    }
                }
            }
            return false;
        }

        // Ring positions come from the generator state, so this branch needs state; a null
        // position list counts as none.
        if (other instanceof ConcentricRingsStructurePlacement rings && state != null) {
            List<ChunkPos> positions = state.getRingPositionsFor(rings);
            if (positions != null) {
                for (ChunkPos p : positions) {
                    if (near(p, x, z, d)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean near(ChunkPos p, int x, int z, int d) {
        // A strict square test on each axis: d 5 accepts offsets up to 4, and the corners count
        // too.
        return Math.abs(p.x - x) < d && Math.abs(p.z - z) < d;
    }

    // Whether one of the avoided set's structures has a biome sampled around the candidate.
    private static boolean biomeAllows(AvoidRule rule, ChunkGeneratorStructureState state, ChunkPos p) {
        // Without biome_y, every candidate counts.
        if (rule.biomeY().isEmpty()) {
            return true;
        }

        if (state == null) {
            // Without the generator state there is no biome source to sample.
            return false;
        }

        // The accessor reads the biome source held in the generator state.
        BiomeSource source = ((ChunkGeneratorStructureStateAccessor) (Object) state).arcadia$biomeSource();
        int y0 = rule.biomeY().get();
        int r = rule.biomeRadius();

        // The chunk's corner and middle, plus a 16-block grid around the middle out to the radius.
        int side = 2 * (r / 16) + 1;
        // Radius 40 gives side 5 and 2 + 25 points; a radius below 16 adds only the middle again.
        int[][] points = new int[2 + (r > 0 ? side * side : 0)][];
        points[0] = new int[] { p.getMinBlockX(), p.getMinBlockZ() };
        points[1] = new int[] { p.getMiddleBlockX(), p.getMiddleBlockZ() };
        if (r > 0) {
            int k = 2;
            // Offsets run from -(r/16)*16 up to (r/16)*16, which is 2(r/16)+1 values per axis, so
            // the points fill the array exactly.
            for (int dx = -(r / 16) * 16; dx <= r; dx += 16) {
                for (int dz = -(r / 16) * 16; dz <= r; dz += 16) {
                    points[k++] = new int[] { p.getMiddleBlockX() + dx, p.getMiddleBlockZ() + dz };
                }
            }
        }

        // Heights start at biome_y and step by 32 while within biome_span: a span of 70 samples
        // biome_y, +32 and +64.
        for (int y = y0; y <= y0 + rule.biomeSpan(); y += 32) {
            for (int[] q : points) {
                // Block coordinates become quart (4-block) coordinates for getNoiseBiome, sampled
                // with the state's climate sampler.
                Holder<Biome> biome = source.getNoiseBiome(QuartPos.fromBlock(q[0]), QuartPos.fromBlock(y), QuartPos.fromBlock(q[1]), state.randomState().sampler());

                // Returns at the first point whose biome any structure in the set allows; point
                // order changes only the cost.
                for (StructureSet.StructureSelectionEntry entry : rule.set().value().structures()) {
                    if (entry.structure().value().biomes().contains(biome)) {
                        return true;
                    }
                }
            }
        }

        // No sampled biome suits the set, so the candidate does not count as a conflict.
        return false;
    }
}
