/*
 * Spawns and maintains hostile guild-threat mobs tied to a player's active guild-threat contracts.
 * spawnPendingThreat is the entry point: it first refreshes threats already bound and loaded in
 * the player's dimension, then takes the first unbound contract for that dimension, builds the mob
 * through createThreat and binds its UUID into the player's data. Placement, persistent tagging,
 * stat scaling and adding to the world happen inside createThreat. Other code later recognises
 * these mobs through three persistent-data tags written by markThreat. Troll targets are spawned
 * only under cover and leave the owner alone in daylight unless both are sheltered.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.contract.ContractCatalog;
import com.lanbetro.tensuraalltheadventure.contract.ContractDefinition;
import com.lanbetro.tensuraalltheadventure.contract.ContractRarity;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class GuildThreatManager {
    /**
     * Persistent-data tags on the mob. markThreat writes all three, and isGuildThreat,
     * matchesEncounter and ownerUuid read them back.
     */
    private static final String THREAT_KEY = "tensura_all_the_adventure:guild_threat";
    private static final String OWNER_KEY = "tensura_all_the_adventure:guild_threat_owner";
    private static final String CONTRACT_KEY = "tensura_all_the_adventure:guild_threat_contract";
    /**
     * Spawn ring: distance is 48 plus nextInt(25), so 48 to 72 blocks from the owner. Up to 28
     * random columns are tried, each searched up to 72 blocks above and below.
     */
    private static final int MINIMUM_SPAWN_DISTANCE = 48;
    private static final int SPAWN_DISTANCE_VARIANCE = 25;
    private static final int SPAWN_ATTEMPTS = 28;
    private static final int VERTICAL_SEARCH = 72;

    private GuildThreatManager() {
    }

    /**
     * Returns true only when a new threat is spawned and bound, or when a failed spawn ends in a
     * cancelled deployment that reports true.
     */
    public static boolean spawnPendingThreat(ServerPlayer player) {
        String currentDimension = player.level().dimension().location().toString();
        List<ContractSnapshot> activeThreats = AdventurePlayerData.snapshot(player)
                .activeContractEntries().stream()
                .filter(ContractSnapshot::guildThreat)
                .toList();
        // Maintenance runs before the pending lookup, so bound threats are retargeted even on
        // calls that spawn nothing.
        maintainLoadedThreatTarget(player, activeThreats);
        // A blank encounter UUID marks a contract with no bound mob yet. Only the first such
        // contract in the current dimension is handled per call.
        ContractSnapshot pending = activeThreats.stream()
                .filter(contract -> contract.encounterEntityUuid().isBlank())
                .filter(contract -> contract.recommendedDimensionId().equals(currentDimension))
                .findFirst()
                .orElse(null);
        if (pending == null) {
            return false;
        }
        // The catalog entry must still exist and still be flagged as a guild threat, otherwise
        // nothing spawns.
        ContractDefinition definition = ContractCatalog.find(pending.id())
                .filter(ContractDefinition::guildThreat)
                .orElse(null);
        if (definition == null) {
            return false;
        }
        // The retry key is per contract id, so each pending threat has its own retry state in
        // GuildEncounterSpawns.
        String retryKey = "threat/" + pending.id();
        if (!GuildEncounterSpawns.ready(player, retryKey)) {
            return false;
        }
        Mob threat = createThreat(player, definition, pending.rarity());
        if (threat == null) {
            // When failed reports true, the retry state is cleared and the deployment cancelled.
            // Otherwise false is returned so a later call can try again.
            if (GuildEncounterSpawns.failed(
                    player,
                    retryKey,
                    "No safe placement or requested entity could not be initialized")) {
                GuildEncounterSpawns.succeeded(player, retryKey);
                return AdventurePlayerData.cancelEncounterDeployment(player, pending.id());
            }
            return false;
        }
        // createThreat has already added the mob to the level, so it must be discarded if binding
        // fails, or an unowned threat would stay in the world.
        if (!AdventurePlayerData.bindGuildThreat(player, definition.id(), threat.getUUID())) {
            threat.discard();
            return false;
        }
        GuildEncounterSpawns.succeeded(player, retryKey);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.contract.threat_manifested",
                threat.getDisplayName()).withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    /**
     * For each bound contract in the owner's current dimension whose mob is loaded and alive, this
     * reapplies protection, pulls the mob back if it is above the ceiling and refreshes its
     * target.
     */
    private static void maintainLoadedThreatTarget(
            ServerPlayer owner, List<ContractSnapshot> activeThreats) {
        for (ContractSnapshot contract : activeThreats) {
            if (contract.encounterEntityUuid().isBlank()
                    || !contract.recommendedDimensionId().equals(
                    owner.level().dimension().location().toString())) {
                continue;
            }
            // Stored UUIDs come from player data and may be malformed, so UUID.fromString is
            // guarded.
            try {
                Entity entity = owner.serverLevel().getEntity(
                        UUID.fromString(contract.encounterEntityUuid()));
                if (entity instanceof Mob threat && threat.isAlive()) {
                    GuildEncounterProtection.prepare(threat);
                    recoverThreatBelowCeiling(owner, threat);
                    threat.setTarget(shouldEngageOwner(threat, owner) ? owner : null);
                }
            } catch (IllegalArgumentException ignored) {
                // Malformed stored UUIDs are skipped.
            }
        }
    }

    public static boolean isGuildThreat(Entity entity) {
        return entity != null
                && entity.getPersistentData().getBoolean(THREAT_KEY);
    }

    /**
     * True only when all three agree: the entity's own UUID equals the expected one, and both the
     * owner and contract tags match. A blank or unparsable expected UUID gives false.
     */
    public static boolean matchesEncounter(
            Entity entity,
            UUID ownerUuid,
            String contractId,
            String expectedEntityUuid) {
        if (!isGuildThreat(entity)
                || expectedEntityUuid == null
                || expectedEntityUuid.isBlank()) {
            return false;
        }
        try {
            return entity.getUUID().equals(UUID.fromString(expectedEntityUuid))
                    && ownerUuid.toString().equals(entity.getPersistentData()
                    .getString(OWNER_KEY))
                    && contractId.equals(entity.getPersistentData().getString(CONTRACT_KEY));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Returns null for entities that are not tagged threats, or when the owner tag cannot be
     * parsed as a UUID.
     */
    public static UUID ownerUuid(Entity entity) {
        if (!isGuildThreat(entity)) {
            return null;
        }
        try {
            return UUID.fromString(entity.getPersistentData().getString(OWNER_KEY));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Searches every server level because the bound mob may be in any dimension, and discards the
     * first tagged threat with that UUID. It returns quietly on a blank or malformed UUID or when
     * no server is available.
     */
    public static void removeEncounter(
            ServerPlayer owner, String encounterEntityUuid) {
        if (encounterEntityUuid == null || encounterEntityUuid.isBlank()) {
            return;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(encounterEntityUuid);
        } catch (IllegalArgumentException exception) {
            return;
        }
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (isGuildThreat(entity)) {
                entity.discard();
                return;
            }
        }
    }

    /**
     * Returns null on any failure, discarding the partly built mob. The order is: resolve the
     * type, create, place, tag, initialize, scale, then check collision and add. Particles and
     * sound play only after a successful add.
     */
    private static Mob createThreat(
            ServerPlayer owner, ContractDefinition definition, ContractRarity rarity) {
        ResourceLocation entityId = ResourceLocation.tryParse(definition.targetEntityId());
        EntityType<?> entityType = entityId == null
                ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
        ServerLevel level = owner.serverLevel();
        Entity created = entityType == null ? null : entityType.create(level);
        if (!(created instanceof Mob threat)) {
            return null;
        }
        // findSpawnPosition moves the mob while testing candidates, so the final moveTo below
        // resets the position at block centre with a random yaw.
        BlockPos spawnPos = findSpawnPosition(level, owner, threat, isTroll(definition));
        if (spawnPos == null) {
            threat.discard();
            return null;
        }
        threat.moveTo(spawnPos.getX() + 0.5,
                spawnPos.getY(),
                spawnPos.getZ() + 0.5,
                owner.getRandom().nextFloat() * 360.0F,
                0.0F);
        // Tagging before GuildEncounterSpawns.initialize means the tags and custom name are
        // already present when it runs.
        markThreat(threat, owner, definition);
        if (!GuildEncounterSpawns.initialize(threat, level, spawnPos)) {
            threat.discard();
            return null;
        }
        // The collision test before adding comes after scaling, so it checks the mob's final size.
        enhanceThreat(threat, definition, rarity);
        threat.setPersistenceRequired();
        threat.setTarget(shouldEngageOwner(threat, owner) ? owner : null);
        if (!level.noCollision(threat) || !level.addFreshEntity(threat)) {
            threat.discard();
            return null;
        }

        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                threat.getX(), threat.getY() + threat.getBbHeight() * 0.5, threat.getZ(),
                70,
                threat.getBbWidth(), Math.max(1.0, threat.getBbHeight() * 0.45),
                threat.getBbWidth(), 0.04);
        level.sendParticles(ParticleTypes.PORTAL,
                threat.getX(), threat.getY() + 1.0, threat.getZ(),
                40, 1.5, 1.5, 1.5, 0.15);
        level.playSound(null, threat.blockPosition(), SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE, 2.0F, 0.72F);
        return threat;
    }

    /**
     * Each attempt picks a random angle and ring distance, skips columns in unloaded chunks or
     * outside the world border, and then searches outward from the owner's clamped height. With
     * the owner at y=64, the heights tried are 64, 65, 63, 66, 62 and so on, each kept within
     * minimumY and maximumY.
     */
    private static BlockPos findSpawnPosition(
            ServerLevel level,
            ServerPlayer owner,
            Mob threat,
            boolean requiresShelter) {
        // Two above the minimum build height leaves room for the floor block checked under the
        // feet.
        int minimumY = level.getMinBuildHeight() + 2;
        int maximumY = GuildSpawnPlacement.maximumSpawnY(level);
        // Clamping keeps the search starting height inside the allowed range even when the owner
        // is above or below it.
        int ownerY = Mth.clamp(owner.blockPosition().getY(), minimumY, maximumY);
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            double angle = owner.getRandom().nextDouble() * Math.PI * 2.0;
            int distance = MINIMUM_SPAWN_DISTANCE
                    + owner.getRandom().nextInt(SPAWN_DISTANCE_VARIANCE);
            int x = Mth.floor(owner.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(owner.getZ() + Math.sin(angle) * distance);
            BlockPos column = new BlockPos(x, ownerY, z);
            if (!level.hasChunkAt(column) || !level.getWorldBorder().isWithinBounds(column)) {
                continue;
            }
            for (int offset = 0; offset <= VERTICAL_SEARCH; offset++) {
                int upwardY = ownerY + offset;
                if (upwardY <= maximumY) {
                    BlockPos result = validSpawnAt(
                            level, threat, new BlockPos(x, upwardY, z), requiresShelter);
                    if (result != null) {
                        return result;
                    }
                }
                // At offset 0 the upward check already covered ownerY, so the downward check is
                // skipped to avoid testing the same block twice.
                if (offset == 0) {
                    continue;
                }
                int downwardY = ownerY - offset;
                if (downwardY >= minimumY) {
                    BlockPos result = validSpawnAt(
                            level, threat, new BlockPos(x, downwardY, z), requiresShelter);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs a floor with a sturdy top face, no fluid at the feet or head block, and, when shelter
     * is required, no view of the sky. The mob is then moved there so noCollision tests its real
     * hitbox. On failure the mob stays at the tested position, so callers must reposition it.
     */
    private static BlockPos validSpawnAt(
            ServerLevel level, Mob threat, BlockPos position, boolean requiresShelter) {
        BlockPos floor = position.below();
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                || !level.getFluidState(position).isEmpty()
                || !level.getFluidState(position.above()).isEmpty()
                || (requiresShelter && level.canSeeSky(position))) {
            return null;
        }
        threat.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
        return level.noCollision(threat) ? position : null;
    }

    /**
     * rarityPower adds 0.12 per rarity ordinal. For example, rank C at rarity ordinal 2 with 20
     * base health gives 20 × 4.5 × 1.24 = 111.6, or about 150.7 for an otherworlder threat with
     * its ×1.35, which stays well under the 1024 cap.
     */
    private static void enhanceThreat(
            Mob threat, ContractDefinition definition, ContractRarity rarity) {
        GuildEncounterEnhancements.prepare(threat, definition);
        AdventureRank rank = definition.minimumRank();
        ThreatTuning tuning = ThreatTuning.forRank(rank);
        double rarityPower = 1.0 + rarity.ordinal() * 0.12;
        boolean otherworlder = GuildEncounterEnhancements.isOtherworlderThreat(definition);
        multiplyAttribute(threat, Attributes.MAX_HEALTH,
                tuning.healthMultiplier() * rarityPower
                        * (otherworlder ? 1.35 : 1.0),
                1024.0);
        multiplyAttribute(threat, Attributes.ATTACK_DAMAGE,
                tuning.damageMultiplier() * rarityPower
                        * (otherworlder ? 1.20 : 1.0),
                2048.0);
        multiplyAttribute(threat, Attributes.MOVEMENT_SPEED,
                tuning.speedMultiplier() * (otherworlder ? 1.05 : 1.0), 1.25);
        multiplyAttribute(threat, Attributes.SCALE,
                tuning.scaleMultiplier(), 2.25);
        setAttributeMinimum(threat, Attributes.ARMOR, tuning.minimumArmor());
        setAttributeMinimum(threat, Attributes.KNOCKBACK_RESISTANCE,
                tuning.knockbackResistance());
        setAttributeMinimum(threat, Attributes.FOLLOW_RANGE, 96.0);
        // Max health was just raised, so health is refilled or the mob would spawn wounded.
        threat.setHealth(threat.getMaxHealth());
        GuildEncounterProtection.prepare(threat);
        if (tuning.resistanceAmplifier() >= 0) {
            threat.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE,
                    tuning.resistanceAmplifier(), false, false, true));
        }
        // Ranks at or above S by enum order also get permanent Speed I.
        if (rank.ordinal() >= AdventureRank.S.ordinal()) {
            threat.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 0, false, false, true));
        }
    }
    /**
     * Checks the contract's listed target ids, while the Mob overload below checks the actual
     * registered type of a live entity.
     */
    private static boolean isTroll(ContractDefinition definition) {
        return definition.targetEntityIds().contains("iceandfire:troll");
    }

    private static boolean isTroll(Mob mob) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return id != null && id.toString().equals("iceandfire:troll");
    }

    /**
     * Non-trolls, and trolls at night, always target the owner. In daytime a troll engages only
     * when neither it nor the owner can see the sky.
     */
    private static boolean shouldEngageOwner(Mob threat, ServerPlayer owner) {
        if (!isTroll(threat) || !threat.level().isDay()) {
            return true;
        }
        return !threat.level().canSeeSky(threat.blockPosition())
                && !owner.level().canSeeSky(owner.blockPosition());
    }

    /**
     * Only acts on a mob that GuildSpawnPlacement reports as above the ceiling. findSpawnPosition
     * moves the mob while testing, so the original position is restored when no spot is found, and
     * teleportTo is used on success.
     */
    private static void recoverThreatBelowCeiling(
            ServerPlayer owner, Mob threat) {
        if (!GuildSpawnPlacement.isAboveCeiling(threat)) return;
        Vec3 originalPosition = threat.position();
        BlockPos safePosition = findSpawnPosition(owner.serverLevel(), owner, threat, isTroll(threat));
        if (safePosition == null) {
            threat.moveTo(originalPosition.x, originalPosition.y, originalPosition.z);
        } else {
            threat.teleportTo(safePosition.getX() + 0.5, safePosition.getY(), safePosition.getZ() + 0.5);
        }
    }

    /**
     * The visible bold custom name combines the contract's minimum rank display name with the
     * entity type's description.
     */
    private static void markThreat(
            Mob threat, ServerPlayer owner, ContractDefinition definition) {
        threat.getPersistentData().putBoolean(THREAT_KEY, true);
        threat.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
        threat.getPersistentData().putString(CONTRACT_KEY, definition.id());
        threat.setCustomName(Component.translatable(
                "entity.tensura_all_the_adventure.guild_threat",
                definition.minimumRank().displayName(),
                threat.getType().getDescription())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        threat.setCustomNameVisible(true);
    }

    /**
     * Never lowers the base value: the result is max(current, min(maximum, current × multiplier)),
     * with a negative base treated as 0. A base already above the cap stays unchanged, and a
     * non-finite result is not written.
     */
    private static void multiplyAttribute(
            Mob threat, Holder<Attribute> attribute, double multiplier, double maximum) {
        AttributeInstance instance = threat.getAttribute(attribute);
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
     * Only raises the base value to the minimum; higher values are kept.
     */
    private static void setAttributeMinimum(
            Mob threat, Holder<Attribute> attribute, double minimum) {
        AttributeInstance instance = threat.getAttribute(attribute);
        if (instance != null && Double.isFinite(minimum)) {
            instance.setBaseValue(Math.max(instance.getBaseValue(), minimum));
        }
    }

    /**
     * Per-rank scaling factors that grow with rank, plus a Resistance amplifier where -1 means
     * none.
     */
    private record ThreatTuning(
            double healthMultiplier,
            double damageMultiplier,
            double speedMultiplier,
            double scaleMultiplier,
            double minimumArmor,
            double knockbackResistance,
            int resistanceAmplifier) {

        /**
         * The switch expression has no default, so adding an AdventureRank constant requires a
         * matching case here before the code compiles.
         */
        private static ThreatTuning forRank(AdventureRank rank) {
            return switch (rank) {
                case RANKLESS -> new ThreatTuning(1.65, 1.08, 1.01, 1.05, 2.0, 0.12, -1);
                case F -> new ThreatTuning(2.00, 1.15, 1.02, 1.08, 4.0, 0.20, -1);
                case E -> new ThreatTuning(2.75, 1.28, 1.03, 1.11, 6.0, 0.25, -1);
                case D -> new ThreatTuning(3.50, 1.40, 1.04, 1.14, 8.0, 0.30, -1);
                case C -> new ThreatTuning(4.50, 1.60, 1.06, 1.18, 12.0, 0.40, -1);
                case B -> new ThreatTuning(5.50, 1.80, 1.08, 1.24, 15.0, 0.50, 0);
                case A -> new ThreatTuning(7.00, 2.10, 1.10, 1.30, 18.0, 0.60, 0);
                case S -> new ThreatTuning(9.00, 2.40, 1.12, 1.38, 22.0, 0.70, 0);
                case SS -> new ThreatTuning(11.0, 2.80, 1.15, 1.46, 26.0, 0.80, 1);
            };
        }
    }
}
