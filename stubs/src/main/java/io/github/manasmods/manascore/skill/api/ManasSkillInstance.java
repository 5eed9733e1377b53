// Stand-in for ManasCore's ManasSkillInstance: one learned skill with its mastery and cooldowns.
package io.github.manasmods.manascore.skill.api;

import java.util.HashMap;
import java.util.Map;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private final Map<Integer, Integer> coolDowns = new HashMap<>();
    private int mastery;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public ResourceLocation getSkillId() {
        return skill.getRegistryName();
    }

    public ManasSkillInstance copy() {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.mastery = mastery;
        copy.coolDowns.putAll(coolDowns);
        return copy;
    }

    public boolean is(TagKey<ManasSkill> tag) {
        return skill.is(tag);
    }

    public int getModes() {
        return 1;
    }

    public int getCoolDown(int mode) {
        return coolDowns.getOrDefault(mode, 0);
    }

    public void setCoolDown(int mode, int ticks) {
        coolDowns.put(mode, Math.max(0, ticks));
    }

    public boolean onCoolDown(int mode) {
        return getCoolDown(mode) > 0;
    }

    public boolean canActivateSkill(LivingEntity entity, int mode) {
        return !onCoolDown(mode);
    }

    // The skill's callbacks, called by ManasCore as the owner acts and is hit; the base skill does nothing and
    // lets the event go on (true), as a skill without its own behaviour does.

    public boolean canInteractSkill(LivingEntity entity) {
        return true;
    }

    public boolean canTick(LivingEntity entity) {
        return true;
    }

    public boolean canScroll(LivingEntity entity, int mode) {
        return true;
    }

    public void onToggleOn(LivingEntity entity) {
    }

    public void onToggleOff(LivingEntity entity) {
        skill.onToggleOff(this, entity);
    }

    public void onTick(LivingEntity entity) {
        skill.onTick(this, entity);
    }

    public void onPressed(LivingEntity entity, int keyNumber, int mode) {
    }

    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) {
        return true;
    }

    public void onRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode) {
    }

    public void onScroll(LivingEntity entity, double delta, int mode) {
    }

    public boolean onBeingDamaged(LivingEntity entity, DamageSource source, float amount) {
        return true;
    }

    public boolean onBeingTargeted(Changeable<LivingEntity> target, LivingEntity owner) {
        return true;
    }

    public boolean onDamageEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    public boolean onTakenDamage(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return skill.onTakenDamage(this, entity, source, amount);
    }

    public boolean onTouchEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    public boolean onEffectAdded(LivingEntity entity, Entity source, Changeable<?> effect) {
        return true;
    }

    public void onProjectileHit(LivingEntity entity, EntityHitResult hit, Projectile projectile, Changeable<?> result,
            Changeable<Boolean> damage) {
    }

    public boolean onDeath(LivingEntity entity, DamageSource source) {
        return true;
    }

    public int getMaxHeldTime(LivingEntity entity) {
        return 0;
    }

    public int getMastery() {
        return mastery;
    }

    public void setMastery(int mastery) {
        this.mastery = Math.max(0, mastery);
    }

    public boolean isMastered(LivingEntity entity) {
        return mastery >= skill.getMaxMastery();
    }

    /**
     * The body is empty in this stub, so a changed instance is never flagged; in ManasCore this
     * call marks the instance as changed so that it is saved and synced.
     */
    public void markDirty() {
    }
}
