package com.velvinex.skyblock.shell;

/**
 * The placement decisions of the {@code auto} mode, kept as small pure functions of
 * already sampled heights.
 */
final class AutoKind {

    /** Sentinel: the heightmap found nothing here, so the column has no known surface. */
    static final int UNKNOWN = Integer.MIN_VALUE;

    /** Height above the ground beyond which a jigsaw structure is left alone. */
    private static final int FLYING_GAP = 20;

    /** Widest spacing that counts as dense. */
    private static final int DENSE_SPACING = 4;

    /** How far below the ground an underground structure must reach to be buried. */
    private static final int BURIED_DEPTH = 4;

    enum Kind { SURFACE, BURIED, BASIN, NOTHING }

    private AutoKind() {}

    /** A positive spacing of at most {@link #DENSE_SPACING}. */
    static boolean dense(int spacing) {
        return spacing > 0 && spacing <= DENSE_SPACING;
    }

    /**
     * The verdict, in precedence order: a wanted burial, or a structure reaching into
     * known ground below the seabed, is buried; otherwise an ocean structure low enough
     * sits in a basin, an underground one well below the ground is buried, a jigsaw
     * structure far above the ground gets nothing, and everything else is surface.
     */
    static Kind classify(boolean detectedBurial, boolean underground, boolean oceanHole,
                         boolean jigsawFamily, int minY, int maxY, int groundY, int seabed,
                         int seaLevel, int minBuildHeight) {
        // Ground counts only when sampled and clear of the build bottom.
        boolean knownGround = groundY != UNKNOWN && groundY > minBuildHeight + 2;
        // Only a structure not flagged for burial, whose ground is unknown or whose top reaches at
        // least one block under the seabed, gets the finer checks below; every other one is
        // buried.
        if (!detectedBurial && (!knownGround || maxY >= seabed - 1)) {
            // The seabed must sit more than 3 below sea level: with sea level 63, a seabed of 59
            // or lower.
            if (knownGround && oceanHole && seabed < seaLevel - 3 && minY <= seaLevel) {
                return Kind.BASIN;
            }
            if (underground && knownGround && minY < groundY - BURIED_DEPTH) {
                return Kind.BURIED;
            }
            // With the ground at 64, the bottom must be above 84.
            if (knownGround && jigsawFamily && minY > groundY + FLYING_GAP) {
                return Kind.NOTHING;
            }
            return Kind.SURFACE;
        }
        return Kind.BURIED;
    }
}
