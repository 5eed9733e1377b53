// Stand-in for Minecraft 1.21.1's DifficultyInstance: the local difficulty at a position.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : base.getId() * 0.75F;
    }

    public Difficulty getDifficulty() {
        return base;
    }
}
