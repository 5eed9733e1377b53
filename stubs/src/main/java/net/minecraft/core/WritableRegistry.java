// Stand-in for Minecraft 1.21.1's WritableRegistry (registration info argument left out).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value);
}
