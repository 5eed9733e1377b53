// Stand-in for ManasCore's ManasRaceInstance: an entity's current race.
package io.github.manasmods.manascore.race.api;

import java.util.List;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ManasRaceInstance {
    private final ManasRace race;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() {
        return race;
    }

    public List<ManasRace> getNextEvolutions(LivingEntity entity) {
        return race.getNextEvolutions(entity);
    }

    // The race's callbacks, called by ManasCore as the owner is targeted, hurt or dies; the base race lets the
    // event go on (true).

    public boolean onBeingTargeted(Changeable<LivingEntity> target, LivingEntity owner) {
        return true;
    }

    public boolean onEffectAdded(LivingEntity entity, Entity source, Changeable<?> effect) {
        return true;
    }

    public boolean onHurt(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return race.onHurt(this, entity, source, amount);
    }

    public boolean onDeath(LivingEntity entity, DamageSource source) {
        return true;
    }
}
