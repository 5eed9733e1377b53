// Stand-in for Tensura's TensuraGameRules: the reset penalty game rule this mod reads.
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;

public final class TensuraGameRules {
    public static final GameRules.Key<GameRules.IntegerValue> RESET_INCOMPLETE_PENALTY = GameRules.register(
            "tensura:resetIncompletePenalty", GameRules.Category.PLAYER, GameRules.IntegerValue.create(1));

    private TensuraGameRules() {
    }
}
