/*
 * Tests StartBoxes. A structure start writes its pieces' original bounding boxes into its saved
 * tag only once a piece has moved, and those boxes come back after a restart. restore falls back
 * to the current boxes whenever the stored array is malformed. The last test checks that
 * ResourceList remembers its answers, counting evaluations with tests().
 */
package com.velvinex.skyblock;

import static org.junit.jupiter.api.Assertions.*;

import com.velvinex.skyblock.shell.StartBoxes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.junit.jupiter.api.Test;
import org.moddingx.libx.util.data.ResourceList;

/** Made piece boxes kept across save and load; ResourceList answers remembered. */
class StartBoxesTest {

    @Test
    void madeBoxesSurviveSaveAndRestart() throws Exception {
        try (TestServer t = TestServer.start()) {
            ServerLevel o = t.overworld();
            var village = t.server.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolderOrThrow(
                    ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village_plains")));
            // Locates the nearest plains village within 20 of the origin and takes the chunk that
            // holds its start.
            ChunkPos c = new ChunkPos(o.getChunkSource().getGenerator()
                    .findNearestMapStructure(o, HolderSet.direct(village), BlockPos.ZERO, 20, false).getFirst());
            StructureStart start = o.getChunk(c.x, c.z).getStartForStructure(village.value());
            // The boxes as made, captured before anything moves; the restored ones must match
            // these.
            List<BoundingBox> made = List.of(StartBoxes.boxes(start.getPieces()));
            var context = new StructurePieceSerializationContext(t.server.registryAccess(), t.server.getStructureManager());
            // While no piece has moved, the tag gets no entry at all.
            assertFalse(start.createTag(context, c).contains(StartBoxes.TAG));
            StructurePiece moved = start.getPieces().getFirst();
            // Lifting the first piece by 3 blocks makes its box differ from the made one.
            moved.move(0, 3, 0);
            // One record of seven ints for the single changed piece: a piece index and six box
            // coordinates, the same layout that restore reads below.
            assertEquals(7, start.createTag(context, c).getIntArray(StartBoxes.TAG).length);
            try (TestServer r = t.restart()) {
                StructureStart back = r.overworld().getChunk(c.x, c.z).getAllStarts().values().iterator().next();
                // The moved box itself comes back through the normal piece save, independently of
                // the kept made boxes.
                assertEquals(moved.getBoundingBox(), back.getPieces().getFirst().getBoundingBox());
                // After loading, the start also exposes the made boxes through StartBoxes.Kept,
                // and they equal the list taken before the move.
                assertEquals(made, List.of(((StartBoxes.Kept) back).arcadia$madeBoxes()));
            }
        }
    }

    @Test
    void malformedMadeBoxesFallBackToCurrentBoxes() {
        BoundingBox[] now = {new BoundingBox(0, 0, 0, 1, 1, 1), new BoundingBox(4, 4, 4, 5, 5, 5)};
        BoundingBox box = new BoundingBox(9, 9, 9, 9, 9, 9);
        // The record {1, 9, 9, 9, 9, 9, 9} replaces box index 1 with the one-block box at 9,9,9,
        // while index 0 keeps now[0].
        assertEquals(List.of(now[0], box), List.of(StartBoxes.restore(new int[] {1, 9, 9, 9, 9, 9, 9}, now)));
        // Three bad inputs: a record one int short, a valid record followed by one naming index 2
        // of only two boxes, and a box whose maximum y of 8 is below its minimum of 9. Even the
        // partly valid array yields the unchanged current boxes.
        for (int[] bad : new int[][] {{1, 9, 9, 9, 9, 9}, {1, 9, 9, 9, 9, 9, 9, 2, 0, 0, 0, 1, 1, 1},
                {1, 9, 9, 9, 9, 8, 9}}) {
            assertEquals(List.of(now), List.of(StartBoxes.restore(bad, now)));
        }
    }

    @Test
    void resourceListAnswersAreRememberedPerList() {
        // The true list admits minecraft:* and the false list refuses it, as the answers for a
        // show.
        ResourceList allow = new ResourceList(true, List.of("minecraft:*"));
        ResourceList deny = new ResourceList(false, List.of("minecraft:*"));
        ResourceLocation a = ResourceLocation.withDefaultNamespace("a");
        ResourceLocation b = ResourceLocation.fromNamespaceAndPath("other", "b");
        assertEquals(List.of(true, true, false, false, false, false),
                List.of(allow.test(a), allow.test(a), allow.test(b), allow.test(b), allow.test(null), allow.test(null)));
        // Six calls give four evaluations: the repeats for a and b are answered from memory, while
        // each null call is evaluated again.
        assertEquals(4, allow.tests());
        assertFalse(deny.test(a));
        // The count is kept per list: deny's one call counts once, whatever allow has done.
        assertEquals(1, deny.tests());
    }
}
