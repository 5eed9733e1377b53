/*
 * Lists the two actions an ability entry can take and stores each as its lowercase constant name.
 * Parsing trims the input and ignores case, and null or unknown text gives SAVE.
 */
package com.lanbetro.tensuraalltheadventure.data;

import java.util.Locale;

/** The action attached to one ability entry. */
public enum MemoryAbilityAction {
    SAVE,
    FORGET;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static MemoryAbilityAction fromSerialized(String value) {
        if (value != null) {
            for (MemoryAbilityAction action : values()) {
                if (action.serializedName().equalsIgnoreCase(value.trim())) return action;
            }
        }
        return SAVE;
    }
}
