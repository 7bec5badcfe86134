// Stand-in for Minecraft's HolderSet: an ordered set of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) {
        this.contents = List.copyOf(contents);
    }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> contents) {
        return new HolderSet<>(List.copyOf(contents));
    }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... contents) {
        return new HolderSet<>(List.of(contents));
    }

    /**
     * Any holder with the same registry key matches here, while Minecraft's direct set tests
     * membership with equals.
     */
    public boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents) {
            if (h == holder || (h.unwrapKey().isPresent() && h.unwrapKey().equals(holder.unwrapKey()))) return true;
        }
        return false;
    }

    public int size() {
        return contents.size();
    }

    public Stream<Holder<T>> stream() {
        return contents.stream();
    }

    @Override
    public Iterator<Holder<T>> iterator() {
        return contents.iterator();
    }
}
