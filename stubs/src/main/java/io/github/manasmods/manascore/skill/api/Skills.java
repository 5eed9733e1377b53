// Stand-in for ManasCore's Skills: the skill storage of one entity.
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface Skills {
    Collection<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ResourceLocation skillId);

    boolean learnSkill(ManasSkill skill);

    boolean learnSkill(ManasSkillInstance instance);

    boolean learnSkill(ManasSkillInstance instance, @Nullable Component message);

    void forgetSkill(ResourceLocation skillId);

    void forgetSkill(ManasSkill skill);

    void markDirty();
}
