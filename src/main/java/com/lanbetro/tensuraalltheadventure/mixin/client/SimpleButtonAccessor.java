/*
 * Exposes a Tensura SimpleButton's texture field for reading and writing and its tooltip field for
 * reading, so other code can restyle buttons; Mixin generates these implementations when the game
 * loads.
 */
package com.lanbetro.tensuraalltheadventure.mixin.client;

import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SimpleButton.class, remap = false)
public interface SimpleButtonAccessor {
    @Accessor("texture")
    ResourceLocation tensuraAdventure$getTexture();

    @Accessor("texture")
    void tensuraAdventure$setTexture(ResourceLocation texture);

    @Accessor("tooltip")
    Component tensuraAdventure$getTooltip();
}
