package com.lanbetro.tensuraalltheadventure.memory;

import com.lanbetro.tensuraalltheadventure.config.GuildServerConfig;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityKind;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilitySnapshot;
import com.lanbetro.tensuraalltheadventure.data.MemoryProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.MemorySelection;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads Tensura abilities for the Soul Memory archive: their classification, memory cost and
 * mastery, and gives back or takes away the abilities that memory restored. It only reads the
 * archive it is handed and never calls AdventurePlayerData, which calls it while migrating its own
 * data.
 */
public final class SoulMemoryManager {
    private static final String BLOCKED_PREFIX = "screen.tensura_all_the_adventure.guild.memory.blocked.";
    /**
     * Entries are listed by tab, then by name, then by id, so the order does not depend on the
     * order skills were learned in.
     */
    private static final Comparator<MemoryAbilitySnapshot> LIST_ORDER = Comparator
            .comparing(MemoryAbilitySnapshot::kind)
            .thenComparing(ability -> ability.displayName().toLowerCase(Locale.ROOT))
            .thenComparing(MemoryAbilitySnapshot::abilityId);

    private SoulMemoryManager() {
    }

    /**
     * Describes one ability as the player has it now. learned and mastered reflect the player's
     * current skill storage; memorized is the caller's saved flag and memoryGranted is always
     * false here. An ability that the game no longer knows is ineligible and keeps the requested
     * kind.
     */
    public static MemoryAbilitySnapshot describeLearned(ServerPlayer player, MemorySelection selection,
            boolean saved) {
        ResourceLocation id = ResourceLocation.tryParse(selection.abilityId());
        ManasSkillInstance instance = id == null ? null : learnedInstance(player, id);
        ManasSkill skill = instance != null ? instance.getSkill() : registeredSkill(id);
        if (skill == null) {
            return new MemoryAbilitySnapshot(selection.kind(), selection.abilityId(), "",
                    selection.abilityId(), Classification.UNKNOWN.label, 0, false, saved, false, false,
                    false, false, BLOCKED_PREFIX + Classification.UNKNOWN.blockedReason);
        }
        Classification classification = Classification.of(skill);
        boolean learned = instance != null;
        // An archived ability that is not learned right now blocks nothing, so only an unsaved one
        // reports that it must be learned first.
        String blockedReason = !classification.eligible()
                ? BLOCKED_PREFIX + classification.blockedReason
                : !learned && !saved ? BLOCKED_PREFIX + "not_learned" : "";
        return new MemoryAbilitySnapshot(
                classification.kind,
                id.toString(),
                skill.getSkillIcon().toString(),
                skill.getName().getString(),
                classification.label,
                classification.cost(),
                classification.eligible(),
                saved,
                learned,
                learned && instance.isMastered(player),
                false,
                classification == Classification.ULTIMATE_SKILL,
                blockedReason);
    }

    /**
     * No slot before firstUltimateReset. After it one slot, or two from secondUltimateReset on
     * when singleUltimateMemory is off. Example with the defaults 5 and 10 and single memory off:
     * 4 resets give 0, 7 give 1 and 12 give 2.
     */
    public static int maximumUltimateSlots(int resetCount) {
        if (resetCount < GuildServerConfig.firstUltimateReset()) return 0;
        if (GuildServerConfig.singleUltimateMemory()) return 1;
        return resetCount >= GuildServerConfig.secondUltimateReset() ? 2 : 1;
    }

    public static int countUltimateSelections(List<MemorySelection> selections) {
        int count = 0;
        for (MemorySelection selection : selections) {
            if (classify(selection) == Classification.ULTIMATE_SKILL) count++;
        }
        return count;
    }

    /**
     * Sums the current cost of every archived ability, so a changed cost setting applies to
     * entries saved before the change. The sum stops at Integer.MAX_VALUE.
     */
    public static int usedCapacity(List<MemorySelection> selections) {
        long used = 0L;
        for (MemorySelection selection : selections) {
            used += classify(selection).cost();
        }
        return (int) Math.min(Integer.MAX_VALUE, used);
    }

    /**
     * Takes an ability that memory gave back. Returns true once the player no longer has it,
     * including when it was already gone.
     */
    public static boolean forgetMemoryGrantedAbility(ServerPlayer player, MemorySelection selection) {
        ResourceLocation id = ResourceLocation.tryParse(selection.abilityId());
        if (id == null) return false;
        Skills skills = SkillAPI.getSkillsFrom(player);
        skills.forgetSkill(id);
        skills.markDirty();
        return learnedInstance(player, id) == null;
    }

    /**
     * Teaches an archived ability again at full mastery, since only abilities mastered when saved
     * are restored. Returns true only when the player has it afterwards, which is what
     * describeLearned reports as learned.
     */
    public static boolean restoreMasteredAbility(ServerPlayer player, MemorySelection selection) {
        ResourceLocation id = ResourceLocation.tryParse(selection.abilityId());
        ManasSkill skill = registeredSkill(id);
        if (skill == null || learnedInstance(player, id) != null) return false;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.setMastery(skill.getMaxMastery());
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (!skills.learnSkill(instance)) return false;
        skills.markDirty();
        return learnedInstance(player, id) != null;
    }

