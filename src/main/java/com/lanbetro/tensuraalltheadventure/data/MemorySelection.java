/*
 * Identifies a memorized entry by its kind and trimmed id. savedAtReset and masteredWhenSaved are
 * kept with it but left out of equals and hashCode, so sets and maps treat two selections of the
 * same ability as one, whatever was saved with them.
 */
package com.lanbetro.tensuraalltheadventure.data;

import java.util.Objects;

/** Identifies one memorized skill or magic entry by its kind and id. */
public record MemorySelection(MemoryAbilityKind kind, String abilityId, int savedAtReset,
                               boolean masteredWhenSaved) {
    public MemorySelection(MemoryAbilityKind kind, String abilityId) {
        // Because equality ignores the last two fields, this short form can look up a stored
        // selection with any savedAtReset value.
        this(kind, abilityId, 0, false);
    }

    public MemorySelection {
        kind = kind == null ? MemoryAbilityKind.SKILL : kind;
        abilityId = abilityId == null ? "" : abilityId.trim();
        savedAtReset = Math.max(0, savedAtReset);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MemorySelection selection
                && kind == selection.kind && abilityId.equals(selection.abilityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, abilityId);
    }
}
