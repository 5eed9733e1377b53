// Stand-in for Tensura's TensuraMobEffects: the regeneration effects this mod removes, registered in BuiltInRegistries.MOB_EFFECT.
package io.github.manasmods.tensura.registry.effect;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TensuraMobEffects {
    public static final Supplier<MobEffect> SELF_REGENERATION = register("self_regeneration", 0xD94141);
    public static final Supplier<MobEffect> INSTANT_REGENERATION = register("instant_regeneration", 0xFF7070);
    public static final Supplier<MobEffect> MAGICULE_REGENERATION = register("magicule_regeneration", 0x4169E1);

    private TensuraMobEffects() {
    }

    public static void init() {
    }

    public static Holder<MobEffect> getReference(Supplier<MobEffect> effect) {
        return ((RegisteredEffect) effect).holder();
    }

    private static Supplier<MobEffect> register(String name, int color) {
        return new RegisteredEffect(Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT,
                ResourceLocation.fromNamespaceAndPath("tensura", name),
                new TensuraEffect(MobEffectCategory.BENEFICIAL, color)));
    }

    private record RegisteredEffect(Holder<MobEffect> holder) implements Supplier<MobEffect> {
        @Override
        public MobEffect get() {
            return holder.value();
        }
    }

    private static final class TensuraEffect extends MobEffect {
        private TensuraEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }
}
