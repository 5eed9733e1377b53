// Stand-in for ManasCore's RaceAPI: reaches an entity's race storage.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Races are kept only in these in-memory maps and are lost when the game stops, unlike ManasCore,
 * which saves each entity's race with the entity.
 */
public final class RaceAPI {
    private static final Map<UUID, Races> PLAYERS = new HashMap<>();
    private static final Map<LivingEntity, Races> ENTITIES = new WeakHashMap<>();

    private RaceAPI() {
    }

    public static synchronized Races getRaceFrom(LivingEntity entity) {
        return entity instanceof Player
                ? PLAYERS.computeIfAbsent(entity.getUUID(), uuid -> new RaceStorage())
                : ENTITIES.computeIfAbsent(entity, living -> new RaceStorage());
    }
}
