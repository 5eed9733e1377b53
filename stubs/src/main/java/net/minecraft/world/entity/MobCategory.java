// Stand-in for Minecraft 1.21.1's MobCategory.
package net.minecraft.world.entity;

/**
 * No spawn caps, persistence flags or despawn distances, which vanilla's categories carry.
 */
public enum MobCategory {
    MONSTER("monster", true),
    CREATURE("creature", false),
    AMBIENT("ambient", false),
    AXOLOTLS("axolotls", false),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", false),
    WATER_CREATURE("water_creature", false),
    WATER_AMBIENT("water_ambient", false),
    MISC("misc", true);

    private final String name;
    private final boolean isFriendly;

    MobCategory(String name, boolean hostileOrMisc) {
        this.name = name;
        this.isFriendly = !hostileOrMisc || name.equals("misc");
    }

    public String getName() {
        return name;
    }
}
