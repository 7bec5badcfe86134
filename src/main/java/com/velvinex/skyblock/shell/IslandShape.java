package com.velvinex.skyblock.shell;

import com.velvinex.skyblock.mixin.StructureTemplateAccessor;
import com.velvinex.skyblock.mixin.TemplateStructurePieceAccessor;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.IglooPieces;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The island's landmass as a height field around its structure pieces. {@code build} turns the piece
 * boxes into per-column fill intervals, an optional fluid band and cave range, and the blocks of an
 * entrance shaft; the block phase asks {@link #solidAt} per block and the heightmaps ask
 * {@link #groundAt}.
 */
public final class IslandShape {
    /**
     * Marks a column with no fill in the short height arrays; every stored top is well above it.
     */
    static final short NONE = Short.MIN_VALUE;

    /**
     * Diagonal step cost in the chamfer distance, √2.
     */
    private static final float DIAG = 1.41421356f;
    /** The eight ring positions around a shaft, clockwise starting north-west. */
    private static final int[][] RING = {{-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};
    /** Chunk radius around the start chunk that bounds the island's outline. */
    private static final int REFERENCE_CHUNKS = 8;
    /** Blocks above the ordinary pieces' top (or the median ceiling) at which a tall shaft column is capped. */
    private static final int SHAFT_MARGIN = 10;
    /** A footprint ceiling this far above the median counts as a tall shaft and is capped. */
    private static final int SHAFT_RISE = 25;
    /** Upper bound of the extra closing an art island earns from its size. */
    private static final int MAX_CLOSING_BONUS = 8;

    /**
     * Grid origin and size; a column (x, z) is at index (x - x0) + (z - z0) * w.
     */
    final int x0, z0, w, h;
    /** Top filled block of each column or NONE, by z * w + x. */
    final short[] top;
    /** Lowest filled block of each column. */
    final short[] bottom;
    /** A filled sub-range hollowed out as cave space; inert (1 > 0) except in CAVE interiors. */
    final short[] caveLo, caveHi;
    /** Fluid surface height over a basin column; NONE = dry. */
    final short[] fluidTop;
    /** The floor of the nearest footprint cell; used where {@code top} is NONE. */
    final short[] nearFloor;
    /** The basin fluid block; null outside BASIN mode. */
    BlockState fluid;
    /** The structure pieces' boxes. */
    final BoundingBox[] boxes;
    /** Non-template pieces whose boxes are filled; empty unless the profile fills pieces. */
    BoundingBox[] fillBoxes = new BoundingBox[0];
    /** Template pieces with the cells their template covers; empty unless the profile fills pieces. */
    VoidFill[] voidFills = new VoidFill[0];
    /** Pieces matching the profile's descent ids; empty when none. */
    BoundingBox[] descentBoxes = new BoundingBox[0];
    boolean descentLadder;
    /**
     * Null when the landing block resolves to air.
     */
    BlockState descentLanding;
    /** Pieces the profile lists as surface pieces: the field's ceiling stays below them. */
    Set<BoundingBox> surfaceBoxes = Collections.emptySet();
    /** Terrain-matching pieces of a SURFACE island that also has rigid pieces; empty otherwise. */
    Set<BoundingBox> matchBoxes = Collections.emptySet();
    final Palette.Resolved palette;
    final ShellNoise noise;

    /** A piece's box with a bit per cell that its template covers, indexed x, then z, then y. */
    record VoidFill(BoundingBox box, BitSet covered) {
        boolean covers(int x, int y, int z) {
            int sx = box.getXSpan(), sz = box.getZSpan();
            // Same index layout as voidFill writes, x fastest, then z, then y. The position must
            // lie inside the box, or the index points at another cell or goes negative.
            return covered.get((x - box.minX()) + sx * ((z - box.minZ()) + sz * (y - box.minY())));
        }
    }

    /** The cells a placed template covers inside its box, or null when it has no palettes. */
    private static VoidFill voidFill(BoundingBox b, Placed pl) {
        List<StructureTemplate.Palette> palettes =
                ((StructureTemplateAccessor) pl.template()).arcadia$palettes();
        if (palettes.isEmpty()) return null;
        BitSet covered = new BitSet(b.getXSpan() * b.getYSpan() * b.getZSpan());
        for (StructureTemplate.StructureBlockInfo info :
                pl.settings().getRandomPalette(palettes, pl.origin()).blocks()) {
            BlockPos q = StructureTemplate.calculateRelativePosition(pl.settings(), info.pos())
                    .offset(pl.origin());
            if (b.isInside(q)) {
                covered.set((q.getX() - b.minX())
                        + b.getXSpan() * ((q.getZ() - b.minZ()) + b.getZSpan() * (q.getY() - b.minY())));
            }
        }
        return new VoidFill(b, covered);
    }

    /** The shell's decoration blocks, resolved once from the profile's list. */
    BlockState[] decorations = new BlockState[0];
    boolean trimBelow;
    float decorationChance;
    /** Absolute block position -> exact state (shaft pillar, stairs, lights and ladders). */
    final Long2ObjectOpenHashMap<BlockState> special = new Long2ObjectOpenHashMap<>();
    /** The resolved cave cover; null outside buried cave islands. */
    CaveCover.Resolved caveCover;
    /** Blocks that must stay air: the entrance shaft, its route and a chimney. */
    final LongOpenHashSet shaftAir = new LongOpenHashSet();
    /** Blocks to dig out of a breached wall: the door and the block above it. */
    final LongOpenHashSet carve = new LongOpenHashSet();
    /** Absolute bounds of the field. */
    final int minX, maxX, minZ, maxZ;
    /** Where the player enters a buried island; null when none was placed or found. */
    BlockPos entrance;
    /**
     * Number of door openings found; diagnostic.
     */
    int openings;
    /**
     * Failure counts: 0 start not walkable, 1 no route, 2 shaft surroundings outside the field, 3
     * rise out of range, 4 piece in the shaft column.
     */
    final int[] fails = new int[5];
    /** The first opening's door (diagnostic; null when there was none). */
    BlockPos firstDoor;
    /** The resolved art recipe; null when art is off. */
    IslandStyle.Resolved art;
    /** Per column, how far the top drops to its lowest neighbour (capped at 100); null unless art is on. */
    byte[] steep;
    /**
     * Set by finishArtFields and cleared once adorn has run.
     */
    float[] pieceDist, edgeDist, islandGap;
    float maxEdge;
    boolean buriedIsland;
    /**
     * Stays MIN_VALUE without art or when no column has fill.
     */
    int topMean = Integer.MIN_VALUE;
    /** Absolute centre of the entrance shaft; null when no shaft was built. */
    BlockPos shaftCentre;

    /** Art blocks grouped by chunk, keyed by absolute block position. */
    final Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<BlockState>> artByChunk = new Long2ObjectOpenHashMap<>();
    private int boundX0;
    private int boundZ0;
    private int boundX1;
    private int boundZ1;
    private int minBuildY;
    private int maxBuildY;
    /**
     * Longest route in steps and the most openings tried.
     */
    private static final int MAX_ROUTE = 40, MAX_ROUTED = 64;

    /** Is this position inside the island's bounds and build height, outside every piece and the shaft? */
    boolean artFits(int x, int y, int z) {
        // Build limits are exclusive, so art never lands on the bottom or top build layer.
        return x >= boundX0 && x <= boundX1 && z >= boundZ0 && z <= boundZ1
                && y > minBuildY && y < maxBuildY
                && !insideBox(x, y, z) && !shaftAir.contains(BlockPos.asLong(x, y, z));
    }

    /** Record one art block; the first write to a position wins. */
    void addArt(long key, BlockState state) {
        // The shift floors negative coordinates too, so block -1 maps to chunk -1.
        long chunk = ChunkPos.asLong(BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4);
        // putIfAbsent keeps the first state written to a position; later writes to it are ignored.
        artByChunk.computeIfAbsent(chunk, c -> new Long2ObjectOpenHashMap<>()).putIfAbsent(key, state);
    }

    /** The art block recorded at a position, or null. */
    BlockState artAt(long key) {
        Long2ObjectOpenHashMap<BlockState> map =
                artByChunk.get(ChunkPos.asLong(BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4));
        return map == null ? null : map.get(key);
    }

    /** Visit every recorded art block. */
    void forEachArt(BiConsumer<Long, BlockState> visit) {
        for (Long2ObjectOpenHashMap<BlockState> map : artByChunk.values()) {
            for (Long2ObjectMap.Entry<BlockState> e : map.long2ObjectEntrySet()) {
                visit.accept(e.getLongKey(), e.getValue());
            }
        }
    }

    /** Approximate heap retained by this shape: column arrays, bit sets and hash tables. */
    long bytes() {
        long cells = (long) w * h;
        // Twelve bytes per cell is six short arrays at two bytes each; steep adds one byte per
        // cell.
        long b = 12 * cells + (steep == null ? 0 : cells); // six short columns (+ the steepness bytes)
        // BitSet.size() is in bits.
        for (VoidFill v : voidFills) b += v.covered().size() / 8;
        // Eight bytes per long slot; the maps below count twelve per slot, a long key plus a
        // reference.
        b += 8L * (tableSlots(shaftAir.size()) + tableSlots(carve.size()));
        b += 12L * tableSlots(special.size());
        for (Long2ObjectOpenHashMap<BlockState> map : artByChunk.values()) b += 12L * tableSlots(map.size());
        return b;
    }

    /** Slot count of an open-addressing hash table (load factor .75) holding {@code size} entries. */
    private static int tableSlots(int size) {
        // arraySize gives the power-of-two capacity for size entries at load factor 0.75; the +1
        // counts the table's extra slot.
        return HashCommon.arraySize(size, 0.75f) + 1;
    }

    private IslandShape(int x0, int z0, int w, int h, BoundingBox[] boxes,
                        Palette.Resolved palette, ShellNoise noise) {
        this.x0 = x0;
        this.z0 = z0;
        this.w = w;
        this.h = h;
        this.top = new short[w * h];
        this.bottom = new short[w * h];
        this.caveLo = new short[w * h];
        this.caveHi = new short[w * h];
        this.fluidTop = new short[w * h];
        this.nearFloor = new short[w * h];
        Arrays.fill(top, NONE);
        Arrays.fill(fluidTop, NONE);
        // caveLo 1 above caveHi 0 makes every cave range empty, so solidAt's cave test never
        // matches until shape sets a real range.
        Arrays.fill(caveLo, (short) 1);
        Arrays.fill(caveHi, (short) 0);
        this.boxes = boxes;
        this.palette = palette;
        this.noise = noise;
        this.minX = x0;
        this.minZ = z0;
        this.maxX = x0 + w - 1;
        this.maxZ = z0 + h - 1;
    }

    /** True inside a piece box, except on the bottom layer of a terrain-matching piece. */
    private boolean insideRigidBox(int x, int y, int z) {
        for (BoundingBox b : boxes) {
            if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()
                    && y >= b.minY() && y <= b.maxY()
                    && (y > b.minY() || !matchBoxes.contains(b))) {
                return true;
            }
        }
        return false;
    }

    /** True inside any piece box. */
    boolean insideBox(int x, int y, int z) {
        for (BoundingBox b : boxes) {
            if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()
                    && y >= b.minY() && y <= b.maxY()) {
                return true;
            }
        }
        return false;
    }

    /** Build the field around the given pieces ({@code boxes[k]} is the box of {@code pieces.get(k)}). */
    static IslandShape build(List<StructurePiece> pieces, BoundingBox[] boxes, IslandProfile profile,
                             Palette.Resolved palette, long seed, int minBuild, int maxBuild,
                             int seaLevel, StructureTemplateManager templates, IslandStyle.Resolved art,
                             ChunkPos start) {
        // At least one box is required. With none the extremes stay at MAX_VALUE and MIN_VALUE,
        // and the width and height below are meaningless.
        int ux0 = Integer.MAX_VALUE, uz0 = Integer.MAX_VALUE, ux1 = Integer.MIN_VALUE, uz1 = Integer.MIN_VALUE;
        for (BoundingBox b : boxes) {
            ux0 = Math.min(ux0, b.minX());
            uz0 = Math.min(uz0, b.minZ());
            ux1 = Math.max(ux1, b.maxX());
            uz1 = Math.max(uz1, b.maxZ());
        }
        // Room around the pieces for closing (plus its largest bonus), reach and padding.
        int margin = profile.closing() + profile.reach() + 3 + MAX_CLOSING_BONUS;
        int x0 = ux0 - margin, z0 = uz0 - margin;
        int w = ux1 - ux0 + 1 + 2 * margin, h = uz1 - uz0 + 1 + 2 * margin;

        IslandShape s = new IslandShape(x0, z0, w, h, boxes, palette, new ShellNoise(seed));
        s.art = art;
        if (profile.mode() == IslandProfile.Mode.BURIED
                && profile.interior() == IslandProfile.Interior.CAVE) {
            s.caveCover = profile.caveCover().resolve();
        }
        s.minBuildY = minBuild;
        s.maxBuildY = maxBuild;
        s.buriedIsland = profile.mode() == IslandProfile.Mode.BURIED;
        // The outline stays within the pieces' reach and the chunk window around the start chunk.
        s.boundX0 = Math.max(ux0 - profile.reach(), start.x - REFERENCE_CHUNKS << 4);
        s.boundZ0 = Math.max(uz0 - profile.reach(), start.z - REFERENCE_CHUNKS << 4);
        s.boundX1 = Math.min(ux1 + profile.reach(), (start.x + REFERENCE_CHUNKS << 4) + 15);
        s.boundZ1 = Math.min(uz1 + profile.reach(), (start.z + REFERENCE_CHUNKS << 4) + 15);

        // Piece type ids are only looked up when the profile names surface or descent pieces.
        if (!profile.surfacePieces().isEmpty() || !profile.descent().pieces().isEmpty()) {
            // Identity sets, so two pieces with equal boxes stay distinct. Membership tests must
            // pass the same BoundingBox instances, which groundBoxes preserves by returning
            // elements of the original array.
            Set<BoundingBox> surface = Collections.newSetFromMap(new IdentityHashMap<>());
            List<BoundingBox> shafts = new ArrayList<>();
            for (int k = 0; k < boxes.length; k++) {
                ResourceLocation type = BuiltInRegistries.STRUCTURE_PIECE.getKey(pieces.get(k).getType());
                String id = type == null ? "" : type.toString();
                if (profile.surfacePieces().contains(id)) surface.add(boxes[k]);
                if (profile.descent().pieces().contains(id)) shafts.add(boxes[k]);
            }
            s.surfaceBoxes = surface;
            s.descentBoxes = shafts.toArray(new BoundingBox[0]);
            s.descentLadder = profile.descent().ladder();
            Block landing = BuiltInRegistries.BLOCK.get(profile.descent().landing());
            // Both an air landing and an id the registry resolves to air give null.
            s.descentLanding = landing == Blocks.AIR ? null : landing.defaultBlockState();
        }
        // A surface island's terrain-matching pieces only count as ground references, and only when
        // at least one rigid piece is present.
        if (profile.mode() == IslandProfile.Mode.SURFACE && profile.surfaceOffset() >= 0) {
            Set<BoundingBox> match = Collections.newSetFromMap(new IdentityHashMap<>());
            boolean rigid = false;
            for (int k = 0; k < boxes.length; k++) {
                if (pieces.get(k) instanceof PoolElementStructurePiece pe
                        && pe.getElement().getProjection() == StructureTemplatePool.Projection.TERRAIN_MATCHING) {
                    match.add(boxes[k]);
                } else {
                    rigid = true;
                }
            }
            // When every piece is terrain-matching, matchBoxes stays empty and all pieces are
            // treated as rigid.
            if (rigid) s.matchBoxes = match;
        }
        if (profile.mode() == IslandProfile.Mode.BASIN) {
            Block fluidBlock = BuiltInRegistries.BLOCK.get(profile.basin().fluid());
            s.fluid = fluidBlock instanceof LiquidBlock
                    ? fluidBlock.defaultBlockState() : Blocks.WATER.defaultBlockState();
        }

        s.shape(profile, groundBoxes(boxes, profile), minBuild, maxBuild,
                profile.basin().level().orElse(seaLevel - 1));

        s.decorations = Palette.Resolved.expand(profile.decorations(), new BlockState[0]);
        // Any igloo piece turns trimming off for the whole island.
        s.trimBelow = profile.trimBelow() && pieces.stream().noneMatch(p -> p instanceof IglooPieces.IglooPiece);
        s.decorationChance = s.decorations.length == 0 ? 0f : profile.decorationChance();

        if (profile.fillPieces()) {
            List<BoundingBox> fill = new ArrayList<>();
            List<VoidFill> voids = new ArrayList<>();
            for (int k = 0; k < boxes.length; k++) {
                StructurePiece piece = pieces.get(k);
                Placed pl = placed(piece, boxes[k], templates);
                // Pool and template pieces whose template can't be read end up in neither list.
                if (pl != null) {
                    // Template pieces keep the cells their own template covers.
                    VoidFill v = voidFill(boxes[k], pl);
                    if (v != null) voids.add(v);
                } else if (!(piece instanceof PoolElementStructurePiece)
                        && !(piece instanceof TemplateStructurePiece)) {
                    fill.add(boxes[k]);
                }
            }
            s.fillBoxes = fill.toArray(new BoundingBox[0]);
            s.voidFills = voids.toArray(new VoidFill[0]);
        }
        if (profile.mode() == IslandProfile.Mode.BURIED && profile.entrance()) {
            s.entrance(pieces, profile, templates);
        }
        if (art != null) {
            IslandArt.adorn(s, art);
            // The distance fields are only needed while adorning.
            s.pieceDist = null;
            s.edgeDist = null;
            s.islandGap = null;
        }
        return s;
    }

    // ── the build ─────────────────────────────────────────────────────

    /**
     * The boxes that define the underside: every box when {@code groundTolerance} is negative, otherwise
     * those whose floor lies within the tolerance of the reference floor — the lowest floor, or with
     * {@link IslandProfile.Ground#LARGEST} the floor of the largest footprint.
     */
    static BoundingBox[] groundBoxes(BoundingBox[] boxes, IslandProfile profile) {
        int tolerance = profile.groundTolerance();
        // A negative tolerance keeps every box.
        if (tolerance < 0) return boxes;

        boolean largest = profile.ground() == IslandProfile.Ground.LARGEST;
        int base = Integer.MAX_VALUE;
        long bestArea = -1;
        for (BoundingBox b : boxes) {
            if (!largest) {
                base = Math.min(base, b.minY());
                continue;
            }
            long area = (long) b.getXSpan() * b.getZSpan();
            // On equal area the lower floor wins, which keeps the result independent of box order.
            if (area > bestArea || area == bestArea && b.minY() < base) {
                bestArea = area;
                base = b.minY();
            }
        }
        List<BoundingBox> out = new ArrayList<>();
        for (BoundingBox b : boxes) {
            if (b.minY() <= base + tolerance) out.add(b);
        }
        // The reference box always passes its own test, so out is empty only when boxes is.
        return out.isEmpty() ? boxes : out.toArray(new BoundingBox[0]);
    }

    /**
     * Groups the closed cells into connected regions and raises every footprint floor in a region to
     * the floor of the region's largest box.
     */
    private void raiseToBase(BoundingBox[] shapeBoxes, boolean[] footprint, boolean[] closed, int[] floor) {
        // Labels 4-connected regions of closed cells with a breadth-first fill; unclosed cells
        // keep -1.
        int n = w * h;
        int[] label = new int[n];
        Arrays.fill(label, -1);
        int[] queue = new int[n];
        int groups = 0;
        for (int start = 0; start < n; start++) {
            if (!closed[start] || label[start] >= 0) continue;
            int head = 0, tail = 0;
            queue[tail++] = start;
            label[start] = groups;
            while (head < tail) {
                int i = queue[head++];
                int x = i % w, z = i / w;
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, z > 0 ? i - w : -1, z < h - 1 ? i + w : -1};
                for (int j : next) {
                    if (j >= 0 && closed[j] && label[j] < 0) {
                        label[j] = groups;
                        queue[tail++] = j;
                    }
                }
            }
            groups++;
        }
        int[] base = new int[groups];
        long[] area = new long[groups];
        Arrays.fill(base, Integer.MAX_VALUE);
        Arrays.fill(area, -1L);
        // The region of a box is read at its min corner.
        for (BoundingBox b : shapeBoxes) {
            // A box's min corner lies in its own footprint, which is always closed, so it is
            // normally labelled.
            int g = label[(b.minX() - x0) + (b.minZ() - z0) * w];
            if (g < 0) continue;
            long a = (long) b.getXSpan() * b.getZSpan();
            if (a > area[g] || a == area[g] && b.minY() < base[g]) {
                area[g] = a;
                base[g] = b.minY();
            }
        }
        for (int i = 0; i < n; i++) {
            // Only raises floors, never lowers them, and only on footprint cells of a region that
            // holds a box.
            if (footprint[i] && label[i] >= 0 && base[label[i]] != Integer.MAX_VALUE && floor[i] < base[label[i]]) {
                floor[i] = base[label[i]];
            }
        }
    }

    private void shape(IslandProfile profile, BoundingBox[] shapeBoxes,
                       int minBuild, int maxBuild, int fluidLevel) {
        int n = w * h;
        boolean[] f = new boolean[n];
        int[] floor = new int[n], ceil = new int[n];
        Arrays.fill(floor, Integer.MAX_VALUE);
        Arrays.fill(ceil, Integer.MIN_VALUE);
        // The highest top a surface piece allows below it (one under its floor).
        int[] surfTop = new int[n];
        Arrays.fill(surfTop, Integer.MIN_VALUE);
        // Basin pieces claim a little ground beyond their walls.
        int spill = profile.mode() == IslandProfile.Mode.BASIN ? profile.basin().spill() : 0;
        // Terrain-matching pieces only provide a floor; rigid pieces provide floor and ceiling.
        boolean[] rigid = new boolean[n];
        int[] matchFloor = new int[n];
        Arrays.fill(matchFloor, Integer.MAX_VALUE);
        for (BoundingBox b : shapeBoxes) {
            boolean match = matchBoxes.contains(b), surface = surfaceBoxes.contains(b);
            // spill widens each box's footprint by that many blocks, clamped to the grid.
            for (int x = Math.max(x0, b.minX() - spill); x <= Math.min(x0 + w - 1, b.maxX() + spill); x++)
                for (int z = Math.max(z0, b.minZ() - spill); z <= Math.min(z0 + h - 1, b.maxZ() + spill); z++) {
                    int i = (x - x0) + (z - z0) * w;
                    f[i] = true;
                    if (match) {
                        matchFloor[i] = Math.min(matchFloor[i], b.minY());
                        continue;
                    }
                    rigid[i] = true;
                    floor[i] = Math.min(floor[i], b.minY());
                    if (surface) {
                        // A surface piece sits on the field: its ceiling lies below the piece's floor.
                        ceil[i] = Math.max(ceil[i], b.minY() - 2 - profile.cover());
                        // Where several surface pieces overlap a column, the lowest piece floor
                        // limits it.
                        surfTop[i] = surfTop[i] == Integer.MIN_VALUE ? b.minY() - 1
                                : Math.min(surfTop[i], b.minY() - 1);
                    } else {
                        ceil[i] = Math.max(ceil[i], b.maxY());
                    }
                }
        }
        // Tall shaft columns would otherwise lift a buried island's roof far above the rest.
        if (art != null && profile.mode() == IslandProfile.Mode.BURIED) {
            capShaftPieces(shapeBoxes, ceil);
            capShafts(f, ceil);
        }

        // Cells covered only by terrain-matching pieces take those pieces' floor.
        boolean[] matchCell = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Cells touched only by terrain-matching pieces, with no rigid piece over them.
            if (f[i] && !rigid[i] && matchFloor[i] != Integer.MAX_VALUE) {
                matchCell[i] = true;
                floor[i] = matchFloor[i];
            }
        }
        int[] nearF = new int[n];
        float[] dF = distance(f, nearF);
        // For footprint cells the nearest source is the cell itself, so nearFloor equals its own
        // floor.
        for (int i = 0; i < n; i++) nearFloor[i] = (short) floor[nearF[i]];

        // Morphological closing of the footprint; art islands close a little more with their size.
        int closing = profile.closing();
        if (art != null) {
            int cells = 0;
            for (int i = 0; i < n; i++) cells += f[i] ? 1 : 0;
            // Worked example: 10 000 footprint cells give round(100 * 0.07) = 7 extra blocks of
            // closing, capped at MAX_CLOSING_BONUS.
            closing += Math.min(MAX_CLOSING_BONUS, (int) Math.round(Math.sqrt(cells) * 0.07));
        }
        boolean[] outside0 = new boolean[n];
        // Closing is a dilation followed by an erosion. Cells within the closing distance of the
        // footprint are the dilated set; e then measures how deep each cell lies inside it.
        for (int i = 0; i < n; i++) outside0[i] = dF[i] > closing;
        float[] e = distance(outside0, null);

        // The closed hull.
        boolean[] c = new boolean[n];
        // A cell is in the hull when it is footprint or lies strictly more than the closing
        // distance inside the dilated set, so gaps narrower than twice the closing get bridged.
        for (int i = 0; i < n; i++) c[i] = f[i] || e[i] > closing;

        boolean raised = profile.mode() != IslandProfile.Mode.BURIED
                && profile.ground() == IslandProfile.Ground.LARGEST;
        // The floors before raising, used to limit how deep the underside may reach.
        int[] low = raised ? floor.clone() : floor;
        if (raised) raiseToBase(shapeBoxes, f, c, floor);
        float[] dC = distance(c, null);

        // The outline: padding around the hull with noisy edges; art islands add larger lobes and a
        // hard cap on the distance from the hull.
        int pad = profile.padding();
        // Edge noise amplitude is at least 1.5 blocks; padding 6 gives 2.7.
        double amp = Math.max(1.5, pad * 0.45);
        boolean[] notIsland = new boolean[n];
        int closedCells = 0;
        for (int i = 0; i < n; i++) closedCells += c[i] ? 1 : 0;
        double lobes = art == null ? 0 : Math.min(pad * 1.1, Math.sqrt(closedCells) * 0.07);
        double cap = profile.baseReach() + 4.0;
        for (int i = 0; i < n; i++) {
            int x = x0 + i % w, z = z0 + i / w;
            if (art == null) {
                double edge = pad + amp * noise.noise(x, z, 9.0);
                notIsland[i] = !c[i] && !(dC[i] <= edge);
            } else {
                boolean out = x < boundX0 || x > boundX1 || z < boundZ0 || z > boundZ1;
                notIsland[i] = out || !c[i] && (dC[i] > cap
                        || dC[i] > pad + amp * noise.noise(x, z, 9.0)
                        + lobes * noise.noise(x, z, 31.0)
                        + 0.8 * noise.noise(x, z, 3.7));
            }
        }
        boolean bowl = profile.mode() == IslandProfile.Mode.BASIN && profile.basin().bowl();
        if (bowl) bowlOutline(c, dC, notIsland, profile.basin().wall() + 2, profile.baseReach() - 2);
        else if (art != null) fillHoles(notIsland);
        // Everything outside the bounds is cut.
        if (bowl || art == null) for (int i = 0; i < n; i++) {
            int x = x0 + i % w, z = z0 + i / w;
            if (x < boundX0 || x > boundX1 || z < boundZ0 || z > boundZ1) notIsland[i] = true;
        }
        float[] dE = distance(notIsland, null);
        // Starts at 1 so later divisions by maxE, such as the core ratio, never divide by zero.
        float maxE = 1f;
        for (int i = 0; i < n; i++) {
            if (!notIsland[i]) maxE = Math.max(maxE, dE[i]);
        }

        boolean buried = profile.mode() == IslandProfile.Mode.BURIED;
        boolean basin = profile.mode() == IslandProfile.Mode.BASIN;
        // HIGHEST levels the ground at the highest piece floor, BOTTOM at the lowest.
        int highest = Integer.MIN_VALUE;
        // Levelling reads every piece box, not only the ground boxes.
        if (!buried && profile.ground() == IslandProfile.Ground.HIGHEST) {
            for (BoundingBox b : boxes) highest = Math.max(highest, b.minY());
        } else if (!buried && profile.ground() == IslandProfile.Ground.BOTTOM) {
            highest = Integer.MAX_VALUE;
            for (BoundingBox b : boxes) highest = Math.min(highest, b.minY());
        }
        // SURFACE islands rise one block plus the profile's offset above the piece floor.
        int lift = profile.mode() == IslandProfile.Mode.SURFACE ? 1 + profile.surfaceOffset() : 0;
        int wall = profile.basin().wall(), lip = fluidLevel + profile.basin().rim();
        boolean cave = buried && profile.interior() == IslandProfile.Interior.CAVE;
        int cover = profile.cover();
        // Thickness follows the larger of the fixed depth and a share of the island's radius,
        // never above 96. Art islands use 1.5 times the share.
        double depth = Math.min(96.0, Math.max(profile.depth(),
                profile.depthRatio() * maxE * (art == null ? 1.0 : 1.5)));
        // Relief scales with island size: maxE 32 gives a factor of 2, clamped to 1.6.
        double reliefAmp = art == null ? 0 : art.relief * Math.max(0.5, Math.min(1.6, maxE / 16.0));
        double rimFall = art == null ? 2 : Math.max(2.0, Math.min(7.0, maxE * 0.2));

        // Blurred roof (buried only) and floor fields.
        float[] roof = null;
        if (buried) {
            float[] raw = new float[n];
            for (int i = 0; i < n; i++) {
                // Cells off the island are NaN, so the blur below ignores them.
                raw[i] = notIsland[i] ? Float.NaN : ceil[nearF[i]] + 1 + cover;
            }
            roof = blur(raw, 4);
        }
        float[] rawFloor = new float[n];
        for (int i = 0; i < n; i++) {
            rawFloor[i] = notIsland[i] ? Float.NaN : (f[i] ? floor[i] : floor[nearF[i]]);
        }
        float[] smoothFloor = blur(rawFloor, 3);

        float ringW = pad + 2f;
        for (int i = 0; i < n; i++) {
            if (notIsland[i]) continue;
            int x = x0 + i % w, z = z0 + i / w;
            int src = nearF[i];
            // One below the smoothed floor, and never above one below a footprint cell's own
            // floor.
            int floorBase = (int) Math.floor(smoothFloor[i]) - 1;
            if (f[i]) floorBase = Math.min(floorBase, floor[i] - 1);

            // rim is 1 at the island's edge and falls to 0 at ringW blocks inside. For example,
            // with padding 4, ringW is 6, so dE 3 gives smooth(0.5) = 0.5 and rim = 0.5.
            double rim = 1 - smooth(Math.min(1, dE[i] / ringW));
            // A lifted clearing only starts falling away a block beyond the footprint.
            double drop = lift > 0
                    ? rim * Math.min(1, Math.max(0, dF[i] - 1) / 3.0) : rim;
            int t;
            if (!buried) {
                if (highest != Integer.MIN_VALUE) {
                    // With HIGHEST or BOTTOM, rigid footprint cells sit one below that level,
                    // closed cells add the lift, and only outside the hull does the rim drop
                    // apply.
                    t = f[i] && !matchCell[i] ? highest - 1
                            : c[i] ? highest - 1 + lift
                            : highest - 1 + lift - rimDrop(x, z, rimFall, drop);
                } else {
                    // Near a lifted clearing, within three blocks of the footprint, the nearest
                    // piece floor is used unsmoothed.
                    int near = lift > 0 && dF[i] <= 3 ? floor[src] - 1 : floorBase;
                    t = matchCell[i] ? floor[i] - 1 + lift
                            : f[i] ? floor[i] - 1
                            : near + lift - rimDrop(x, z, rimFall, drop);
                }
                if (reliefAmp > 0 && !basin && !f[i]) {
                    t += hill(x, z, reliefAmp, smooth(Math.min(1, Math.max(0, dF[i] - 3) / 7.0)) * smooth(Math.min(1, dE[i] / 5.0)));
                }
                if (bowl && !f[i]) {
                    // The bowl's floor climbs from the deep floor to the lip towards the rim.
                    float out = Math.max(0, dE[i] - wall);
                    // s runs from 0 at the footprint to 1 at the wall band's inner edge.
                    double s = dF[i] / Math.max(0.001, dF[i] + out);
                    t = (int) Math.round(floorBase + (lip - floorBase) * smooth(Math.min(1, s)));
                }
                // Wall cells are never below the lip, which is the fluid level plus the rim
                // height.
                if (basin && dE[i] <= wall) t = Math.max(t, bowl
                        ? lip + Math.max(0, (int) Math.round(1.5 * noise.noise(x, z, 5.0))) : lip);
            } else {
                // BURIED: the top lies above the blurred roof, at least the covering above the pieces,
                // sagging towards the rim outside the hull.
                double r = roof[i];
                if (f[i]) {
                    // Cave islands keep a full cover over the pieces, and other buried islands
                    // keep half of it, at least one block.
                    r = Math.max(r, ceil[i] + 1 + (cave ? cover : Math.max(1, cover / 2)));
                } else if (c[i]) {
                    r = Math.max(r, ceil[src] + 1 + (cave ? cover : 1));
                    r += Math.round(noise.noise(x, z, 7.0));
                } else {
                    double height = Math.max(2, r - floorBase);
                    r -= rim * Math.min(height * 0.7, pad + cover + 2.0);
                    r += Math.round(noise.noise(x, z, 7.0));
                }
                t = (int) Math.round(r);
                if (reliefAmp > 0) t += hill(x, z, reliefAmp, smooth(Math.min(1, dE[i] / 5.0)));
                if (surfTop[i] != Integer.MIN_VALUE) t = Math.max(t, surfTop[i]);
            }

            // core grows from 0 at the edge to 1 at 80% of the deepest edge distance. The 0.65
            // power thickens the island early; with maxE 20, dE 8 gives (0.5)^0.65 ≈ 0.64.
            double core = Math.pow(Math.min(1, dE[i] / (maxE * 0.8)), 0.65);
            // Thickness grows towards the core; art adds ridges, teeth and needles.
            int thick = 1 + (int) Math.round(depth * core * (0.8 + 0.4 * noise.noise(x, z, 6.0)));
            if (art != null) {
                double ridge = 1 - Math.abs(noise.noise(x, z, 13.0));
                double tooth = Math.max(0, noise.noise(x, z, 4.3) - 0.2) / 0.8;
                double needle = Math.max(0, noise.noise(x, z, 2.3) - 0.42) / 0.58;
                thick += (int) Math.round(art.crags * depth * Math.sqrt(core)
                        * (0.55 * ridge * ridge * core + 0.55 * tooth + 0.38 * needle));
            }
            int b = (bowl && !f[i] ? t : Math.min(floorBase, t)) - thick + 1;
            if (raised) {
                // Below raised ground the underside reaches down towards the original floor.
                int deep = (f[i] ? low[i] : low[src]) - 3;
                if (deep < b) {
                    b = Math.min(b, deep + (int) Math.round(Math.max(0, floorBase - deep) * rim));
                }
            }
            // A buried column always keeps at least two blocks, bottom one below top, before the
            // build-height clamps.
            if (buried) b = Math.min(b, t - 1);
            t = Math.min(t, maxBuild - 2);
            b = Math.max(b, minBuild + 1);
            // When the clamps cross, the column stays NONE and counts as empty everywhere else.
            if (b <= t) {
                top[i] = (short) t;
                bottom[i] = (short) b;
                // Columns below the fluid level hold fluid up to that level, clamped like the
                // tops.
                if (basin && t < fluidLevel) fluidTop[i] = (short) Math.min(fluidLevel, maxBuild - 2);
                // Cave space inside the hull, from the floor up to the cover below the top.
                if (cave && c[i]) {
                    caveLo[i] = (short) (f[i] ? floor[i] : floorBase + 1);
                    // The cave ends the cover's thickness (at least one block) below the top.
                    caveHi[i] = (short) (t - Math.max(1, cover));
                }
            }
        }

        // Runs after all tops are final because it reads neighbouring tops.
        if (bowl) sealBowl(f);
        if (art != null) finishArtFields(notIsland, dF, dE, maxE);
    }

    /**
     * Caps the ceilings under shaft pieces at {@link #SHAFT_MARGIN} above the top of the other pieces.
     */
    private void capShaftPieces(BoundingBox[] shapeBoxes, int[] ceil) {
        int others = Integer.MIN_VALUE;
        for (BoundingBox b : shapeBoxes) if (!shaftPiece(b)) others = Math.max(others, b.maxY());
        // With only shaft pieces there is no reference height, so nothing is capped.
        if (others == Integer.MIN_VALUE) return;
        int cap = others + SHAFT_MARGIN;
        for (BoundingBox b : shapeBoxes) {
            if (!shaftPiece(b) || b.maxY() <= cap) continue;
            for (int x = Math.max(x0, b.minX()); x <= Math.min(x0 + w - 1, b.maxX()); x++)
                for (int z = Math.max(z0, b.minZ()); z <= Math.min(z0 + h - 1, b.maxZ()); z++) {
                    int i = (x - x0) + (z - z0) * w;
                    if (ceil[i] > cap) ceil[i] = cap;
                }
        }
    }

    /** A piece at least 32 high and 1.5 times taller than its wider horizontal side. */
    private static boolean shaftPiece(BoundingBox b) {
        // Worked example: a piece 40 high and 10 by 20 wide qualifies, since 40 ≥ 32 and 40 ≥ 1.5
        // * 20.
        return b.getYSpan() >= 32 && b.getYSpan() >= 1.5 * Math.max(b.getXSpan(), b.getZSpan());
    }

    /**
     * Caps every footprint ceiling more than {@link #SHAFT_RISE} above the median footprint ceiling
     * down to {@link #SHAFT_MARGIN} above it.
     */
    private void capShafts(boolean[] footprint, int[] ceil) {
        int count = 0;
        for (int i = 0; i < footprint.length; i++) if (footprint[i] && ceil[i] != Integer.MIN_VALUE) count++;
        if (count == 0) return;
        int[] heights = new int[count];
        int k = 0;
        for (int i = 0; i < footprint.length; i++) if (footprint[i] && ceil[i] != Integer.MIN_VALUE) heights[k++] = ceil[i];
        Arrays.sort(heights);
        // For an even count this is the upper of the two middle values.
        int median = heights[count / 2];
        for (int i = 0; i < footprint.length; i++) {
            // Worked example: median 70 caps any ceiling above 95 down to 80.
            if (footprint[i] && ceil[i] > median + SHAFT_RISE) ceil[i] = median + SHAFT_MARGIN;
        }
    }

    /** How far the ground drops at the rim; art islands add noise and never drop below zero. */
    private int rimDrop(int x, int z, double fall, double drop) {
        if (art == null) return (int) Math.round(fall * drop);
        // For art islands the rim noise fades in over the first third of the drop and can only
        // raise the drop total to zero, never below it.
        return Math.max(0, (int) Math.round(fall * drop + 1.3 * noise.noise(x, z, 6.5)
                * Math.min(1.0, drop * 3.0)));
    }

    /** Rolling relief from two noise bands, scaled by {@code mask}. */
    private int hill(int x, int z, double amp, double mask) {
        double v = amp * (0.55 + 0.45 * noise.noise(x, z, 21.0)) + amp * 0.35 * noise.noise(x, z, 7.5);
        // Negative relief is clamped, so hills only add height.
        return (int) Math.round(Math.max(0, v) * mask);
    }

    /** Turns non-island cells that aren't connected to the field's border into island. */
    private void fillHoles(boolean[] notIsland) {
        int n = w * h;
        boolean[] seen = new boolean[n];
        int[] queue = new int[n];
        int tail = 0;
        for (int x = 0; x < w; x++) {
            // Seeds the flood with the top and bottom rows; seen keeps corner cells from being
            // queued twice.
            for (int i : new int[]{x, x + (h - 1) * w}) {
                if (notIsland[i] && !seen[i]) { seen[i] = true; queue[tail++] = i; }
            }
        }
        for (int z = 0; z < h; z++) {
            for (int i : new int[]{z * w, (w - 1) + z * w}) {
                if (notIsland[i] && !seen[i]) { seen[i] = true; queue[tail++] = i; }
            }
        }
        for (int head = 0; head < tail; head++) {
            int i = queue[head];
            int x = i % w, z = i / w;
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1,
                    z > 0 ? i - w : -1, z < h - 1 ? i + w : -1};
            for (int j : next) {
                if (j >= 0 && notIsland[j] && !seen[j]) { seen[j] = true; queue[tail++] = j; }
            }
        }
        // Whatever the flood from the border didn't reach is enclosed and becomes island.
        for (int i = 0; i < n; i++) if (notIsland[i] && !seen[i]) notIsland[i] = false;
    }

    /** Stores the inputs the art phase reads: steepness, distance fields and the mean top. */
    private void finishArtFields(boolean[] notIsland, float[] dF, float[] dE, float maxE) {
        int n = w * h;
        steep = new byte[n];
        long sum = 0;
        int count = 0;
        boolean[] land = new boolean[n];
        for (int z = 0; z < h; z++) {
            for (int x = 0; x < w; x++) {
                int i = x + z * w;
                if (top[i] == NONE) continue;
                land[i] = true;
                sum += top[i];
                ++count;
                int low = top[i];
                if (x > 0 && top[i - 1] != NONE) low = Math.min(low, top[i - 1]);
                if (x < w - 1 && top[i + 1] != NONE) low = Math.min(low, top[i + 1]);
                if (z > 0 && top[i - w] != NONE) low = Math.min(low, top[i - w]);
                if (z < h - 1 && top[i + w] != NONE) low = Math.min(low, top[i + w]);
                // The cast fits, since the value lies between 0 and 100.
                steep[i] = (byte) Math.min(100, top[i] - low);
            }
        }
        pieceDist = dF;
        edgeDist = dE;
        islandGap = distance(land, null);
        maxEdge = maxE;
        // Integer division truncates towards zero.
        topMean = count == 0 ? Integer.MIN_VALUE : (int) (sum / count);
    }

    /**
     * Replaces the outline outside the hull with a noisy superellipse fitted around the hull plus
     * {@code margin}; cells farther than {@code cap} from the hull are cut as well.
     */
    private void bowlOutline(boolean[] c, float[] dC, boolean[] notIsland, int margin, int cap) {
        int n = w * h;
        int cx0 = Integer.MAX_VALUE, cz0 = Integer.MAX_VALUE, cx1 = Integer.MIN_VALUE, cz1 = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            if (c[i]) {
                cx0 = Math.min(cx0, i % w); cx1 = Math.max(cx1, i % w);
                cz0 = Math.min(cz0, i / w); cz1 = Math.max(cz1, i / w);
            }
        }
        // No hull cells means no outline to replace.
        if (cx0 > cx1) return;
        double mx = (cx0 + cx1) / 2.0, mz = (cz0 + cz1) / 2.0;
        double ax = Math.max(1.0, (cx1 - cx0) / 2.0), az = Math.max(1.0, (cz1 - cz0) / 2.0);
        double p = 2.6, k = 0;
        // Scale so the farthest hull cell lies on the superellipse.
        for (int i = 0; i < n; i++) {
            if (c[i]) k = Math.max(k, Math.pow(Math.abs(i % w - mx) / ax, p) + Math.pow(Math.abs(i / w - mz) / az, p));
        }
        // Worked example: k = 1.5 gives a scale of 1.5^(1/2.6) ≈ 1.17, so the farthest hull cell
        // lands on the curve.
        double scale = Math.pow(Math.max(k, 1e-6), 1.0 / p);
        ax = ax * scale + margin;
        az = az * scale + margin;
        double delta = 1.5;
        for (int i = 0; i < n; i++) {
            if (c[i]) continue;
            int x = i % w, z = i / w;
            // The noise widens each semi-axis by delta times (noise + 1), so the rim wobbles
            // outward from the fitted curve.
            double rx = Math.abs(x - mx) / (ax + delta * noise.noise(x0 + x, z0 + z, 9.0) + delta);
            double rz = Math.abs(z - mz) / (az + delta * noise.noise(x0 + x, z0 + z, 9.0) + delta);
            // Cells within the hull are never cut here.
            notIsland[i] = Math.pow(rx, p) + Math.pow(rz, p) > 1 || dC[i] > cap;
        }
    }

    /** Lowers the bottom of each non-footprint bowl column to at least the lowest neighbouring top. */
    private void sealBowl(boolean[] f) {
        short[] b = bottom.clone();
        for (int z = 0; z < h; z++) {
            for (int x = 0; x < w; x++) {
                int i = x + z * w;
                if (top[i] == NONE || f[i]) continue;
                int low = top[i];
                if (x > 0 && top[i - 1] != NONE) low = Math.min(low, top[i - 1]);
                if (x < w - 1 && top[i + 1] != NONE) low = Math.min(low, top[i + 1]);
                if (z > 0 && top[i - w] != NONE) low = Math.min(low, top[i - w]);
                if (z < h - 1 && top[i + w] != NONE) low = Math.min(low, top[i + w]);
                // Only ever lowers a bottom, so the rim columns reach down to meet their
                // neighbours.
                b[i] = (short) Math.min(b[i], low);
            }
        }
        System.arraycopy(b, 0, bottom, 0, b.length);
    }

    // ── distance machinery ────────────────────────────────────────────

    private static double smooth(double t) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return t * t * (3 - 2 * t);
    }

    /** Two-pass chamfer distance to the source cells; optionally records each cell's nearest source. */
    private float[] distance(boolean[] source, int[] nearest) {
        int n = w * h;
        float[] d = new float[n];
        float inf = 1e9f;
        for (int i = 0; i < n; i++) {
            d[i] = source[i] ? 0 : inf;
            if (nearest != null) nearest[i] = source[i] ? i : -1;
        }
        // The forward pass relaxes from already visited neighbours (left, up, up-left, up-right);
        // the backward pass mirrors it. Together they approximate Euclidean distance with steps 1
        // and √2.
        for (int z = 0; z < h; z++)
            for (int x = 0; x < w; x++) {
                int i = x + z * w;
                if (x > 0) relax(d, nearest, i, i - 1, 1);
                if (z > 0) {
                    relax(d, nearest, i, i - w, 1);
                    if (x > 0) relax(d, nearest, i, i - w - 1, DIAG);
                    if (x < w - 1) relax(d, nearest, i, i - w + 1, DIAG);
                }
            }
        for (int z = h - 1; z >= 0; z--)
            for (int x = w - 1; x >= 0; x--) {
                int i = x + z * w;
                if (x < w - 1) relax(d, nearest, i, i + 1, 1);
                if (z < h - 1) {
                    relax(d, nearest, i, i + w, 1);
                    if (x < w - 1) relax(d, nearest, i, i + w + 1, DIAG);
                    if (x > 0) relax(d, nearest, i, i + w - 1, DIAG);
                }
            }
        if (nearest != null) {
            // With no source reachable, a cell is its own nearest, which keeps every index valid.
            for (int i = 0; i < n; i++) if (nearest[i] < 0) nearest[i] = i;
        }
        return d;
    }

    private static void relax(float[] d, int[] nearest, int i, int j, float step) {
        float v = d[j] + step;
        if (v < d[i]) {
            d[i] = v;
            if (nearest != null) nearest[i] = nearest[j];
        }
    }

    /** Separable box blur of radius {@code r} that skips NaN cells. */
    private float[] blur(float[] v, int r) {
        float[] tmp = new float[v.length], out = new float[v.length];
        for (int pass = 0; pass < 2; pass++) {
            float[] in = pass == 0 ? v : tmp, dst = pass == 0 ? tmp : out;
            for (int z = 0; z < h; z++) {
                for (int x = 0; x < w; x++) {
                    int i = x + z * w;
                    // NaN is tested on the input v in both passes, so off-island cells stay NaN
                    // and never feed the average.
                    if (Float.isNaN(v[i])) {
                        dst[i] = Float.NaN;
                        continue;
                    }
                    float sum = 0;
                    int cnt = 0;
                    for (int k = -r; k <= r; k++) {
                        int xx = pass == 0 ? x + k : x, zz = pass == 0 ? z : z + k;
                        if (xx < 0 || zz < 0 || xx >= w || zz >= h) continue;
                        float s = in[xx + zz * w];
                        if (!Float.isNaN(s)) {
                            sum += s;
                            ++cnt;
                        }
                    }
                    // cnt is at least 1, because the centre cell is never NaN in either pass.
                    dst[i] = sum / cnt;
                }
            }
        }
        return out;
    }

    // ── queries ───────────────────────────────────────────────────────

    boolean solidAt(int x, int y, int z) {
        int i = index(x, z);
        if (i < 0 || top[i] == NONE || y < bottom[i] || y > top[i]) return false;
        // Cave space, rigid piece space and the shaft stay open.
        if (y >= caveLo[i] && y <= caveHi[i]) return false;
        // Rigid piece space excludes the bottom layer of terrain-matching pieces, which stays
        // solid.
        return !insideRigidBox(x, y, z) && !shaftAir.contains(BlockPos.asLong(x, y, z));
    }

    int groundAt(Heightmap.Types type, int x, int z) {
        int i = index(x, z);
        if (i < 0) return Integer.MIN_VALUE;
        // Columns without fill report the nearest footprint floor itself, without the +1 used
        // below.
        if (top[i] == NONE) return nearFloor[i];
        int y = top[i];
        // Ocean-floor heightmaps ignore the fluid and see the ground under it.
        if (fluidTop[i] != NONE && type != Heightmap.Types.OCEAN_FLOOR
                && type != Heightmap.Types.OCEAN_FLOOR_WG) {
            y = Math.max(y, fluidTop[i]);
        }
        // Heightmaps take the first free block above the surface.
        return y + 1;
    }

    int index(int x, int z) {
        if (x < x0 || z < z0 || x >= x0 + w || z >= z0 + h) return -1;
        return (x - x0) + (z - z0) * w;
    }

    // ── entrance ──────────────────────────────────────────────────────

    /** A door with the direction leading out of its piece. */
    private record Opening(BlockPos door, Direction out) {}

    /** A walk from an opening to a shaft centre. */
    private record Route(Opening from, List<Long> path, BlockPos centre, Direction toDoor, int top) {}

    /**
     * The shortest route from the first {@link #MAX_ROUTED} openings, or null. When {@code surface} is
     * set, an opening that already leads onto the surface becomes the entrance and null is returned.
     */
    private Route bestRoute(List<Opening> openings, boolean surface) {
        Route best = null;
        int tried = 0;
        for (Opening o : openings) {
            // Tries at most MAX_ROUTED openings, in their sorted order.
            if (tried++ >= MAX_ROUTED) break;
            if (surface && surfaceDoor(o)) {
                entrance = o.door();
                // Returns null with entrance set, and the caller checks entrance before anything
                // else.
                return null;
            }
            // Later routes are searched only up to one step shorter than the best so far, so a
            // kept route is always strictly shorter.
            Route r = route(o, best == null ? MAX_ROUTE : best.path().size() - 1);
            if (r == null || best != null && r.path().size() >= best.path().size()) continue;
            best = r;
            // A one-cell path is the shortest a route can be, since the centre must lie at least
            // one step from the start.
            if (r.path().size() <= 1) break;
        }
        return best;
    }

    /**
     * Places to break through a piece's wall: a two-high air cell one block inside the box above solid
     * ground, with two solid wall blocks beside it and no piece beyond.
     */
    private List<Opening> breaches(List<StructurePiece> pieces, StructureTemplateManager templates) {
        List<Opening> found = new ArrayList<>();
        for (int k = 0; k < boxes.length; k++) {
            Placed pl = placed(pieces.get(k), boxes[k], templates);
            if (pl == null) continue;
            LongOpenHashSet air = new LongOpenHashSet(), solid = new LongOpenHashSet();
            for (StructureTemplate.StructureBlockInfo info : pl.settings()
                    .getRandomPalette(((StructureTemplateAccessor) pl.template()).arcadia$palettes(),
                            pl.origin()).blocks()) {
                BlockPos q = StructureTemplate.calculateRelativePosition(pl.settings(), info.pos())
                        .offset(pl.origin());
                if (info.state().isAir()) air.add(q.asLong());
                else if (collides(info.state())) solid.add(q.asLong());
            }
            BoundingBox b = boxes[k];
            for (LongIterator it = air.iterator(); it.hasNext(); ) {
                BlockPos in = BlockPos.of(it.nextLong());
                // Needs head room above the cell and a solid block underfoot.
                if (!air.contains(in.above().asLong()) || !solid.contains(in.below().asLong())) continue;
                Direction out = null;
                // The air cell sits one block inside the box; the wall block beyond it becomes the
                // door.
                if (in.getX() == b.minX() + 1) out = Direction.WEST;
                else if (in.getX() == b.maxX() - 1) out = Direction.EAST;
                else if (in.getZ() == b.minZ() + 1) out = Direction.NORTH;
                else if (in.getZ() == b.maxZ() - 1) out = Direction.SOUTH;
                if (out == null) continue;
                BlockPos wall = in.relative(out);           // solid at both heights
                if (!solid.contains(wall.asLong()) || !solid.contains(wall.above().asLong())) continue;
                BlockPos q = wall.relative(out);            // outside: no piece at both heights
                if (!insideBox(q.getX(), q.getY(), q.getZ())
                        && !insideBox(q.getX(), q.getY() + 1, q.getZ())) {
                    found.add(new Opening(wall, out));
                }
            }
        }
        found.sort(Comparator.comparingInt((Opening o) -> -o.door().getY())
                .thenComparingInt(o -> o.door().getX()).thenComparingInt(o -> o.door().getZ()));
        // Keeps the 256 highest openings; the sublist is a view of found.
        return found.size() > 256 ? found.subList(0, 256) : found;
    }

    /** Does this state have a collision shape? A state whose shape query fails counts as solid. */
    private static boolean collides(BlockState state) {
        try {
            // The shape is queried at the origin of an empty world, ignoring the surroundings.
            return !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    /** A piece's template with the settings and origin it is placed with. */
    private record Placed(StructureTemplate template, StructurePlaceSettings settings, BlockPos origin) {
        /**
         * Moves the origin vertically when the template's box matches {@code box} in x, z and height
         * but not in its minimum y.
         */
        Placed at(BoundingBox box) {
            BoundingBox now = template.getBoundingBox(settings, origin);
            // Only a pure vertical shift is corrected; any other mismatch leaves the placement
            // unchanged.
            int dy = box.minY() - now.minY();
            if (dy == 0 || now.getYSpan() != box.getYSpan()
                    || now.minX() != box.minX() || now.maxX() != box.maxX()
                    || now.minZ() != box.minZ() || now.maxZ() != box.maxZ()) return this;
            return new Placed(template, settings, origin.above(dy));
        }
    }

    /** A missing template or one without palettes. */
    private static boolean empty(StructureTemplate template) {
        return template == null
                || ((StructureTemplateAccessor) template).arcadia$palettes().isEmpty();
    }

    /** The template placement of a pool or template piece, or null when it has none or can't be read. */
    private static Placed placed(StructurePiece piece, BoundingBox box, StructureTemplateManager templates) {
        try {
            if (piece instanceof PoolElementStructurePiece pe) {
                StructureTemplate t = PoolTemplates.of(pe.getElement(), templates);
                return empty(t) ? null : new Placed(t,
                        new StructurePlaceSettings().setRotation(pe.getRotation()), pe.getPosition()).at(box);
            }
            if (!(piece instanceof TemplateStructurePiece tp)) return null;
            TemplateStructurePieceAccessor acc = (TemplateStructurePieceAccessor) tp;
            StructureTemplate t = acc.arcadia$template();
            StructurePlaceSettings ps = acc.arcadia$placeSettings();
            BlockPos o = acc.arcadia$templatePosition();
            // The piece's stored settings, without their bounding box and random source.
            return !empty(t) && ps != null && o != null
                    ? new Placed(t, ps.copy().setBoundingBox(null).setRandom(null), o).at(box) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Looks for a trapdoor on the top layer of a piece with a ladder below it; when a chimney can be
     * cut above it, the entrance is placed on the hatch.
     */
    private boolean hatch(List<StructurePiece> pieces, StructureTemplateManager templates) {
        for (int k = 0; k < boxes.length; k++) {
            Placed p = placed(pieces.get(k), boxes[k], templates);
            if (p == null) continue;
            BoundingBox b = boxes[k];
            StructurePlaceSettings ps = p.settings();
            Long2ObjectOpenHashMap<BlockState> ladders = new Long2ObjectOpenHashMap<>();
            List<BlockPos> trapdoors = new ArrayList<>();
            for (StructureTemplate.StructureBlockInfo info : ps.getRandomPalette(
                    ((StructureTemplateAccessor) p.template()).arcadia$palettes(), p.origin()).blocks()) {
                Block block = info.state().getBlock();
                if (block instanceof LadderBlock) {
                    BlockPos q = StructureTemplate.calculateRelativePosition(ps, info.pos())
                            .offset(p.origin());
                    // Ladder state in world orientation, which is what chimney reads its facing
                    // from.
                    ladders.put(q.asLong(), info.state().mirror(ps.getMirror()).rotate(ps.getRotation()));
                } else if (block instanceof TrapDoorBlock) {
                    trapdoors.add(StructureTemplate.calculateRelativePosition(ps, info.pos())
                            .offset(p.origin()));
                }
            }
            for (BlockPos hp : trapdoors) {
                BlockState ladder = ladders.get(hp.below().asLong());
                // The trapdoor must sit on the box's top layer with a wall-mounted ladder directly
                // below.
                if (hp.getY() != b.maxY() || ladder == null || !ladder.hasProperty(LadderBlock.FACING)
                        || !chimney(hp, ladder)) continue;
                entrance = hp.above();
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts a one-block shaft from above the hatch up through the field, lined with ladders against the
     * field block behind them. Fails when the column has no field above the hatch, there's no backing
     * behind the ladder, or a piece is in the way.
     */
    private boolean chimney(BlockPos hatch, BlockState ladder) {
        int i = index(hatch.getX(), hatch.getZ());
        // The field must rise above the hatch, or there is nothing to cut through.
        if (i < 0 || top[i] == NONE || top[i] <= hatch.getY()) return false;
        Direction wall = ladder.getValue(LadderBlock.FACING).getOpposite();   // the block behind
        int wi = index(hatch.getX() + wall.getStepX(), hatch.getZ() + wall.getStepZ());
        // The column behind the ladder must reach within one block of this column's top to back
        // the ladders.
        if (wi < 0 || top[wi] == NONE || top[wi] < top[i] - 1) return false;
        // All checks come before any write, so a refused chimney leaves no partial shaft.
        for (int y = hatch.getY() + 1; y <= top[i] + 2; y++)
            if (insideBox(hatch.getX(), y, hatch.getZ())) return false;
        for (int y = hatch.getY() + 1; y <= top[i] + 2; y++) {
            long key = BlockPos.asLong(hatch.getX(), y, hatch.getZ());
            shaftAir.add(key);
            // Ladders run up to the field's top; the two cells above it are only kept clear.
            if (y <= top[i]) special.put(key, ladder);
        }
        return true;
    }

    /**
     * Places the entrance of a buried island: a hatch chimney, an opening on the surface, a route from
     * a door or breached wall to a new shaft, or else a shaft from the cave or the largest piece's roof.
     */
    private void entrance(List<StructurePiece> pieces, IslandProfile profile,
                          StructureTemplateManager templates) {
        boolean cave = profile.interior() == IslandProfile.Interior.CAVE;
        List<Opening> openings = new ArrayList<>();
        // Only a stronghold start in first position is used, read with boxes[0].
        if (!pieces.isEmpty() && pieces.getFirst() instanceof StrongholdPieces.StartPiece startPiece) {
            openings.add(strongholdDoor(startPiece, boxes[0]));
        }
        if (!cave) {
            openings.addAll(templateOpenings(pieces, templates));
            openings.addAll(corridorEnds(pieces));
        }
        this.openings = openings.size();
        firstDoor = openings.isEmpty() ? null : openings.getFirst().door();
        if (!cave) {
            if (hatch(pieces, templates)) return;
        }
        Route best = cave ? null : bestRoute(openings, true);
        if (entrance != null) return;   // an opening already leads onto the surface
        Opening breach = null;
        if (best == null && !cave) {
            // No door leads anywhere: try breaking through a piece's wall.
            List<Opening> walls = breaches(pieces, templates);
            best = bestRoute(walls, false);
            if (best != null) breach = best.from();
        }
        if (best != null) {
            if (breach != null) {
                carve.add(breach.door().asLong());
                carve.add(breach.door().above().asLong());
            }
            int lit = 0;
            for (long cell : best.path()) {
                shaftAir.add(cell);
                shaftAir.add(BlockPos.offset(cell, Direction.UP));
                // Two blocks above the path cell, right over the two-high walkway.
                long ceiling = BlockPos.offset(BlockPos.offset(cell, Direction.UP), Direction.UP);
                // Every fifth path cell gets a light in the ceiling above, where that block is solid.
                if (art != null && art.light != null) {
                    ++lit;
                    // Counts every path cell; cells 3, 8, 13 and so on get the light, if their
                    // ceiling is solid.
                    if (lit % 5 == 3 && solidAt(BlockPos.getX(ceiling), BlockPos.getY(ceiling),
                            BlockPos.getZ(ceiling))) special.put(ceiling, art.light);
                }
            }
            buildShaft(best.centre(), best.centre().getY(), best.toDoor(), best.top());
            entrance = best.centre();
            return;
        }
        // Without a route, a cave island digs up from its cave, and any other buried island builds
        // from a piece roof.
        if (cave) caveShaft(); else roofShaft();
    }

    /** A shaft above the first box with a 3x3 centre that can hold one, largest footprint first. */
    private void roofShaft() {
        BoundingBox[] byArea = boxes.clone();
        // Largest footprint first, with ties broken by min x and then min z, so the choice doesn't
        // depend on piece order.
        Arrays.sort(byArea, Comparator.comparingLong((BoundingBox b) -> -(long) b.getXSpan() * b.getZSpan())
                .thenComparingInt(BoundingBox::minX).thenComparingInt(BoundingBox::minZ));
        for (BoundingBox b : byArea) {
            if (b.getXSpan() < 3 || b.getZSpan() < 3) continue;
            // The shaft floor rests one block above the box's top.
            BlockPos c = new BlockPos((b.minX() + b.maxX()) / 2, b.maxY() + 1, (b.minZ() + b.maxZ()) / 2);
            if (tryShaft(c, c.getY(), Direction.NORTH)) {
                entrance = c;
                return;
            }
        }
    }

    /**
     * The stronghold start piece's door at local (2, 7, 0), mapped into the box by the piece's
     * orientation and facing opposite to it.
     */
    private static Opening strongholdDoor(StructurePiece piece, BoundingBox b) {
        Direction o = piece.getOrientation();
        int lx = 2, ly = 7, lz = 0;
        int x, z;
        switch (o) {
            // Maps the door's local offset into the box for each orientation; EAST takes the
            // default branch.
            case NORTH -> { x = b.minX() + lx; z = b.maxZ() - lz; }
            case SOUTH -> { x = b.minX() + lx; z = b.minZ() + lz; }
            case WEST  -> { x = b.maxX() - lz; z = b.minZ() + lx; }
            default    -> { x = b.minX() + lz; z = b.minZ() + lx; }
        }
        return new Opening(new BlockPos(x, b.minY() + ly, z), o.getOpposite());
    }

    /** Both ends of every mine-shaft corridor as openings, unless a piece lies just outside. */
    private List<Opening> corridorEnds(List<StructurePiece> pieces) {
        List<Opening> found = new ArrayList<>();
        for (int k = 0; k < boxes.length; k++) {
            StructurePiece piece = pieces.get(k);
            // Corridors with no orientation can't say which ends are open.
            if (!(piece instanceof MineshaftPieces.MineShaftCorridor) || piece.getOrientation() == null) continue;
            BoundingBox b = boxes[k];
            boolean alongZ = piece.getOrientation().getAxis() == Direction.Axis.Z;
            int y = b.minY();
            if (alongZ) {
                int x = (b.minX() + b.maxX()) / 2;
                found.add(new Opening(new BlockPos(x, y, b.minZ()), Direction.NORTH));
                found.add(new Opening(new BlockPos(x, y, b.maxZ()), Direction.SOUTH));
            } else {
                int z = (b.minZ() + b.maxZ()) / 2;
                found.add(new Opening(new BlockPos(b.minX(), y, z), Direction.WEST));
                found.add(new Opening(new BlockPos(b.maxX(), y, z), Direction.EAST));
            }
        }
        // Drops ends where another piece lies just outside at the door's height or one above.
        found.removeIf(o -> {
            BlockPos q = o.door().relative(o.out());
            return insideBox(q.getX(), q.getY(), q.getZ())
                    || insideBox(q.getX(), q.getY() + 1, q.getZ());
        });
        found.sort(Comparator.comparingInt((Opening o) -> -o.door().getY())
                .thenComparingInt(o -> o.door().getX()).thenComparingInt(o -> o.door().getZ()));
        return found;
    }

    /**
     * Doors in template pieces: a two-high air cell on the box's edge above non-air, with two-high air
     * behind it and no piece in front.
     */
    private List<Opening> templateOpenings(List<StructurePiece> pieces, StructureTemplateManager templates) {
        List<Opening> found = new ArrayList<>();
        for (int k = 0; k < boxes.length; k++) {
            Placed pl = placed(pieces.get(k), boxes[k], templates);
            if (pl == null) continue;
            StructureTemplate template = pl.template();
            StructurePlaceSettings settings = pl.settings();
            BlockPos origin = pl.origin();
            LongOpenHashSet air = new LongOpenHashSet();
            for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(origin, settings, Blocks.AIR)) {
                air.add(info.pos().asLong());
            }
            for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(origin, settings, Blocks.CAVE_AIR)) {
                air.add(info.pos().asLong());
            }
            // Jigsaw blocks that turn into air count as air.
            for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(origin, settings, Blocks.JIGSAW)) {
                // A jigsaw block with no data counts as air. getString returns an empty string for
                // a missing key, and an empty string counts as air as well.
                String fin = info.nbt() == null ? "minecraft:air" : info.nbt().getString("final_state");
                // Prefix matching also accepts states written with block properties.
                if (fin.isEmpty() || fin.startsWith("minecraft:air") || fin.startsWith("minecraft:cave_air")) {
                    air.add(info.pos().asLong());
                }
            }
            BoundingBox b = boxes[k];
            for (LongIterator it = air.iterator(); it.hasNext(); ) {
                BlockPos p = BlockPos.of(it.nextLong());
                Direction out = null;
                if (p.getX() == b.minX()) out = Direction.WEST;
                else if (p.getX() == b.maxX()) out = Direction.EAST;
                else if (p.getZ() == b.minZ()) out = Direction.NORTH;
                else if (p.getZ() == b.maxZ()) out = Direction.SOUTH;
                // The door must sit on the box's edge, be two high, and have a non-air block under
                // it.
                if (out == null || !air.contains(p.above().asLong()) || air.contains(p.below().asLong())) continue;
                BlockPos inAir = p.relative(out.getOpposite());
                if (!air.contains(inAir.asLong()) || !air.contains(inAir.above().asLong())) continue;   // 2-high inside
                BlockPos q = p.relative(out);   // outside must be free of pieces at both heights
                if (insideBox(q.getX(), q.getY(), q.getZ())
                        || insideBox(q.getX(), q.getY() + 1, q.getZ())) continue;
                found.add(new Opening(p, out));
            }
        }
        found.sort(Comparator.comparingInt((Opening o) -> -o.door().getY())
                .thenComparingInt(o -> o.door().getX()).thenComparingInt(o -> o.door().getZ()));
        // Keeps the 512 highest doors.
        return found.size() > 512 ? found.subList(0, 512) : found;
    }

    /**
     * Does the opening lead onto the field's surface: the column outside has its top up to three
     * blocks below the door, and is free of pieces and shaft up to the door's head height?
     */
    private boolean surfaceDoor(Opening o) {
        BlockPos q = o.door().relative(o.out());
        int i = index(q.getX(), q.getZ());
        int y = o.door().getY();
        // The ground outside must lie one to three blocks below the door.
        if (i < 0 || top[i] == NONE || top[i] >= y || top[i] < y - 3) return false;
        for (int k = top[i] + 1; k <= y + 1; k++) {
            if (insideBox(q.getX(), k, q.getZ()) || shaftAir.contains(BlockPos.asLong(q.getX(), k, q.getZ()))) return false;
        }
        return true;
    }

    private boolean passable(int x, int z, int y) {
        int i = index(x, z);
        // The walkway is dug through fill: the column must cover y and y + 1 and have fill below
        // y.
        return i >= 0 && top[i] != NONE && top[i] >= y + 2 && bottom[i] < y
                && !insideBox(x, y, z) && !insideBox(x, y + 1, z);
    }

    /**
     * Horizontal BFS at the door's level from the cell outside the opening to the nearest cell that can
     * hold a shaft, at most {@code maxLen} steps away; null when there is none.
     */
    private Route route(Opening o, int maxLen) {
        int y = o.door().getY();
        BlockPos s0 = o.door().relative(o.out());
        if (!passable(s0.getX(), s0.getZ(), y)) { fails[0]++; return null; }
        // The window reaches one block past maxLen so that a 3x3 shaft around a cell at maxLen
        // still fits.
        int r = maxLen + 1;
        int wx0 = Math.max(x0, s0.getX() - r), wz0 = Math.max(z0, s0.getZ() - r);
        int ww = Math.min(maxX, s0.getX() + r) - wx0 + 1, wh = Math.min(maxZ, s0.getZ() + r) - wz0 + 1;
        // Columns of pieces reaching up to the walking level can't hold a shaft.
        boolean[] blocked = new boolean[ww * wh];
        for (BoundingBox b : boxes) {
            // Pieces wholly below the walking level don't block shafts.
            if (b.maxY() < y) continue;
            for (int z = Math.max(b.minZ(), wz0); z <= Math.min(b.maxZ(), wz0 + wh - 1); z++)
                for (int x = Math.max(b.minX(), wx0); x <= Math.min(b.maxX(), wx0 + ww - 1); x++)
                    blocked[(x - wx0) + (z - wz0) * ww] = true;
        }

        int[] dist = new int[ww * wh], prev = new int[ww * wh];
        Arrays.fill(dist, -1);
        int[] queue = new int[ww * wh];
        int head = 0, tail = 0;
        int si = (s0.getX() - wx0) + (s0.getZ() - wz0) * ww;
        dist[si] = 0;
        prev[si] = -1;
        queue[tail++] = si;
        while (head < tail) {
            int i = queue[head++];
            int lx = i % ww, lz = i / ww, x = wx0 + lx, z = wz0 + lz;
            // dist ≥ 1 keeps the shaft off the start cell, next to the door.
            if (dist[i] >= 1 && dist[i] <= maxLen && shaftFree(blocked, ww, wh, lx, lz)) {
                BlockPos c = new BlockPos(x, y, z);
                int t = shaftTop(c, y);
                if (t != Integer.MIN_VALUE) {
                    int p = prev[i];
                    // The direction from the shaft centre back to the previous path cell, where
                    // the spiral starts.
                    Direction toDoor = Direction.fromDelta(wx0 + p % ww - x, 0, wz0 + p / ww - z);
                    List<Long> path = new ArrayList<>();
                    // The path runs from the cell next to the centre back to the start outside the
                    // door and excludes the centre.
                    for (int k = p; k >= 0; k = prev[k]) path.add(BlockPos.asLong(wx0 + k % ww, y, wz0 + k / ww));
                    return new Route(o, path, c, toDoor, t);
                }
            }
            // Cells at maxLen are tested as centres but not expanded.
            if (dist[i] >= maxLen) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nlx = lx + d.getStepX(), nlz = lz + d.getStepZ();
                if (nlx < 0 || nlz < 0 || nlx >= ww || nlz >= wh) continue;
                int ni = nlx + nlz * ww;
                if (dist[ni] >= 0 || !passable(wx0 + nlx, wz0 + nlz, y)) continue;
                dist[ni] = dist[i] + 1;
                prev[ni] = i;
                queue[tail++] = ni;
            }
        }
        // Counted both when the search exhausts the window and when no centre within maxLen
        // accepts a shaft.
        fails[1]++;
        return null;
    }

    /** A cell can centre a shaft when its 3x3 neighbourhood lies in the window and is unblocked. */
    private static boolean shaftFree(boolean[] blocked, int ww, int wh, int lx, int lz) {
        // Needs a one-cell margin inside the window for the 3x3 test.
        if (lx < 1 || lz < 1 || lx > ww - 2 || lz > wh - 2) return false;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                if (blocked[(lx + dx) + (lz + dz) * ww]) return false;
        return true;
    }

    /**
     * A shaft from the cave floor at the cave column nearest the field's centre whose 5x5 surroundings
     * are all cave and away from every piece.
     */
    private void caveShaft() {
        boolean[] underPiece = new boolean[w * h];
        for (BoundingBox b : boxes) {
            for (int z = Math.max(b.minZ(), z0); z <= Math.min(b.maxZ(), maxZ); z++)
                for (int x = Math.max(b.minX(), x0); x <= Math.min(b.maxX(), maxX); x++)
                    underPiece[(x - x0) + (z - z0) * w] = true;
        }
        int cx = x0 + w / 2, cz = z0 + h / 2;
        int best = -1;
        long bestD = Long.MAX_VALUE;
        // Border cells are skipped; columnClear still needs all 5x5 in the field.
        for (int z = 1; z < h - 1; z++)
            for (int x = 1; x < w - 1; x++) {
                int i = x + z * w;
                if (caveLo[i] > caveHi[i]) continue;
                // Squared distance in long, so large offsets can't overflow.
                long d = (long) (x0 + x - cx) * (x0 + x - cx) + (long) (z0 + z - cz) * (z0 + z - cz);
                if (d < bestD && columnClear(underPiece, x0 + x, z0 + z)) {
                    bestD = d;
                    best = i;
                }
            }
        if (best < 0) return;
        int x = x0 + best % w, z = z0 + best / w;
        BlockPos c = new BlockPos(x, caveLo[best], z);
        // The shaft rises from the cave floor at the chosen column.
        if (tryShaft(c, caveLo[best], Direction.NORTH)) entrance = c;
    }

    private boolean columnClear(boolean[] underPiece, int x, int z) {
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                int i = index(x + dx, z + dz);
                if (i < 0 || caveLo[i] > caveHi[i] || underPiece[i]) return false;
            }
        return true;
    }

    /** Builds a shaft at {@code c} when {@link #shaftTop} allows one. */
    private boolean tryShaft(BlockPos c, int y0, Direction toDoor) {
        int t = shaftTop(c, y0);
        if (t == Integer.MIN_VALUE) return false;
        buildShaft(c, y0, toDoor, t);
        return true;
    }

    /**
     * The top of a shaft at {@code c} starting at {@code y0}, or {@code Integer.MIN_VALUE} when the 5x5
     * around it isn't all field, the rise is under 2 or over 160 blocks, or a piece is in the 3x3 column.
     */
    private int shaftTop(BlockPos c, int y0) {
        int topS = Integer.MIN_VALUE;
        for (int[] r : RING) {
            int i = index(c.getX() + r[0], c.getZ() + r[1]);
            // fails[2] counts centres whose surroundings leave the field.
            if (i < 0 || top[i] == NONE) { fails[2]++; return Integer.MIN_VALUE; }
            topS = Math.max(topS, top[i]);
        }
        int ci = index(c.getX(), c.getZ());
        if (ci < 0 || top[ci] == NONE) return Integer.MIN_VALUE;
        topS = Math.max(topS, top[ci]);
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                int i = index(c.getX() + dx, c.getZ() + dz);
                if (i < 0 || top[i] == NONE) { fails[2]++; return Integer.MIN_VALUE; }
            }
        // Rises below 2 or above 160 blocks are refused and counted in fails[3].
        if (topS - y0 < 2 || topS - y0 > 160) { fails[3]++; return Integer.MIN_VALUE; }
        // The floor layer at y0 - 1 is not tested; buildShaft leaves floor cells that fall inside
        // a piece untouched.
        for (int y = y0 - 1; y <= topS + 2; y++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (y >= y0 && insideBox(c.getX() + dx, y, c.getZ() + dz)) { fails[4]++; return Integer.MIN_VALUE; }
        return topS;
    }

    /**
     * A 3x3 shaft from {@code y0} to above {@code topS}: a floor below it, a central pillar (with
     * lights when art has one) and a spiral stair around the pillar starting beside the door side.
     */
    private void buildShaft(BlockPos c, int y0, Direction toDoor, int topS) {
        int start = 0;
        for (int k = 0; k < 8; k++) {
            // Picks the ring cell on the door side. NORTH matches (0, -1), so start is 1.
            if (RING[k][0] == toDoor.getStepX() && RING[k][1] == toDoor.getStepZ()) start = k;
        }
        BlockState pillar = palette.stable;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (!insideBox(c.getX() + dx, y0 - 1, c.getZ() + dz)) {
                    special.put(BlockPos.asLong(c.getX() + dx, y0 - 1, c.getZ() + dz), pillar);
                }
                // The 3x3 stays air up to two blocks above the highest top.
                for (int y = y0; y <= topS + 2; y++) shaftAir.add(BlockPos.asLong(c.getX() + dx, y, c.getZ() + dz));
            }
        for (int y = y0; y <= topS; y++) {
            // Lights sit at y0 + 2, y0 + 7 and so on, never on the top block.
            boolean lamp = art != null && art.light != null && (y - y0) % 5 == 2 && y < topS;
            special.put(BlockPos.asLong(c.getX(), y, c.getZ()), lamp ? art.light : pillar);
        }

        // The spiral: step k sits at RING[(start + k) % 8], one block higher each step, facing away
        // from the previous ring cell.
        shaftCentre = c;
        // One step per level from y0 to topS; step k sits at y0 + k - 1.
        for (int k = 1; y0 + k - 1 <= topS; k++) {
            int[] prev = RING[(start + k - 1) % 8];
            int[] cur = RING[(start + k) % 8];
            // Consecutive ring cells differ by one block along a single axis, so the delta is a
            // unit horizontal direction.
            Direction facing = Direction.fromDelta(cur[0] - prev[0], 0, cur[1] - prev[1]);
            BlockState step = palette.stairs;
            if (facing != null && step.hasProperty(StairBlock.FACING)) {
                step = step.setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, Half.BOTTOM);
            }
            special.put(BlockPos.asLong(c.getX() + cur[0], y0 + k - 1, c.getZ() + cur[1]), step);
        }
    }

}
