/*
 * Works out what each reset demands, using the prestige config and two checks on the player. The
 * rank, boss and mastery targets depend only on the reset count. isAwakened reads Tensura's
 * existence storage. isFinalRaceEvolution reaches the ManasCore race API by reflection, looking up
 * the class by name, and treats any failure as not final.
 */
package com.lanbetro.tensuraalltheadventure.data;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.config.PrestigeConfig;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Reads reincarnation requirements from the prestige config and the player's state. */
public final class ReincarnationRequirements {
    private static final String RACE_API = "io.github.manasmods.manascore.race.api.RaceAPI";

    private ReincarnationRequirements() { }

    public static AdventureRank requiredRank(int resetCount) {
        List<? extends String> schedule = PrestigeConfig.RANK_SCHEDULE.get();
        return schedule.isEmpty() ? AdventureRank.RANKLESS
                : AdventureRank.fromSerialized(schedule.get(Math.min(Math.max(0, resetCount), schedule.size() - 1)));
    }

    public static int requiredBossKills(int resetCount) {
        // The multiplication is done in long to avoid int overflow, and the sum is then capped at
        // Integer.MAX_VALUE; with a base of 20 and 5 per reset, reset 2 needs 30.
        long requirement = PrestigeConfig.BOSS_BASE.get()
                + (long) PrestigeConfig.BOSS_PER_RESET.get() * Math.max(0, resetCount);
        return (int) Math.min(Integer.MAX_VALUE, requirement);
    }

    public static int requiredMasteryContracts(int resetCount) {
        long requirement = PrestigeConfig.MASTERY_BASE.get()
                + (long) PrestigeConfig.MASTERY_PER_RESET.get() * Math.max(0, resetCount);
        // Unlike the boss count, this is capped at the configured MASTERY_CAP.
        return (int) Math.min(PrestigeConfig.MASTERY_CAP.get(), requirement);
    }

    public static boolean isAwakened(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        return existence.isTrueDemonLord() || existence.isTrueHero();
    }

    /** Returns true only when ManasCore says the current race has no next evolution. */
    public static boolean isFinalRaceEvolution(ServerPlayer player) {
        try {
            var apiClass = Class.forName(RACE_API);
            var getRacesFrom = apiClass.getMethod("getRaceFrom", LivingEntity.class);
            Object playerRaces = getRacesFrom.invoke(null, player);
            Object possibleRace = playerRaces.getClass().getMethod("getRace").invoke(playerRaces);
            // getRace must return a non-empty Optional; any other type, or an empty Optional,
            // gives false.
            if (!(possibleRace instanceof Optional<?> optionalRace) || optionalRace.isEmpty()) {
                return false;
            }
            Object race = optionalRace.get();
            Object evolutions = race.getClass().getMethod("getNextEvolutions", LivingEntity.class).invoke(race, player);
            // Only a real empty List counts as final; a non-empty list or any other type gives
            // false.
            return evolutions instanceof List<?> list && list.isEmpty();
        } catch (ReflectiveOperationException | LinkageError exception) {
            // A missing class or method, or an exception thrown inside the invoked method (wrapped
            // as a ReflectiveOperationException), is logged at debug level only and gives false.
            TensuraAllTheAdventure.LOGGER.debug("Could not inspect the player's ManasCore race evolution.", exception);
            return false;
        }
    }
}
