/*
 * Drives a player's field expedition contract in stages, and `maintain` advances it by one stage
 * per call. First it picks a random open-ground destination 80 to 128 blocks away and saves it.
 * Once the player is within 24 blocks of that point, it spawns enough strengthened mobs around it
 * to cover the kills still owed, and saves their UUIDs in the player's data. Retries for each
 * contract go through GuildEncounterSpawns under one key. When that helper reports a failure as
 * final, the contract deployment is cancelled. Spawned mobs carry persistent-data tags for the
 * owner and the contract, which `matchesEncounter`, `ownerUuid` and `removeEncounter` read back.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.contract.ContractCatalog;
import com.lanbetro.tensuraalltheadventure.contract.ContractDefinition;
import com.lanbetro.tensuraalltheadventure.contract.ContractRarity;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class GuildExpeditionManager {
    /**
     * The boolean under this key marks a mob as an expedition participant; the owner and contract
     * keys are this key plus a suffix, so all three tags share one namespace.
     */
    private static final String EXPEDITION_KEY = "tensura_all_the_adventure:field_expedition";
    private static final String OWNER_KEY = EXPEDITION_KEY + "_owner";
    private static final String CONTRACT_KEY = EXPEDITION_KEY + "_contract";

    /**
     * With nextInt(49) giving 0 to 48, route distances fall between 80 and 128 blocks inclusive.
     */
    private static final int MINIMUM_ROUTE_DISTANCE = 80;
    private static final int ROUTE_DISTANCE_VARIANCE = 49;
    private static final int ROUTE_ATTEMPTS = 32;
    private static final int ROUTE_VERTICAL_SEARCH = 28;
    private static final int SPAWN_ATTEMPTS_PER_MOB = 24;
    private static final int SPAWN_VERTICAL_SEARCH = 18;
    /**
     * Kept squared so it can be compared with distanceToSqr directly: 24 blocks gives 576.
     */
    private static final double ACTIVATION_DISTANCE_SQR = 24.0 * 24.0;

    private GuildExpeditionManager() {
    }

    /**
     * Returns true when this call saved a route, rebound the target list or deployed mobs; returns
     * the cancellation result when retries give up; otherwise returns false. Calls that change
     * nothing return false.
     */
    public static boolean maintain(ServerPlayer player) {
        // Only the first active expedition contract is handled, so two expedition contracts never
        // advance in the same call.
        ContractSnapshot snapshot = AdventurePlayerData.snapshot(player).activeContractEntries().stream()
                .filter(ContractSnapshot::fieldExpedition)
                .findFirst()
                .orElse(null);
        if (snapshot == null) {
            return false;
        }

        // The dimension is compared as the string form of its resource location, which must match
        // the stored id exactly.
        String currentDimension = player.level().dimension().location().toString();
        if (!snapshot.recommendedDimensionId().equals(currentDimension)) {
            return false;
        }

        // Runs before the retry gate, so loaded targets keep aiming at the player even while spawn
        // attempts are being held back.
        maintainLoadedTargets(player, snapshot);
        // The retry key includes the contract id, so each contract keeps its own retry state.
        String retryKey = "expedition/" + snapshot.id();
        if (!GuildEncounterSpawns.ready(player, retryKey)) {
            return false;
        }

        if (!snapshot.expeditionDestinationReady()) {
            // This can return null after 32 random tries; that counts as one failed attempt below.
            BlockPos destination = findDestination(player.serverLevel(), player);
            if (destination != null && AdventurePlayerData.bindExpeditionDestination(
                    player,
                    snapshot.id(),
                    destination.getX(),
                    destination.getY(),
                    destination.getZ()
            )) {
                GuildEncounterSpawns.succeeded(player, retryKey);
                player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.contract.expedition_route_ready",
                        contractName(snapshot)
                ).withStyle(ChatFormatting.GOLD));
                return true;
            }
            // When failed reports true, the retry record is cleared through succeeded and the
            // deployment is cancelled rather than retried.
            if (GuildEncounterSpawns.failed(player, retryKey, "No safe expedition destination")) {
                GuildEncounterSpawns.succeeded(player, retryKey);
                return AdventurePlayerData.cancelEncounterDeployment(player, snapshot.id());
            }
            return false;
        }

        // Measured to the centre of the target block: a player 20 blocks away gives 400, which is
        // at most 576, so deployment proceeds.
        if (player.distanceToSqr(
                snapshot.expeditionTargetX() + 0.5,
                snapshot.expeditionTargetY() + 0.5,
                snapshot.expeditionTargetZ() + 0.5
        ) > ACTIVATION_DISTANCE_SQR) {
            return false;
        }

        // If the catalog no longer has this id as an expedition, nothing spawns and the call
        // returns false.
        ContractDefinition definition = ContractCatalog.find(snapshot.id())
                .filter(ContractDefinition::fieldExpedition)
                .orElse(null);
        if (definition == null) {
            return false;
        }

        BlockPos center = new BlockPos(
                snapshot.expeditionTargetX(),
                snapshot.expeditionTargetY(),
                snapshot.expeditionTargetZ()
        );
        // Only living mobs in the player's current level are found, so dead, unloaded or
        // other-dimension targets count as missing.
        List<Mob> survivingTargets = loadedTargets(player, snapshot);
        // Example: 10 required kills with 7 done leaves 3; if 5 targets are loaded, the last 2 are
        // discarded and 3 remain.
        int targetsRemaining = Math.max(0, snapshot.requiredKills() - snapshot.progress());
        if (survivingTargets.size() > targetsRemaining) {
            // Progress is authoritative: extra loaded targets are discarded so no more mobs exist than kills remain.
            survivingTargets.subList(targetsRemaining, survivingTargets.size()).forEach(Entity::discard);
            survivingTargets = List.copyOf(survivingTargets.subList(0, targetsRemaining));
        }
        // Example: 3 kills remaining and 1 surviving target gives 2 missing mobs to spawn;
        // clamping at zero covers progress beyond the requirement.
        int missingTargets = Math.max(0, targetsRemaining - survivingTargets.size());

        if (missingTargets == 0) {
            // The set is complete whenever no target is missing; rebind only when pruning changed the saved UUIDs.
            // Polls where nothing changed must not consume a retry.
            if (survivingTargets.size() == snapshot.expeditionEntityUuids().size()) {
                return false;
            }
            return AdventurePlayerData.bindExpeditionEntities(
                    player,
                    definition.id(),
                    survivingTargets.stream().map(Entity::getUUID).toList()
            );
        }

        // Read before spawning, so the deployment message goes out only when no targets had been
        // bound before.
        boolean firstDeployment = snapshot.expeditionEntityUuids().isEmpty();
        List<Mob> encounter = createEncounter(player, definition, snapshot.rarity(), center, missingTargets);
        // Deployment is all or nothing: a short pack is removed completely and counted as one
        // failed attempt.
        if (encounter.size() != missingTargets) {
            encounter.forEach(Entity::discard);
            if (GuildEncounterSpawns.failed(player, retryKey, "Expedition pack could not be initialized")) {
                GuildEncounterSpawns.succeeded(player, retryKey);
                return AdventurePlayerData.cancelEncounterDeployment(player, snapshot.id());
            }
            return false;
        }

        // Bind every surviving and newly spawned participant in one write.
        List<UUID> uuids = new ArrayList<>(targetsRemaining);
        survivingTargets.stream().map(Entity::getUUID).forEach(uuids::add);
        encounter.stream().map(Entity::getUUID).forEach(uuids::add);
        // If the write fails, only the new mobs are discarded, so none stay in the world
        // untracked; the survivors stay, and no failure is recorded.
        if (!AdventurePlayerData.bindExpeditionEntities(player, definition.id(), uuids)) {
            encounter.forEach(Entity::discard);
            return false;
        }

        GuildEncounterSpawns.succeeded(player, retryKey);
        // Effects and the raid horn play only after the UUIDs are saved, centred one block above
        // the target.
        player.serverLevel().sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5,
                80, 5.0, 1.0, 5.0, 0.04);
        player.serverLevel().sendParticles(ParticleTypes.CRIT,
                center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5,
                55, 5.0, 1.5, 5.0, 0.18);
        player.serverLevel().playSound(
                null,
                center,
                SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE,
                1.6F,
                1.12F
        );
        if (firstDeployment) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.expedition_deployed",
                    contractName(snapshot),
                    snapshot.requiredKills()
            ).withStyle(ChatFormatting.RED));
        }
        return true;
    }

    public static boolean isExpeditionMob(Entity entity) {
        // Null-tolerant, so callers may pass the result of a level lookup directly.
        return entity != null && entity.getPersistentData().getBoolean(EXPEDITION_KEY);
    }

    /**
     * The owner UUID and contract id must not be null; both tags are compared as strings.
     */
    public static boolean matchesEncounter(Entity entity, UUID ownerUuid, String contractId) {
        return isExpeditionMob(entity)
                && ownerUuid.toString().equals(entity.getPersistentData().getString(OWNER_KEY))
                && contractId.equals(entity.getPersistentData().getString(CONTRACT_KEY));
    }

    /**
     * Returns null for a mob without the expedition tag or with an owner string that does not
     * parse as a UUID.
     */
    public static UUID ownerUuid(Entity entity) {
        if (!isExpeditionMob(entity)) {
            return null;
        }
        try {
            return UUID.fromString(entity.getPersistentData().getString(OWNER_KEY));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Takes UUIDs as strings; malformed entries are skipped, and nothing happens when the player
     * has no server.
     */
    public static void removeEncounter(ServerPlayer player, List<String> encounterEntityUuids) {
        if (encounterEntityUuids.isEmpty()) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        for (String serializedUuid : encounterEntityUuids) {
            UUID uuid;
            try {
                uuid = UUID.fromString(serializedUuid);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            // Every level is searched because a participant may be in a different dimension from
            // the player.
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(uuid);
                if (isExpeditionMob(entity)) {
                    // Search every level and discard the first matching expedition participant.
                    entity.discard();
                    break;
                }
            }
        }
    }

    /**
     * Called on each maintain call, so protection and targeting are reapplied to every loaded
     * target each time.
     */
    private static void maintainLoadedTargets(ServerPlayer player, ContractSnapshot snapshot) {
        for (Mob mob : loadedTargets(player, snapshot)) {
            GuildEncounterProtection.prepare(mob);
            mob.setTarget(player);
        }
    }

    /**
     * Malformed stored UUIDs are skipped; the list returned is an unmodifiable copy in saved
     * order, which the pruning in maintain relies on.
     */
    private static List<Mob> loadedTargets(ServerPlayer player, ContractSnapshot snapshot) {
        List<Mob> result = new ArrayList<>();
        for (String serializedUuid : snapshot.expeditionEntityUuids()) {
            try {
                Entity entity = player.serverLevel().getEntity(UUID.fromString(serializedUuid));
                if (entity instanceof Mob mob && mob.isAlive()) {
                    result.add(mob);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns exactly `amount` mobs already added to the level, or an empty list. On an unknown
     * entity type, a non-Mob result, no spawn spot, a failed initialize, a collision or a failed
     * add, the mobs made so far are discarded.
     */
    private static List<Mob> createEncounter(
            ServerPlayer player,
            ContractDefinition definition,
            ContractRarity rarity,
            BlockPos center,
            int amount
    ) {
        ServerLevel level = player.serverLevel();
        ResourceLocation entityId = ResourceLocation.tryParse(definition.targetEntityId());
        EntityType<?> entityType = entityId == null
                ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
        if (entityType == null) {
            return List.of();
        }

        List<Mob> encounter = new ArrayList<>();
        for (int index = 0; index < amount; index++) {
            Entity created = entityType.create(level);
            if (!(created instanceof Mob mob)) {
                encounter.forEach(Entity::discard);
                return List.of();
            }
            // This search moves the mob to each candidate to test collisions, so the final moveTo
            // below also sets a random facing.
            BlockPos spawnPos = findMobSpawnPosition(level, player, mob, center);
            if (spawnPos == null) {
                mob.discard();
                encounter.forEach(Entity::discard);
                return List.of();
            }
            mob.moveTo(
                    spawnPos.getX() + 0.5,
                    spawnPos.getY(),
                    spawnPos.getZ() + 0.5,
                    player.getRandom().nextFloat() * 360.0F,
                    0.0F
            );
            // The tags and custom name are applied before GuildEncounterSpawns.initialize and the
            // attribute scaling run.
            markExpeditionMob(mob, player, definition);
            if (!GuildEncounterSpawns.initialize(mob, level, spawnPos)) {
                mob.discard();
                encounter.forEach(Entity::discard);
                return List.of();
            }
            enhanceExpeditionMob(mob, definition, rarity);
            mob.setPersistenceRequired();
            mob.setTarget(player);
            // The collision check is repeated just before the mob is added to the level; a blocked
            // spot aborts the whole pack.
            if (!level.noCollision(mob) || !level.addFreshEntity(mob)) {
                mob.discard();
                encounter.forEach(Entity::discard);
                return List.of();
            }
            encounter.add(mob);
        }
        return List.copyOf(encounter);
    }

    /**
     * Candidate height starts at the player's Y, clamped between two blocks above the build floor
     * and GuildSpawnPlacement.maximumSpawnY. A try is skipped when the level reports no chunk at
     * the column, and the result must lie inside the world border.
     */
    private static BlockPos findDestination(ServerLevel level, ServerPlayer player) {
        int minimumY = level.getMinBuildHeight() + 2;
        int maximumY = GuildSpawnPlacement.maximumSpawnY(level);
        int playerY = Mth.clamp(player.blockPosition().getY(), minimumY, maximumY);
        for (int attempt = 0; attempt < ROUTE_ATTEMPTS; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            int distance = MINIMUM_ROUTE_DISTANCE + player.getRandom().nextInt(ROUTE_DISTANCE_VARIANCE);
            // Example: a player at x 0, z 0 with angle 0 and distance 100 gives the column x 100,
            // z 0.
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            if (!level.hasChunkAt(new BlockPos(x, playerY, z))) {
                continue;
            }
            BlockPos destination = findOpenGround(level, x, z, playerY, ROUTE_VERTICAL_SEARCH);
            if (destination != null && level.getWorldBorder().isWithinBounds(destination)) {
                return destination;
            }
        }
        return null;
    }

    private static BlockPos findMobSpawnPosition(ServerLevel level, ServerPlayer player, Mob mob, BlockPos center) {
        // Candidates lie on a ring 3 to just under 10 blocks from the centre, and the ground
        // search spans 18 blocks above and below the centre's Y.
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS_PER_MOB; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double distance = 3.0 + player.getRandom().nextDouble() * 7.0;
            int x = Mth.floor(center.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(center.getZ() + Math.sin(angle) * distance);
            BlockPos candidate = findOpenGround(level, x, z, center.getY(), SPAWN_VERTICAL_SEARCH);
            if (candidate == null || !level.getWorldBorder().isWithinBounds(candidate)) {
                continue;
            }
            // Moves the real mob so noCollision tests its own bounding box at the candidate.
            mob.moveTo(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5);
            if (level.noCollision(mob)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Scans in alternating steps from the clamped origin: origin, +1, -1, +2, -2 and so on, up to
     * verticalSearch either way. The nearest height wins, and upward wins a tie; steps beyond the
     * allowed Y range are skipped.
     */
    private static BlockPos findOpenGround(ServerLevel level, int x, int z, int originY, int verticalSearch) {
        int minimumY = level.getMinBuildHeight() + 2;
        int maximumY = GuildSpawnPlacement.maximumSpawnY(level);
        int clampedOriginY = Mth.clamp(originY, minimumY, maximumY);
        for (int offset = 0; offset <= verticalSearch; offset++) {
            int upwardY = clampedOriginY + offset;
            if (upwardY <= maximumY) {
                BlockPos result = validOpenGround(level, new BlockPos(x, upwardY, z));
                if (result != null) {
                    return result;
                }
            }
            if (offset != 0) {
                int downwardY = clampedOriginY - offset;
                if (downwardY >= minimumY) {
                    BlockPos result = validOpenGround(level, new BlockPos(x, downwardY, z));
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Accepts a position only when the block below has a sturdy top face and both the position and
     * the block above hold no fluid and have empty collision shapes, giving two blocks of
     * headroom.
     */
    private static BlockPos validOpenGround(ServerLevel level, BlockPos position) {
        BlockPos floor = position.below();
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
            return null;
        }
        if (!level.getFluidState(position).isEmpty() || !level.getFluidState(position.above()).isEmpty()) {
            return null;
        }
        if (!level.getBlockState(position).getCollisionShape(level, position).isEmpty()
                || !level.getBlockState(position.above()).getCollisionShape(level, position.above()).isEmpty()) {
            return null;
        }
        return position;
    }

    /** Scales attributes by the contract's minimum rank; rarity adds 10% per tier to health and damage. */
    private static void enhanceExpeditionMob(Mob mob, ContractDefinition definition, ContractRarity rarity) {
        GuildEncounterEnhancements.prepare(mob, definition);
        AdventureRank rank = definition.minimumRank();
        ExpeditionTuning tuning = ExpeditionTuning.forRank(rank);
        // Example: rank C with a rarity of ordinal 2 gives a health factor of 1.55 × 1.20 = 1.86,
        // so a 20-health base becomes 37.2, well under the 512 cap.
        double rarityPower = 1.0 + rarity.ordinal() * 0.10;

        multiplyAttribute(mob, Attributes.MAX_HEALTH, tuning.healthMultiplier() * rarityPower, 512.0);
        multiplyAttribute(mob, Attributes.ATTACK_DAMAGE, tuning.damageMultiplier() * rarityPower, 1024.0);
        // Speed is capped at 1.10 as an absolute value, not as a factor; a base already above the
        // cap is left unchanged.
        multiplyAttribute(mob, Attributes.MOVEMENT_SPEED, tuning.speedMultiplier(), 1.10);
        setAttributeMinimum(mob, Attributes.FOLLOW_RANGE, 72.0);
        setAttributeMinimum(mob, Attributes.KNOCKBACK_RESISTANCE, tuning.knockbackResistance());
        // Refills health to the raised maximum so the mob does not start wounded.
        mob.setHealth(mob.getMaxHealth());
        GuildEncounterProtection.prepare(mob);
    }

    private static void markExpeditionMob(Mob mob, ServerPlayer player, ContractDefinition definition) {
        mob.getPersistentData().putBoolean(EXPEDITION_KEY, true);
        mob.getPersistentData().putString(OWNER_KEY, player.getUUID().toString());
        mob.getPersistentData().putString(CONTRACT_KEY, definition.id());
        mob.setCustomName(Component.translatable(
                "entity.tensura_all_the_adventure.expedition_target",
                definition.minimumRank().displayName(),
                mob.getType().getDescription()
        ).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        mob.setCustomNameVisible(true);
    }

    private static Component contractName(ContractSnapshot snapshot) {
        return Component.translatable("contract.tensura_all_the_adventure." + snapshot.id());
    }

    /**
     * Never lowers a base value: a negative base is treated as 0, the result is the larger of the
     * current value and the capped product, and a non-finite result is dropped. Attributes the mob
     * lacks are skipped.
     */
    private static void multiplyAttribute(
            Mob mob,
            Holder<Attribute> attribute,
            double multiplier,
            double maximum
    ) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        double current = Math.max(0.0, instance.getBaseValue());
        double value = Math.max(current, Math.min(maximum, current * multiplier));
        if (Double.isFinite(value)) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Only raises the base value, to at least the minimum; attributes the mob lacks are skipped.
     */
    private static void setAttributeMinimum(
            Mob mob,
            Holder<Attribute> attribute,
            double minimum
    ) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null && Double.isFinite(minimum)) {
            instance.setBaseValue(Math.max(instance.getBaseValue(), minimum));
        }
    }

    /**
     * Holds per-rank scaling factors; rising ranks get larger health, damage, speed and
     * knockback-resistance values.
     */
    private record ExpeditionTuning(
            double healthMultiplier,
            double damageMultiplier,
            double speedMultiplier,
            double knockbackResistance
    ) {
        private static ExpeditionTuning forRank(AdventureRank rank) {
            // This switch expression has no default, so every rank must have a case or the code
            // will not compile.
            return switch (rank) {
                case RANKLESS -> new ExpeditionTuning(1.12, 1.02, 1.0, 0.02);
                case F -> new ExpeditionTuning(1.20, 1.05, 1.01, 0.05);
                case E -> new ExpeditionTuning(1.30, 1.08, 1.02, 0.08);
                case D -> new ExpeditionTuning(1.42, 1.12, 1.03, 0.12);
                case C -> new ExpeditionTuning(1.55, 1.17, 1.04, 0.16);
                case B -> new ExpeditionTuning(1.70, 1.22, 1.05, 0.20);
                case A -> new ExpeditionTuning(1.88, 1.28, 1.06, 0.25);
                case S -> new ExpeditionTuning(2.08, 1.35, 1.07, 0.30);
                case SS -> new ExpeditionTuning(2.30, 1.42, 1.08, 0.35);
            };
        }
    }
}
