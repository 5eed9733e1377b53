// Stand-in for FTB Library's NameMap: the values of an enum config and their display names.
package dev.ftb.mods.ftblibrary.config;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public final class NameMap<E> {
    public final E defaultValue;
    public final List<E> values;
    public final Function<E, Component> displayName;

    private NameMap(E defaultValue, List<E> values, Function<E, Component> displayName) {
        this.defaultValue = defaultValue;
        this.values = values;
        this.displayName = displayName;
    }

    public static <E> Builder<E> of(E defaultValue, E[] values) {
        return new Builder<>(defaultValue, List.of(values));
    }

    public static final class Builder<E> {
        private final E defaultValue;
        private final List<E> values;
        private Function<E, Component> displayName = value -> Component.literal(String.valueOf(value));

        private Builder(E defaultValue, List<E> values) {
            this.defaultValue = defaultValue;
            this.values = values;
        }

        public Builder<E> name(Function<E, Component> displayName) {
            this.displayName = displayName;
            return this;
        }

        public NameMap<E> create() {
            return new NameMap<>(defaultValue, values, displayName);
        }
    }
}
