// Stand-in for Tensura's MainScreen: the Tensura status menu, with the right sidebar's Coming Soon tabs in slots 2 to 4 and the reset counter, whose tooltip shows the reset progress.
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MainScreen extends SimpleScreen {
    public MainScreen() {
        super(ScreenHelper.getMenuName(1), 256, 166);
    }

    @Override
    protected void init() {
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        for (int slotY : new int[] {56, 82, 108}) {
            addRenderableWidget(new SimpleButton(left + 233, top + slotY, 21, 24, ScreenHelper.getTabTexture(5), null,
                    ScreenHelper.getMenuName(5), button -> {
                    }));
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = (width - imageWidth) / 2;
        int top = (height - imageHeight) / 2;
        guiGraphics.drawString(font, title, left + 8, top + 6, 0xFFFFFF, false);
        int resets = minecraft.player == null ? 0 : TensuraStorages.getPlayerDataFrom(minecraft.player).getResetCounter();
        Component counter = Component.translatable("tensura.screen.main.reset_counter", resets);
        guiGraphics.drawString(font, counter, left + 8, top + 20, 0xFFFFFF, false);
        // Hovering the reset counter shows its progress tooltip.
        if (mouseX >= left + 8 && mouseX < left + 8 + font.width(counter) && mouseY >= top + 20 && mouseY < top + 29) {
            setTooltipForNextRenderPass(font.split(getResetCounterProgress(), 200));
        }
    }

    public Component getResetCounterProgress() {
        return Component.translatable("tensura.screen.main.reset_progress");
    }
}
