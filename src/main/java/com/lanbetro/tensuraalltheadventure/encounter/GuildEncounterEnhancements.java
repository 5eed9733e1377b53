/*
 * Boosts a freshly generated Guild threat mob according to its contract. prepare is the only entry
 * point. It first promotes Ice and Fire dragons through reflective calls on the mob. Then, for
 * ranks B through SS, it teaches a seeded random set of Tensura resistance skills, records how
 * many were learned, and raises two degradation attributes to a rank floor. The skill registry and
 * SkillHelper are reached only through reflection. Any failure there is logged through one shared
 * once-only flag and leaves the mob with fewer or no resistances instead of throwing.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.contract.ContractDefinition;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** Applies rank-based power boosts to generated Guild threat bodies. */
final class GuildEncounterEnhancements {
    /**
     * Age passed to the dragon's setAgeInDays before updateAttributes recomputes its stats.
     */
    private static final int TIER_FIVE_DRAGON_AGE_DAYS = 125;
    /**
     * Stores the count actually learned, which can be lower than the rank asks for when the pool
     * is short or learning fails.
     */
    private static final String RESISTANCE_COUNT_KEY =
            "tensura_all_the_adventure:random_resistance_count";
    /**
     * Written only after both reflective dragon calls return without throwing.
     */
    private static final String TIER_FIVE_DRAGON_KEY =
            "tensura_all_the_adventure:tier_five_dragon";
    /**
     * Matched against the contract's target entity id; only these ids go through the dragon
     * promotion.
     */
    private static final Set<String> ICE_AND_FIRE_DRAGONS = Set.of(
            "iceandfire:fire_dragon",
            "iceandfire:ice_dragon",
            "iceandfire:lightning_dragon");
    /**
     * Only counted when the contract is also flagged as a Guild threat.
     */
    private static final Set<String> OTHERWORLDER_THREATS = Set.of(
            "tensura:folgen",
            "tensura:hinata_sakaguchi",
            "tensura:kirara_mizutani",
            "tensura:kyoya_tachibana",
            "tensura:mai_furuki",
            "tensura:mark_lauren",
            "tensura:shin_ryusei",
            "tensura:shinji_tanimura",
            "tensura:shizu",
            "tensura:shogo_taguchi");
    /**
     * Each name must exist as a public static field on ResistanceSkills. One missing name makes
     * getField throw, which empties the whole pool rather than skipping that entry.
     */
    private static final List<String> RESISTANCE_SKILL_FIELDS = List.of(
            "ABNORMAL_CONDITION_RESISTANCE",
            "COLD_RESISTANCE",
            "CORROSION_RESISTANCE",
            "DARKNESS_ATTACK_RESISTANCE",
            "EARTH_ATTACK_RESISTANCE",
            "ELECTRICITY_RESISTANCE",
            "FLAME_ATTACK_RESISTANCE",
            "GRAVITY_ATTACK_RESISTANCE",
            "HEAT_RESISTANCE",
            "HOLY_ATTACK_RESISTANCE",
            "LIGHT_ATTACK_RESISTANCE",
            "MAGIC_RESISTANCE",
            "PAIN_RESISTANCE",
            "PARALYSIS_RESISTANCE",
            "PHYSICAL_ATTACK_RESISTANCE",
            "PIERCE_RESISTANCE",
            "POISON_RESISTANCE",
            "SPATIAL_ATTACK_RESISTANCE",
            "SPIRITUAL_ATTACK_RESISTANCE",
            "THERMAL_FLUCTUATION_RESISTANCE",
            "WATER_ATTACK_RESISTANCE",
            "WIND_ATTACK_RESISTANCE");
    /**
     * Once set, every later bridge failure is silent for as long as this class stays loaded.
     */
    private static volatile boolean resistanceBridgeWarningLogged;

    private GuildEncounterEnhancements() {
    }

    /**
     * Dragon promotion runs for every rank. Ranks outside B to SS return before any resistances or
     * degradation floors are applied. For example, an S contract asks for 3 resistances; if only 2
     * learn, 2 is persisted and the S floors are still applied.
     */
    static void prepare(Mob mob, ContractDefinition definition) {
        makeIceAndFireDragonTierFive(mob, definition.targetEntityId());
        AdventureRank rank = definition.minimumRank();
        int resistanceCount = resistanceCount(rank);
        if (resistanceCount <= 0) {
            return;
        }
        int learned = grantRandomResistances(mob, resistanceCount, definition.id());
        mob.getPersistentData().putInt(RESISTANCE_COUNT_KEY, learned);
        DegradationTuning degradation = DegradationTuning.forRank(rank);
        setAttributeMinimum(mob, TensuraAttributes.RESISTANCE_DEGRADATION,
                degradation.resistanceDegradation());
        setAttributeMinimum(mob, TensuraAttributes.LAW_DEGRADATION,
                degradation.lawDegradation());
    }

    static boolean isOtherworlderThreat(ContractDefinition definition) {
        return definition.guildThreat()
                && OTHERWORLDER_THREATS.contains(definition.targetEntityId());
    }

    private static int resistanceCount(AdventureRank rank) {
        return switch (rank) {
            case B -> 1;
            case A -> 2;
            case S -> 3;
            case SS -> 4;
            default -> 0;
        };
    }

