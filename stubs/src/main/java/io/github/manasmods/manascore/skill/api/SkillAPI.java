// Stand-in for ManasCore's SkillAPI: the skill registry and each entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Skills are kept only in these in-memory maps and are lost when the game stops, unlike ManasCore,
 * which saves each entity's learned skills with the entity.
 */
public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> SKILL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final MappedRegistry<ManasSkill> SKILL_REGISTRY = new MappedRegistry<>(SKILL_REGISTRY_KEY);
    // Players are keyed by UUID so their skills outlive a respawned player object.
    private static final Map<UUID, Skills> PLAYERS = new HashMap<>();
    private static final Map<LivingEntity, Skills> ENTITIES = new WeakHashMap<>();

    private SkillAPI() {
    }

    public static Registry<ManasSkill> getSkillRegistry() {
        return SKILL_REGISTRY;
    }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() {
        return SKILL_REGISTRY_KEY;
    }

    public static synchronized Skills getSkillsFrom(LivingEntity entity) {
        return entity instanceof Player
                ? PLAYERS.computeIfAbsent(entity.getUUID(), uuid -> new SkillStorage())
                : ENTITIES.computeIfAbsent(entity, living -> new SkillStorage());
    }
}
