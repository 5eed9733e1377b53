/*
 * Records a live contract: the definition's objective lists, dimension, icon and base rewards,
 * plus progress, rolled rarity, expiry, an encounter entity UUID and Field Expedition destination
 * data. The compact constructor copies the lists and caps their sizes. It enforces
 * ContractDefinition's single-objective and threat-versus-expedition rules and rejects expedition
 * state on any other contract. A null rarity becomes COMMON and a null encounter UUID becomes "".
 * The accessors mirror ContractDefinition's, with the first list entry as the primary target.
 */
package com.lanbetro.tensuraalltheadventure.data;

import com.lanbetro.tensuraalltheadventure.contract.ContractRarity;

import java.util.List;

/** Contract state with bounded list sizes. */
public record ContractSnapshot(
        String id,
        List<String> targetEntityIds,
        List<String> deliveryItemIds,
        List<String> targetBiomeIds,
        List<String> targetBlockIds,
        String recommendedDimensionId,
        String iconItemId,
        int progress,
        int requiredKills,
        long adventureXpReward,
        long epReward,
        int bronzeCoinReward,
        ContractRarity rarity,
        AdventureRank minimumRank,
        boolean rankTrial,
        boolean guildThreat,
        boolean fieldExpedition,
        long expiresAt,
        String encounterEntityUuid,
        boolean expeditionDestinationReady,
        int expeditionTargetX,
        int expeditionTargetY,
        int expeditionTargetZ,
        List<String> expeditionEntityUuids) {

    public static final int MAX_ID_LENGTH = 96;
    /**
     * Enforced in the constructor; for example, nine target entity IDs or seventeen gathering
     * blocks throw IllegalArgumentException.
     */
    public static final int MAX_TARGETS = 8;
    public static final int MAX_DELIVERY_ITEMS = 8;
    public static final int MAX_SURVEY_BIOMES = 8;
    public static final int MAX_GATHERING_BLOCKS = 16;
    public static final int MAX_EXPEDITION_ENTITIES = 12;

    public ContractSnapshot {
        targetEntityIds = List.copyOf(targetEntityIds);
        deliveryItemIds = List.copyOf(deliveryItemIds);
        targetBiomeIds = List.copyOf(targetBiomeIds);
        targetBlockIds = List.copyOf(targetBlockIds);
        // List.copyOf throws NullPointerException on a null list or element, so all five lists
        // must be supplied, even when empty.
        expeditionEntityUuids = List.copyOf(expeditionEntityUuids);
        rarity = rarity == null ? ContractRarity.COMMON : rarity;
        int objectiveTypes = (targetEntityIds.isEmpty() ? 0 : 1)
                + (deliveryItemIds.isEmpty() ? 0 : 1)
                + (targetBiomeIds.isEmpty() ? 0 : 1)
                + (targetBlockIds.isEmpty() ? 0 : 1);
        // Oversized lists and a wrong objective count share one exception message.
        if (targetEntityIds.size() > MAX_TARGETS
                || deliveryItemIds.size() > MAX_DELIVERY_ITEMS
                || targetBiomeIds.size() > MAX_SURVEY_BIOMES
                || targetBlockIds.size() > MAX_GATHERING_BLOCKS
                || expeditionEntityUuids.size() > MAX_EXPEDITION_ENTITIES
                || objectiveTypes != 1)
            throw new IllegalArgumentException("Invalid contract target count");
        if (deliveryItemIds.stream().anyMatch(String::isBlank))
            throw new IllegalArgumentException("Invalid delivery item ID");
        if (targetBiomeIds.stream().anyMatch(String::isBlank))
            throw new IllegalArgumentException("Invalid survey biome ID");
        if (targetBlockIds.stream().anyMatch(String::isBlank))
            throw new IllegalArgumentException("Invalid gathering block ID");
        if (recommendedDimensionId == null || recommendedDimensionId.isBlank())
            throw new IllegalArgumentException("Invalid contract recommended dimension");
        encounterEntityUuid = encounterEntityUuid == null ? "" : encounterEntityUuid;
        if (guildThreat && fieldExpedition)
            throw new IllegalArgumentException(
                    "A contract cannot be both a Guild Threat and Field Expedition");
        // Only Field Expeditions may carry a ready destination or spawned entity UUIDs; the target
        // coordinates themselves are not checked.
        if (!fieldExpedition && (expeditionDestinationReady || !expeditionEntityUuids.isEmpty()))
            throw new IllegalArgumentException("Unexpected Field Expedition state");
    }

    public String targetEntityId() {
        return targetEntityIds.isEmpty() ? "" : targetEntityIds.get(0);
    }

    public boolean isDelivery() { return !deliveryItemIds.isEmpty(); }

    public String deliveryItemId() {
        return deliveryItemIds.isEmpty() ? "" : deliveryItemIds.get(0);
    }

    public boolean isSurvey() { return !targetBiomeIds.isEmpty(); }

    public String targetBiomeId() {
        return targetBiomeIds.isEmpty() ? "" : targetBiomeIds.get(0);
    }

    public boolean isGathering() { return !targetBlockIds.isEmpty(); }

    public String targetBlockId() {
        return targetBlockIds.isEmpty() ? "" : targetBlockIds.get(0);
    }

    public boolean expeditionEncounterSpawned() {
        // True once UUIDs have been recorded for an expedition's encounter; the constructor
        // already forbids UUIDs on other contracts.
        return fieldExpedition && !expeditionEntityUuids.isEmpty();
    }
}
