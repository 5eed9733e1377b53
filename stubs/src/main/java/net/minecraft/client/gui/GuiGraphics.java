// Stand-in for Minecraft 1.21.1's GuiGraphics: the 2D drawing context of one frame; draws nothing, but keeps the text drawn (where it lands on screen).
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissorStack = new ArrayDeque<>();
    private final List<DrawnText> drawnText = new ArrayList<>();

    /** Host: one piece of text drawn this frame, at its on-screen GUI position. */
    public record DrawnText(int x, int y, String text) {
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, float uOffset, float vOffset, int width, int height, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, int width, int height, float uOffset, float vOffset, int uWidth, int vHeight,
            int textureWidth, int textureHeight) {
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
    }

    /** Clips later drawing to the rectangle, given in screen coordinates, within the current clip. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] outer = scissorStack.peekLast();
        scissorStack.addLast(outer == null ? new int[] {minX, minY, maxX, maxY}
                : new int[] {Math.max(minX, outer[0]), Math.max(minY, outer[1]), Math.min(maxX, outer[2]), Math.min(maxY, outer[3])});
    }

    public void disableScissor() {
        scissorStack.removeLast();
    }

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        keep(text, x, y, true);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, font.split(text, 170), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> tooltipLines, int mouseX, int mouseY) {
        for (int i = 0; i < tooltipLines.size(); i++) {
            // Lines go 12 pixels right of and 12 up from the cursor, 10 pixels apart, with no
            // shifting to stay on screen as Minecraft's tooltip positioner does.
            keep(Font.plain(tooltipLines.get(i)), mouseX + 12, mouseY - 12 + i * 10, false);
        }
    }

    private void keep(String text, int x, int y, boolean clipped) {
        Vector3f at = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        int screenX = Math.round(at.x);
        int screenY = Math.round(at.y);
        int[] clip = scissorStack.peekLast();
        // Text is kept or dropped whole by its transformed start point against the innermost
        // scissor, whereas Minecraft clips drawn pixels: with clip {0, 0, 100, 50}, text starting
        // at (99, 10) is kept entire though it runs past the edge, and text at (100, 10) is
        // dropped. Tooltips pass clipped false, so they are never clipped.
        if (text.isEmpty() || clipped && clip != null && (screenX < clip[0] || screenY < clip[1] || screenX >= clip[2] || screenY >= clip[3])) {
            return;
        }
        drawnText.add(new DrawnText(screenX, screenY, text));
    }

    /** Host: the text drawn so far in this frame, in drawing order. */
    public List<DrawnText> drawnText() {
        return List.copyOf(drawnText);
    }
}
