package com.velvinex.skyblock.shell;

/**
 * Deterministic noise and hashes for island shapes: the same seed and position always give the
 * same value, whatever order positions are asked in.
 */
final class ShellNoise {

    private final long seed;

    ShellNoise(long seed) {
        this.seed = seed;
    }

    /**
     * Smooth value noise in [-1, 1] that varies over about {@code scale} blocks: random values on a
     * lattice of that spacing, blended with a smoothstep between them.
     */
    double noise(int x, int z, double scale) {
        double fx = x / scale;
        double fz = z / scale;
        int x0 = (int) Math.floor(fx);
        int z0 = (int) Math.floor(fz);
        double tx = smooth(fx - x0);
        double tz = smooth(fz - z0);
        // The scale is mixed into the lattice, so noises of different scales are not aligned.
        long salt = Double.doubleToLongBits(scale);
        double a = lattice(x0, z0, salt);
        double b = lattice(x0 + 1, z0, salt);
        double c = lattice(x0, z0 + 1, salt);
        double d = lattice(x0 + 1, z0 + 1, salt);
        double top = a + (b - a) * tx;
        return top + (c + (d - c) * tx - top) * tz;
    }

    /** A hash-based value in [0, 1). */
    double unit(int x, int y, int z) {
        // The top 53 bits fill a double's mantissa, so the result never reaches 1.
        return (hash(x, y, z) >>> 11) * 0x1.0p-53;
    }

    /** A well-mixed hash of the position and the seed. */
    long hash(int x, int y, int z) {
        return mix(seed ^ mix(x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L));
    }

    /** A 64-bit bit mixer: every input bit affects every output bit. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private double lattice(int x, int z, long salt) {
        return (mix(seed ^ salt ^ mix(x * 0x9E3779B97F4A7C15L + z * 0x165667B19E3779F9L)) >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }
}
