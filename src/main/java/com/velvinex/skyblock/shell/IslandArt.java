package com.velvinex.skyblock.shell;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dresses a finished island: entrance posts by the stairway, trees and other
 * flora, small satellite rocks off shore, hanging growth and snow on leaves.
 * <p>
 * Each piece is first written to an in-memory draft, checked against the
 * island's shape, and then either committed as art or dropped.
 */
final class IslandArt {

    private final IslandShape shape;
    private final IslandStyle.Resolved art;
    private final ShellNoise noise;

    /** Loose art parked here before it either joins the island or is dropped. */
    private final Long2ObjectOpenHashMap<BlockState> draft = new Long2ObjectOpenHashMap<>();
    /** Cells already claimed by earlier plantings, so canopies don't collide. */
    private final boolean[] taken;
    /** Per-site jitter stream, reseedable so each pick is positional. */
    private long roll;

    private IslandArt(IslandShape shape, IslandStyle.Resolved art) {
        this.shape = shape;
        this.art = art;
        this.noise = shape.noise;
        this.taken = new boolean[shape.w * shape.h];
    }

    /**
     * Dress {@code shape} with the art of its resolved style.
     */
    static void adorn(IslandShape shape, IslandStyle.Resolved art) {
        IslandArt island = new IslandArt(shape, art);
        // keepClearOfStairway must run before flora, which reads taken. snowOnLeaves runs last so
        // it sees every leaf already committed.
        island.keepClearOfStairway();
        island.entrance();
        island.flora();
        island.satellites();
        island.hanging();
        if (art.snow) {
            island.snowOnLeaves();
        }
    }

    // deterministic per-site randomness

    private void seed(int x, int y, int z) {
        // Seeding from position makes picks repeat for the same island, whatever order sites are
        // visited in.
        roll = noise.hash(x, y, z);
    }

    /** Uniform int in {@code [min, max]}. */
    private int next(int min, int max) {
        // Each draw steps roll by a fixed odd constant and then mixes it, so repeated calls from
        // one seed give fresh values. Adding or removing a draw shifts every later pick for that
        // site.
        roll = ShellNoise.mix(roll + 0x9E3779B97F4A7C15L);
        // The top 31 bits are non-negative, so the remainder lands in [0, max - min]; next(0, 3)
        // takes them mod 4. An empty or reversed range returns min but still advances the stream.
        return max <= min ? min : min + (int) ((roll >>> 33) % (max - min + 1));
    }

    /** Uniform double in {@code [0, 1)}. */
    private double next() {
        roll = ShellNoise.mix(roll + 0x9E3779B97F4A7C15L);
        // The top 53 bits scaled by 2^-53 fill a double's mantissa exactly, so the result never
        // reaches 1.
        return (roll >>> 11) * 0x1.0p-53;
    }

    // draft writes — loose blocks, decided before they meet the rock

    private void set(int x, int y, int z, BlockState st) {
        draft.put(BlockPos.asLong(x, y, z), st);
    }

    private void setIfFree(int x, int y, int z, BlockState st) {
        // Keeps whatever is already drafted, so leaves laid after a trunk never replace its logs.
        // This is why trunks are always written before crowns.
        draft.putIfAbsent(BlockPos.asLong(x, y, z), st);
    }

