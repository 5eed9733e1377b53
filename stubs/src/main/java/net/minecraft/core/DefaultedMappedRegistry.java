// Stand-in for Minecraft 1.21.1's DefaultedMappedRegistry: unknown ids resolve to the default entry.
package net.minecraft.core;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation key = super.getKey(value);
        return key == null ? defaultKey : key;
    }

    @Override
    public T get(@Nullable ResourceLocation name) {
        T value = super.get(name);
        return value == null ? super.get(defaultKey) : value;
    }

    @Override
    public T get(@Nullable ResourceKey<T> key) {
        T value = super.get(key);
        return value == null ? super.get(defaultKey) : value;
    }

    @Override
    public java.util.Optional<T> getOptional(@Nullable ResourceLocation name) {
        return java.util.Optional.ofNullable(super.get(name));
    }

    @Override
    public java.util.Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return java.util.Optional.ofNullable(super.get(key));
    }
}
