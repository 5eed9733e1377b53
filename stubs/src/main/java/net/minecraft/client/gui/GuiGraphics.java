// Stand-in for Minecraft 1.21.1's GuiGraphics: the 2D drawing context of one frame; draws nothing.
package net.minecraft.client.gui;

public class GuiGraphics {
}
