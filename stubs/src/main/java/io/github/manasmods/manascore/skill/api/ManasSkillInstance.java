// Stand-in for ManasCore's ManasSkillInstance: one learned skill with its mastery and cooldowns.
package io.github.manasmods.manascore.skill.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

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

    public void markDirty() {
    }
}
