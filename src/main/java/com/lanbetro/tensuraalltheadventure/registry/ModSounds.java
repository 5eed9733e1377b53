/*
 * Declares the mod's sound events on a NeoForge deferred register for the sound event registry.
 * Each static holder is created during class initialization through one of two private helpers,
 * which set how far a sound can be heard. The public register must attach the deferred register to
 * the mod event bus; the holders resolve only after that registration has run. Ids all use the
 * tensura_all_the_adventure namespace, so each name must match a sound defined in that namespace's
 * resources.
 */
package com.lanbetro.tensuraalltheadventure.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(
            BuiltInRegistries.SOUND_EVENT, "tensura_all_the_adventure");

    public static final DeferredHolder<SoundEvent, SoundEvent> PROFILE_SELECT = register("profile_select");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHOP_PURCHASE = register("shop_purchase");
    public static final DeferredHolder<SoundEvent, SoundEvent> RANK_UP = register("rank_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> QUEST_ACCEPT = register("quest_accept");
    public static final DeferredHolder<SoundEvent, SoundEvent> QUEST_CANCEL = register("quest_cancel");
    public static final DeferredHolder<SoundEvent, SoundEvent> QUEST_COMPLETE = register("quest_complete");
    public static final DeferredHolder<SoundEvent, SoundEvent> TARGET_PING = register("target_ping");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMOTION_BARRIER_FORM =
            register("promotion_barrier_form", 192.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMOTION_BARRIER_IMPACT =
            register("promotion_barrier_impact", 48.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMOTION_BARRIER_SHATTER =
            register("promotion_barrier_shatter", 192.0F);

    private ModSounds() {
    }

    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }

    /**
     * Variable-range events scale how far they can be heard with the volume they are played at.
     * The id is built here, but the event itself is created only when the registry fires.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura_all_the_adventure", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Fixed-range events reach the given number of blocks whatever volume they are played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name, float range) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura_all_the_adventure", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.createFixedRangeEvent(id, range));
    }
}
