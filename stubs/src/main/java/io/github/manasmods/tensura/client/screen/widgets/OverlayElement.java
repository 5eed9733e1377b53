// Stand-in for Tensura's OverlayElement: one panel of Tensura's HUD, with its position, size and whether it is shown.
package io.github.manasmods.tensura.client.screen.widgets;

public class OverlayElement {
    private final float posX;
    private final float posY;
    private final float width;
    private final float height;
    private final boolean shouldRender = true;

    public OverlayElement(float posX, float posY, float width, float height) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean isShouldRender() {
        return shouldRender;
    }

    /** Draws the panel at the current pose origin (drawing is a no-op here). */
    public void render() {
    }
}
