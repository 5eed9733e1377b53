// Stand-in for FML's ModList: the ids of the loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> modIds = new LinkedHashSet<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * The set is empty until add runs, so unlike FML even "minecraft" reads as not loaded.
     */
    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    Set<String> getModIds() {
        return modIds;
    }

    boolean add(String modId) {
        return modIds.add(modId);
    }

    void remove(String modId) {
        modIds.remove(modId);
    }
}
