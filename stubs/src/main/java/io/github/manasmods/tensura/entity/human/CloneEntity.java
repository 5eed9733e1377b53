// Stand-in for Tensura's CloneEntity: a humanoid that copies its owner's stats, race and (optionally) skills.
package io.github.manasmods.tensura.entity.human;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

import javax.annotation.Nullable;

public class CloneEntity extends PathfinderMob {
    private static final List<Holder<Attribute>> COPIED_ATTRIBUTES = List.of(Attributes.MAX_HEALTH,
            Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED, Attributes.ARMOR,
            TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_SPIRITUAL_HEALTH);

    @Nullable
    private ResolvableProfile profile;

    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
    }

    /** The player whose skin the clone wears. */
    @Nullable
    public ResolvableProfile getProfile() {
        return profile;
    }

    public void setProfile(@Nullable ResolvableProfile profile) {
        this.profile = profile;
    }

    private void copyStatsAndSkills(LivingEntity owner, CopySkill copySkill, boolean copyRace) {
        for (Holder<Attribute> attribute : COPIED_ATTRIBUTES) {
            AttributeInstance source = owner.getAttribute(attribute);
            AttributeInstance target = getAttribute(attribute);
            if (source != null && target != null) target.setBaseValue(source.getBaseValue());
        }
        if (copyRace) {
            RaceAPI.getRaceFrom(this).setRace(RaceAPI.getRaceFrom(owner).getRace()
                    .map(ManasRaceInstance::getRace).orElse(null));
        }
        IExistence ownerExistence = TensuraStorages.getExistenceFrom(owner);
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        existence.setEP(ownerExistence.getEP());
        existence.setMagicule(ownerExistence.getMagicule());
        existence.setAura(ownerExistence.getAura());
        existence.setSpiritualHealth(ownerExistence.getSpiritualHealth());
        existence.markDirty();
        if (copySkill == CopySkill.NONE) return;
        Skills skills = SkillAPI.getSkillsFrom(this);
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            skills.learnSkill(instance.copy());
        }
        skills.markDirty();
    }

    public enum CopySkill {
        NONE,
        ALL
    }
}
