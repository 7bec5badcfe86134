// Stand-in for Minecraft's PiecesContainer: the fixed piece list of a start.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import java.util.ArrayList;
import java.util.List;

public record PiecesContainer(List<StructurePiece> pieces) {
    public PiecesContainer {
        pieces = List.copyOf(pieces);
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    /** A new box around all piece boxes; throws when there are no pieces. */
    public BoundingBox calculateBoundingBox() {
        List<BoundingBox> boxes = new ArrayList<>();
        for (StructurePiece piece : pieces) boxes.add(piece.getBoundingBox());
        return BoundingBox.encapsulatingBoxes(boxes)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }
}
