// Stand-in for FML's ConfigTracker: keeps every registered config and loads them by type.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ModConfig> configs = new ArrayList<>();

    private ConfigTracker() {
    }

    public void trackConfig(ModConfig config) {
        for (ModConfig existing : configs) {
            if (existing.getFileName().equals(config.getFileName())) {
                throw new IllegalStateException("Config file " + config.getFileName() + " is already registered by "
                        + existing.getModId());
            }
        }
        configs.add(config);
    }

    public void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                Path file = config.getFullPath(configBasePath);
                // Only the spec reads the file: unlike FML, no ModConfigEvent.Loading reaches the
                // mod's bus and nothing watches the file.
                config.getSpec().load(file);
                LOGGER.info("Loaded {} config {} for {}", type.extension(), file, config.getModId());
            }
        }
    }
}
