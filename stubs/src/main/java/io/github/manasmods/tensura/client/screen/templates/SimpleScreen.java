// Stand-in for Tensura's SimpleScreen: a screen drawn around a centred image of imageWidth x imageHeight GUI pixels.
package io.github.manasmods.tensura.client.screen.templates;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class SimpleScreen extends Screen {
    protected int imageWidth;
    protected int imageHeight;

    protected SimpleScreen(Component title, int imageWidth, int imageHeight) {
        super(title);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
