package com.velvinex.skyblock.shell;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A start's piece boxes as a frozen array of copies, stashed on the start, with helpers to record the boxes that
 * have since moved as an int tag and to rebuild the array from such a tag.
 */
public final class StartBoxes {
    /**
     * The start NBT tag holding the moved-box records.
     */
    public static final String TAG = "arcadia_skyblock:made_boxes";

    /**
     * A moved-box record: {@code [index, minX, minY, minZ, maxX, maxY, maxZ]}.
     */
    private static final int STRIDE = 7;

    private StartBoxes() {
    }

    /**
     * The stashed array when present, else a copy of the current piece boxes, stashed and returned.
     */
    static BoundingBox[] of(StructureStart start) {
        // The double cast is needed because StructureStart does not itself declare Kept. A start
        // whose class does not implement it throws ClassCastException here.
        Kept kept = (Kept) (Object) start;
        BoundingBox[] made = kept.arcadia$madeBoxes();
        if (made != null) {
            return made;
        }
        // The re-check under the start's lock makes racing callers stash one array, and all of
        // them return that same array.
        synchronized (start) {
            made = kept.arcadia$madeBoxes();
            if (made == null) {
                // These are copies, not the pieces' own box objects, so the stash still holds the
                // boxes as first made if a piece's box is later changed in place.
                made = copy(boxes(start.getPieces()));
                kept.arcadia$keepMadeBoxes(made);
            }
            return made;
        }
    }

    /**
     * The bounding boxes of a piece list, in order.
     */
    public static BoundingBox[] boxes(List<StructurePiece> pieces) {
        BoundingBox[] out = new BoundingBox[pieces.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = pieces.get(k).getBoundingBox();
        }
        return out;
    }

    /**
     * The boxes of {@code made} that differ from {@code now}, as index-tagged records (empty when nothing moved).
     */
    public static int[] moved(BoundingBox[] made, BoundingBox[] now) {
        int count = 0;
        // Only indices present in both arrays are compared, and pieces beyond the shorter array
        // are never recorded. This first pass counts so the tag is sized exactly.
        for (int k = 0; k < made.length && k < now.length; k++) {
            if (!made[k].equals(now[k])) {
                count++;
            }
        }
        int[] tag = new int[count * STRIDE];
        int at = 0;
        for (int k = 0; k < made.length && k < now.length; k++) {
            // Records hold the made box, not the current one, so restore can rebuild the original
            // layout. Example: if boxes 2 and 5 moved, the tag is 14 ints, with 2 at offset 0 and
            // 5 at offset 7.
            BoundingBox b = made[k];
            if (!b.equals(now[k])) {
                tag[at++] = k;
                tag[at++] = b.minX();
                tag[at++] = b.minY();
                tag[at++] = b.minZ();
                tag[at++] = b.maxX();
                tag[at++] = b.maxY();
                tag[at++] = b.maxZ();
            }
        }
        return tag;
    }

    /**
     * Rebuilds a start's array from its tag (a copy of {@code now} patched by the records); a malformed tag or a
     * record that doesn't fit falls back to a copy of {@code now}.
     */
    public static BoundingBox[] restore(int[] tag, BoundingBox[] now) {
        // An empty tag yields a plain copy of now.
        BoundingBox[] made = copy(now);
        if (tag.length % STRIDE != 0) {
            return made;
        }
        for (int at = 0; at < tag.length; at += STRIDE) {
            int k = tag[at];
            if (k < 0 || k >= now.length
                    || tag[at + 1] > tag[at + 4] || tag[at + 2] > tag[at + 5] || tag[at + 3] > tag[at + 6]) {
                // One bad record discards patches already applied and returns a fresh copy of now.
                // A record is bad if its index falls outside now or its min exceeds its max on any
                // axis.
                return copy(now);
            }
            made[k] = new BoundingBox(tag[at + 1], tag[at + 2], tag[at + 3],
                    tag[at + 4], tag[at + 5], tag[at + 6]);
        }
        return made;
    }

    private static BoundingBox[] copy(BoundingBox[] boxes) {
        BoundingBox[] out = new BoundingBox[boxes.length];
        for (int k = 0; k < out.length; k++) {
            BoundingBox b = boxes[k];
            out[k] = new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
        }
        return out;
    }

    /**
     * The per-instance slot behind the stash.
     */
    public interface Kept {
        BoundingBox[] arcadia$madeBoxes();

        void arcadia$keepMadeBoxes(BoundingBox[] boxes);
    }
}
