// Stand-in for Minecraft 1.21.1's NarrationElementOutput: where a widget writes what the narrator reads (no narrator here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
