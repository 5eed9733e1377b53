// Stand-in for Minecraft 1.21.1's MouseHandler: GLFW cursor, button and wheel events, turned into GUI coordinates for the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * With no screen open, buttons and the wheel do nothing here, while Minecraft grabs the mouse,
 * fires the attack and use mappings and scrolls the hotbar; scroll offsets also skip the wheel
 * sensitivity setting.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private double guiX(double x) {
        return x * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    private double guiY(double y) {
        return y * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }

    public void onPress(long window, int button, int action, int modifiers) {
        Screen screen = minecraft.screen;
        if (action == GLFW.GLFW_PRESS) {
            activeButton = button;
            if (screen != null) {
                screen.mouseClicked(guiX(xpos), guiY(ypos), button);
            }
        } else {
            activeButton = -1;
            if (screen != null) {
                screen.mouseReleased(guiX(xpos), guiY(ypos), button);
            }
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(xpos), guiY(ypos), xOffset, yOffset);
        }
    }

    public void onMove(long window, double x, double y) {
        double dx = guiX(x - xpos);
        double dy = guiY(y - ypos);
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseMoved(guiX(x), guiY(y));
            if (activeButton != -1) {
                screen.mouseDragged(guiX(x), guiY(y), activeButton, dx, dy);
            }
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
