// Stand-in for Minecraft 1.21.1's EditBox: a one-line text field; typed characters are added at the end while it has focus, Backspace removes the last.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    private void onValueChange(String newText) {
        if (responder != null) {
            responder.accept(newText);
        }
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Chat-allowed characters only: no section sign, no control characters.
        if (codePoint != '\u00a7' && codePoint >= ' ' && codePoint != 127) {
            if (value.length() < maxLength) {
                // Always appends at the end, whereas Minecraft's EditBox inserts at the cursor and
                // replaces any selection.
                value = value + codePoint;
                onValueChange(value);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Backspace removes only the last character here; Minecraft's EditBox deletes before the
        // cursor, a word at a time with Ctrl.
        if (keyCode == 259) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
                onValueChange(value);
            }
            return true;
        }
        // Delete, the arrows, Home and End are claimed but do nothing here; Minecraft's EditBox
        // deletes or moves the cursor with them.
        return keyCode == 261 || keyCode == 262 || keyCode == 263 || keyCode == 268 || keyCode == 269;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, textX, textY, textColor, true);
        } else {
            guiGraphics.drawString(font, font.plainSubstrByWidth(value, bordered ? width - 8 : width), textX, textY, textColor, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
