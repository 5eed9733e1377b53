// Stand-in for NeoForge 21.1's RegisterEvent: posted on each mod bus once per registry, in registry order.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import com.mojang.logging.LogUtils;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import org.slf4j.Logger;

public class RegisterEvent extends Event implements IModBusEvent {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(registry.key())) {
            Registry.register((Registry<T>) registry, name, valueSupplier.get());
            // Logs each registered entry at info level, which NeoForge's RegisterEvent does not
            // do.
            LOGGER.info("Registered {} {}", registryKey.location().getPath(), name);
        }
    }
}
