// Stand-in for ManasCore's SkillStorage: an entity's learned skills, in memory.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SkillStorage implements Skills {
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();

    @Override
    public synchronized Collection<ManasSkillInstance> getLearnedSkills() {
        return new ArrayList<>(skills.values());
    }

    @Override
    public synchronized Optional<ManasSkillInstance> getSkill(ResourceLocation skillId) {
        return Optional.ofNullable(skills.get(skillId));
    }

    @Override
    public boolean learnSkill(ManasSkill skill) {
        return learnSkill(skill.createDefaultInstance());
    }

    @Override
    public boolean learnSkill(ManasSkillInstance instance) {
        return learnSkill(instance, null);
    }

    @Override
    public synchronized boolean learnSkill(ManasSkillInstance instance, @Nullable Component message) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        skills.put(id, instance);
        return true;
    }

    @Override
    public synchronized void forgetSkill(ResourceLocation skillId) {
        skills.remove(skillId);
    }

    @Override
    public void forgetSkill(ManasSkill skill) {
        forgetSkill(skill.getRegistryName());
    }

    /**
     * The body is empty in this stub, so nothing is flagged for syncing; in ManasCore this call
     * marks the storage as changed so that it is synced to clients.
     */
    @Override
    public void markDirty() {
    }
}
