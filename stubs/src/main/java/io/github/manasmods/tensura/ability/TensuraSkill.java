// Stand-in for Tensura's TensuraSkill: a Tensura ability with its classification.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class TensuraSkill extends ManasSkill {
    public static final SoundSource ABILITY_SOUND = SoundSource.PLAYERS;

    private final SkillType skillType;

    public TensuraSkill(SkillType skillType) {
        this.skillType = skillType;
    }

    public SkillType getSkillType() {
        return skillType;
    }

    @Override
    public int getMaxMastery() {
        return skillType == SkillType.RESISTANCE || skillType == SkillType.INTRINSIC ? 0 : 100;
    }

    @Override
    public boolean is(TagKey<ManasSkill> tag) {
        return switch (skillType) {
            case UNIQUE -> tag.equals(TensuraSkillTags.UNIQUE_SKILLS);
            case ULTIMATE -> tag.equals(TensuraSkillTags.ULTIMATE_SKILLS);
            case RESISTANCE -> tag.equals(TensuraSkillTags.RESISTANCE_SKILLS);
            default -> false;
        };
    }

    /** Regeneration skills heal their owner a little every tick (1 health a second). */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (getRegistryName().getPath().contains("regeneration")) entity.heal(0.05F);
    }

    /** A resistance halves the damage its owner takes. */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (skillType == SkillType.RESISTANCE) amount.set(amount.get() * 0.5F);
        return true;
    }

    public enum SkillType {
        COMMON,
        EXTRA,
        INTRINSIC,
        UNIQUE,
        ULTIMATE,
        RESISTANCE,
        ASPECTUAL_MAGIC,
        SPIRITUAL_MAGIC,
        SUMMONING_MAGIC,
        BATTLEWILL,
        SPECIAL_BATTLEWILL
    }
}
