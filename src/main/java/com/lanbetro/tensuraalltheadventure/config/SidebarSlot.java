/*
 * Lists three sidebar positions with vertical offsets spaced 26 apart, plus DISABLED, which
 * isEnabled reports as off.
 */
package com.lanbetro.tensuraalltheadventure.config;

import java.util.List;

public enum SidebarSlot {
    SLOT_2(56),
    SLOT_3(82),
    SLOT_4(108),
    DISABLED(-1);

    private final int yOffset;

    SidebarSlot(int yOffset) {
        this.yOffset = yOffset;
    }

    public int yOffset() {
        return this.yOffset;
    }

    public boolean isEnabled() {
        return this != DISABLED;
    }

    /**
     * Starts from this slot and wraps through the three enabled slots in order, so SLOT_3 gives 3,
     * 4, 2. DISABLED yields an empty list.
     */
    public List<SidebarSlot> fallbackOrder() {
        return switch (this) {
            case SLOT_2 -> List.of(SLOT_2, SLOT_3, SLOT_4);
            case SLOT_3 -> List.of(SLOT_3, SLOT_4, SLOT_2);
            case SLOT_4 -> List.of(SLOT_4, SLOT_2, SLOT_3);
            case DISABLED -> List.of();
        };
    }
}