    /**
     * The seed mixes both halves of the mob UUID with the contract id hash, so the same mob and
     * contract always get the same order. Candidates that fail to learn are skipped and the next
     * one is tried. The loop stops at the requested count or when the pool runs out, and an empty
     * pool yields 0.
     */
    private static int grantRandomResistances(Mob mob, int requested, String contractId) {
        // Copied into an ArrayList because the pool is unmodifiable and shuffle needs a mutable
        // list.
        List<Object> candidates = new ArrayList<>(resistancePool());
        long seed = mob.getUUID().getMostSignificantBits()
                ^ mob.getUUID().getLeastSignificantBits()
                ^ contractId.hashCode();
        Collections.shuffle(candidates, new Random(seed));
        int learned = 0;
        for (Object resistance : candidates) {
            if (learnResistanceReflectively(mob, resistance)) {
                learned++;
                if (learned >= requested) {
                    break;
                }
            }
        }
        return learned;
    }

    /** Resolves the Tensura resistance skills reflectively so their types load only when needed. */
    private static List<Object> resistancePool() {
        try {
            Class<?> resistanceSkills = Class.forName(
                    "io.github.manasmods.tensura.registry.skill.ResistanceSkills");
            List<Object> result = new ArrayList<>(RESISTANCE_SKILL_FIELDS.size());
            for (String fieldName : RESISTANCE_SKILL_FIELDS) {
                // Static fields are read with a null receiver. Entries that are not Suppliers, or
                // that supply null, are dropped silently.
                Object registryEntry = resistanceSkills.getField(fieldName).get(null);
                if (registryEntry instanceof Supplier<?> supplier) {
                    Object skill = supplier.get();
                    if (skill != null) {
                        result.add(skill);
                    }
                }
            }
            return List.copyOf(result);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnResistanceBridgeOnce(exception);
            return List.of();
        }
    }

    /**
     * Scans SkillHelper's public methods for a two-parameter learnSkill whose parameter types
     * accept this mob and skill, and invokes the first match statically. Only a Boolean true
     * result counts as learned. A non-Boolean or false result counts as not learned.
     */
    private static boolean learnResistanceReflectively(Mob mob, Object resistance) {
        try {
            Class<?> skillHelper = Class.forName("io.github.manasmods.tensura.ability.SkillHelper");
            for (Method method : skillHelper.getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (method.getName().equals("learnSkill") && parameters.length == 2
                        && parameters[0].isInstance(mob)
                        && parameters[1].isInstance(resistance)) {
                    return Boolean.TRUE.equals(method.invoke(null, mob, resistance));
                }
            }
            // Reached only when no overload matched. It goes through the same once-only warning as
            // thrown errors.
            warnResistanceBridgeOnce(new NoSuchMethodException(
                    "No compatible SkillHelper.learnSkill overload"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warnResistanceBridgeOnce(exception);
        }
        return false;
    }

    /** Logs a resistance bridge failure only once. */
    private static void warnResistanceBridgeOnce(Throwable exception) {
        if (resistanceBridgeWarningLogged) {
            return;
        }
        resistanceBridgeWarningLogged = true;
        TensuraAllTheAdventure.LOGGER.warn(
                "Could not grant Guild encounter resistance skills through the Tensura/ManasCore runtime bridge",
                exception);
    }

    /**
     * Reflection on the mob's runtime class avoids any compile-time reference to Ice and Fire. A
     * failure is logged on every call and leaves no marker in persistent data.
     */
    private static void makeIceAndFireDragonTierFive(Mob mob, String entityId) {
        if (!ICE_AND_FIRE_DRAGONS.contains(entityId)) {
            return;
        }
        try {
            // The age is set before updateAttributes so that the recomputed attributes reflect the
            // new age.
            mob.getClass().getMethod("setAgeInDays", int.class).invoke(mob, TIER_FIVE_DRAGON_AGE_DAYS);
            mob.getClass().getMethod("updateAttributes").invoke(mob);
            mob.getPersistentData().putBoolean(TIER_FIVE_DRAGON_KEY, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | LinkageError exception) {
            TensuraAllTheAdventure.LOGGER.warn(
                    "Could not promote generated Ice and Fire dragon {} to Tier 5", entityId, exception);
        }
    }

    /**
     * Only ever raises the base value. For example, base 0.5 with minimum 0.25 stays 0.5, and base
     * 0.1 becomes 0.25. A missing attribute or a non-finite minimum leaves the mob unchanged.
     */
    private static void setAttributeMinimum(Mob mob, Holder<Attribute> attribute, double minimum) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null && Double.isFinite(minimum)) {
            instance.setBaseValue(Math.max(instance.getBaseValue(), minimum));
        }
    }

    private record DegradationTuning(
            double resistanceDegradation,
            double lawDegradation) {
        /**
         * The zero default is never reached from prepare, because resistanceCount already returns
         * 0 for those ranks.
         */
        private static DegradationTuning forRank(AdventureRank rank) {
            return switch (rank) {
                case B -> new DegradationTuning(0.25D, 0.15D);
                case A -> new DegradationTuning(0.40D, 0.25D);
                case S -> new DegradationTuning(0.55D, 0.35D);
                case SS -> new DegradationTuning(0.70D, 0.45D);
                default -> new DegradationTuning(0.0D, 0.0D);
            };
        }
    }
}
