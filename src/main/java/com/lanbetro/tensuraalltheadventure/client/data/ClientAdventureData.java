/*
 * Holds the single adventure profile snapshot known on the client in a static field; it starts as
 * the empty snapshot, replace swaps it whole and clear resets it to empty.
 */
package com.lanbetro.tensuraalltheadventure.client.data;

import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;

public final class ClientAdventureData {
    private static AdventureProfileSnapshot profile = AdventureProfileSnapshot.empty();

    private ClientAdventureData() {
    }

    public static AdventureProfileSnapshot profile() {
        return profile;
    }

    public static void replace(AdventureProfileSnapshot snapshot) {
        profile = snapshot;
    }

    public static void clear() {
        profile = AdventureProfileSnapshot.empty();
    }
}