    /**
     * Moves the draft into the island's art. When {@code strict}, the whole
     * draft lands or none of it does; otherwise cells that don't fit are
     * trimmed and the rest kept.
     */
    private boolean commit(boolean strict) {
        boolean ok = true;
        ObjectIterator<Long2ObjectMap.Entry<BlockState>> it = draft.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            long k = it.next().getLongKey();
            int x = BlockPos.getX(k), y = BlockPos.getY(k), z = BlockPos.getZ(k);
            // A strict commit stops at the first cell outside the art bounds. The draft is still
            // cleared below, so the whole piece is dropped.
            if (!shape.artFits(x, y, z)) {
                if (strict) {
                    ok = false;
                    break;
                }
                it.remove();
            }
        }
        if (ok) {
            for (var e : draft.long2ObjectEntrySet()) {
                long k = e.getLongKey();
                // Cells that are already solid rock keep their rock.
                if (!shape.solidAt(BlockPos.getX(k), BlockPos.getY(k), BlockPos.getZ(k))) {
                    shape.addArt(k, e.getValue());
                }
            }
        }
        // Cleared on both outcomes, so every piece starts from an empty draft.
        draft.clear();
        return ok;
    }

    // where the art may not grow

    /**
     * Reserves a margin around the stairway shaft so nothing is planted over it.
     */
    private void keepClearOfStairway() {
        // Marks a 7×7 square, three cells each way, around each shaftAir position. Cells off the
        // grid give a negative index and are skipped.
        for (long col : shape.shaftAir) {
            int bx = BlockPos.getX(col), bz = BlockPos.getZ(col);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    int i = shape.index(bx + dx, bz + dz);
                    if (i >= 0) {
                        taken[i] = true;
                    }
                }
            }
        }
    }

    /** Lit posts flanking the descent column, so the way down reads as an entrance. */
    private void entrance() {
        if (shape.shaftCentre == null || art.post == null || art.lamp == null) {
            return;
        }
        int cx = shape.shaftCentre.getX(), cz = shape.shaftCentre.getZ();
        // Steps of 4 give only -2 and 2, so the posts stand at the four diagonal corners, inside
        // the margin reserved earlier.
        for (int dx = -2; dx <= 2; dx += 4) {
            for (int dz = -2; dz <= 2; dz += 4) {
                int i = shape.index(cx + dx, cz + dz);
                if (i < 0 || shape.top[i] == IslandShape.NONE) {
                    continue;
                }
                int y = shape.top[i] + 1;
                set(cx + dx, y, cz + dz, art.post);
                set(cx + dx, y + 1, cz + dz, art.post);
                set(cx + dx, y + 2, cz + dz, art.lamp);
                // Each post is committed alone and strictly. It stands whole with its lamp or is
                // dropped, without affecting the other corners.
                commit(true);
            }
        }
    }

    // trees and cluster flora

    private void flora() {
        for (int k = 0; k < art.flora.length; k++) {
            IslandStyle.Resolved.RFlora f = art.flora[k];
            IslandStyle.Flora spec = f.spec();
            // spacing must be at least 1, since floorDiv by zero throws. Example: spacing 8, x0 -5
            // and w 20 give grid columns -1 to 1, one candidate site each.
            int cell = spec.spacing();
            for (int gz = Math.floorDiv(shape.z0, cell); gz <= Math.floorDiv(shape.z0 + shape.h - 1, cell); gz++) {
                for (int gx = Math.floorDiv(shape.x0, cell); gx <= Math.floorDiv(shape.x0 + shape.w - 1, cell); gx++) {
                    // The entry index is folded into the seed, so two flora entries on the same
                    // grid cell roll independently. Earlier entries plant first and claim ground
                    // before later ones.
                    seed(gx, k * 977 + 13, gz);
                    if (next() >= spec.chance()) {
                        continue;
                    }
                    int x = gx * cell + next(0, cell - 1);
                    int z = gz * cell + next(0, cell - 1);
                    plant(f, x, z);
                }
            }
        }
    }

    /**
     * Plants one piece of flora at {@code (x, z)}, on dry, unclaimed ground
     * away from the edge and off steep slopes.
     */
    private void plant(IslandStyle.Resolved.RFlora f, int x, int z) {
        IslandStyle.Flora spec = f.spec();
        int i = shape.index(x, z);
        // NONE marks a column with no ground, and a fluidTop other than NONE means the column
        // holds fluid. Only the anchor cell is checked against taken, so a canopy may still reach
        // claimed cells.
        if (i < 0 || shape.top[i] == IslandShape.NONE
            || shape.fluidTop[i] != IslandShape.NONE
            || taken[i]) {
            return;
        }
        // Wide pieces need more room from the edge: size 5 with minEdge 2 needs an edge distance
        // of 4.
        if (shape.edgeDist[i] < Math.max(spec.minEdge(), spec.size() - 1)) {
            return;
        }
        // Buried islands skip the distance check to other pieces.
        if (!shape.buriedIsland && shape.pieceDist[i] < spec.minPiece()) {
            return;
        }
        if (shape.steep[i] > 1) {
            return;
        }
        // Only the low varieties grow on small islands.
        boolean small = switch (spec.kind()) {
            case "boulder", "bush", "log", "cactus" -> true;
            default -> false;
        };
        if (!small && shape.maxEdge < 7) {
            return;
        }
        int y = shape.top[i] + 1;
        // Reseeded from the site, so the height doesn't depend on how many draws the grid loop
        // used.
        seed(x, 41, z);
        int height = next(spec.minHeight(), Math.max(spec.minHeight(), spec.maxHeight()));
        int s = spec.size();
        switch (spec.kind()) {
            case "fancy" -> fancy(f, x, y, z, height, s);
            case "pine" -> pine(f, x, y, z, height, s);
            case "acacia" -> acacia(f, x, y, z, height, s);
            case "jungle" -> jungle(f, x, y, z, height, s);
            case "dark" -> dark(f, x, y, z, height, s);
            case "cherry" -> cherry(f, x, y, z, height, s);
            case "willow" -> willow(f, x, y, z, height, s);
            case "dead" -> dead(f, x, y, z, height);
            case "fungus" -> fungus(f, x, y, z, height, s);
            case "mushroom" -> mushroom(f, x, y, z, height, s);
            case "chorus" -> chorus(f, x, y, z, height);
            case "cactus" -> column(f.log(), x, y, z, height);
            case "spike" -> spike(f, x, y, z, height, s);
            case "boulder" -> boulder(f, x, y, z, height, s);
            case "bush" -> bush(f, x, y, z, s);
            case "log" -> fallenLog(f, x, y, z, height);
            case "ruin" -> ruin(f, x, y, z, height, s);
            default -> round(f, x, y, z, height, s);
        }
        // Ground is claimed only if the piece landed. The radius max(1, size) claims a square,
        // e.g. 7×7 for size 3.
        if (commit(true)) {
            int r = Math.max(1, s);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    int j = shape.index(x + dx, z + dz);
                    if (j >= 0) {
                        taken[j] = true;
                    }
                }
            }
        }
    }

    // tree varieties

    /**
     * A vertical trunk of {@code st} from {@code y} up {@code height} blocks.
     */
    private void column(BlockState st, int x, int y, int z, int height) {
        for (int k = 0; k < height; k++) {
            set(x, y + k, z, st);
        }
    }

    /**
     * An ellipsoidal lump of {@code st} centred at fractional ({@code cx},{@code cy},
     * {@code cz}), with per-cell jitter so the crown reads as leaves and not a
     * perfect ball. Never overwrites.
     */
    private void blob(BlockState st, double cx, double cy, double cz, double rx, double ry, double rz) {
        // Cells are walked from the one containing the centre, and each is measured from the
        // fractional centre, so x + 0.5 sits the crown evenly over cells x and x + 1.
        int ix = (int) Math.floor(cx), iy = (int) Math.floor(cy), iz = (int) Math.floor(cz);
        for (int dx = -(int) Math.ceil(rx); dx <= Math.ceil(rx); dx++) {
            for (int dy = -(int) Math.ceil(ry); dy <= Math.ceil(ry); dy++) {
                for (int dz = -(int) Math.ceil(rz); dz <= Math.ceil(rz); dz++) {
                    double ox = ix + dx - cx, oy = iy + dy - cy, oz = iz + dz - cz;
                    double d = ox * ox / (rx * rx) + oy * oy / (ry * ry) + oz * oz / (rz * rz);
                    // Cells well inside (d < 0.72) always fill, and the outer shell fills about
                    // two times in three, which roughens the surface. A zero radius gives 0/0 or an
                    // infinity, and either fails the test, so nothing is placed.
                    if (d <= 1.0 && (d < 0.72 || next() > 0.32)) {
                        setIfFree(ix + dx, iy + dy, iz + dz, st);
                    }
                }
            }
        }
    }

    /**
     * A round-headed tree: straight trunk and a lumpy ball of {@code size}.
     */
    private void round(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        column(f.log(), x, y, z, h);
        double r = Math.max(2, size) + next() * 0.7;
        blob(f.leaves(), x, y + h - 1, z, r, Math.max(2.0, r * 0.85), r);
    }

    /**
     * Weeping willow: a round crown with drooping strands off its rim.
     */
    private void willow(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        round(f, x, y, z, h, size);
        int r = Math.max(2, size) + 1;
        BlockState strand = f.accent() != null ? f.accent() : f.leaves();
        for (int k = 0; k < 14; k++) {
            double a = next() * Math.PI * 2.0;
            int dx = (int) Math.round(Math.cos(a) * r), dz = (int) Math.round(Math.sin(a) * r);
            int len = next(1, h - 1);
            for (int d = 0; d < len; d++) {
                setIfFree(x + dx, y + h - 2 - d, z + dz, faced(strand, dx, dz));
            }
        }
    }

    /**
     * A strand attached on the side facing back towards the trunk. Falls back
     * to the plain block when it has no such face.
     */
    private BlockState faced(BlockState strand, int dx, int dz) {
        // The larger horizontal offset picks the face, so a strand east of the trunk (dx > 0)
        // attaches on its west face. Ties and a zero offset fall to the z axis.
        var d = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
            : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        var prop = PipeBlock.PROPERTY_BY_DIRECTION.get(d);
        return strand.hasProperty(prop) ? strand.setValue(prop, true) : strand;
    }

    /**
     * A fancy tree: straight trunk, a high crown, and a few angled limbs.
     */
    private void fancy(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        column(f.log(), x, y, z, h);
        double r = Math.max(2, size);
        blob(f.leaves(), x, y + h, z, r + 0.5, 2.3, r + 0.5);
        int branches = next(3, 5);
        double angle = next() * Math.PI * 2.0;
        for (int b = 0; b < branches; b++) {
            angle += (Math.PI * 2.0) / branches + (next() - 0.5) * 0.7;
            int start = (int) (h * (0.45 + next() * 0.4));
            int len = next(2, 3 + size / 2);
            int ex = x, ey = y + start, ez = z;
            double dx = Math.cos(angle), dz = Math.sin(angle);
            for (int k = 1; k <= len; k++) {
                ex = x + (int) Math.round(dx * k);
                ez = z + (int) Math.round(dz * k);
                ey = y + start + (k / 2);
                set(ex, ey, ez, axis(f.log(), Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z));
            }
            blob(f.leaves(), ex, ey + 1, ez, r, 2.0, r);
        }
    }

    /**
     * The log block oriented along {@code axisValue} when it has an axis.
     */
    private BlockState axis(BlockState log, Direction.Axis axisValue) {
        return log.hasProperty(RotatedPillarBlock.AXIS) ? log.setValue(RotatedPillarBlock.AXIS, axisValue) : log;
    }

    /**
     * A conifer: tall trunk with tiered, narrowing whorls under a point.
     */
    private void pine(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        column(f.log(), x, y, z, h);
        int base = next(2, 3);
        int top = y + h;
        double wide = Math.max(2, size) + 0.5;
        // Leaf tip above the trunk.
        setIfFree(x, top, z, f.leaves());
        // When base is at least h the loop doesn't run, so h - base is never zero in the division.
        for (int yy = top - 1; yy >= y + base; yy--) {
            // t grows from near 0 under the tip to 1 at the lowest layer, so the whorls widen
            // downward.
            double t = (double) (top - yy) / (h - base);
            // Every other layer swells to the full disc; the ones between stay
            // tight under it.
            double r = wide * t * ((top - yy) % 2 == 0 ? 1.0 : 0.62) + 0.4;
            int n = (int) Math.ceil(r);
            for (int dx = -n; dx <= n; dx++) {
                for (int dz = -n; dz <= n; dz++) {
                    // The trunk column itself is left to the logs.
                    if (dx * dx + dz * dz <= r * r && (dx != 0 || dz != 0)) {
                        setIfFree(x + dx, yy, z + dz, f.leaves());
                    }
                }
            }
        }
    }

    /**
     * Acacia: a trunk that bends off axis, an umbrella canopy, a side fork.
     */
    private void acacia(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        // Integer division: h 7 bends at 4 and leaves 3 diagonal logs, each one out along the lean
        // and one up.
        int bend = h * 3 / 5;
        column(f.log(), x, y, z, bend);
        double a = next() * Math.PI * 2.0;
        int ex = x, ez = z, ey = y + bend;
        for (int k = 1; k <= h - bend; k++) {
            ex = x + (int) Math.round(Math.cos(a) * k);
            ez = z + (int) Math.round(Math.sin(a) * k);
            ey = y + bend + k - 1;
            set(ex, ey, ez, f.log());
        }
        // r is at least 3.5, so the fork cap's radius r - 1.2 stays at least 2.3.
        double r = Math.max(3, size) + 0.5;
        blob(f.leaves(), ex, ey + 1, ez, r, 1.2, r);
        // A short opposite fork with its own small cap.
        int ox = x - (int) Math.round(Math.cos(a) * 2), oz = z - (int) Math.round(Math.sin(a) * 2);
        set(ox, y + bend - 1, oz, f.log());
        blob(f.leaves(), ox, y + bend, oz, r - 1.2, 1.0, r - 1.2);
    }

    /**
     * Jungle: a tall 2×2 trunk, a wide top crown and a few side branches.
     */
    private void jungle(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        // A 2×2 trunk.
        for (int k = 0; k < h; k++) {
            set(x, y + k, z, f.log());
            set(x + 1, y + k, z, f.log());
            set(x, y + k, z + 1, f.log());
            set(x + 1, y + k, z + 1, f.log());
        }
        double r = Math.max(3, size) + 0.8;
        blob(f.leaves(), x + 0.5, y + h, z + 0.5, r, 2.6, r);
        // Three side branches part way up, each with a small leaf clump.
        for (int b = 0; b < 3; b++) {
            double a = next() * Math.PI * 2.0;
            int yy = y + (int) (h * (0.55 + next() * 0.3));
            // Each branch log sits two out from the trunk corner, and its clump is centred three
            // out.
            int bx = x + (int) Math.round(Math.cos(a) * 3), bz = z + (int) Math.round(Math.sin(a) * 3);
            set(x + (int) Math.round(Math.cos(a) * 2), yy, z + (int) Math.round(Math.sin(a) * 2), f.log());
            blob(f.leaves(), bx, yy + 1, bz, 2.6, 1.4, 2.6);
        }
        if (f.accent() != null) {
            // Vines on two sides of the trunk.
            for (int k = 0; k < h; k++) {
                if (next() < 0.55) {
                    // Vines hang west of the 2×2 trunk at x - 1 and east of it at x + 2, each
                    // attached back toward the trunk.
                    setIfFree(x - 1, y + k, z, faced(f.accent(), -1, 0));
                }
                if (next() < 0.55) {
                    setIfFree(x + 2, y + k, z + 1, faced(f.accent(), 1, 0));
                }
            }
        }
    }

    /**
     * Dark-oak-like: a stout 2×2 trunk under a dense dome.
     */
    private void dark(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        for (int k = 0; k < h; k++) {
            set(x, y + k, z, f.log());
            set(x + 1, y + k, z, f.log());
            set(x, y + k, z + 1, f.log());
            set(x + 1, y + k, z + 1, f.log());
        }
        // r is at least 4.5, so the upper dome's radius r - 1.8 stays at least 2.7.
        double r = Math.max(4, size) + 0.5;
        blob(f.leaves(), x + 0.5, y + h - 1, z + 0.5, r, 1.8, r);
        blob(f.leaves(), x + 0.5, y + h + 1, z + 0.5, r - 1.8, 1.6, r - 1.8);
    }

    /**
     * Cherry: a short trunk and three limbs, each with a wide leaf lobe and a
     * few stray leaves below it.
     */
    private void cherry(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        // The trunk is one short of h, so the limbs start level with its top at y + h - 2. With h
        // of 1 or less no trunk is written.
        column(f.log(), x, y, z, h - 1);
        double r = Math.max(3, size) + 0.5;
        // Each limb reaches out and raises its own leaf clump, so the crown is
        // several lobes and not one lump.
        double a = next() * Math.PI * 2.0;
        for (int side = 0; side < 3; side++) {
            int ex = x, ez = z, ey = y + h - 2;
            for (int k = 1; k <= 3; k++) {
                ex = x + (int) Math.round(Math.cos(a) * k);
                ez = z + (int) Math.round(Math.sin(a) * k);
                // k / 2 lifts the limb one block at its second and third steps.
                ey = y + h - 2 + k / 2;
                set(ex, ey, ez, f.log());
            }
            blob(f.leaves(), ex, ey + 1, ez, r, 1.9, r);
            // Stray leaves hanging under the lobe.
            for (int k = 0; k < 6; k++) {
                int dx = next(-(int) r, (int) r), dz = next(-(int) r, (int) r);
                setIfFree(ex + dx, ey - 1, ez + dz, f.leaves());
            }
            // The three limbs end up roughly 120 degrees apart, each jittered by up to 0.25
            // radians.
            a += Math.PI * 2.0 / 3.0 + (next() - 0.5) * 0.5;
        }
    }

    /**
     * A dead tree: a trunk with a few bare branch stubs.
     */
    private void dead(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h) {
        column(f.log(), x, y, z, h);
        int branches = next(1, 3);
        for (int b = 0; b < branches; b++) {
            double a = next() * Math.PI * 2.0;
            int start = next(h / 2, h - 1);
            int dx = (int) Math.round(Math.cos(a)), dz = (int) Math.round(Math.sin(a));
            if (dx != 0 || dz != 0) {
                Direction.Axis ax = dx != 0 ? Direction.Axis.X : Direction.Axis.Z;
                set(x + dx, y + start, z + dz, axis(f.log(), ax));
                set(x + 2 * dx, y + start + 1, z + 2 * dz, f.log());
            }
        }
    }

    /**
     * Giant fungus: a stem of {@code log} and a hollow crown dome of
     * {@code leaves}, with a few {@code accent} spots.
     */
    private void fungus(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        column(f.log(), x, y, z, h);
        int r = Math.max(2, size);
        for (int dy = 0; dy <= r; dy++) {
            // Each layer's radius follows a circle of radius r + 1, scaled to r + 0.5. For r 2,
            // layer 0 is 2.5 wide and layer 2 about 1.86.
            double q = Math.sqrt(Math.max(0.0, 1.0 - (double) (dy * dy) / ((r + 1) * (r + 1)))) * (r + 0.5);
            int n = (int) Math.ceil(q);
            for (int dx = -n; dx <= n; dx++) {
                for (int dz = -n; dz <= n; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // Only a ring about 1.4 thick is kept, so the dome is hollow. The top layer is
                    // filled to close it.
                    if (d <= q && (d > q - 1.4 || dy == r)) {
                        BlockState st = (f.accent() != null && next() < 0.08) ? f.accent() : f.leaves();
                        setIfFree(x + dx, y + h - 1 + dy, z + dz, st);
                    }
                }
            }
        }
    }

    /**
     * A giant mushroom: a flat cap with a skirt under its rim on a stem, and a
     * small raised centre on larger caps.
     */
    private void mushroom(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        column(f.log(), x, y, z, h);
        int r = Math.max(2, size);
        // A flat cap with its corners cut.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int ax = Math.abs(dx), az = Math.abs(dz);
                if (ax == r && az == r) {
                    continue;
                }
                setIfFree(x + dx, y + h, z + dz, f.leaves());
                if (ax == r || az == r) {
                    // Just under the rim.
                    setIfFree(x + dx, y + h - 1, z + dz, f.leaves());
                }
            }
        }
        // Tests size, not r, so only caps of size 3 or more get the raised diamond where |dx| +
        // |dz| < r.
        if (size >= 3) {
            for (int dx = -r + 1; dx <= r - 1; dx++) {
                for (int dz = -r + 1; dz <= r - 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) < r) {
                        setIfFree(x + dx, y + h + 1, z + dz, f.leaves());
                    }
                }
            }
        }
    }

    /**
     * Chorus: a branching stalk of chorus plants capped with flowers.
     */
    private void chorus(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h) {
        List<int[]> cells = new ArrayList<>();
        chorusBranch(cells, x, y, z, h, 0);
        // Shape each cell from its neighbours: a chorus plant carries a
        // connection flag for each direction.
        BlockState plant = Blocks.CHORUS_PLANT.defaultBlockState();
        for (int[] c : cells) {
            BlockState st = plant;
            for (var d : Direction.values()) {
                // The base cell connects down to the ground.
                boolean link = d == Direction.DOWN && c[1] == y;
                // Every cell is compared with every other, so the cost grows with the square of
                // the cell count.
                for (int[] o : cells) {
                    if (link) {
                        break;
                    }
                    if (o[0] == c[0] + d.getStepX() && o[1] == c[1] + d.getStepY() && o[2] == c[2] + d.getStepZ()) {
                        link = true;
                        break;
                    }
                }
                st = st.setValue(ChorusPlantBlock.PROPERTY_BY_DIRECTION.get(d), link);
            }
            set(c[0], c[1], c[2], st);
        }
    }

    /**
     * One chorus stalk; while depth allows, it forks into one to three side
     * stalks, otherwise it caps with a flower. The cells are collected first
     * and shaped whole, since a plant's faces depend on the cells around it.
     */
    private void chorusBranch(List<int[]> cells, int x, int y, int z, int h, int depth) {
        for (int k = 0; k < h; k++) {
            cells.add(new int[] {x, y + k, z});
        }
        // Flowers go into the draft now, before chorus writes the plant cells. A plant cell at the
        // same position replaces the flower.
        int top = y + h - 1;
        // Forking stops at depth 2 or when the stalk is a single block.
        if (depth < 2 && h >= 2) {
            int sides = next(1, 3);
            for (int k = 0; k < sides; k++) {
                var d = Direction.from2DDataValue(next(0, 3));
                int nx = x + d.getStepX(), nz = z + d.getStepZ();
                // The side stalk starts one step out at the parent's top level, so the two join
                // sideways.
                chorusBranch(cells, nx, top, nz, next(1, Math.max(1, h - 1)), depth + 1);
            }
        } else {
            set(x, top + 1, z, Blocks.CHORUS_FLOWER.defaultBlockState());
        }
    }

    /**
     * A spike: a stack of tapering layers ({@code log}, {@code leaves} mix, {@code accent} tip).
     */
    private void spike(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        double base = Math.max(1, size) + 0.3;
        for (int k = 0; k < h; k++) {
            // Radius shrinks as (1 - k/h)^1.5: size 2 gives 2.3 at the base and about 0.81 halfway
            // up.
            double r = base * Math.pow(1.0 - (double) k / h, 1.5);
            int n = (int) Math.ceil(r);
            for (int dx = -n; dx <= n; dx++) {
                for (int dz = -n; dz <= n; dz++) {
                    // The 0.1 slack admits cells lying just on the circle.
                    if (dx * dx + dz * dz <= r * r + 0.1) {
                        boolean alt = next() < 0.25;
                        set(x + dx, y + k, z + dz, alt ? f.leaves() : f.log());
                    }
                }
            }
        }
        set(x, y + h, z, f.accent() != null ? f.accent() : f.log());
    }

    /**
     * A boulder: a lumpy half-ellipsoid of {@code log} mixed with {@code leaves}.
     */
    private void boulder(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        double r = Math.max(1, size) + next();
        // h may be 0, so the vertical radius is held at 1 or more.
        double ry = Math.max(1.0, h);
        int n = (int) Math.ceil(r), m = (int) Math.ceil(ry);
        for (int dx = -n; dx <= n; dx++) {
            for (int dz = -n; dz <= n; dz++) {
                // Only dy of 0 or more, so the lump is an upper half resting on the ground.
                for (int dy = 0; dy <= m; dy++) {
                    double d = (double) (dx * dx + dz * dz) / (r * r) + (double) (dy * dy) / (ry * ry);
                    if (d <= 1.0 && (d < 0.7 || next() > 0.35)) {
                        set(x + dx, y + dy, z + dz, next() < 0.3 ? f.leaves() : f.log());
                    }
                }
            }
        }
    }

    /**
     * A low bush: a small lumpy ball around a single log.
     */
    private void bush(IslandStyle.Resolved.RFlora f, int x, int y, int z, int size) {
        // The centre log survives because blob never overwrites.
        double r = Math.max(1, size) + 0.4;
        set(x, y, z, f.log());
        blob(f.leaves(), x, y, z, r, Math.max(1.0, r - 0.6), r);
    }

    /**
     * A fallen log: a horizontal run of {@code log} with {@code accent} studs on top.
     */
    private void fallenLog(IslandStyle.Resolved.RFlora f, int x, int y, int z, int len) {
        boolean alongX = next() < 0.5;
        BlockState log = axis(f.log(), alongX ? Direction.Axis.X : Direction.Axis.Z);
        // If the run leaves level ground, fall back to a single log.
        for (int k = 0; k < len; k++) {
            int px = alongX ? x + k : x, pz = alongX ? z : z + k;
            int j = shape.index(px, pz);
            // Every cell of the run needs ground exactly one below y, the anchor's level. The run
            // only extends in the positive x or z direction.
            if (j < 0 || shape.top[j] != y - 1) {
                // Clearing drops any accents already drafted too, so the fallback is the lone log.
                draft.clear();
                set(x, y, z, log);
                return;
            }
            set(px, y, pz, log);
            if (f.accent() != null && next() < 0.6) {
                setIfFree(px, y + 1, pz, f.accent());
            }
        }
    }

    /**
     * Ruins: a ring of broken columns of {@code log} + {@code leaves}.
     */
    private void ruin(IslandStyle.Resolved.RFlora f, int x, int y, int z, int h, int size) {
        // A loose ring of broken posts around the anchor.
        int r = Math.max(2, size);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (Math.abs(dx) != r && Math.abs(dz) != r) {
                    continue;
                }
                double n = noise.noise(x + dx, z + dz, 3.0);
                int tall = (int) Math.round(h * (0.5 + 0.5 * n));
                // A low noise value can round the post height to zero, and that spot stays empty.
                if (tall <= 0) {
                    continue;
                }
                int j = shape.index(x + dx, z + dz);
                // Each post stands on its own column's ground. Where there is no ground it uses
                // the anchor's level.
                int ground = j >= 0 && shape.top[j] != IslandShape.NONE
                    ? shape.top[j] + 1 : y;
                for (int k = 0; k < tall; k++) {
                    set(x + dx, ground + k, z + dz, next() < 0.3 ? f.leaves() : f.log());
                }
            }
        }
    }

    // satellite islands — the little companions drifting off the shore

    /**
     * Small rocks of the island's own material set loose beside it, where
     * {@code islandGap} shows open space between this island and the next.
     */
    private void satellites() {
        // Integer.MIN_VALUE in topMean marks an island with no surface to anchor to.
        if (art.satellites <= 0 || shape.topMean == Integer.MIN_VALUE) {
            return;
        }
        // Bigger islands get more satellites, up to twice the style's count.
        int wanted = Math.min(art.satellites * 2, art.satellites + (int) (shape.maxEdge / 10.0f));
        // Seeded once for the whole island, so every site draws from one stream. A draw added for
        // one site changes all later sites.
        seed(shape.x0, 77, shape.z0);
        int placed = 0;
        // Tries are capped at 16 per wanted rock, so islands with few fitting gaps end with fewer.
        for (int tries = 0; tries < wanted * 16 && placed < wanted; tries++) {
            int i = next(0, shape.w * shape.h - 1);
            // Only spots with a moderate gap to the island qualify.
            double gap = shape.islandGap[i];
            if (gap < 3.0 || gap > 12.0) {
                continue;
            }
            // The rock must fit inside the gap.
            int r = next(1, Math.min(4, 2 + (int) (shape.maxEdge / 14.0f)));
            if (gap < r + 2) {
                continue;
            }
            // Grid indices are row-major, with x varying fastest.
            int x = shape.x0 + (i % shape.w), z = shape.z0 + (i / shape.w);
            // Anchored around the island's mean surface level.
            int topY = shape.topMean - next(0, 14) + next(0, 3);
            rock(x, topY, z, r);
            if (commit(true)) {
                placed++;
            }
        }
    }

    /**
     * One rounded, weathered rock, its blocks picked the same way as the
     * island's own columns, with optional cover on top.
     * <p>
     * Every column rolls its own depth, and rim columns are randomly skipped,
     * so no two rocks look alike.
     */
    private void rock(int x, int topY, int z, int r) {
        double rr = r + 0.4;
        int n = (int) Math.ceil(rr);
        // Example: r 2 gives down from 3 to 6.
        int down = r + next(1, r + 2);
        for (int dx = -n; dx <= n; dx++) {
            for (int dz = -n; dz <= n; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Cells in the outer 0.8 of the rim are dropped about 40% of the time.
                if (d > rr || (d > rr - 0.8 && next() < 0.4)) {
                    continue;
                }
                double k = 1.0 - d / rr;
                // Deepest in the middle, thinning towards the rim.
                int depth = 1 + (int) Math.round(down * Math.pow(k, 0.8) * (0.7 + 0.5 * next()));
                // The outer ring sits one block lower, rounding the shoulder.
                int surface = topY - (d > rr - 1.2 ? 1 : 0);
                ShellPlacer.Column column =
                    ShellPlacer.Column.of(shape, x + dx, z + dz, surface, surface - depth + 1);
                for (int yy = surface; yy > surface - depth; yy--) {
                    BlockState block = ShellPlacer.pick(shape, column, yy);
                    // The bottom block must be one that can hold up what sits on it.
                    set(x + dx, yy, z + dz, yy == surface - depth + 1
                        ? shape.palette.holdable(block) : block);
                }
                // Single-block cover on the top; double plants are skipped.
                if (art.cover.length > 0 && next() < 0.3) {
                    IslandStyle.Resolved.RCover c = art.cover[next(0, art.cover.length - 1)];
                    // A double plant needs two cells, which this single write can't give.
                    if (!(c.block().getBlock() instanceof DoublePlantBlock)) {
                        set(x + dx, surface + 1, z + dz, c.block());
                    }
                }
            }
        }
    }

    // hanging growth — under the island and down its sides

    /**
     * Hanging growth, either under the island or down its outer walls,
     * depending on each style entry.
     */
    private void hanging() {
        for (IslandStyle.Resolved.RHang hang : art.hanging) {
            for (int z = 0; z < shape.h; z++) {
                for (int x = 0; x < shape.w; x++) {
                    // The loops run in grid coordinates, and x0 and z0 turn them into world
                    // positions.
                    int i = x + z * shape.w;
                    if (shape.top[i] == IslandShape.NONE) {
                        continue;
                    }
                    if (hang.wall()) {
                        wall(hang, shape.x0 + x, shape.z0 + z, i);
                    } else {
                        under(hang, shape.x0 + x, shape.z0 + z, i);
                    }
                }
            }
        }
    }

    /**
     * A strand hung from the underside, with an optional tip block.
     */
    private void under(IslandStyle.Resolved.RHang hang, int x, int z, int i) {
        int y = shape.bottom[i] - 1;
        // y is folded into the seed so the underside roll differs from other seeds taken at the
        // same column.
        seed(x, y ^ 0x51, z);
        if (next() >= hang.chance()) {
            return;
        }
        int len = next(hang.minLength(), hang.maxLength());
        // The strand body attaches to the face above it.
        BlockState body = attach(hang.block(), Direction.UP);
        for (int k = 0; k < len; k++) {
            BlockState st = (k == len - 1 && hang.tip() != null) ? hang.tip() : body;
            set(x, y - k, z, st);
        }
        // Non-strict, so cells that don't fit are trimmed and the rest stay. A strand may end up
        // shortened or gapped.
        commit(false);
    }

    /**
     * Growth hung down the outer side of the rock, attached to the wall.
     */
    private void wall(IslandStyle.Resolved.RHang hang, int x, int z, int i) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int j = shape.index(x + d.getStepX(), z + d.getStepZ());
            if (j < 0) {
                continue;
            }
            // A neighbour with no ground counts as lower than any height, so every y above it is
            // open.
            int outsideTop = shape.top[j] == IslandShape.NONE
                ? Integer.MIN_VALUE : shape.top[j];
            // Growth needs the neighbour's ground to sit at least 3 below this column's top.
            if (outsideTop > shape.top[i] - 3) {
                continue;
            }
            // The direction is folded into the seed so each side of a column rolls on its own.
            seed(x * 3 + d.get2DDataValue(), 115, z * 5);
            if (next() >= hang.chance()) {
                continue;
            }
            // Grow downwards only while there is rock behind to hold on to.
            int start = shape.top[i] - next(0, 2);
            int len = next(hang.minLength(), hang.maxLength());
            // Placed in the neighbouring cell, the growth attaches to the face pointing back at
            // this column.
            BlockState st = attach(hang.block(), d.getOpposite());
            for (int k = 0; k < len; k++) {
                int y = start - k;
                if (y <= outsideTop || y < shape.bottom[i] || !shape.solidAt(x, y, z)) {
                    break;
                }
                set(x + d.getStepX(), y, z + d.getStepZ(), st);
            }
            commit(false);
        }
    }

    /**
     * A plant block attached to the face {@code towards}; a plain block as-is.
     */
    private BlockState attach(BlockState st, Direction towards) {
        var prop = PipeBlock.PROPERTY_BY_DIRECTION.get(towards);
        return st.hasProperty(prop) ? st.setValue(prop, true) : st;
    }

    /**
     * A skim of snow on leaves and brown mushroom blocks.
     */
    private void snowOnLeaves() {
        BlockState snow = Blocks.SNOW.defaultBlockState();
        // Positions are gathered first, and snow is added only after the walk finishes.
        List<Long> tops = new ArrayList<>();
        shape.forEachArt((pos, state) -> {
            if (state.getBlock() instanceof LeavesBlock
                || state.is(Blocks.BROWN_MUSHROOM_BLOCK)) {
                tops.add(pos);
            }
        });
        for (long k : tops) {
            long up = BlockPos.offset(k, Direction.UP);
            // Snow goes only where no art sits above, the cell is inside the art bounds and, as in
            // commit, is not solid rock.
            if (shape.artAt(up) == null && shape.artFits(BlockPos.getX(up), BlockPos.getY(up), BlockPos.getZ(up))
                    && !shape.solidAt(BlockPos.getX(up), BlockPos.getY(up), BlockPos.getZ(up))) {
                shape.addArt(up, snow);
            }
        }
    }

}
