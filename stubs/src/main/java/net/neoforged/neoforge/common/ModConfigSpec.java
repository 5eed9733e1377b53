// Stand-in for NeoForge 21.1's ModConfigSpec: typed config values backed by a night-config TOML file.
package net.neoforged.neoforge.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;

public final class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    @Override
    public boolean isLoaded() {
        return config != null;
    }

    @Override
    public void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        boolean existed = Files.exists(file);
        if (existed) {
            loaded.load();
        }
        boolean corrected = !existed;
        // Only paths that some value defines are read or corrected. Entries in the file that no
        // value defines stay in the file and are written back with it, whereas NeoForge's
        // correction removes them.
        for (ConfigValue<?> value : values) {
            Object raw = loaded.get(value.path);
            Object converted = raw == null ? null : value.convert.apply(raw);
            if (converted == null) {
                converted = value.defaultValue;
                loaded.set(value.path, value.toFile(converted));
                corrected = true;
            }
            value.cached = converted;
            if (value.comment != null) {
                loaded.setComment(value.path, value.comment);
            }
        }
        sectionComments.forEach(loaded::setComment);
        config = loaded;
        if (corrected) {
            save();
        }
    }

    public void save() {
        if (config == null) {
            throw new IllegalStateException("Cannot save config value without assigned Config object present");
        }
        config.save();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            return comment(String.join("\n", comment));
        }

        /**
         * The key is dropped here, while NeoForge keeps it for the next value or section defined,
         * for use by its config screen.
         */
        public Builder translation(String translationKey) {
            return this;
        }

        public Builder push(String path) {
            return push(Arrays.asList(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.removeLast();
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<T>(), path, defaultValue, raw -> type.isInstance(raw) ? raw : null, null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, defaultValue, raw -> raw instanceof Boolean ? raw : null, null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), path, defaultValue, raw -> raw instanceof Number number
                    && number.longValue() >= min && number.longValue() <= max ? (Object) number.intValue() : null,
                    "Range: " + min + " ~ " + max);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(), path, defaultValue, raw -> raw instanceof Number number
                    && number.longValue() >= min && number.longValue() <= max ? (Object) number.longValue() : null,
                    "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(), path, defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max ? (Object) number.doubleValue() : null,
                    "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(), path, defaultValue, raw -> {
                if (type.isInstance(raw)) {
                    return raw;
                }
                for (V constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(String.valueOf(raw))) {
                        return constant;
                    }
                }
                return null;
            }, "Allowed Values: " + Arrays.stream(type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", ")));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(), path, defaultValue,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator) ? List.copyOf(list) : null, null);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            // defineList here already accepts an empty list, since allMatch holds for one, so both
            // methods behave the same. In NeoForge, defineList treats an empty list as invalid and
            // replaces it with the default.
            return defineList(path, defaultValue, elementValidator);
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value, String path, Object defaultValue,
                Function<Object, Object> convert, String extraComment) {
            ConfigValue<?> target = value;
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.addAll(Arrays.asList(path.split("\\.")));
            target.path = List.copyOf(fullPath);
            target.defaultValue = defaultValue;
            target.convert = convert;
            target.comment = pendingComment == null ? extraComment
                    : extraComment == null ? pendingComment : pendingComment + "\n" + extraComment;
            pendingComment = null;
            values.add(target);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private List<String> path;
        private Object defaultValue;
        private Function<Object, Object> convert;
        private String comment;
        private ModConfigSpec spec;
        private Object cached;

        ConfigValue() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return (T) cached;
        }

        public void set(T value) {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            cached = value;
            spec.config.set(path, toFile(value));
        }

        public void save() {
            spec.save();
        }

        private Object toFile(Object value) {
            return value instanceof Enum<?> constant ? constant.name() : value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue() {
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue() {
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue() {
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue() {
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue() {
        }
    }
}
