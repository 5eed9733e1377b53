/*
 * Holds one ability row whose text fields are normalized when it is built, so none of them is ever
 * null. kind defaults to SKILL, each string is trimmed and cut to its limit, and cost is raised to
 * at least 0. withMemoryState returns a copy in which only mastered and memoryGranted change.
 */
package com.lanbetro.tensuraalltheadventure.data;

/**
 * Immutable, server-authored display and selection data for one ability entry.
 */
public record MemoryAbilitySnapshot(
        MemoryAbilityKind kind,
        String abilityId,
        String iconId,
        String displayName,
        String classification,
        int cost,
        boolean eligible,
        boolean memorized,
        boolean learned,
        boolean mastered,
        boolean memoryGranted,
        boolean ultimate,
        String blockedReasonKey
) {
    public static final int MAX_ID_LENGTH = 256;
    public static final int MAX_ICON_ID_LENGTH = 256;
    public static final int MAX_NAME_LENGTH = 256;
    public static final int MAX_CLASSIFICATION_LENGTH = 64;
    public static final int MAX_REASON_KEY_LENGTH = 256;

    public MemoryAbilitySnapshot {
        kind = kind == null ? MemoryAbilityKind.SKILL : kind;
        abilityId = normalize(abilityId, MAX_ID_LENGTH);
        iconId = normalize(iconId, MAX_ICON_ID_LENGTH);
        displayName = normalize(displayName, MAX_NAME_LENGTH);
        classification = normalize(classification, MAX_CLASSIFICATION_LENGTH);
        cost = Math.max(0, cost);
        // A null reason becomes "", so callers check for an empty string rather than null.
        blockedReasonKey = normalize(blockedReasonKey, MAX_REASON_KEY_LENGTH);
    }

    public MemoryAbilitySnapshot withMemoryState(boolean mastered, boolean memoryGranted) {
        // Building the copy through the canonical constructor runs normalization again, which
        // leaves values that are already normalized unchanged.
        return new MemoryAbilitySnapshot(kind, abilityId, iconId, displayName, classification,
                cost, eligible, memorized, learned, mastered, memoryGranted, ultimate,
                blockedReasonKey);
    }

    private static String normalize(String value, int maximumLength) {
        if (value == null) return "";
        // Trimming comes before the length check, so padding does not count toward the limit; a
        // name 300 characters long after trimming keeps its first 256.
        String normalized = value.trim();
        return normalized.length() <= maximumLength
                ? normalized
                : normalized.substring(0, maximumLength);
    }
}
