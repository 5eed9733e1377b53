// Stand-in for FTB Library's ConfigGroup: the editor's list of values a quest object fills in.
package dev.ftb.mods.ftblibrary.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ConfigGroup {
    public final String id;
    public final List<ConfigValue<?>> values = new ArrayList<>();

    public ConfigGroup(String id) {
        this.id = id;
    }

    private <T> ConfigValue<T> add(String id, T value, Consumer<T> setter, T defaultValue) {
        ConfigValue<T> config = new ConfigValue<>(id, value, setter, defaultValue);
        values.add(config);
        return config;
    }

    /**
     * min and max are ignored here; FTB Library's addInt keeps them as the allowed range of the
     * value.
     */
    public ConfigValue<Integer> addInt(String id, int value, Consumer<Integer> setter, int defaultValue, int min, int max) {
        return add(id, value, setter, defaultValue);
    }

    public ConfigValue<String> addString(String id, String value, Consumer<String> setter, String defaultValue) {
        return add(id, value, setter, defaultValue);
    }

    public <E> ConfigValue<E> addEnum(String id, E value, Consumer<E> setter, NameMap<E> nameMap) {
        return add(id, value, setter, nameMap.defaultValue);
    }
}