    /**
     * Lists every archived ability first, then the learned ones not archived, up to
     * MemoryProfileSnapshot.MAX_ABILITIES in all, and sorts the result. An archived ability that is
     * not learned shows the mastery it had when saved.
     */
    public static MemoryProfileSnapshot snapshot(ServerPlayer player, List<MemorySelection> selections,
            int capacity, Set<MemorySelection> granted) {
        List<MemoryAbilitySnapshot> abilities = new ArrayList<>();
        Set<MemorySelection> listed = new HashSet<>();
        for (MemorySelection selection : selections) {
            if (abilities.size() >= MemoryProfileSnapshot.MAX_ABILITIES) break;
            if (!listed.add(selection)) continue;
            MemoryAbilitySnapshot entry = describeLearned(player, selection, true);
            boolean mastered = entry.learned() ? entry.mastered() : selection.masteredWhenSaved();
            abilities.add(entry.withMemoryState(mastered, granted.contains(selection)));
        }
        List<ManasSkillInstance> learned = new ArrayList<>(learnedInstances(player));
        learned.sort(Comparator.comparing(instance -> instance.getSkillId().toString()));
        for (ManasSkillInstance instance : learned) {
            if (abilities.size() >= MemoryProfileSnapshot.MAX_ABILITIES) break;
            MemorySelection selection = new MemorySelection(
                    Classification.of(instance.getSkill()).kind, instance.getSkillId().toString());
            if (listed.add(selection)) abilities.add(describeLearned(player, selection, false));
        }
        abilities.sort(LIST_ORDER);
        return new MemoryProfileSnapshot(capacity, usedCapacity(selections), abilities);
    }

    private static Classification classify(MemorySelection selection) {
        ManasSkill skill = registeredSkill(ResourceLocation.tryParse(selection.abilityId()));
        return skill == null ? Classification.UNKNOWN : Classification.of(skill);
    }

    @Nullable
    private static ManasSkill registeredSkill(@Nullable ResourceLocation id) {
        return id == null ? null : SkillAPI.getSkillRegistry().get(id);
    }

    @Nullable
    private static ManasSkillInstance learnedInstance(ServerPlayer player, ResourceLocation id) {
        return SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
    }

    private static Collection<ManasSkillInstance> learnedInstances(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills();
    }

    /**
     * The label is the text the Memory screen and the FTB Quests soul-memory task match on, so it
     * must not be reworded. A missing cost marks an ability that cannot be archived.
     */
    private enum Classification {
        COMMON_SKILL("Common Skill", MemoryAbilityKind.SKILL, GuildServerConfig::commonSkillCost, ""),
        EXTRA_SKILL("Extra Skill", MemoryAbilityKind.SKILL, GuildServerConfig::extraSkillCost, ""),
        UNIQUE_SKILL("Unique Skill", MemoryAbilityKind.SKILL, GuildServerConfig::uniqueSkillCost, ""),
        ULTIMATE_SKILL("Ultimate Skill", MemoryAbilityKind.SKILL, GuildServerConfig::ultimateSkillCost, ""),
        ASPECTUAL_MAGIC("Aspectual Magic", MemoryAbilityKind.MAGIC, GuildServerConfig::aspectualMagicCost, ""),
        BATTLE_WILL("Battle Will", MemoryAbilityKind.SKILL, GuildServerConfig::battlewillCost, ""),
        SPECIAL_BATTLE_WILL("Special Battle Will", MemoryAbilityKind.SKILL,
                GuildServerConfig::specialBattlewillCost, ""),
        INTRINSIC_SKILL("Intrinsic Skill", MemoryAbilityKind.SKILL, null, "intrinsic"),
        RESISTANCE("Resistance", MemoryAbilityKind.SKILL, null, "resistance"),
        SPIRITUAL_MAGIC("Spiritual Magic", MemoryAbilityKind.MAGIC, null, "spiritual_magic"),
        SUMMONING_MAGIC("Summoning Magic", MemoryAbilityKind.MAGIC, null, "summoning_magic"),
        OTHER("Other Ability", MemoryAbilityKind.SKILL, null, "unsupported"),
        UNKNOWN("Unknown Ability", MemoryAbilityKind.SKILL, null, "unknown");

        private final String label;
        private final MemoryAbilityKind kind;
        @Nullable
        private final IntSupplier cost;
        private final String blockedReason;

        Classification(String label, MemoryAbilityKind kind, @Nullable IntSupplier cost, String blockedReason) {
            this.label = label;
            this.kind = kind;
            this.cost = cost;
            this.blockedReason = blockedReason;
        }

        boolean eligible() {
            return cost != null;
        }

        int cost() {
            return cost == null ? 0 : Math.max(0, cost.getAsInt());
        }

        static Classification of(ManasSkill skill) {
            if (!(skill instanceof TensuraSkill tensuraSkill)) return OTHER;
            return switch (tensuraSkill.getSkillType()) {
                case COMMON -> COMMON_SKILL;
                case EXTRA -> EXTRA_SKILL;
                case UNIQUE -> UNIQUE_SKILL;
                case ULTIMATE -> ULTIMATE_SKILL;
                case INTRINSIC -> INTRINSIC_SKILL;
                case RESISTANCE -> RESISTANCE;
                case ASPECTUAL_MAGIC -> ASPECTUAL_MAGIC;
                case SPIRITUAL_MAGIC -> SPIRITUAL_MAGIC;
                case SUMMONING_MAGIC -> SUMMONING_MAGIC;
                case BATTLEWILL -> BATTLE_WILL;
                case SPECIAL_BATTLEWILL -> SPECIAL_BATTLE_WILL;
            };
        }
    }
}
