// Stand-in for Minecraft's StructureTemplatePool: a list of pool elements and the projection kinds.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.util.StringRepresentable;

import java.util.List;

public class StructureTemplatePool {
    private final List<StructurePoolElement> elements;

    /**
     * Holds an unweighted list, unlike Minecraft, whose pool stores each element with a weight and
     * names a fallback pool.
     */
    public StructureTemplatePool(List<StructurePoolElement> elements) {
        this.elements = List.copyOf(elements);
    }

    public List<StructurePoolElement> getElements() {
        return elements;
    }

    public enum Projection implements StringRepresentable {
        RIGID("rigid"), TERRAIN_MATCHING("terrain_matching");

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        /** The projection with this serialized name, or null. */
        public static Projection byName(String name) {
            for (Projection p : values()) {
                if (p.name.equals(name)) return p;
            }
            return null;
        }

        public String getName() {
            return name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
