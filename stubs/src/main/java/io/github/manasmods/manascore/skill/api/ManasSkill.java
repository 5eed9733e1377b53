// Stand-in for ManasCore's ManasSkill: a registered skill type.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import io.github.manasmods.manascore.network.api.util.Changeable;

public class ManasSkill {
    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    public ResourceLocation getRegistryName() {
        return SkillAPI.getSkillRegistry().getKey(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id.getNamespace() + ".skill." + id.getPath());
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public int getMaxMastery() {
        return 100;
    }

    public boolean is(TagKey<ManasSkill> tag) {
        return false;
    }

    // What the skill does when its instance's callbacks run; the base skill does nothing.

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return true;
    }
}
