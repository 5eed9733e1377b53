// Stand-in for Minecraft 1.21.1's KeyboardHandler: GLFW key and character events go to the open screen, else to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft, this ignores the window argument, sets no held key state and handles no
 * built-in keys such as F3.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            boolean handled = action == GLFW.GLFW_RELEASE ? screen.keyReleased(key, scanCode, modifiers) : screen.keyPressed(key, scanCode, modifiers);
            if (handled) {
                return;
            }
        }
        if (action != GLFW.GLFW_RELEASE && minecraft.screen == null) {
            KeyMapping.click(InputConstants.getKey(key, scanCode));
        }
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            for (char c : Character.toChars(codePoint)) {
                screen.charTyped(c, modifiers);
            }
        }
    }
}
