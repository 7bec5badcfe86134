// Stand-in for Minecraft's Vec3i: an integer vector.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    public static final Codec<Vec3i> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? DataResult.success(new Vec3i(l.get(0), l.get(1), l.get(2)))
                    : DataResult.error(() -> "Expected 3 coordinates, got " + l.size()),
            v -> List.of(v.getX(), v.getY(), v.getZ()));

    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Offsets whose every coordinate lies within [-max, max]. */
    public static Codec<Vec3i> offsetCodec(int max) {
        return CODEC.validate(v -> Math.abs(v.getX()) <= max && Math.abs(v.getY()) <= max && Math.abs(v.getZ()) <= max
                ? DataResult.success(v) : DataResult.error(() -> "Position out of range, expected at most " + max + ": " + v));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        return y != o.getY() ? Integer.compare(y, o.getY()) : z != o.getZ() ? Integer.compare(z, o.getZ()) : Integer.compare(x, o.getX());
    }

    @Override
    public String toString() {
        // Prints [x, y, z], unlike Minecraft, which prints the class name followed by x=, y= and
        // z= fields.
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
