// Stand-in for S.T.Extras' PrestigeUtils: the prestige checks this mod reaches by reflection.
package org.crypticdev.stextras.utils;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import org.crypticdev.stextras.storage.STExtarsStorage;

public final class PrestigeUtils {
    private PrestigeUtils() {
    }

    public static int getReincarnationEssenceCost(int resetCount) {
        return 10 + 5 * Math.max(0, resetCount);
    }

    public static int requiredBossKills(int resetCount) {
        return 1 + Math.max(0, resetCount);
    }

    public static int getBossKillCount(ServerPlayer player) {
        return STExtarsStorage.Player.getBossKills(player);
    }

    public static boolean canPrestige(ServerPlayer player) {
        int reset = TensuraStorages.getPlayerDataFrom(player).getResetCounter();
        return STExtarsStorage.Player.getReincarnationEssence(player) >= getReincarnationEssenceCost(reset)
                && getBossKillCount(player) >= requiredBossKills(reset);
    }

    public static void doPrestige(ServerPlayer player) {
        int reset = TensuraStorages.getPlayerDataFrom(player).getResetCounter();
        STExtarsStorage.Player.setReincarnationEssence(player,
                Math.max(0, STExtarsStorage.Player.getReincarnationEssence(player) - getReincarnationEssenceCost(reset)));
    }
}
