// Stand-in for Tensura's TensuraDamageSource: the ability data Tensura mixes into DamageSource.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import javax.annotation.Nullable;

public interface TensuraDamageSource {
    @Nullable
    ManasSkillInstance tensura$getAbilityInstance();

    @Nullable
    Object tensura$getMagicType();

    @Nullable
    Object tensura$getSkillType();

    @Nullable
    Object tensura$getElement();
}
