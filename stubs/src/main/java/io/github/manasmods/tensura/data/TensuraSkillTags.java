// Stand-in for Tensura's TensuraSkillTags: the skill tags this mod checks by reflection.
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class TensuraSkillTags {
    public static final TagKey<ManasSkill> UNIQUE_SKILLS = create("unique_skills");
    public static final TagKey<ManasSkill> ULTIMATE_SKILLS = create("ultimate_skills");
    public static final TagKey<ManasSkill> RESISTANCE_SKILLS = create("resistance_skills");

    private TensuraSkillTags() {
    }

    private static TagKey<ManasSkill> create(String name) {
        return TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
