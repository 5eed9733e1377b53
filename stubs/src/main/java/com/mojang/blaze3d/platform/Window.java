// Stand-in for Minecraft 1.21.1's Window: the game window, here a fixed 854x480 at GUI scale 2 (427x240 GUI pixels).
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public long getWindow() {
        return 1L;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
