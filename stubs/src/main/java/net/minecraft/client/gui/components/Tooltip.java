// Stand-in for Minecraft 1.21.1's Tooltip: a widget's hover text, wrapped to 170 GUI pixels.
package net.minecraft.client.gui.components;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private final Component message;
    @Nullable
    private List<FormattedCharSequence> cachedTooltip;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        // Split once and kept, whereas Minecraft's Tooltip splits again after a language change.
        if (cachedTooltip == null) {
            cachedTooltip = minecraft.font.split(message, 170);
        }
        return cachedTooltip;
    }
}
