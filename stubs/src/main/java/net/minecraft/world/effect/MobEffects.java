// Stand-in for Minecraft 1.21.1's MobEffects: the vanilla effects this mod names, registered in BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed",
            new MobEffect(MobEffectCategory.BENEFICIAL, 3402751).addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.withDefaultNamespace("effect.speed"), 0.2F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength",
            new MobEffect(MobEffectCategory.BENEFICIAL, 16762624).addAttributeModifier(Attributes.ATTACK_DAMAGE,
                    ResourceLocation.withDefaultNamespace("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> REGENERATION = register("regeneration",
            new MobEffect(MobEffectCategory.BENEFICIAL, 13458603) {
                @Override
                public boolean applyEffectTick(LivingEntity entity, int amplifier) {
                    if (entity.getHealth() < entity.getMaxHealth()) {
                        entity.heal(1.0F);
                    }
                    return true;
                }

                @Override
                public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
                    int interval = 50 >> amplifier;
                    return interval <= 0 || duration % interval == 0;
                }
            });
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance",
            new MobEffect(MobEffectCategory.BENEFICIAL, 9520880));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance",
            new MobEffect(MobEffectCategory.BENEFICIAL, 16750848));
    public static final Holder<MobEffect> ABSORPTION = register("absorption",
            new MobEffect(MobEffectCategory.BENEFICIAL, 2445989) {
                @Override
                public boolean applyEffectTick(LivingEntity entity, int amplifier) {
                    // Minecraft also returns true on the client side; this stub ends the effect
                    // there too once absorption reaches zero.
                    return entity.getAbsorptionAmount() > 0.0F;
                }

                @Override
                public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
                    return true;
                }

                @Override
                public void onEffectStarted(LivingEntity entity, int amplifier) {
                    entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4 * (1 + amplifier)));
                }
            }.addAttributeModifier(Attributes.MAX_ABSORPTION, ResourceLocation.withDefaultNamespace("effect.absorption"),
                    4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> LEVITATION = register("levitation",
            new MobEffect(MobEffectCategory.HARMFUL, 13565951));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling",
            new MobEffect(MobEffectCategory.BENEFICIAL, 15978425));

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }

    public static Holder<MobEffect> bootstrap(Registry<MobEffect> registry) {
        return MOVEMENT_SPEED;
    }
}
