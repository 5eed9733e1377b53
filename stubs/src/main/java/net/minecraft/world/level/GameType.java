// Stand-in for Minecraft 1.21.1's GameType: the four game modes.
package net.minecraft.world.level;

import javax.annotation.Nullable;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    @Nullable
    public static GameType byName(String name, @Nullable GameType fallback) {
        for (GameType type : values()) {
            if (type.name.equals(name)) return type;
        }
        return fallback;
    }

    public static GameType byName(String name) {
        return byName(name, SURVIVAL);
    }
}
