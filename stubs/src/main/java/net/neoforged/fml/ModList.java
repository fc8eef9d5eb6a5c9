// Stand-in for FML's ModList: the mods the host started with.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static ModList current = new ModList(Set.of());
    private final Set<String> ids;

    private ModList(Set<String> ids) {
        this.ids = ids;
    }

    /** the host's list, set as it starts */
    public static void of(Set<String> ids) {
        current = new ModList(Set.copyOf(ids));
    }

    public static ModList get() {
        return current;
    }

    public boolean isLoaded(String id) {
        return ids.contains(id);
    }
}
