// Stand-in for Minecraft 1.21.1's KeyMapping: a named binding of a key that counts its presses (clicks) until consumed.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/**
 * Only clicks are counted here: unlike Minecraft's KeyMapping, this keeps no held state (isDown or
 * setDown) and drops the category argument.
 */
public class KeyMapping {
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        MAP.put(this.key, this);
    }

    public static void click(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) {
            ++mapping.clickCount;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        --clickCount;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }
}
