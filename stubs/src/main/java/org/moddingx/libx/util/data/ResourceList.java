// Stand-in for LibX's ResourceList: an allow or deny list of ids, where an entry ending in * matches a prefix.
package org.moddingx.libx.util.data;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public class ResourceList implements Predicate<ResourceLocation> {
    private final boolean allowList;
    private final List<String> patterns;
    private final AtomicInteger tests = new AtomicInteger();

    public ResourceList(boolean allowList, List<String> patterns) {
        this.allowList = allowList;
        this.patterns = List.copyOf(patterns);
    }

    @Override
    public boolean test(ResourceLocation id) {
        tests.incrementAndGet();
        boolean matched = false;
        if (id != null) {
            String s = id.toString();
            for (String pattern : patterns) {
                if (pattern.endsWith("*") ? s.startsWith(pattern.substring(0, pattern.length() - 1)) : s.equals(pattern)) {
                    matched = true;
                    break;
                }
            }
        }
        return allowList == matched;
    }

    /** How often the body of test ran. */
    public int tests() {
        return tests.get();
    }
}
