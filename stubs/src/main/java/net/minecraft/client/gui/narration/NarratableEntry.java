// Stand-in for Minecraft 1.21.1's NarratableEntry: a screen element the narrator can read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
