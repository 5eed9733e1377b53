// Stand-in for Tensura's SkillUtils: only the spiritual-world check this mod calls.
package io.github.manasmods.tensura.ability;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class SkillUtils {
    private static final ResourceKey<Level> SPIRITUAL_WORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensura", "spiritual_world"));

    private SkillUtils() {
    }

    public static boolean inSpiritualWorld(ResourceKey<Level> dimension) {
        return SPIRITUAL_WORLD.equals(dimension);
    }
}
