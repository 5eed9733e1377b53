// Stand-in for Minecraft 1.21.1's InputConstants: keyboard keys by GLFW code and by name ("key.keyboard.g").
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    public static Key getKey(int keyCode, int scanCode) {
        // The scan code is ignored here, giving UNKNOWN for an unknown key code, whereas Minecraft
        // returns a scancode-type key.
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? UNKNOWN : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        // Only names read from GLFW's constants resolve here; Minecraft also parses numbered and
        // mouse key names before throwing.
        if (key == null) throw new IllegalArgumentException("Unknown key name: " + name);
        return key;
    }

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> map = new HashMap<>();

        public Key getOrCreate(int keyCode) {
            Map<Integer, String> known = names();
            // A code with no GLFW constant is named key.keyboard.unknown here, where Minecraft
            // names it by its number.
            return map.computeIfAbsent(keyCode, code -> new Key(known.getOrDefault(code, "key.keyboard.unknown"), this, code));
        }

        // As vanilla does: every GLFW_KEY_* constant names a key, GLFW_KEY_PAGE_DOWN giving "key.keyboard.page.down". The
        // constants are read from GLFW's class file, since initialising GLFW would load its native library.
        private static Map<Integer, String> names;

        private static Map<Integer, String> names() {
            if (names == null) {
                names = new HashMap<>();
                try (InputStream in = GLFW.class.getResourceAsStream("GLFW.class")) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                            if (name.startsWith("GLFW_KEY_") && !name.equals("GLFW_KEY_LAST") && value instanceof Integer code) {
                                names.putIfAbsent(code, "key.keyboard." + name.substring(9).toLowerCase(Locale.ROOT).replace('_', '.'));
                            }
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
                names.forEach((code, name) -> BY_NAME.put(name, KEYSYM.map.computeIfAbsent(code, c -> new Key(name, KEYSYM, c))));
            }
            return names;
        }
    }

    public static final class Key {
        private final String name;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.value = value;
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
