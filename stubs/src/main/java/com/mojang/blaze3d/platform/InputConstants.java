// Stand-in for Minecraft 1.21.1's InputConstants: keyboard keys by GLFW code and by name ("key.keyboard.g").
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? UNKNOWN : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key == null) throw new IllegalArgumentException("Unknown key name: " + name);
        return key;
    }

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> map = new HashMap<>();

        public Key getOrCreate(int keyCode) {
            Map<Integer, String> known = names();
            return map.computeIfAbsent(keyCode, code -> new Key(known.getOrDefault(code, "key.keyboard.unknown"), this, code));
        }

        // As vanilla does: every GLFW_KEY_* constant names a key, GLFW_KEY_PAGE_DOWN giving "key.keyboard.page.down".
        private static Map<Integer, String> names;

        private static Map<Integer, String> names() {
            if (names == null) {
                names = new HashMap<>();
                for (Field field : GLFW.class.getFields()) {
                    if (field.getName().startsWith("GLFW_KEY_") && Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                            && !field.getName().equals("GLFW_KEY_LAST")) {
                        try {
                            names.putIfAbsent(field.getInt(null), "key.keyboard." + field.getName().substring(9).toLowerCase(Locale.ROOT).replace('_', '.'));
                        } catch (IllegalAccessException exception) {
                            throw new IllegalStateException(exception);
                        }
                    }
                }
                names.forEach((code, name) -> BY_NAME.put(name, KEYSYM.map.computeIfAbsent(code, c -> new Key(name, KEYSYM, c))));
            }
            return names;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        // A letter or digit key shows as its character, as GLFW names it; others by their translated name.
        public Component getDisplayName() {
            String last = name.substring(name.lastIndexOf('.') + 1);
            return last.length() == 1 ? Component.literal(last.toUpperCase(Locale.ROOT)) : Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
