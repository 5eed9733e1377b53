// Stand-in for Minecraft 1.21.1's ConfirmScreen: a title, a message and Yes/No buttons that answer the callback; Esc answers No.
package net.minecraft.client.gui.screens;

import java.util.List;
import java.util.function.Supplier;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmScreen extends Screen {
    private final Component message;
    protected final BooleanConsumer callback;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        // Unlike Minecraft, which puts this row 20 pixels below the message, clamped between
        // height / 6 + 96 and height - 24, the stub always fixes it at height / 6 + 96.
        addRenderableWidget(new Button(width / 2 - 155, height / 6 + 96, 150, 20, Component.translatable("gui.yes"),
                button -> callback.accept(true), Supplier::get) {
        });
        addRenderableWidget(new Button(width / 2 - 155 + 160, height / 6 + 96, 150, 20, Component.translatable("gui.no"),
                button -> callback.accept(false), Supplier::get) {
        });
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        List<FormattedCharSequence> lines = font.split(message, width - 50);
        for (int i = 0; i < lines.size(); i++) {
            guiGraphics.drawString(font, lines.get(i), (width - font.width(lines.get(i))) / 2, 90 + i * 9, 0xFFFFFF, true);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
