/*
 * Maps each requirement mode to a test on a memorized ability, using the ability's classification
 * string, its ultimate flag, or an exact ability id. Modes are serialized in lowercase, and
 * anything blank or unrecognised reads back as ANY.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.data.MemoryAbilitySnapshot;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Modes for the soul-memory task, each matching a kind of memorized ability. */
enum MemoryRequirement {
	ANY, COMMON_SKILL, EXTRA_SKILL, UNIQUE_SKILL, ULTIMATE_SKILL,
	ASPECTUAL_MAGIC, BATTLE_WILL, SPECIAL_BATTLE_WILL, SPECIFIC_ABILITY;

	String serializedName() {
		return name().toLowerCase(Locale.ROOT);
	}

	Component displayName() {
		return Component.translatable("config.tensura_all_the_adventure.ftbquests.soul_memory.requirement." + serializedName());
	}

	boolean matches(MemoryAbilitySnapshot ability, String specificAbilityId) {
		// A null ability or one not flagged as memorized never matches, whatever the mode.
		if (ability == null || !ability.memorized()) return false;
		return switch (this) {
			case ANY -> true;
			case COMMON_SKILL -> ability.classification().equals("Common Skill");
			case EXTRA_SKILL -> ability.classification().equals("Extra Skill");
			case UNIQUE_SKILL -> ability.classification().equals("Unique Skill");
			// Matches either through the ultimate flag or through the classification text.
			case ULTIMATE_SKILL -> ability.ultimate() || ability.classification().equals("Ultimate Skill");
			case ASPECTUAL_MAGIC -> ability.classification().equals("Aspectual Magic");
			// BATTLE_WILL also accepts Special Battle Will, so it is broader than
			// SPECIAL_BATTLE_WILL.
			case BATTLE_WILL -> ability.classification().equals("Battle Will") || ability.classification().equals("Special Battle Will");
			case SPECIAL_BATTLE_WILL -> ability.classification().equals("Special Battle Will");
			// A blank id never matches. Otherwise the comparison is exact and case-sensitive.
			case SPECIFIC_ABILITY -> !specificAbilityId.isBlank() && ability.abilityId().equals(specificAbilityId);
		};
	}

	static MemoryRequirement fromSerialized(String value) {
		if (value == null || value.isBlank()) return ANY;
		try {
			// Trimming and uppercasing let, for example, " extra_skill " resolve to EXTRA_SKILL.
			// Unknown names fall back to ANY in the catch block.
			return MemoryRequirement.valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			return ANY;
		}
	}
}
