// Stand-in for Tensura's ResistanceSkills: the resistance skills this mod reaches by reflection.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.function.Supplier;

public final class ResistanceSkills {
    public static final Supplier<ManasSkill> ABNORMAL_CONDITION_RESISTANCE = () -> TensuraSkills.get("abnormal_condition_resistance");
    public static final Supplier<ManasSkill> COLD_RESISTANCE = () -> TensuraSkills.get("cold_resistance");
    public static final Supplier<ManasSkill> CORROSION_RESISTANCE = () -> TensuraSkills.get("corrosion_resistance");
    public static final Supplier<ManasSkill> DARKNESS_ATTACK_RESISTANCE = () -> TensuraSkills.get("darkness_attack_resistance");
    public static final Supplier<ManasSkill> EARTH_ATTACK_RESISTANCE = () -> TensuraSkills.get("earth_attack_resistance");
    public static final Supplier<ManasSkill> ELECTRICITY_RESISTANCE = () -> TensuraSkills.get("electricity_resistance");
    public static final Supplier<ManasSkill> FLAME_ATTACK_RESISTANCE = () -> TensuraSkills.get("flame_attack_resistance");
    public static final Supplier<ManasSkill> GRAVITY_ATTACK_RESISTANCE = () -> TensuraSkills.get("gravity_attack_resistance");
    public static final Supplier<ManasSkill> HEAT_RESISTANCE = () -> TensuraSkills.get("heat_resistance");
    public static final Supplier<ManasSkill> HOLY_ATTACK_RESISTANCE = () -> TensuraSkills.get("holy_attack_resistance");
    public static final Supplier<ManasSkill> LIGHT_ATTACK_RESISTANCE = () -> TensuraSkills.get("light_attack_resistance");
    public static final Supplier<ManasSkill> MAGIC_RESISTANCE = () -> TensuraSkills.get("magic_resistance");
    public static final Supplier<ManasSkill> PAIN_RESISTANCE = () -> TensuraSkills.get("pain_resistance");
    public static final Supplier<ManasSkill> PARALYSIS_RESISTANCE = () -> TensuraSkills.get("paralysis_resistance");
    public static final Supplier<ManasSkill> PHYSICAL_ATTACK_RESISTANCE = () -> TensuraSkills.get("physical_attack_resistance");
    public static final Supplier<ManasSkill> PIERCE_RESISTANCE = () -> TensuraSkills.get("pierce_resistance");
    public static final Supplier<ManasSkill> POISON_RESISTANCE = () -> TensuraSkills.get("poison_resistance");
    public static final Supplier<ManasSkill> SPATIAL_ATTACK_RESISTANCE = () -> TensuraSkills.get("spatial_attack_resistance");
    public static final Supplier<ManasSkill> SPIRITUAL_ATTACK_RESISTANCE = () -> TensuraSkills.get("spiritual_attack_resistance");
    public static final Supplier<ManasSkill> THERMAL_FLUCTUATION_RESISTANCE = () -> TensuraSkills.get("thermal_fluctuation_resistance");
    public static final Supplier<ManasSkill> WATER_ATTACK_RESISTANCE = () -> TensuraSkills.get("water_attack_resistance");
    public static final Supplier<ManasSkill> WIND_ATTACK_RESISTANCE = () -> TensuraSkills.get("wind_attack_resistance");

    static {
        TensuraSkills.init();
    }

    private ResistanceSkills() {
    }
}
