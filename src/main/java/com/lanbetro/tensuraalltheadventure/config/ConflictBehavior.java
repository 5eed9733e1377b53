package com.lanbetro.tensuraalltheadventure.config;

/**
 * Read through GuildClientConfig.conflictBehavior(), which falls back to NEXT_AVAILABLE.
 */
public enum ConflictBehavior {
    /** Chooses the first unused allowed slot, never Slot 1. */
    NEXT_AVAILABLE,
    /** Hides the menu button while retaining the G keybind. */
    HIDE
}
