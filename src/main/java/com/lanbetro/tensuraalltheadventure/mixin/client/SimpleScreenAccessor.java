/*
 * Exposes the image width and height fields of Tensura's SimpleScreen through Mixin-generated
 * getters, for code that needs the size of the screen's panel.
 */
package com.lanbetro.tensuraalltheadventure.mixin.client;

import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SimpleScreen.class, remap = false)
public interface SimpleScreenAccessor {
    @Accessor("imageWidth")
    int tensuraAdventure$getImageWidth();

    @Accessor("imageHeight")
    int tensuraAdventure$getImageHeight();
}
