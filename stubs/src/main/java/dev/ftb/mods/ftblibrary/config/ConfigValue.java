// Stand-in for FTB Library's ConfigValue: one editable value of a ConfigGroup with its setter.
package dev.ftb.mods.ftblibrary.config;

import java.util.function.Consumer;

public class ConfigValue<T> {
    public final String id;
    public final T value;
    public final Consumer<T> setter;
    public final T defaultValue;
    public String nameKey;

    ConfigValue(String id, T value, Consumer<T> setter, T defaultValue) {
        this.id = id;
        this.value = value;
        this.setter = setter;
        this.defaultValue = defaultValue;
    }

    public ConfigValue<T> setNameKey(String key) {
        nameKey = key;
        return this;
    }
}
