/*
 * Keeps every guild-related value for a player in one compound tag inside the player's persistent
 * data. Static operations read, change and store that tag: adventure rank and XP, the contract
 * board and active contracts, the coin market, legacy points and attribute bonuses, the
 * soul-memory archive, and the rank and reincarnation trials. Each public method fetches the tag
 * through getOrCreateRoot, which creates or migrates it, rolls the market cycle and refreshes the
 * board, then edits it and writes it back with saveRoot. The engine's reset counter drives
 * reincarnation handling, and three static maps keyed by player UUID remember what was last
 * synced, so callers can tell when to resend the client view.
 */
package com.lanbetro.tensuraalltheadventure.data;

import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;
import com.lanbetro.tensuraalltheadventure.config.GuildServerConfig;
import com.lanbetro.tensuraalltheadventure.config.PrestigeConfig;
import com.lanbetro.tensuraalltheadventure.contract.ContractCatalog;
import com.lanbetro.tensuraalltheadventure.contract.ContractDefinition;
import com.lanbetro.tensuraalltheadventure.contract.ContractRarity;
import com.lanbetro.tensuraalltheadventure.encounter.GuildEncounterSpawns;
import com.lanbetro.tensuraalltheadventure.encounter.GuildExpeditionManager;
import com.lanbetro.tensuraalltheadventure.encounter.GuildThreatManager;
import com.lanbetro.tensuraalltheadventure.encounter.PromotionTrialArena;
import com.lanbetro.tensuraalltheadventure.encounter.RankTrialManager;
import com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager;
import com.lanbetro.tensuraalltheadventure.market.MarketConfig;
import com.lanbetro.tensuraalltheadventure.market.MarketOfferGenerator;
import com.lanbetro.tensuraalltheadventure.memory.SoulMemoryManager;
import com.lanbetro.tensuraalltheadventure.prestige.PrestigeRules;
import com.lanbetro.tensuraalltheadventure.prestige.RequirementStatus;
import com.lanbetro.tensuraalltheadventure.registry.ModSounds;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Holds no instance state: all player data lives in the persistent tag and in the static maps
 * below, so every member is static and takes the player.
 */
public final class AdventurePlayerData {
    /**
     * Written into the root on every getOrCreateRoot call. A stored value of 0 or less means there
     * is no root yet and triggers fresh defaults, while stored values below 23 and 24 run the
     * migration steps.
     */
    public static final int CURRENT_DATA_VERSION = 24;
    /**
     * Name of the compound in the player's persistent data that holds every key below; copy,
     * hasBoundEncounter and refreshMarketIfNeeded read it directly without going through
     * getOrCreateRoot.
     */
    private static final String ROOT_KEY = "tensura_all_the_adventure";
    private static final String DATA_VERSION_KEY = "data_version";
    private static final String RANK_KEY = "adventure_rank";
    private static final String XP_KEY = "adventure_xp";
    /**
     * Lifetime total of finished contracts, raised once in completeContract for each contract
     * completed.
     */
    private static final String COMPLETED_CONTRACTS_KEY = "completed_contracts";
    /**
     * Compound keyed by rank name that counts completed contracts by the rank they were accepted
     * at, not the rank held at completion.
     */
    private static final String COMPLETED_CONTRACTS_BY_RANK_KEY = "completed_contracts_by_rank";
    /**
     * Stored count of occupied active slots, recomputed from the slots after every change rather
     * than adjusted step by step.
     */
    private static final String ACTIVE_CONTRACTS_KEY = "active_contracts";

    private static final String AVAILABLE_LEGACY_POINTS_KEY = "available_legacy_points";

    private static final String TOTAL_LEGACY_POINTS_KEY = "total_legacy_points";
    private static final String RESET_COUNT_KEY = "reset_count";

    /**
     * Highest engine reset count already paid out in legacy points. A fresh root stores -1, which
     * refreshLegacyProgress reads as 0, so the first refresh pays for every reset the engine
     * already counted.
     */
    private static final String LAST_REWARDED_RESET_KEY = "last_rewarded_reset_count";
    private static final String MEMORY_CAPACITY_KEY = "memory_capacity";
    private static final String MEMORY_ENTRIES_KEY = "memory_entries";
    private static final String MEMORY_ENTRY_KIND_KEY = "kind";
    private static final String MEMORY_ENTRY_ABILITY_ID_KEY = "ability_id";
    private static final String MEMORY_ENTRY_SAVED_RESET_KEY = "saved_reset";
    private static final String MEMORY_ENTRY_MASTERED_KEY = "mastered_when_saved";
    /**
     * Archived abilities the archive itself gave back to the player; forgetting one of them also
     * removes the ability from the player.
     */
    private static final String MEMORY_GRANTED_ENTRIES_KEY = "memory_granted_entries";
    private static final String LAST_REWARDED_MEMORY_RESET_KEY = "last_rewarded_memory_reset_count";
    /**
     * Baseline of the engine's gained-EP value at the last check; only increases past it earn the
     * legacy EP-gain bonus.
     */
    private static final String LAST_OBSERVED_GAINED_EP_KEY = "last_observed_gained_ep";
    /**
     * Fraction below one carried between external EP bonus grants, so many small gains still add
     * up to whole points.
     */
    private static final String LEGACY_EP_BONUS_REMAINDER_KEY = "legacy_ep_bonus_remainder";
    /**
     * Same carried fraction, kept separately for the bonus on contract EP rewards.
     */
    private static final String LEGACY_CONTRACT_EP_BONUS_REMAINDER_KEY = "legacy_contract_ep_bonus_remainder";
    private static final String REINCARNATION_BOSS_KILLS_KEY = "reincarnation_boss_kills";

    private static final String REINCARNATION_MASTERY_CONTRACTS_KEY = "reincarnation_mastery_contracts";
    /**
     * Reset count at which the mirror trial was won; the win counts only while this equals the
     * current reset count.
     */
    private static final String REINCARNATION_TRIAL_COMPLETED_RESET_KEY = "reincarnation_trial_completed_reset";
    private static final String REINCARNATION_TRIAL_COOLDOWN_KEY = "reincarnation_trial_cooldown";
    private static final String REINCARNATION_TRIAL_DATA_KEY = "reincarnation_trial";
    private static final String REINCARNATION_READY_NOTIFIED_KEY = "reincarnation_ready_notified";
    /**
     * Testing flag that makes reincarnationProgress treat race evolution and awakening as met;
     * resetReincarnationObjectives removes it.
     */
    private static final String REINCARNATION_TEST_PREREQUISITES_KEY = "reincarnation_test_prerequisites";
    private static final String MARKET_REFRESH_AT_KEY = "market_refresh_at";
    /**
     * Market cycle number; offers are generated from the rank, the seed and this value, and
     * purchases belong to one cycle.
     */
    private static final String MARKET_CYCLE_KEY = "market_cycle";
    /**
     * Random per-player seed drawn once when the root is created and fed to every board and market
     * draw.
     */
    private static final String MARKET_SEED_KEY = "market_seed";
    /**
     * Purchase ledger for the current cycle, mapping offer id to times bought; cleared whenever
     * the cycle changes.
     */
    private static final String MARKET_PURCHASED_OFFERS_KEY = "market_purchased_offers";
    /**
     * Per-reset cap on market purchases of the condensed orb offer. The counter is clamped to this
     * value and zeroed whenever the stored reset count changes.
     */
    public static final int CONDENSED_ORB_CHARACTER_PURCHASE_LIMIT = 3;
    public static final String CONDENSED_ORB_ITEM_ID = "tensura_all_the_adventure:condensed_orb_of_experience";
    private static final String CONDENSED_ORB_PURCHASES_KEY = "condensed_orb_character_purchases";
    private static final String CONDENSED_ORB_PURCHASE_RESET_KEY = "condensed_orb_purchase_reset";
    private static final String CONDENSED_ORB_CONSUMPTIONS_KEY = "condensed_orb_character_consumptions";
    /**
     * Board revision, raised by each full generation and by each single-slot refill;
     * refreshMarketIfNeeded compares it to decide when to resend the client view.
     */
    private static final String CONTRACT_CYCLE_KEY = "contract_cycle";
    /**
     * The requested reroll nonce is compared with the one the board was generated for. Whenever
     * they differ, refreshContractBoard rebuilds the whole board, so raising this value is how
     * reroll, promotion, reset and testing force a new board.
     */
    private static final String BOARD_REROLL_NONCE_KEY = "board_reroll_nonce";
    private static final String BOARD_GENERATED_NONCE_KEY = "board_generated_nonce";
    private static final String BOARD_GENERATED_RANK_KEY = "board_generated_rank";
    private static final String BOARD_NEXT_REPLENISH_AT_KEY = "board_next_replenish_at";
    /**
     * Count of single-slot refills since the last full generation; added to the cycle and nonce so
     * each refill draws from different inputs.
     */
    private static final String BOARD_REPLENISH_SEQUENCE_KEY = "board_replenish_sequence";
    /**
     * Board size the stored offers were last laid out for; resizeContractBoard compares it with
     * the configured size.
     */
    private static final String BOARD_SIZE_KEY = "board_size";
    /**
     * Set when the player turns tracking off, so no contract is tracked automatically until the
     * player tracks one again.
     */
    private static final String TRACKING_PAUSED_KEY = "tracking_paused";
    private static final String BOARD_OFFERS_KEY = "board_offers";
    /**
     * Compound of contract id to true for cards already accepted; a claimed card keeps its slot,
     * hidden from the board, until a refill replaces it.
     */
    private static final String BOARD_CLAIMED_KEY = "board_claimed";
    private static final String BOARD_OFFER_RARITY_KEY = "rarity";
    private static final String ACTIVE_CONTRACT_DATA_KEY = "active_contract_data";
    /**
     * Contract id to the game tick until which that id is kept out of board generation and
     * refills.
     */
    private static final String CONTRACT_COOLDOWNS_KEY = "contract_cooldowns";
    private static final String CONTRACT_ID_KEY = "contract_id";
    private static final String CONTRACT_PROGRESS_KEY = "progress";
    private static final String CONTRACT_EXPIRES_AT_KEY = "expires_at";
    private static final String CONTRACT_RARITY_KEY = "rarity";
    private static final String CONTRACT_REQUIRED_KEY = "required";
    private static final String CONTRACT_XP_REWARD_KEY = "xp_reward";
    private static final String CONTRACT_EP_REWARD_KEY = "ep_reward";
    private static final String CONTRACT_COIN_REWARD_KEY = "coin_reward";
    /**
     * Rank name stored at acceptance; completeContract credits per-rank counts and reincarnation
     * mastery from it.
     */
    private static final String CONTRACT_ACCEPTED_RANK_KEY = "accepted_rank";
    private static final String ENCOUNTER_ENTITY_UUID_KEY = "encounter_entity_uuid";
    private static final String EXPEDITION_DESTINATION_READY_KEY = "expedition_destination_ready";
    private static final String EXPEDITION_TARGET_X_KEY = "expedition_target_x";
    private static final String EXPEDITION_TARGET_Y_KEY = "expedition_target_y";
    private static final String EXPEDITION_TARGET_Z_KEY = "expedition_target_z";
    private static final String EXPEDITION_ENTITY_UUIDS_KEY = "expedition_entity_uuids";
    private static final String TRACKED_CONTRACT_ID_KEY = "tracked_contract_id";
    private static final String RANK_TRIAL_READY_NOTIFIED_KEY = "rank_trial_ready_notified";
    private static final String RANK_TRIAL_DATA_KEY = "rank_trial";
    private static final String RANK_TRIAL_ACTIVE_KEY = "active";
    private static final String RANK_TRIAL_RANK_KEY = "challenged_rank";
    private static final String RANK_TRIAL_WAVE_KEY = "wave";
    private static final String RANK_TRIAL_NEXT_WAVE_AT_KEY = "next_wave_at";
    private static final String RANK_TRIAL_DIMENSION_KEY = "dimension";
    private static final String RANK_TRIAL_ORIGIN_X_KEY = "origin_x";
    private static final String RANK_TRIAL_ORIGIN_Y_KEY = "origin_y";
    private static final String RANK_TRIAL_ORIGIN_Z_KEY = "origin_z";
    private static final String RANK_TRIAL_ENTITY_UUIDS_KEY = "entity_uuids";
    private static final String REINCARNATION_TRIAL_ACTIVE_KEY = "active";
    private static final String REINCARNATION_TRIAL_RESET_KEY = "reset_count";
    private static final String REINCARNATION_TRIAL_MIRROR_KEY = "mirror_uuid";
    private static final String REINCARNATION_TRIAL_ARENA_X_KEY = "arena_x";
    private static final String REINCARNATION_TRIAL_ARENA_Y_KEY = "arena_y";
    private static final String REINCARNATION_TRIAL_ARENA_Z_KEY = "arena_z";
    private static final String REINCARNATION_TRIAL_HEALTH_KEY = "pre_health";
    private static final String REINCARNATION_TRIAL_SHP_KEY = "pre_shp";
    private static final String REINCARNATION_TRIAL_MAGICULE_KEY = "pre_magicules";
    private static final String REINCARNATION_TRIAL_AURA_KEY = "pre_aura";
    private static final String REINCARNATION_TRIAL_FOOD_KEY = "pre_food";
    private static final String REINCARNATION_TRIAL_HEALTH_CEILING_KEY = "health_ceiling";
    private static final String REINCARNATION_TRIAL_SHP_CEILING_KEY = "shp_ceiling";
    /**
     * 72,000 ticks is one hour at the standard 20 ticks per second; it is both the market refresh
     * interval and the divisor that maps game time to a cycle number.
     */
    public static final long MARKET_REFRESH_TICKS = 72_000L;
    /**
     * 24,000 ticks is twenty minutes at 20 ticks per second.
     */
    public static final long CONTRACT_DURATION_TICKS = 24_000L;
    /**
     * 6,000 ticks is five minutes at 20 ticks per second.
     */
    public static final long CONTRACT_ACCEPT_COOLDOWN_TICKS = 6_000L;
    /**
     * 3,600 ticks is three minutes at 20 ticks per second.
     */
    public static final long CONTRACT_BOARD_REFRESH_TICKS = 3_600L;
    /**
     * Each new engine reset grants this many points; two new resets award 6.
     */
    public static final int LEGACY_POINTS_PER_RESET = 3;
    /**
     * The respec price in experience levels and stellar gold coins; creative-mode players pay
     * neither.
     */
    public static final int LEGACY_RESPEC_LEVEL_COST = 100;
    public static final int LEGACY_RESPEC_STELLAR_COST = 5;
    /**
     * Number of slot_N subtags scanned for active contracts. A rank's own activeContractLimit can
     * be lower, and acceptContract also refuses when all six slots are occupied.
     */
    private static final int MAX_ACTIVE_CONTRACT_SLOTS = 6;
    /**
     * Fixed ids let updateLegacyModifier find and replace its own modifier instead of adding
     * another one on each refresh.
     */
    private static final ResourceLocation LEGACY_HEALTH_MODIFIER = id("legacy_health");
    private static final ResourceLocation LEGACY_MAGICULE_MODIFIER = id("legacy_magicules");
    private static final ResourceLocation LEGACY_SPIRITUAL_HEALTH_MODIFIER = id("legacy_spiritual_health");
    private static final ResourceLocation LEGACY_AURA_MODIFIER = id("legacy_aura");
    /**
     * Last memory profile each player was synced with; memoryProfileChanged swaps in the current
     * one, and clearProfileSyncState drops the entry.
     */
    private static final Map<UUID, MemoryProfileSnapshot> MEMORY_PROFILE_SYNC_CACHE = new HashMap<>();
    /**
     * Last reincarnation progress each player was synced with, swapped by
     * refreshReincarnationProgress and set by markReincarnationProgressSynced.
     */
    private static final Map<UUID, ReincarnationProgress> REINCARNATION_PROGRESS_SYNC_CACHE = new HashMap<>();
    /** Market and contract cycles seen by the last refreshMarketIfNeeded, keyed by UUID. */
    private static final Map<UUID, long[]> REFRESH_CYCLE_CACHE = new HashMap<>();

    private AdventurePlayerData() {
    }

    /**
     * The reset bookkeeping runs first so points, rank and memory match the engine's counter
     * before the board is refreshed and the two ready notices are checked against that state.
     */
    public static void initialize(ServerPlayer player) {
        refreshLegacyProgress(player);
        CompoundTag root = getOrCreateRoot(player);
        refreshContractBoard(player, root);
        updateRankTrialReadyNotification(player, root);
        updateReincarnationReadyNotification(player, root);
        saveRoot(player, root);
    }

    /**
     * The legacy modifiers are reapplied before health, spiritual health, magicules and aura are
     * filled. Each fill reads the attribute maximum and would miss the legacy bonus otherwise; the
     * modifiers are transient, and vanilla does not save those with the entity.
     */
    public static void restoreLegacyResourcesAfterRespawn(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        applyLegacyAttributeBonuses(player, root);
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // sanitize turns a NaN, infinite or negative maximum into 0 before it is written to the
        // pool.
        existence.setSpiritualHealth(sanitize(player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        existence.setMagicule(sanitize(player.getAttributeValue(TensuraAttributes.MAX_MAGICULE)));
        existence.setAura(sanitize(player.getAttributeValue(TensuraAttributes.MAX_AURA)));
        existence.markDirty();
    }

    /**
     * Builds the view sent to the client. normalizeTrackedContract and boardContracts may change
     * the root, so it is saved before the record is built.
     */
    public static AdventureProfileSnapshot snapshot(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        AdventureRank rank = rank(root);
        List<ContractSnapshot> activeContracts = activeContracts(root);
        // The tracked id is checked against the active list just read, so the view never points at
        // a finished contract or a delivery contract.
        String trackedContractId = normalizeTrackedContract(root, activeContracts);
        List<ContractSnapshot> boardContracts = boardContracts(player, root);
        saveRoot(player, root);
        // Counts are clamped at zero before they reach the client, and the board replenish time is
        // never earlier than the current tick.
        return new AdventureProfileSnapshot(
                root.getInt(DATA_VERSION_KEY),
                rank,
                Math.max(0L, root.getLong(XP_KEY)),
                rank.nextRankXp(),
                GuildServerConfig.contractAbandonmentCost(rank),
                Math.max(0, root.getInt(COMPLETED_CONTRACTS_KEY)),
                activeContracts.size(),
                rank.activeContractLimit(),
                Math.max(0, root.getInt(AVAILABLE_LEGACY_POINTS_KEY)),
                Math.max(0, root.getInt(TOTAL_LEGACY_POINTS_KEY)),
                Math.max(0, root.getInt(RESET_COUNT_KEY)),
                legacyAllocations(root),
                memoryProfile(player, root),
                reincarnationProgress(player, root),
                root.getLong(MARKET_REFRESH_AT_KEY),
                Math.max(0L, root.getLong(MARKET_CYCLE_KEY)),
                condensedOrbPurchasesRemaining(root),
                Math.max(gameTime(player), root.getLong(BOARD_NEXT_REPLENISH_AT_KEY)),
                boardRerollLevelCost(rank),
                GameplayConfig.boardSize(rank),
                GameplayConfig.REPLENISH_SECONDS.get(),
                GameplayConfig.REPLENISH_AMOUNT.get(),
                GameplayConfig.RANKLESS_INSTANT_REFILL.get(),
                root.getBoolean(TRACKING_PAUSED_KEY),
                MarketConfig.current().settings().desiredOffers(rank),
                rankTrialState(root),
                marketOffers(root, rank),
                boardContracts,
                activeContracts,
                trackedContractId);
    }

    /**
     * The first call for a player finds no cached value; put returns null, equals(null) is false,
     * and a change is reported.
     */
    public static boolean memoryProfileChanged(ServerPlayer player) {
        MemoryProfileSnapshot current = memoryProfile(player, getOrCreateRoot(player));
        MemoryProfileSnapshot previous = MEMORY_PROFILE_SYNC_CACHE.put(player.getUUID(), current);
        return !current.equals(previous);
    }

    /**
     * Lets the sender record the exact profile it sent, so the next memoryProfileChanged call
     * compares against that profile.
     */
    public static void markMemoryProfileSynced(ServerPlayer player, MemoryProfileSnapshot profile) {
        MEMORY_PROFILE_SYNC_CACHE.put(player.getUUID(), profile);
    }

    public static void markReincarnationProgressSynced(ServerPlayer player, ReincarnationProgress progress) {
        REINCARNATION_PROGRESS_SYNC_CACHE.put(player.getUUID(), progress);
    }

    /**
     * Reports true when the progress record differs from the cached one or when the ready notice
     * was just sent. saveRoot is called only in the second case, because that is the only path
     * that writes to the root.
     */
    public static boolean refreshReincarnationProgress(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        ReincarnationProgress current = reincarnationProgress(player, root);
        ReincarnationProgress previous = REINCARNATION_PROGRESS_SYNC_CACHE.put(player.getUUID(), current);
        boolean progressChanged = !current.equals(previous);
        boolean notificationChanged = updateReincarnationReadyNotification(player, root, current);
        if (notificationChanged) saveRoot(player, root);
        return progressChanged || notificationChanged;
    }

    /**
     * Dropping all three entries means the next check for this player reports a change and resends
     * everything.
     */
    public static void clearProfileSyncState(ServerPlayer player) {
        MEMORY_PROFILE_SYNC_CACHE.remove(player.getUUID());
        REINCARNATION_PROGRESS_SYNC_CACHE.remove(player.getUUID());
        REFRESH_CYCLE_CACHE.remove(player.getUUID());
    }

    /**
     * Raises the engine's reset counter as a reward, not a reincarnation. Any mirror trial is
     * closed first. The counter_reward_only flag keeps refreshLegacyProgress from wiping the guild
     * rank, contracts and granted memories, while legacy points, memory capacity and the
     * reincarnation-objective reset still follow from the higher count. Zero or negative amounts
     * do nothing.
     */
    public static void grantCounterReward(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        ReincarnationTrialManager.fail(player, Component.literal("Mirror trial closed because the reset counter changed."));
        ITensuraPlayer nativeData = TensuraStorages.getPlayerDataFrom(player);
        CompoundTag root = getOrCreateRoot(player);
        // Marks the counter change as a reward so the guild rank is not reset like a real reincarnation.
        root.putBoolean("counter_reward_only", true);
        saveRoot(player, root);
        // The sum treats a negative stored counter as 0 and saturates at Integer.MAX_VALUE.
        nativeData.setResetCounter(safeIntAdd(Math.max(0, nativeData.getResetCounter()), Math.max(0, amount)));
        nativeData.markDirty();
        // The finally block removes the flag even if the refresh throws, so a later real
        // reincarnation is not handled as a reward.
        try {
            refreshLegacyProgress(player);
        } finally {
            // Fetched again so the flag is removed from the root as refreshLegacyProgress left it.
            root = getOrCreateRoot(player);
            root.remove("counter_reward_only");
            saveRoot(player, root);
        }
    }

    /**
     * Adds capacity directly: negative amounts add nothing, and the sum saturates. The reset-based
     * memory watermark is not touched, so later reset awards still arrive.
     */
    public static void grantMemoryReward(ServerPlayer player, int amount) {
        CompoundTag root = getOrCreateRoot(player);
        root.putInt(MEMORY_CAPACITY_KEY, safeIntAdd(root.getInt(MEMORY_CAPACITY_KEY), Math.max(0, amount)));
        saveRoot(player, root);
    }

    /**
     * addAdventureXp caps XP at the current rank's threshold, so the returned total can be lower
     * than the old XP plus the amount. Reaching the cap sends the rank-trial ready notice once.
     */
    public static long grantAdventureXpReward(ServerPlayer player, long amount) {
        CompoundTag root = getOrCreateRoot(player);
        addAdventureXp(root, Math.max(0L, amount));
        updateRankTrialReadyNotification(player, root);
        saveRoot(player, root);
        return Math.max(0L, root.getLong(XP_KEY));
    }

    public static long addAdventureXpForTesting(ServerPlayer player, long amount) {
        return grantAdventureXpReward(player, amount);
    }

    /**
     * Clamps to 0..nextRankXp of the current rank. For example, 5,000 requested against a
     * threshold of 1,000 stores 1,000 and makes the rank trial ready.
     */
    public static long setAdventureXpForTesting(ServerPlayer player, long amount) {
        CompoundTag root = getOrCreateRoot(player);
        AdventureRank rank = rank(root);
        long maximum = rank.nextRankXp();
        root.putLong(XP_KEY, Math.min(maximum, Math.max(0L, amount)));
        updateRankTrialReadyNotification(player, root);
        saveRoot(player, root);
        return Math.max(0L, root.getLong(XP_KEY));
    }

    /**
     * At SS there is no next rank to fill, so the stored XP is returned unchanged; otherwise XP is
     * set exactly to the threshold.
     */
    public static long maxAdventureXpForTesting(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        AdventureRank rank = rank(root);
        if (rank == AdventureRank.SS) return Math.max(0L, root.getLong(XP_KEY));
        root.putLong(XP_KEY, rank.nextRankXp());
        updateRankTrialReadyNotification(player, root);
        saveRoot(player, root);
        return rank.nextRankXp();
    }

    /** Developer helper: sets the rank directly and regenerates the contract board. */
    public static boolean setRankForTesting(ServerPlayer player, AdventureRank newRank) {
        CompoundTag root = getOrCreateRoot(player);
        // Refused while a rank trial runs, because bindRankTrialWave and completeRankTrial check
        // that the challenged rank still equals the stored rank.
        if (rankTrialState(root).active()) return false;
        root.putString(RANK_KEY, newRank.name());
        root.putLong(XP_KEY, 0L);
        // Clearing the ready flag and any trial data lets the new rank earn its own notice and
        // start its own trial.
        root.putBoolean(RANK_TRIAL_READY_NOTIFIED_KEY, false);
        root.remove(RANK_TRIAL_DATA_KEY);
        // Raising the nonce makes the refresh below build a completely new board; the rank change
        // alone would also do that.
        root.putLong(BOARD_REROLL_NONCE_KEY, safeAdd(Math.max(0L, root.getLong(BOARD_REROLL_NONCE_KEY)), 1L));
        refreshContractBoard(player, root);
        saveRoot(player, root);
        return true;
    }

    /**
     * Stops at SS, so next() is never asked for a rank above the top.
     */
    public static boolean advanceRankForTesting(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        AdventureRank currentRank = rank(root);
        return currentRank != AdventureRank.SS && setRankForTesting(player, currentRank.next());
    }

    /**
     * Adds to both the spendable and the lifetime totals; negative input adds nothing and each sum
     * saturates.
     */
    public static int addLegacyPointsForTesting(ServerPlayer player, int amount) {
        CompoundTag root = getOrCreateRoot(player);
        int added = Math.max(0, amount);
        root.putInt(AVAILABLE_LEGACY_POINTS_KEY, safeIntAdd(root.getInt(AVAILABLE_LEGACY_POINTS_KEY), added));
        root.putInt(TOTAL_LEGACY_POINTS_KEY, safeIntAdd(root.getInt(TOTAL_LEGACY_POINTS_KEY), added));
        saveRoot(player, root);
        return Math.max(0, root.getInt(AVAILABLE_LEGACY_POINTS_KEY));
    }

    /**
     * Spends one point on one level of a stat. It refuses with a message when no points remain or
     * the stat is at LegacyStat.MAX_LEVEL. Otherwise it stores the new level and reapplies every
     * legacy modifier at once, so the bonus takes effect without a relog.
     */
    public static boolean allocateLegacyPoint(ServerPlayer player, LegacyStat stat) {
        CompoundTag root = getOrCreateRoot(player);
        int available = Math.max(0, root.getInt(AVAILABLE_LEGACY_POINTS_KEY));
        if (available <= 0) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.legacy.no_points")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        int currentLevel = legacyLevel(root, stat);
        if (currentLevel >= LegacyStat.MAX_LEVEL) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.legacy.maxed",
                    Component.translatable(stat.nameKey())).withStyle(ChatFormatting.GOLD));
            return false;
        }

        int newLevel = currentLevel + 1;
        root.putInt(stat.storageKey(), newLevel);
        root.putInt(AVAILABLE_LEGACY_POINTS_KEY, available - 1);
        applyLegacyAttributeBonuses(player, root);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.legacy.allocated",
                Component.translatable(stat.nameKey()), newLevel, LegacyStat.MAX_LEVEL)
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Refunds every allocated level for 100 experience levels and 5 stellar gold coins, both
     * waived in creative mode. Every precondition is checked before anything is taken, and the
     * coins are taken before the levels, so a failed coin removal returns with nothing paid.
     */
    public static boolean resetLegacyAllocations(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        LegacyAllocations allocations = legacyAllocations(root);
        int refundedPoints = allocations.totalAllocated();
        if (refundedPoints <= 0) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.legacy.respec_empty")
                    .withStyle(ChatFormatting.GOLD));
            return false;
        }
        // Without a registered stellar gold item the respec cannot be priced, so it is refused
        // even in creative mode.
        Item stellarCoin = MarketCurrency.STELLAR_GOLD.registeredItem().orElse(null);
        if (stellarCoin == null) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.legacy.respec_unavailable")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!player.getAbilities().instabuild && player.experienceLevel < LEGACY_RESPEC_LEVEL_COST) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.legacy.respec_levels",
                    LEGACY_RESPEC_LEVEL_COST, player.experienceLevel).withStyle(ChatFormatting.RED));
            return false;
        }
        int availableStellarCoins = countInventoryItem(player, stellarCoin);
        if (!player.getAbilities().instabuild && availableStellarCoins < LEGACY_RESPEC_STELLAR_COST) {
            player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.legacy.respec_coins",
                    LEGACY_RESPEC_STELLAR_COST, availableStellarCoins).withStyle(ChatFormatting.RED));
            return false;
        }
        if (!player.getAbilities().instabuild) {
            if (!consumeInventoryItem(player, stellarCoin, LEGACY_RESPEC_STELLAR_COST)) return false;
            player.giveExperienceLevels(-LEGACY_RESPEC_LEVEL_COST);
        }
        for (LegacyStat stat : LegacyStat.values()) root.putInt(stat.storageKey(), 0);
        // Both EP remainders are cleared with the levels, so a fraction earned at the old EP-gain
        // level is not carried into the new allocation.
        root.putDouble(LEGACY_EP_BONUS_REMAINDER_KEY, 0.0);
        root.putDouble(LEGACY_CONTRACT_EP_BONUS_REMAINDER_KEY, 0.0);
        // The refund is added to any points still unspent; the lifetime total is left as it is.
        root.putInt(AVAILABLE_LEGACY_POINTS_KEY, safeIntAdd(root.getInt(AVAILABLE_LEGACY_POINTS_KEY), refundedPoints));
        applyLegacyAttributeBonuses(player, root);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable("message.tensura_all_the_adventure.legacy.respec_complete",
                        refundedPoints, LEGACY_RESPEC_LEVEL_COST, LEGACY_RESPEC_STELLAR_COST)
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static boolean handleMemoryAbility(ServerPlayer player, MemoryAbilityAction action,
            MemoryAbilityKind kind, String abilityId) {
        // A null kind or null action short-circuits to a null id, so one check covers both bad
        // input and an ability id that does not parse.
        ResourceLocation id = kind == null || action == null ? null : ResourceLocation.tryParse(abilityId);
        if (id == null) {
            return false;
        }
        // The refresh runs first so the reset count and capacity used by the checks below match
        // the engine's current counter.
        refreshLegacyProgress(player);
        CompoundTag root = getOrCreateRoot(player);
        // This is a mutable copy, because memorySelections returns an immutable list and the save
        // and forget paths edit it before writing it back.
        List<MemorySelection> selections = new ArrayList<>(memorySelections(root));
        MemorySelection requested = new MemorySelection(kind, id.toString());
        return switch (action) {
            case SAVE -> saveMemoryAbility(player, root, selections, requested);
            case FORGET -> forgetMemoryAbility(player, root, selections, requested);
        };
    }

    /**
     * Admits an ability to the archive only after a chain of checks, each refusing with its own
     * message. The ability must not already be archived; it must be learned, eligible and of the
     * requested kind; it must be mastered. The archive must hold fewer than 1,024 entries,
     * ultimates must fit the ultimate slot limits, and its cost must fit the spare capacity.
     */
    private static boolean saveMemoryAbility(ServerPlayer player, CompoundTag root,
            List<MemorySelection> selections, MemorySelection requested) {
        if (selections.contains(requested)) return false;
        MemoryAbilitySnapshot entry = SoulMemoryManager.describeLearned(player, requested, false);
        if (!entry.learned() || !entry.eligible() || entry.kind() != requested.kind()) {
            // Falls back to a generic reason key when the manager supplies none.
            String reason = entry.blockedReasonKey().isBlank()
                    ? "screen.tensura_all_the_adventure.guild.memory.blocked.unknown"
                    : entry.blockedReasonKey();
            player.sendSystemMessage(Component.translatable(reason)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!entry.mastered()) {
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.memory.mastery_required", entry.displayName())
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // 1,024 matches the cap that memorySelections applies when reading, so anything saved here
        // survives the next read.
        if (selections.size() >= 1024) {
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.memory.archive_full",
                            1024)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        int resetCount = Math.max(0, root.getInt(RESET_COUNT_KEY));
        // Ultimate slots grow with the reset count through SoulMemoryManager; zero slots means the
        // first ultimate reset from config has not been reached yet.
        if (entry.ultimate()) {
            int maximumSlots = SoulMemoryManager.maximumUltimateSlots(resetCount);
            int rememberedUltimates = SoulMemoryManager.countUltimateSelections(selections);
            if (maximumSlots <= 0) {
                player.sendSystemMessage(Component.translatable(
                                "message.tensura_all_the_adventure.memory.ultimate_locked",
                                GuildServerConfig.firstUltimateReset())
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            if (rememberedUltimates >= maximumSlots) {
                // Chooses the message. With the single-ultimate setting on, it is the plain limit.
                // Otherwise, below the second-slot reset, it reports when the next slot unlocks;
                // past that reset the slots are simply full. The endsWith checks then pick the
                // matching message arguments.
                String messageKey = GuildServerConfig.singleUltimateMemory()
                        ? "message.tensura_all_the_adventure.memory.ultimate_limit"
                        : resetCount < GuildServerConfig.secondUltimateReset()
                        ? "message.tensura_all_the_adventure.memory.ultimate_locked"
                        : "message.tensura_all_the_adventure.memory.ultimate_slots_full";
                if (messageKey.endsWith("ultimate_locked")) {
                    player.sendSystemMessage(Component.translatable(messageKey,
                                    GuildServerConfig.secondUltimateReset())
                            .withStyle(ChatFormatting.RED));
                } else if (messageKey.endsWith("ultimate_slots_full")) {
                    player.sendSystemMessage(Component.translatable(messageKey, maximumSlots)
                            .withStyle(ChatFormatting.RED));
                } else {
                    player.sendSystemMessage(Component.translatable(messageKey)
                            .withStyle(ChatFormatting.RED));
                }
                return false;
            }
        }
        int capacity = Math.max(0, root.getInt(MEMORY_CAPACITY_KEY));
        int used = SoulMemoryManager.usedCapacity(selections);
        // The first test keeps used plus cost from overflowing an int. Example: capacity 10, used
        // 7 and cost 4 give 11 > 10, so the save is refused and all three numbers are shown.
        if (used > Integer.MAX_VALUE - entry.cost() || used + entry.cost() > capacity) {
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.memory.no_capacity",
                            entry.cost(), used, capacity)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // Records the reset count at which the mastered skill entered the archive.
        MemorySelection saved = new MemorySelection(requested.kind(), requested.abilityId(),
                Math.max(0, root.getInt(RESET_COUNT_KEY)), true);
        selections.add(saved);
        writeMemorySelections(root, selections);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.memory.saved", entry.displayName(), entry.cost())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Removes an archived ability. If the player holds it only because the archive restored it,
     * the ability is taken from the player first; if that fails, the archive is left untouched so
     * the two records never disagree.
     */
    private static boolean forgetMemoryAbility(ServerPlayer player, CompoundTag root,
            List<MemorySelection> selections, MemorySelection requested) {
        // Looks up the stored entry equal to the request, so its saved reset and mastery flag are
        // the ones passed on.
        MemorySelection saved = selections.stream()
                .filter(requested::equals)
                .findFirst()
                .orElse(null);
        if (saved == null) return false;
        MemoryAbilitySnapshot entry = SoulMemoryManager.describeLearned(player, saved, true);
        // Uses the raw ability id when the manager gives no display name.
        String displayName = entry.displayName().isBlank() ? saved.abilityId() : entry.displayName();
        Set<MemorySelection> granted = new HashSet<>(memoryGrantedSelections(root));
        if (granted.contains(saved) && !SoulMemoryManager.forgetMemoryGrantedAbility(player, saved)) {
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.memory.forget_failed", displayName)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        selections.remove(saved);
        granted.remove(saved);
        writeMemorySelections(root, selections);
        writeMemoryGrantedSelections(root, granted);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.memory.forgotten", displayName)
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Re-grants every archived ability that was mastered when saved but that the player no longer
     * knows, as long as it is still eligible and of the same kind. Each success is recorded in the
     * granted set, so forgetting it later also removes it from the player. Only the root is
     * written here; the caller saves.
     */
    private static boolean restoreMissingMemoryAbilities(ServerPlayer player, CompoundTag root) {
        List<MemorySelection> selections = memorySelections(root);
        if (selections.isEmpty()) return false;

        Set<MemorySelection> granted = new HashSet<>(memoryGrantedSelections(root));
        int restored = 0;
        for (MemorySelection selection : selections) {
            if (!selection.masteredWhenSaved()) continue;
            MemoryAbilitySnapshot current =
                    SoulMemoryManager.describeLearned(player, selection, true);
            if (current.learned() || !current.eligible()
                    || current.kind() != selection.kind()) {
                continue;
            }
            if (SoulMemoryManager.restoreMasteredAbility(player, selection)) {
                granted.add(selection);
                restored++;
            }
        }
        // Nothing restored means no write and a false result, so the caller need not save for this
        // step.
        if (restored <= 0) return false;

        writeMemoryGrantedSelections(root, granted);
        player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.memory.restored", restored)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Reconciles the stored data with the engine's reset counter and returns true when anything
     * was written. The reset count is stored first because the orb normalization and the awards
     * read it. A rank wipe needs an increase not flagged as a counter reward, points and capacity
     * are paid against their own watermarks, and the modifiers and the external EP bonus are
     * handled last.
     */
    public static boolean refreshLegacyProgress(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        ITensuraPlayer tensuraPlayer = TensuraStorages.getPlayerDataFrom(player);
        int nativeResetCount = Math.max(0, tensuraPlayer.getResetCounter());
        int storedResetCount = Math.max(0, root.getInt(RESET_COUNT_KEY));
        // A missing watermark reads as 0, and so does the -1 a fresh root stores. Example: a new
        // root with an engine count of 2 awards 2 × 3 = 6 points on its first refresh.
        int lastRewardedReset = root.contains(LAST_REWARDED_RESET_KEY)
                ? Math.max(0, root.getInt(LAST_REWARDED_RESET_KEY))
                : 0;

        boolean changed = storedResetCount != nativeResetCount;
        root.putInt(RESET_COUNT_KEY, nativeResetCount);
        changed |= normalizeCondensedOrbPurchaseCounter(root);
        // Boss kills, mastery contracts, the won trial and the trial cooldown are cleared on any
        // change of the count, a decrease included.
        if (storedResetCount != nativeResetCount) resetReincarnationObjectives(root);
        // Only a real increase wipes the rank, the contracts, the rank trial and the granted
        // memories; a decrease or a counter reward keeps them.
        if (nativeResetCount > storedResetCount && !root.getBoolean("counter_reward_only")) {
            RankTrialState trial = rankTrialState(root);
            RankTrialManager.clearForReincarnation(player, trial);
            resetGuildRankForReincarnation(player, root);
            clearMemoryGrantedSelections(root);
        }
        if (nativeResetCount > lastRewardedReset) {
            int newResets = nativeResetCount - lastRewardedReset;
            int awardedPoints = safeIntMultiply(newResets, LEGACY_POINTS_PER_RESET);
            root.putInt(AVAILABLE_LEGACY_POINTS_KEY,
                    safeIntAdd(root.getInt(AVAILABLE_LEGACY_POINTS_KEY), awardedPoints));
            root.putInt(TOTAL_LEGACY_POINTS_KEY,
                    safeIntAdd(root.getInt(TOTAL_LEGACY_POINTS_KEY), awardedPoints));
            root.putInt(LAST_REWARDED_RESET_KEY, nativeResetCount);
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.legacy.points_awarded",
                            newResets, awardedPoints)
                    .withStyle(ChatFormatting.GOLD));
            changed = true;
        } else if (!root.contains(LAST_REWARDED_RESET_KEY)
                || root.getInt(LAST_REWARDED_RESET_KEY) < 0) {
            // Reached when no new resets are due but the watermark is absent or negative; it is
            // set to the current count so later resets are measured from here.
            root.putInt(LAST_REWARDED_RESET_KEY, nativeResetCount);
            changed = true;
        }

        // Memory capacity keeps its own watermark, separate from the legacy-point one;
        // memoryCapacityAward works out the amount.
        if (nativeResetCount > Math.max(0, root.getInt(LAST_REWARDED_MEMORY_RESET_KEY))) {
            int lastMemoryRewarded = Math.max(0, root.getInt(LAST_REWARDED_MEMORY_RESET_KEY));
            int awardedMemory = memoryCapacityAward(lastMemoryRewarded, nativeResetCount);
            root.putInt(MEMORY_CAPACITY_KEY,
                    safeIntAdd(root.getInt(MEMORY_CAPACITY_KEY), awardedMemory));
            root.putInt(LAST_REWARDED_MEMORY_RESET_KEY, nativeResetCount);
            if (awardedMemory > 0) {
                player.sendSystemMessage(Component.translatable(
                                "message.tensura_all_the_adventure.memory.points_awarded",
                                nativeResetCount - lastMemoryRewarded, awardedMemory)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            changed = true;
        }
        // With the guarantee setting on, a player at or past the first ultimate reset always has
        // at least enough capacity for one ultimate; capacity below that cost is raised to it.
        if (GameplayConfig.GUARANTEE_ULTIMATE_CAPACITY.get()
                && nativeResetCount >= GuildServerConfig.firstUltimateReset()
                && root.getInt(MEMORY_CAPACITY_KEY) < GuildServerConfig.ultimateSkillCost()) {
            root.putInt(MEMORY_CAPACITY_KEY, GuildServerConfig.ultimateSkillCost());
            changed = true;
        }

        changed |= restoreMissingMemoryAbilities(player, root);
        // Reapplied on every refresh but not counted as a change, since the modifiers live on the
        // entity rather than in the root.
        applyLegacyAttributeBonuses(player, root);
        changed |= applyExternalEpGainBonus(player, root);
        if (changed) saveRoot(player, root);
        return changed;
    }

    /** Clears guild progress after a successful Tensura character reset. */
    public static boolean handleSuccessfulCharacterReset(ServerPlayer player) {
        // The refresh runs first so points and capacity for the new reset are paid. Then the rank
        // trial, the reincarnation objectives, the orb limits and the guild rank are cleared
        // unconditionally, even when the refresh already did part of this because it saw the
        // increase.
        refreshLegacyProgress(player);
        CompoundTag root = getOrCreateRoot(player);
        RankTrialState trial = rankTrialState(root);
        RankTrialManager.clearForReincarnation(player, trial);
        resetReincarnationObjectives(root);
        resetCondensedOrbCharacterLimits(root);
        resetGuildRankForReincarnation(player, root);
        saveRoot(player, root);
        return true;
    }

    /**
     * Contracts are cleared before the rank drops to RANKLESS so their encounters are despawned
     * while their entries still exist; the board is then rebuilt for the new rank.
     */
    private static void resetGuildRankForReincarnation(ServerPlayer player, CompoundTag root) {
        clearContractsForReincarnation(player, root);
        root.putString(RANK_KEY, AdventureRank.RANKLESS.name());
        root.putLong(XP_KEY, 0L);
        root.putBoolean(RANK_TRIAL_READY_NOTIFIED_KEY, false);
        root.remove(RANK_TRIAL_DATA_KEY);
        // Bumping the nonce forces a freshly generated board.
        root.putLong(BOARD_REROLL_NONCE_KEY, safeAdd(Math.max(0L, root.getLong(BOARD_REROLL_NONCE_KEY)), 1L));
        refreshContractBoard(player, root);
    }

    /**
     * Despawns the encounter of each occupied slot, then deletes all active contracts, the tracked
     * id, the acceptance cooldowns and the claimed board marks. No failure penalty is taken.
     */
    private static void clearContractsForReincarnation(ServerPlayer player, CompoundTag root) {
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        for (int i = 0; i < MAX_ACTIVE_CONTRACT_SLOTS; i++) {
            CompoundTag entry = active.getCompound(slotKey(i));
            if (!entry.getString(CONTRACT_ID_KEY).isBlank()) cleanupEncounter(player, entry);
        }
        root.remove(ACTIVE_CONTRACT_DATA_KEY);
        root.putInt(ACTIVE_CONTRACTS_KEY, 0);
        root.remove(TRACKED_CONTRACT_ID_KEY);
        root.remove(CONTRACT_COOLDOWNS_KEY);
        root.remove(BOARD_CLAIMED_KEY);
    }

    /**
     * Example: if POWER at the stored level gives a fraction of 0.15, outgoing damage is
     * multiplied by 1.15.
     */
    public static double legacyOutgoingDamageMultiplier(ServerPlayer player) {
        int level = legacyLevel(getOrCreateRoot(player), LegacyStat.POWER);
        return 1.0D + LegacyStat.POWER.percentageFractionAtLevel(level);
    }

    public static int legacyLevel(ServerPlayer player, LegacyStat stat) {
        return legacyLevel(getOrCreateRoot(player), stat);
    }

    public static int resetCount(ServerPlayer player) {
        return Math.max(0, getOrCreateRoot(player).getInt(RESET_COUNT_KEY));
    }

    public static AdventureRank adventurerRank(ServerPlayer player) {
        return rank(getOrCreateRoot(player));
    }

    public static int completedContractCount(ServerPlayer player) {
        return Math.max(0, getOrCreateRoot(player).getInt(COMPLETED_CONTRACTS_KEY));
    }

    /**
     * Counts contracts by the rank they were accepted at; a null rank or a rank never credited
     * gives 0.
     */
    public static int completedContractCount(ServerPlayer player, AdventureRank rank) {
        if (rank == null) return 0;
        CompoundTag byRank = getOrCreateRoot(player).getCompound(COMPLETED_CONTRACTS_BY_RANK_KEY);
        return Math.max(0, byRank.getInt(rank.name()));
    }

    /**
     * Only entries the profile marks as memorized are returned.
     */
    public static List<MemoryAbilitySnapshot> rememberedAbilities(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        return memoryProfile(player, root).abilities().stream()
                .filter(MemoryAbilitySnapshot::memorized)
                .toList();
    }

    public static ReincarnationProgress reincarnationProgress(ServerPlayer player) {
        return reincarnationProgress(player, getOrCreateRoot(player));
    }

    /** Developer helper: fulfils all objectives except the reincarnation trial itself. */
    public static ReincarnationProgress completeReincarnationForTesting(ServerPlayer player) {
        // Sets rank, boss kills and mastery contracts to exactly what the current reset requires
        // and sets the test flag that passes the race and awakening checks. Any won trial is
        // removed and the cooldown cleared, so the trial must still be won. The ready flag is set
        // to true, so no notice is sent, and the board refresh picks up the rank change.
        CompoundTag root = getOrCreateRoot(player);
        ReincarnationProgress progress = reincarnationProgress(player, root);
        root.putString(RANK_KEY, progress.requiredRank().name());
        root.putInt(REINCARNATION_BOSS_KILLS_KEY, progress.requiredBossKills());
        root.putInt(REINCARNATION_MASTERY_CONTRACTS_KEY, progress.requiredMasteryContracts());
        root.putBoolean(REINCARNATION_TEST_PREREQUISITES_KEY, true);
        root.remove(REINCARNATION_TRIAL_COMPLETED_RESET_KEY);
        root.putLong(REINCARNATION_TRIAL_COOLDOWN_KEY, 0L);
        root.putBoolean(REINCARNATION_READY_NOTIFIED_KEY, true);
        refreshContractBoard(player, root);
        saveRoot(player, root);
        return reincarnationProgress(player, root);
    }

    /** Developer helper: clears the retry cooldown, never an active trial session; returns the seconds left. */
    public static long clearReincarnationTrialCooldownForTesting(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        // Example: 21 ticks left gives (21 + 19) / 20 = 2 seconds, so part of a second counts as a
        // whole one; an expired cooldown gives 0.
        long remainingTicks = Math.max(0L,
                root.getLong(REINCARNATION_TRIAL_COOLDOWN_KEY) - gameTime(player));
        root.putLong(REINCARNATION_TRIAL_COOLDOWN_KEY, 0L);
        saveRoot(player, root);
        return (remainingTicks + 19L) / 20L;
    }

    public static boolean canPerformReincarnationReset(ServerPlayer player) {
        return reincarnationProgress(player).ready();
    }

    public static void notifyReincarnationBlocked(ServerPlayer player) {
        ReincarnationProgress progress = reincarnationProgress(player);
        player.sendSystemMessage(progress.tooltip());
    }

    /**
     * A kill counts only while the boss requirement is unmet, so extra kills do not raise the
     * stored count; false means nothing changed.
     */
    public static boolean recordReincarnationBossKill(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        ReincarnationProgress before = reincarnationProgress(player, root);
        if (before.bossesReady()) return false;
        root.putInt(REINCARNATION_BOSS_KILLS_KEY,
                safeIntAdd(root.getInt(REINCARNATION_BOSS_KILLS_KEY), 1));
        updateReincarnationReadyNotification(player, root);
        saveRoot(player, root);
        return true;
    }

    /** Sends the trial-ready notice once the prerequisites are met. */
    public static boolean updateReincarnationReadyNotification(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        boolean changed = updateReincarnationReadyNotification(player, root);
        if (changed) saveRoot(player, root);
        return changed;
    }

    private static boolean updateReincarnationReadyNotification(ServerPlayer player, CompoundTag root) {
        return updateReincarnationReadyNotification(player, root, reincarnationProgress(player, root));
    }

    /**
     * The notice goes out once per reset cycle. The flag stays set until
     * resetReincarnationObjectives clears it, and failReincarnationTrial sets it so a failed
     * attempt does not announce readiness again.
     */
    private static boolean updateReincarnationReadyNotification(ServerPlayer player, CompoundTag root,
            ReincarnationProgress progress) {
        if (progress.prerequisitesReady() && !progress.trialComplete() && !progress.trialActive()
                && !root.getBoolean(REINCARNATION_READY_NOTIFIED_KEY)) {
            root.putBoolean(REINCARNATION_READY_NOTIFIED_KEY, true);
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.reincarnation.trial_ready",
                            progress.nextResetNumber())
                    .withStyle(ChatFormatting.GOLD));
            return true;
        }
        return false;
    }

    public static ReincarnationTrialState reincarnationTrialState(ServerPlayer player) {
        return reincarnationTrialState(getOrCreateRoot(player));
    }

    public static boolean beginReincarnationTrial(ServerPlayer player,
            ReincarnationTrialState state) {
        // A trial session is stored only if the prerequisites are met, the trial is neither won
        // nor running, the retry cooldown has passed, and the given state is active and belongs to
        // the current reset count; otherwise nothing is written.
        CompoundTag root = getOrCreateRoot(player);
        ReincarnationProgress progress = reincarnationProgress(player, root);
        if (!progress.prerequisitesReady() || progress.trialComplete() || progress.trialActive()
                || progress.trialCooldownEndsAt() > gameTime(player)
                || state == null || !state.active()
                || state.resetCount() != progress.resetCount()) {
            return false;
        }
        writeReincarnationTrialState(root, state);
        saveRoot(player, root);
        return true;
    }

    /** Updates the stored health ceilings of an active trial. */
    public static void updateReincarnationTrialCeilings(ServerPlayer player, float healthCeiling,
            double spiritualHealthCeiling) {
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag trial = root.getCompound(REINCARNATION_TRIAL_DATA_KEY);
        // No active trial means no write, so a late update cannot leave a half-filled trial tag
        // behind. Negative ceilings are stored as 0.
        if (!trial.getBoolean(REINCARNATION_TRIAL_ACTIVE_KEY)) return;

        trial.putFloat(REINCARNATION_TRIAL_HEALTH_CEILING_KEY,
                Math.max(0.0F, healthCeiling));
        trial.putDouble(REINCARNATION_TRIAL_SHP_CEILING_KEY,
                Math.max(0.0D, spiritualHealthCeiling));
        root.put(REINCARNATION_TRIAL_DATA_KEY, trial);
        saveRoot(player, root);
    }

    public static boolean completeReincarnationTrial(ServerPlayer player) {
        // Ends the session and records the reset count it was won at. reincarnationProgress
        // accepts the win only while that count is current, so it unlocks just the next reset. A
        // session started under a different count is rejected.
        CompoundTag root = getOrCreateRoot(player);
        ReincarnationTrialState state = reincarnationTrialState(root);
        if (!state.active() || state.resetCount() != Math.max(0, root.getInt(RESET_COUNT_KEY))) {
            return false;
        }
        root.remove(REINCARNATION_TRIAL_DATA_KEY);
        root.putInt(REINCARNATION_TRIAL_COMPLETED_RESET_KEY, state.resetCount());
        root.putLong(REINCARNATION_TRIAL_COOLDOWN_KEY, 0L);
        saveRoot(player, root);
        return true;
    }

    public static boolean failReincarnationTrial(ServerPlayer player) {
        // Ends the session and starts the retry cooldown of TRIAL_RETRY seconds at 20 ticks each;
        // 300 seconds sets it to now plus 6,000 ticks.
        CompoundTag root = getOrCreateRoot(player);
        if (!reincarnationTrialState(root).active()) return false;
        root.remove(REINCARNATION_TRIAL_DATA_KEY);
        root.putLong(REINCARNATION_TRIAL_COOLDOWN_KEY,
                safeAdd(gameTime(player), GameplayConfig.TRIAL_RETRY.get() * 20L));
        root.putBoolean(REINCARNATION_READY_NOTIFIED_KEY, true);
        saveRoot(player, root);
        return true;
    }

    public static void clearReincarnationTrialSession(ServerPlayer player) {
        // Drops the session without recording a win or starting a cooldown.
        CompoundTag root = getOrCreateRoot(player);
        root.remove(REINCARNATION_TRIAL_DATA_KEY);
        saveRoot(player, root);
    }

    /**
     * Moves a visible board card into the first free active slot. It refuses while the rank trial
     * is ready or running, when the id is not on the visible board or not in the catalog, when it
     * is already active, when the rank limit or all six slots are used, or when a second guild
     * threat or expedition would run. The terms are copied from the board card, so later changes
     * leave the accepted contract as it was.
     */
    public static boolean acceptContract(ServerPlayer player, String contractId) {
        CompoundTag root = getOrCreateRoot(player);
        AdventureRank rank = rank(root);
        // Once XP reaches the threshold the board stays locked until the rank trial is over,
        // whether or not it has started.
        if (isRankTrialReady(root, rank)) {
            RankTrialState trial = rankTrialState(root);
            player.sendSystemMessage(Component.translatable(trial.active()
                    ? "message.tensura_all_the_adventure.rank_trial.board_locked_active"
                    : "message.tensura_all_the_adventure.rank_trial.board_locked")
                    .withStyle(ChatFormatting.GOLD));
            return false;
        }
        // boardContracts refreshes the board first, so a card that was replaced or claimed since
        // the client last saw it is rejected here.
        ContractSnapshot offered = boardContracts(player, root).stream()
                .filter(contract -> contract.id().equals(contractId))
                .findFirst()
                .orElse(null);
        if (offered == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.no_longer_available"));
            return false;
        }
        ContractDefinition definition = ContractCatalog.find(contractId).orElse(null);
        if (definition == null) return false;

        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        int firstFreeSlot = -1;
        int activeCount = 0;
        boolean guildThreatAlreadyActive = false;
        boolean expeditionAlreadyActive = false;
        // One pass finds the first free slot, counts occupied slots, notes whether a threat or
        // expedition is running, and returns early on a duplicate.
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            CompoundTag entry = active.getCompound(slotKey(slot));
            String existingId = entry.getString(CONTRACT_ID_KEY);
            if (existingId.isBlank()) {
                if (firstFreeSlot < 0) firstFreeSlot = slot;
                continue;
            }
            activeCount++;
            guildThreatAlreadyActive |= ContractCatalog.find(existingId)
                    .map(ContractDefinition::guildThreat)
                    .orElse(false);
            expeditionAlreadyActive |= ContractCatalog.find(existingId)
                    .map(ContractDefinition::fieldExpedition)
                    .orElse(false);
            if (existingId.equals(contractId)) {
                player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.contract.already_active"));
                return false;
            }
        }
        // Example: a rank limit of 3 with three occupied slots counts as full even though three of
        // the six slots are free.
        if (activeCount >= rank.activeContractLimit() || firstFreeSlot < 0) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.full"));
            return false;
        }
        if (definition.guildThreat() && guildThreatAlreadyActive) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.threat_already_active"));
            return false;
        }
        if (definition.fieldExpedition() && expeditionAlreadyActive) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.expedition_already_active"));
            return false;
        }

        long gameTime = gameTime(player);
        CompoundTag entry = new CompoundTag();
        entry.putString(CONTRACT_ID_KEY, contractId);
        entry.putString(CONTRACT_RARITY_KEY, offered.rarity().serializedName());
        entry.putInt(CONTRACT_REQUIRED_KEY, offered.requiredKills());
        entry.putLong(CONTRACT_XP_REWARD_KEY, offered.adventureXpReward());
        entry.putLong(CONTRACT_EP_REWARD_KEY, offered.epReward());
        entry.putInt(CONTRACT_COIN_REWARD_KEY, offered.bronzeCoinReward());
        entry.putString(CONTRACT_ACCEPTED_RANK_KEY, rank.name());
        // A delivery contract starts with progress equal to the matching items already held,
        // capped at the requirement.
        entry.putInt(CONTRACT_PROGRESS_KEY, definition.isDelivery()
                ? deliveryProgress(player, definition, offered.requiredKills()) : 0);
        // DURATION_SECONDS is converted at 20 ticks per second; 1,200 seconds would expire 24,000
        // ticks from now.
        entry.putLong(CONTRACT_EXPIRES_AT_KEY,
                safeAdd(gameTime, GameplayConfig.DURATION_SECONDS.get() * 20L));
        active.put(slotKey(firstFreeSlot), entry);
        root.put(ACTIVE_CONTRACT_DATA_KEY, active);
        root.putInt(ACTIVE_CONTRACTS_KEY, activeCount + 1);
        // Delivery contracts are never tracked automatically.
        if (!definition.isDelivery() && root.getString(TRACKED_CONTRACT_ID_KEY).isBlank()
                && !root.getBoolean(TRACKING_PAUSED_KEY)) {
            // Tracking starts here only when nothing is tracked and the player has not paused
            // tracking with toggleTrackedContract.
            root.putString(TRACKED_CONTRACT_ID_KEY, contractId);
        }

        // The cooldown keeps this id out of board generation and refills until it passes;
        // removeExpiredCooldowns deletes the entry afterwards.
        CompoundTag cooldowns = root.getCompound(CONTRACT_COOLDOWNS_KEY);
        cooldowns.putLong(contractId, safeAdd(gameTime,
                GameplayConfig.ACCEPT_SECONDS.get() * 20L));
        root.put(CONTRACT_COOLDOWNS_KEY, cooldowns);

        // The accepted card is removed from the board, and the vacancy timer starts when this is the
        // first open slot.
        CompoundTag claimed = root.getCompound(BOARD_CLAIMED_KEY);
        // Read before the new mark is added, so true means this is the only claimed card.
        boolean firstVacancy = claimed.getAllKeys().isEmpty();
        claimed.putBoolean(contractId, true);
        root.put(BOARD_CLAIMED_KEY, claimed);
        // On the rankless board with instant refill enabled, the freed slot is refilled now and
        // the replenish timer restarts from the current tick.
        if (rank == AdventureRank.RANKLESS && GameplayConfig.RANKLESS_INSTANT_REFILL.get()) {
            // Rankless boards refill the taken slot immediately.
            replenishOneBoardSlot(player, root, claimed);
            root.putLong(BOARD_NEXT_REPLENISH_AT_KEY,
                    safeAdd(gameTime, GameplayConfig.REPLENISH_SECONDS.get() * 20L));
        } else if (firstVacancy) {
            root.putLong(BOARD_NEXT_REPLENISH_AT_KEY,
                    safeAdd(gameTime, GameplayConfig.REPLENISH_SECONDS.get() * 20L));
        }
        saveRoot(player, root);

        // The first matching type in this order picks the message, so a contract flagged as more
        // than one type gets the earlier one.
        player.sendSystemMessage(Component.translatable(
                definition.isDelivery()
                        ? "message.tensura_all_the_adventure.contract.supply_accepted"
                        : definition.isSurvey()
                        ? "message.tensura_all_the_adventure.contract.survey_accepted"
                        : definition.isGathering()
                        ? "message.tensura_all_the_adventure.contract.gathering_accepted"
                        : definition.fieldExpedition()
                        ? "message.tensura_all_the_adventure.contract.expedition_accepted"
                        : definition.guildThreat()
                        ? "message.tensura_all_the_adventure.contract.threat_accepted"
                        : "message.tensura_all_the_adventure.contract.accepted",
                contractObjectiveName(definition)));
        player.playNotifySound(ModSounds.QUEST_ACCEPT.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
        return true;
    }

    /**
     * Starts the promotion trial for the next rank. It is refused when a trial already runs, at SS
     * or below the XP threshold, while a guild-threat or expedition contract or a mirror trial is
     * active, or when PromotionTrialArena cannot start.
     */
    public static boolean startRankTrial(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        AdventureRank rank = rank(root);
        RankTrialState existing = rankTrialState(root);
        if (existing.active()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.already_active"));
            return false;
        }
        if (!isRankTrialReady(root, rank)) {
            player.sendSystemMessage(Component.translatable(rank == AdventureRank.SS
                    ? "message.tensura_all_the_adventure.rank_trial.max_rank"
                    : "message.tensura_all_the_adventure.rank_trial.not_ready"));
            return false;
        }
        boolean encounterActive = activeContracts(root).stream()
                .anyMatch(contract -> contract.guildThreat() || contract.fieldExpedition());
        if (encounterActive || reincarnationTrialState(player).active()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.encounter_active"));
            return false;
        }
        if (!PromotionTrialArena.canStart(player)) return false;

        CompoundTag trial = new CompoundTag();
        trial.putBoolean(RANK_TRIAL_ACTIVE_KEY, true);
        trial.putString(RANK_TRIAL_RANK_KEY, rank.name());
        // Wave 0 is the preparation phase; bindRankTrialWave accepts only wave 1 next, and
        // next_wave_at marks when preparation ends.
        trial.putInt(RANK_TRIAL_WAVE_KEY, 0);
        trial.putLong(RANK_TRIAL_NEXT_WAVE_AT_KEY,
                safeAdd(gameTime(player), GameplayConfig.PROMOTION_PREPARATION.get() * 20L));
        trial.putDouble("arena_radius", GameplayConfig.PROMOTION_RADIUS.get());
        trial.putLong("arena_started_at", gameTime(player));
        // The arena seals at the same tick preparation ends; rankTrialState never reads a sealed
        // time earlier than the start.
        trial.putLong("arena_sealed_at", trial.getLong(RANK_TRIAL_NEXT_WAVE_AT_KEY));
        // The dimension and the origin block are stored with the trial; a blank dimension makes
        // rankTrialState report the trial as inactive.
        trial.putString(RANK_TRIAL_DIMENSION_KEY,
                player.level().dimension().location().toString());
        trial.putInt(RANK_TRIAL_ORIGIN_X_KEY, player.blockPosition().getX());
        trial.putInt(RANK_TRIAL_ORIGIN_Y_KEY, player.blockPosition().getY());
        trial.putInt(RANK_TRIAL_ORIGIN_Z_KEY, player.blockPosition().getZ());
        // Starts with no tracked mobs, which is the state bindRankTrialWave requires before it
        // binds wave 1.
        trial.put(RANK_TRIAL_ENTITY_UUIDS_KEY, new ListTag());
        root.put(RANK_TRIAL_DATA_KEY, trial);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.rank_trial.started",
                rank.displayName(), rank.next().displayName(), RankTrialState.TOTAL_WAVES));
        return true;
    }

    public static RankTrialState rankTrialState(ServerPlayer player) {
        return rankTrialState(getOrCreateRoot(player));
    }

    public static boolean updateRankTrialReadyNotification(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        boolean changed = updateRankTrialReadyNotification(player, root);
        if (changed) saveRoot(player, root);
        return changed;
    }

    public static boolean bindRankTrialWave(ServerPlayer player, int wave, List<UUID> entityUuids) {
        // Only the wave after the stored one is accepted, and only once the previous wave has no
        // mobs left, so no wave is bound twice or skipped. Example: stored wave 2 with an empty
        // list accepts only wave 3. The list must hold 1 to MAX_TRIAL_ENTITIES uuids, and a trial
        // whose challenged rank no longer matches is refused.
        if (wave < 1 || wave > RankTrialState.TOTAL_WAVES
                || entityUuids.isEmpty()
                || entityUuids.size() > RankTrialState.MAX_TRIAL_ENTITIES) return false;
        CompoundTag root = getOrCreateRoot(player);
        RankTrialState state = rankTrialState(root);
        boolean advancing = state.entityUuids().isEmpty() && state.wave() + 1 == wave;
        if (!state.active() || state.challengedRank() != rank(root) || !advancing) {
            return false;
        }
        CompoundTag trial = root.getCompound(RANK_TRIAL_DATA_KEY);
        trial.putInt(RANK_TRIAL_WAVE_KEY, wave);
        // Zero clears the wave timer while mobs are alive; recordRankTrialMobDeath sets it again
        // once the wave is cleared.
        trial.putLong(RANK_TRIAL_NEXT_WAVE_AT_KEY, 0L);
        trial.put(RANK_TRIAL_ENTITY_UUIDS_KEY, uuidList(entityUuids));
        root.put(RANK_TRIAL_DATA_KEY, trial);
        saveRoot(player, root);
        return true;
    }

    public static boolean recordRankTrialMobDeath(ServerPlayer player, UUID entityUuid) {
        // Deaths of mobs the trial does not track are ignored. Each tracked death removes one
        // uuid: the last death of the final wave promotes the player, and the last death of an
        // earlier wave starts the intermission timer.
        CompoundTag root = getOrCreateRoot(player);
        RankTrialState state = rankTrialState(root);
        if (!state.active() || !state.entityUuids().contains(entityUuid.toString())) return false;
        CompoundTag trial = root.getCompound(RANK_TRIAL_DATA_KEY);
        List<String> remaining = new ArrayList<>(state.entityUuids());
        remaining.remove(entityUuid.toString());
        if (!remaining.isEmpty()) {
            trial.put(RANK_TRIAL_ENTITY_UUIDS_KEY, serializedUuidList(remaining));
            root.put(RANK_TRIAL_DATA_KEY, trial);
            saveRoot(player, root);
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.rank_trial.progress",
                    state.wave(), RankTrialState.TOTAL_WAVES, remaining.size()));
            return true;
        }
        if (state.wave() >= RankTrialState.TOTAL_WAVES) {
            completeRankTrial(player, root, state);
            return true;
        }
        trial.put(RANK_TRIAL_ENTITY_UUIDS_KEY, new ListTag());
        trial.putLong(RANK_TRIAL_NEXT_WAVE_AT_KEY,
                safeAdd(gameTime(player), GameplayConfig.PROMOTION_INTERMISSION.get() * 20L));
        root.put(RANK_TRIAL_DATA_KEY, trial);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.rank_trial.wave_cleared",
                state.wave(), RankTrialState.TOTAL_WAVES));
        return true;
    }

    public static boolean failRankTrial(ServerPlayer player, Component reason) {
        CompoundTag root = getOrCreateRoot(player);
        if (!rankTrialState(root).active()) return false;
        long currentXp = Math.max(0L, root.getLong(XP_KEY));
        // The penalty is a fifth of current XP, rounded, at least 1 and never more than the XP
        // held. Example: 1,000 XP loses 200, 3 XP loses 1, and 0 XP loses nothing.
        long penalty = Math.min(currentXp, Math.max(1L, Math.round(currentXp * 0.20D)));
        root.putLong(XP_KEY, currentXp - penalty);
        // XP is now below the threshold, so clearing the flag lets the ready notice fire again
        // once it is regained.
        root.putBoolean(RANK_TRIAL_READY_NOTIFIED_KEY, false);
        root.remove(RANK_TRIAL_DATA_KEY);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.rank_trial.failed", reason, penalty));
        return true;
    }

    public static boolean bindGuildThreat(ServerPlayer player, String contractId, UUID entityUuid) {
        // Binds the spawned threat to the first slot holding this guild-threat contract with no
        // entity yet, so each contract is bound once; false when no such slot exists.
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        for (int i = 0; i < MAX_ACTIVE_CONTRACT_SLOTS; i++) {
            String key = slotKey(i);
            CompoundTag entry = active.getCompound(key);
            if (!contractId.equals(entry.getString(CONTRACT_ID_KEY))
                    || !entry.getString(ENCOUNTER_ENTITY_UUID_KEY).isBlank()
                    || !ContractCatalog.find(contractId)
                    .map(ContractDefinition::guildThreat).orElse(false)) continue;
            entry.putString(ENCOUNTER_ENTITY_UUID_KEY, entityUuid.toString());
            active.put(key, entry);
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            saveRoot(player, root);
            return true;
        }
        return false;
    }

    public static boolean bindExpeditionDestination(ServerPlayer player, String contractId,
                                                    int targetX, int targetY, int targetZ) {
        // The destination is bound once per contract; a slot already marked ready is skipped, so a
        // second call returns false.
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        for (int i = 0; i < MAX_ACTIVE_CONTRACT_SLOTS; i++) {
            String key = slotKey(i);
            CompoundTag entry = active.getCompound(key);
            if (!contractId.equals(entry.getString(CONTRACT_ID_KEY))
                    || entry.getBoolean(EXPEDITION_DESTINATION_READY_KEY)
                    || !ContractCatalog.find(contractId)
                    .map(ContractDefinition::fieldExpedition).orElse(false)) continue;
            entry.putBoolean(EXPEDITION_DESTINATION_READY_KEY, true);
            entry.putInt(EXPEDITION_TARGET_X_KEY, targetX);
            entry.putInt(EXPEDITION_TARGET_Y_KEY, targetY);
            entry.putInt(EXPEDITION_TARGET_Z_KEY, targetZ);
            active.put(key, entry);
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            saveRoot(player, root);
            return true;
        }
        return false;
    }

    public static boolean bindExpeditionEntities(ServerPlayer player, String contractId,
                                                 List<UUID> entityUuids) {
        // The destination must already be bound. The stored list is replaced, not merged, and must
        // hold 1 to MAX_EXPEDITION_ENTITIES uuids.
        if (entityUuids.isEmpty() || entityUuids.size() > ContractSnapshot.MAX_EXPEDITION_ENTITIES) return false;
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        for (int i = 0; i < MAX_ACTIVE_CONTRACT_SLOTS; i++) {
            String key = slotKey(i);
            CompoundTag entry = active.getCompound(key);
            if (!contractId.equals(entry.getString(CONTRACT_ID_KEY))
                    || !entry.getBoolean(EXPEDITION_DESTINATION_READY_KEY)
                    || !ContractCatalog.find(contractId)
                    .map(ContractDefinition::fieldExpedition).orElse(false)) continue;
            ListTag storedUuids = new ListTag();
            entityUuids.stream().map(UUID::toString).map(StringTag::valueOf).forEach(storedUuids::add);
            entry.put(EXPEDITION_ENTITY_UUIDS_KEY, storedUuids);
            active.put(key, entry);
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            saveRoot(player, root);
            return true;
        }
        return false;
    }

    public static boolean toggleTrackedContract(ServerPlayer player, String contractId) {
        // Delivery contracts cannot be tracked; any other active contract can be tracked or
        // untracked.
        CompoundTag root = getOrCreateRoot(player);
        ContractSnapshot contract = activeContracts(root).stream()
                .filter(entry -> entry.id().equals(contractId))
                .findFirst()
                .orElse(null);
        if (contract == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.tracking_unavailable"));
            return false;
        }
        if (contract.isDelivery()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.supply_not_trackable"));
            return false;
        }
        // Untracking the tracked contract also pauses tracking, which keeps acceptContract and
        // normalizeTrackedContract from picking another; tracking any contract unpauses it.
        if (contractId.equals(root.getString(TRACKED_CONTRACT_ID_KEY))) {
            root.remove(TRACKED_CONTRACT_ID_KEY);
            root.putBoolean(TRACKING_PAUSED_KEY, true);
            saveRoot(player, root);
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.tracking_stopped"));
            return true;
        }
        root.putString(TRACKED_CONTRACT_ID_KEY, contractId);
        root.putBoolean(TRACKING_PAUSED_KEY, false);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.contract.tracking_started",
                contractObjectiveName(ContractCatalog.find(contract.id()).orElseThrow())));
        return true;
    }

    public static boolean cancelEncounterDeployment(ServerPlayer player, String contractId) {
        // Drops the contract and its encounter without the XP penalty that abandonContract takes.
        // The key set is copied because the loop removes from the compound, and it stops at the
        // first match.
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        for (String key : new HashSet<>(active.getAllKeys())) {
            CompoundTag entry = active.getCompound(key);
            if (!contractId.equals(entry.getString(CONTRACT_ID_KEY))) continue;
            cleanupEncounter(player, entry);
            active.remove(key);
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
            saveRoot(player, root);
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.encounter.deployment_cancelled"));
            return true;
        }
        return false;
    }

    public static boolean cancelRankTrialDeployment(ServerPlayer player) {
        // Ends the rank trial without the XP penalty of failRankTrial and always reports success.
        CompoundTag root = getOrCreateRoot(player);
        root.remove(RANK_TRIAL_DATA_KEY);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.rank_trial.arena_unavailable"));
        return true;
    }

    public static boolean abandonContract(ServerPlayer player, String contractId) {
        // Despawns the encounter, frees the slot and deducts the rank's abandonment cost, capped
        // at the XP held; false when the contract is not active.
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            CompoundTag entry = active.getCompound(key);
            if (!contractId.equals(entry.getString(CONTRACT_ID_KEY))) continue;
            cleanupEncounter(player, entry);
            active.remove(key);
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
            long penalty = applyFailurePenalty(root);
            saveRoot(player, root);
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.abandoned", penalty));
            player.playNotifySound(ModSounds.QUEST_CANCEL.get(),
                    SoundSource.PLAYERS, 0.85F, 1.0F);
            return true;
        }
        return false;
    }

    public static boolean submitDeliveryContract(ServerPlayer player, String contractId) {
        // Hands in the required items for an active delivery contract. An expired one fails with
        // the XP penalty. With too few items the stored progress is updated and the hand-in
        // refused. Creative-mode players complete it without losing items.
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            CompoundTag entry = active.getCompound(key);
            if (!contractId.equals(entry.getString(CONTRACT_ID_KEY))) continue;

            ContractDefinition definition = ContractCatalog.find(contractId).orElse(null);
            if (definition == null || !definition.isDelivery()) return false;
            if (entry.getLong(CONTRACT_EXPIRES_AT_KEY) <= gameTime(player)) {
                active.remove(key);
                root.put(ACTIVE_CONTRACT_DATA_KEY, active);
                root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
                long penalty = applyFailurePenalty(root);
                notifyFailure(player, definition, penalty);
                saveRoot(player, root);
                return false;
            }

            List<Item> acceptedItems = deliveryItems(definition);
            if (acceptedItems.isEmpty()) {
                player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.contract.supply_unavailable"));
                return false;
            }
            Item primaryItem = registeredItem(definition.deliveryItemId());
            // The message falls back to the first accepted item when the main delivery item is not
            // registered.
            if (primaryItem == Items.AIR) primaryItem = acceptedItems.get(0);
            int required = activeRequirement(entry, definition);
            int inventoryCount = countInventoryItems(player, acceptedItems);
            // Example: 16 required with 10 matching items held stores progress 10 and refuses; 20
            // held stores 16 and goes on.
            int progress = Math.min(required, inventoryCount);
            entry.putInt(CONTRACT_PROGRESS_KEY, progress);
            active.put(key, entry);
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            if (inventoryCount < required) {
                saveRoot(player, root);
                player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.contract.supply_not_ready",
                        Component.translatable(primaryItem.getDescriptionId()), progress, required));
                return false;
            }
            if (!player.getAbilities().instabuild
                    && !consumeInventoryItems(player, acceptedItems, required)) {
                return false;
            }
            active.remove(key);
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
            completeContract(player, root, definition, entry);
            saveRoot(player, root);
            return true;
        }
        return false;
    }

    public static boolean rerollBoard(ServerPlayer player) {
        // Costs the rank's configured levels, waived in creative mode. Raising the nonce makes
        // refreshContractBoard rebuild every card, and that rebuild also clears the claimed marks.
        CompoundTag root = getOrCreateRoot(player);
        AdventureRank rank = rank(root);
        if (isRankTrialReady(root, rank)) {
            RankTrialState trial = rankTrialState(root);
            player.sendSystemMessage(Component.translatable(trial.active()
                    ? "message.tensura_all_the_adventure.rank_trial.board_locked_active"
                    : "message.tensura_all_the_adventure.rank_trial.board_locked")
                    .withStyle(ChatFormatting.GOLD));
            return false;
        }
        int cost = boardRerollLevelCost(rank);
        if (!player.getAbilities().instabuild && player.experienceLevel < cost) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.board.not_enough_levels", cost));
            return false;
        }
        if (!player.getAbilities().instabuild) {
            player.giveExperienceLevels(-cost);
        }
        root.putLong(BOARD_REROLL_NONCE_KEY,
                Math.max(0L, root.getLong(BOARD_REROLL_NONCE_KEY)) + 1L);
        refreshContractBoard(player, root);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.board.refreshed", cost));
        return true;
    }

    public static boolean purchaseMarketOffer(ServerPlayer player, long expectedMarketCycle,
                                              int offerIndex) {
        CompoundTag root = getOrCreateRoot(player);
        long currentMarketCycle = Math.max(0L, root.getLong(MARKET_CYCLE_KEY));
        if (expectedMarketCycle != currentMarketCycle) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.market.expired"));
            return false;
        }

        List<MarketOfferSnapshot> generatedOffers = MarketOfferGenerator.generate(rank(root),
                root.getLong(MARKET_SEED_KEY), currentMarketCycle);
        if (offerIndex < 0 || offerIndex >= generatedOffers.size()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.market.unavailable"));
            return false;
        }

        MarketOfferSnapshot offer = generatedOffers.get(offerIndex);
        if (isCondensedOrbOffer(offer) && condensedOrbPurchasesRemaining(root) <= 0) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.market.condensed_orb_limit",
                    CONDENSED_ORB_CHARACTER_PURCHASE_LIMIT));
            // Saved because condensedOrbPurchasesRemaining may have zeroed or clamped the counter.
            saveRoot(player, root);
            return false;
        }

        String purchaseKey = marketOfferKey(offer);
        CompoundTag purchasedOffers = root.getCompound(MARKET_PURCHASED_OFFERS_KEY);
        int previousPurchases = Math.max(0, purchasedOffers.getInt(purchaseKey));
        // The per-offer limit is counted in the purchase ledger, which is emptied whenever the
        // cycle changes.
        if (previousPurchases >= offer.purchaseLimit()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.market.sold"));
            return false;
        }

        ResourceLocation itemId = ResourceLocation.tryParse(offer.itemId());
        Item purchasedItem = itemId == null
                ? null
                : BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        if (purchasedItem == null || purchasedItem == Items.AIR
                || !offer.currency().isRegistered()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.market.unavailable"));
            return false;
        }

        long requiredValue = offer.bronzePrice();
        // Only coins of the offer's currency or a higher one count toward the price.
        long eligibleValue = eligibleMarketCoinValue(player, offer.currency());
        if (!player.getAbilities().instabuild && eligibleValue < requiredValue) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.market.not_enough_coins",
                    MarketCurrency.formatBronzeValue(requiredValue),
                    MarketCurrency.formatBronzeValue(eligibleValue),
                    offer.currency().displayName()));
            return false;
        }

        long returnedChange = 0L;
        if (!player.getAbilities().instabuild) {
            // The payment is planned before anything is taken; null means the coins cannot cover
            // the price.
            CoinPayment payment = createCoinPayment(player, offer.currency(), requiredValue);
            if (payment == null || !consumeCoinPayment(player, payment)) {
                player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.market.unavailable"));
                return false;
            }
            // Anything paid above the price by the extra coin comes back as change in lower
            // currencies.
            returnedChange = payment.paidValue() - requiredValue;
            if (returnedChange > 0L) {
                grantCoinChange(player, returnedChange, payment.highestCurrencyOrdinal());
            }
        }
        grantItem(player, purchasedItem, offer.quantity());
        if (isCondensedOrbOffer(offer)) {
            // The orb counter rises by one and never passes the per-reset limit.
            root.putInt(CONDENSED_ORB_PURCHASES_KEY,
                    Math.min(CONDENSED_ORB_CHARACTER_PURCHASE_LIMIT,
                            Math.max(0, root.getInt(CONDENSED_ORB_PURCHASES_KEY)) + 1));
        }
        purchasedOffers.putInt(purchaseKey, previousPurchases + 1);
        root.put(MARKET_PURCHASED_OFFERS_KEY, purchasedOffers);
        saveRoot(player, root);

        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.market.purchased",
                offer.quantity(), Component.translatable(purchasedItem.getDescriptionId()),
                MarketCurrency.formatBronzeValue(requiredValue)));
        if (returnedChange > 0L) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.market.change", coinBreakdown(returnedChange)));
        }
        player.playNotifySound(ModSounds.SHOP_PURCHASE.get(), SoundSource.PLAYERS, 0.85F, 1.0F);
        return true;
    }

    public static boolean recordKill(ServerPlayer player, LivingEntity victim) {
        // Advances kill contracts whose target matches the victim. Delivery, survey and gathering
        // contracts are skipped. An expired kill contract found here fails with its penalty and
        // its encounter is cleaned up.
        ResourceLocation victimId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        long gameTime = gameTime(player);
        boolean changed = false;

        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            CompoundTag entry = active.getCompound(key);
            String contractId = entry.getString(CONTRACT_ID_KEY);
            ContractDefinition definition = ContractCatalog.find(contractId).orElse(null);
            if (definition == null || definition.isDelivery() || definition.isSurvey()
                    || definition.isGathering()) continue;

            if (entry.getLong(CONTRACT_EXPIRES_AT_KEY) <= gameTime) {
                cleanupEncounter(player, entry);
                active.remove(key);
                long penalty = applyFailurePenalty(root);
                notifyFailure(player, definition, penalty);
                changed = true;
                continue;
            }
            // Besides the target id, the victim must fit the contract type both ways: an ordinary
            // contract ignores guild-threat and expedition mobs, and a threat or expedition
            // contract counts only the entity bound to this player's encounter.
            if (!definition.matchesTarget(victimId.toString())
                    || definition.guildThreat() != GuildThreatManager.isGuildThreat(victim)
                    || definition.fieldExpedition() != GuildExpeditionManager.isExpeditionMob(victim)
                    || (definition.guildThreat() && !GuildThreatManager.matchesEncounter(
                    victim, player.getUUID(), definition.id(),
                    entry.getString(ENCOUNTER_ENTITY_UUID_KEY)))
                    || (definition.fieldExpedition() && !GuildExpeditionManager.matchesEncounter(
                    victim, player.getUUID(), definition.id()))) {
                continue;
            }

            int required = activeRequirement(entry, definition);
            // Progress rises by one and stops at the requirement.
            int progress = Math.min(required, entry.getInt(CONTRACT_PROGRESS_KEY) + 1);
            if (definition.fieldExpedition()) {
                // The killed expedition mob leaves the bound list, so hasBoundEncounter and
                // cleanupEncounter stop referring to it.
                removeExpeditionEntityUuid(entry, victim.getUUID());
            }
            changed = true;
            if (progress >= required) {
                // The slot is emptied before completeContract runs, so the contract is already
                // gone from the active list when rewards are given.
                active.remove(key);
                completeContract(player, root, definition, entry);
            } else {
                entry.putInt(CONTRACT_PROGRESS_KEY, progress);
                active.put(key, entry);
                player.sendSystemMessage(Component.translatable(
                        definition.fieldExpedition()
                                ? "message.tensura_all_the_adventure.contract.expedition_progress"
                                : "message.tensura_all_the_adventure.contract.progress",
                        contractObjectiveName(definition),
                        progress, required));
            }
        }

        if (changed) {
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            // The count is recomputed from the slots, so it stays correct after several removals
            // in one pass.
            root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
            saveRoot(player, root);
        }
        return changed;
    }

    public static boolean recordBlockBreak(ServerPlayer player, String brokenBlockId) {
        // Advances gathering contracts by one per matching block, counted only in the contract's
        // recommended dimension; an expired gathering contract fails here with its penalty.
        CompoundTag root = getOrCreateRoot(player);
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        long gameTime = gameTime(player);
        String dimensionId = player.level().dimension().location().toString();
        boolean changed = false;
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            CompoundTag entry = active.getCompound(key);
            String contractId = entry.getString(CONTRACT_ID_KEY);
            ContractDefinition definition = ContractCatalog.find(contractId).orElse(null);
            if (definition == null || !definition.isGathering()) continue;
            if (entry.getLong(CONTRACT_EXPIRES_AT_KEY) <= gameTime) {
                active.remove(key);
                long penalty = applyFailurePenalty(root);
                notifyFailure(player, definition, penalty);
                changed = true;
                continue;
            }
            if (!dimensionId.equals(definition.recommendedDimensionId())
                    || !definition.matchesBlock(brokenBlockId)) continue;
            int required = activeRequirement(entry, definition);
            int progress = Math.min(required, entry.getInt(CONTRACT_PROGRESS_KEY) + 1);
            changed = true;
            if (progress >= required) {
                active.remove(key);
                completeContract(player, root, definition, entry);
            } else {
                entry.putInt(CONTRACT_PROGRESS_KEY, progress);
                active.put(key, entry);
                player.sendSystemMessage(Component.translatable(
                        "message.tensura_all_the_adventure.contract.gathering_progress",
                        contractObjectiveName(definition), progress, required));
            }
        }
        if (changed) {
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
            saveRoot(player, root);
        }
        return changed;
    }

    /**
     * Returns true when the client view should be resent. The two cycles are compared with the
     * ones this check saw last time (or, the first time, copied as values before getOrCreateRoot
     * runs), because every getOrCreateRoot call, including the per-tick ones, can advance the
     * market cycle and the contract cycle. A player with no stored root reads as version 0 here,
     * so the call that first creates the root reports no change.
     */
    public static boolean refreshMarketIfNeeded(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // Read straight from persistent data, so no defaults or migrations run before the old
        // cycles are taken.
        CompoundTag previousRoot = persistent.getCompound(ROOT_KEY);
        long[] lastSeen = REFRESH_CYCLE_CACHE.get(player.getUUID());
        long previousMarketCycle = lastSeen != null ? lastSeen[0] : previousRoot.getLong(MARKET_CYCLE_KEY);
        long previousContractCycle = lastSeen != null ? lastSeen[1] : previousRoot.getLong(CONTRACT_CYCLE_KEY);

        CompoundTag root = getOrCreateRoot(player);
        // The cache takes the cycles as they stand after this call's getOrCreateRoot, so the next
        // check compares against them.
        REFRESH_CYCLE_CACHE.put(player.getUUID(), new long[]{root.getLong(MARKET_CYCLE_KEY), root.getLong(CONTRACT_CYCLE_KEY)});
        long gameTime = gameTime(player);
        boolean changed = false;
        // Expiry, cooldown cleanup and delivery or survey progress run on each check; any change
        // causes a save and a client update.
        changed |= expireContracts(player, root, gameTime);
        changed |= removeExpiredCooldowns(root, gameTime);
        changed |= refreshObjectiveProgress(player, root);
        if (changed) {
            saveRoot(player, root);
        }

        return previousRoot.getInt(DATA_VERSION_KEY) > 0
                && (changed
                || previousMarketCycle != root.getLong(MARKET_CYCLE_KEY)
                || previousContractCycle != root.getLong(CONTRACT_CYCLE_KEY));
    }

    public static void copy(Player original, Player replacement) {
        // copy() gives the replacement its own deep copy, so later edits to one player's tag leave
        // the other's alone. Nothing is written when the original has no root.
        CompoundTag originalData = original.getPersistentData();
        if (originalData.contains(ROOT_KEY)) {
            replacement.getPersistentData().put(ROOT_KEY, originalData.getCompound(ROOT_KEY).copy());
        }
    }

    private static List<ContractSnapshot> boardContracts(ServerPlayer player, CompoundTag root) {
        // Lists the cards the player can still accept, in slot order. Blank slots, claimed cards
        // and ids missing from the catalog are skipped; each card is a catalog snapshot at its
        // stored rarity with no progress.
        refreshContractBoard(player, root);
        CompoundTag offers = root.getCompound(BOARD_OFFERS_KEY);
        CompoundTag claimed = root.getCompound(BOARD_CLAIMED_KEY);
        List<ContractSnapshot> result = new ArrayList<>();
        for (int slot = 0; slot < GameplayConfig.boardSize(rank(root)); slot++) {
            CompoundTag offer = offers.getCompound(slotKey(slot));
            String contractId = offer.getString(CONTRACT_ID_KEY);
            if (contractId.isBlank() || claimed.getBoolean(contractId)) continue;
            ContractCatalog.find(contractId).ifPresent(definition -> result.add(
                    ContractCatalog.snapshot(definition,
                            ContractRarity.fromSerialized(offer.getString(BOARD_OFFER_RARITY_KEY)), 0, 0L)));
        }
        return List.copyOf(result);
    }

    private static void refreshContractBoard(ServerPlayer player, CompoundTag root) {
        // Chooses between a full rebuild and gradual refilling. A rebuild happens when no offers
        // exist, when the board was generated for another rank, or when the reroll nonce changed.
        // Otherwise the board is resized to the configured size, and empty or claimed slots are
        // refilled on the replenish timer.
        long gameTime = gameTime(player);
        long rerollNonce = Math.max(0L, root.getLong(BOARD_REROLL_NONCE_KEY));
        CompoundTag existingOffers = root.getCompound(BOARD_OFFERS_KEY);
        boolean missingOffers = existingOffers.getAllKeys().isEmpty();
        boolean rankChanged = !root.getString(BOARD_GENERATED_RANK_KEY).equals(rank(root).name());
        boolean reroll = missingOffers || rankChanged
                || root.getLong(BOARD_GENERATED_NONCE_KEY) != rerollNonce;
        if (reroll) {
            generateFullContractBoard(player, root, gameTime, rerollNonce);
            return;
        }

        resizeContractBoard(player, root);
        CompoundTag claimed = root.getCompound(BOARD_CLAIMED_KEY);
        // With nothing to refill, the timer is pushed forward on each call, so the interval starts
        // counting only once a slot frees up.
        if (!hasBoardVacancy(root)) {
            root.putLong(BOARD_NEXT_REPLENISH_AT_KEY,
                    safeAdd(gameTime, GameplayConfig.REPLENISH_SECONDS.get() * 20L));
            return;
        }
        long nextReplenishAt = root.getLong(BOARD_NEXT_REPLENISH_AT_KEY);
        // An unset timer is started, not treated as overdue.
        if (nextReplenishAt <= 0L) {
            root.putLong(BOARD_NEXT_REPLENISH_AT_KEY,
                    safeAdd(gameTime, GameplayConfig.REPLENISH_SECONDS.get() * 20L));
            return;
        }
        int recoveredSlots = 0;
        int capacity = GameplayConfig.boardSize(rank(root));
        // Catches up on missed intervals: each one refills up to REPLENISH_AMOUNT slots and moves
        // the timer on by one interval. Example with 1,200-tick intervals, amount 1, the timer at
        // 1,000, now at 3,500 and two vacancies: one slot each at 1,000 and 2,200, and the timer
        // ends at 3,400. capacity bounds the refills per call.
        while (hasBoardVacancy(root) && gameTime >= nextReplenishAt && recoveredSlots < capacity) {
            boolean progressed = false;
            for (int i = 0; i < GameplayConfig.REPLENISH_AMOUNT.get()
                    && recoveredSlots < capacity; i++) {
                if (!replenishOneBoardSlot(player, root, claimed)) break;
                recoveredSlots++;
                progressed = true;
            }
            nextReplenishAt = safeAdd(nextReplenishAt, GameplayConfig.REPLENISH_SECONDS.get() * 20L);
            // When no candidate could be drawn, the timer restarts a full interval from now
            // instead of retrying on every call.
            if (!progressed) {
                nextReplenishAt = safeAdd(gameTime, GameplayConfig.REPLENISH_SECONDS.get() * 20L);
                break;
            }
        }
        root.putLong(BOARD_NEXT_REPLENISH_AT_KEY, nextReplenishAt);
    }

    private static void generateFullContractBoard(ServerPlayer player, CompoundTag root,
                                                  long gameTime, long rerollNonce) {
        // Draws a whole board keyed by rank, reset count, seed, a new revision and the nonce,
        // excluding contracts already active or cooling down. Cards go to slot_0 onward, claimed
        // marks and the refill sequence are cleared, the nonce and rank the board was built for
        // are recorded so refreshContractBoard stops rebuilding, and the replenish timer starts.
        long revision = safeAdd(root.getLong(CONTRACT_CYCLE_KEY), 1L);
        List<ContractSnapshot> generated = ContractCatalog.board(player, rank(root),
                Math.max(0, root.getInt(RESET_COUNT_KEY)), root.getLong(MARKET_SEED_KEY), revision,
                rerollNonce, activeContractIds(root), coolingDownContractIds(root, gameTime));
        CompoundTag offers = new CompoundTag();
        for (int slot = 0; slot < generated.size(); slot++) {
            ContractSnapshot contract = generated.get(slot);
            CompoundTag offer = new CompoundTag();
            offer.putString(CONTRACT_ID_KEY, contract.id());
            offer.putString(BOARD_OFFER_RARITY_KEY, contract.rarity().serializedName());
            offers.put(slotKey(slot), offer);
        }
        root.put(BOARD_OFFERS_KEY, offers);
        root.putInt(BOARD_SIZE_KEY, GameplayConfig.boardSize(rank(root)));
        root.put(BOARD_CLAIMED_KEY, new CompoundTag());
        root.putLong(CONTRACT_CYCLE_KEY, revision);
        root.putLong(BOARD_GENERATED_NONCE_KEY, rerollNonce);
        root.putString(BOARD_GENERATED_RANK_KEY, rank(root).name());
        root.putLong(BOARD_REPLENISH_SEQUENCE_KEY, 0L);
        root.putLong(BOARD_NEXT_REPLENISH_AT_KEY,
                safeAdd(gameTime, GameplayConfig.REPLENISH_SECONDS.get() * 20L));
    }

    private static void resizeContractBoard(ServerPlayer player, CompoundTag root) {
        // Adjusts the board when the configured size differs from the stored one; a board with no
        // stored size counts as six. Shrinking drops cards at or past the new size along with
        // their claimed marks. Growing refills the new slots starting at the old size, so going
        // from 4 to 6 fills slot_4 and slot_5.
        int capacity = GameplayConfig.boardSize(rank(root));
        int previous = root.contains(BOARD_SIZE_KEY) ? root.getInt(BOARD_SIZE_KEY) : 6;
        if (previous == capacity) return;
        CompoundTag offers = root.getCompound(BOARD_OFFERS_KEY);
        CompoundTag claimed = root.getCompound(BOARD_CLAIMED_KEY);
        for (String key : new HashSet<>(offers.getAllKeys())) {
            if (!key.startsWith("slot_")) continue;
            try {
                // substring(5) strips the slot_ prefix; keys whose suffix is not a number are
                // ignored.
                if (Integer.parseInt(key.substring(5)) >= capacity) {
                    claimed.remove(offers.getCompound(key).getString(CONTRACT_ID_KEY));
                    offers.remove(key);
                }
            } catch (NumberFormatException ignored) {}
        }
        root.put(BOARD_OFFERS_KEY, offers);
        root.put(BOARD_CLAIMED_KEY, claimed);
        root.putInt(BOARD_SIZE_KEY, capacity);
        if (capacity > previous) {
            for (int i = 0; i < capacity - previous; i++) {
                if (!replenishOneBoardSlot(player, root, claimed, Math.max(0, previous))) break;
            }
        }
    }

    private static boolean hasBoardVacancy(CompoundTag root) {
        // A slot is vacant when it has no card or when its card was claimed.
        CompoundTag offers = root.getCompound(BOARD_OFFERS_KEY);
        CompoundTag claimed = root.getCompound(BOARD_CLAIMED_KEY);
        for (int i = 0; i < GameplayConfig.boardSize(rank(root)); i++) {
            String id = offers.getCompound(slotKey(i)).getString(CONTRACT_ID_KEY);
            if (id.isBlank() || claimed.getBoolean(id)) return true;
        }
        return false;
    }

    private static boolean replenishOneBoardSlot(ServerPlayer player, CompoundTag root, CompoundTag claimed) {
        return replenishOneBoardSlot(player, root, claimed, 0);
    }

    private static boolean replenishOneBoardSlot(ServerPlayer player, CompoundTag root,
                                                 CompoundTag claimed, int firstVacancySlot) {
        CompoundTag offers = root.getCompound(BOARD_OFFERS_KEY);
        int claimedSlot = -1;
        String claimedId = "";
        Set<String> visibleOfferIds = new HashSet<>();
        for (int slot = 0; slot < GameplayConfig.boardSize(rank(root)); slot++) {
            String offerId = offers.getCompound(slotKey(slot)).getString(CONTRACT_ID_KEY);
            if (offerId.isBlank()) {
                if (claimedSlot < 0 && slot >= firstVacancySlot) claimedSlot = slot;
            } else if (claimed.getBoolean(offerId)) {
                if (claimedSlot < 0 && slot >= firstVacancySlot) {
                    claimedSlot = slot;
                    claimedId = offerId;
                }
            } else {
                visibleOfferIds.add(offerId);
            }
        }
        if (claimedSlot < 0) return false;

        // Adding the sequence to both the cycle and the nonce gives each refill its own inputs to
        // the catalog draw; only the first candidate is used.
        long sequence = safeAdd(root.getLong(BOARD_REPLENISH_SEQUENCE_KEY), 1L);
        Set<String> excluded = new HashSet<>(activeContractIds(root));
        excluded.addAll(visibleOfferIds);

        // A fresh sequence value gives each refill its own draw.
        List<ContractSnapshot> candidates = ContractCatalog.board(player, rank(root),
                Math.max(0, root.getInt(RESET_COUNT_KEY)), root.getLong(MARKET_SEED_KEY),
                safeAdd(root.getLong(CONTRACT_CYCLE_KEY), sequence),
                safeAdd(root.getLong(BOARD_REROLL_NONCE_KEY), sequence),
                Set.copyOf(excluded), coolingDownContractIds(root, gameTime(player)));
        if (candidates.isEmpty()) return false;
        ContractSnapshot replacement = candidates.get(0);
        CompoundTag offer = new CompoundTag();
        offer.putString(CONTRACT_ID_KEY, replacement.id());
        offer.putString(BOARD_OFFER_RARITY_KEY, replacement.rarity().serializedName());
        offers.put(slotKey(claimedSlot), offer);
        // The old claimed mark is dropped once its slot is reused, so the claimed compound lists
        // only cards still on the board.
        if (!claimedId.isBlank()) claimed.remove(claimedId);
        root.put(BOARD_OFFERS_KEY, offers);
        root.put(BOARD_CLAIMED_KEY, claimed);
        root.putLong(BOARD_REPLENISH_SEQUENCE_KEY, sequence);
        // Raising the cycle makes refreshMarketIfNeeded report the refill to the client.
        root.putLong(CONTRACT_CYCLE_KEY, safeAdd(root.getLong(CONTRACT_CYCLE_KEY), 1L));
        return true;
    }

    private static Set<String> activeContractIds(CompoundTag root) {
        Set<String> activeIds = new HashSet<>();
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String id = active.getCompound(slotKey(slot)).getString(CONTRACT_ID_KEY);
            if (!id.isBlank()) activeIds.add(id);
        }
        return Set.copyOf(activeIds);
    }

    private static List<MarketOfferSnapshot> marketOffers(CompoundTag root, AdventureRank rank) {
        // Each generated offer carries the times it was bought this cycle, read from the ledger,
        // so the client can show sold-out offers.
        List<MarketOfferSnapshot> generated = MarketOfferGenerator.generate(rank,
                root.getLong(MARKET_SEED_KEY), Math.max(0L, root.getLong(MARKET_CYCLE_KEY)));
        CompoundTag purchasedOffers = root.getCompound(MARKET_PURCHASED_OFFERS_KEY);
        return generated.stream()
                .map(offer -> offer.withPurchases(Math.max(0,
                        purchasedOffers.getInt(marketOfferKey(offer)))))
                .toList();
    }

    private static String marketOfferKey(MarketOfferSnapshot offer) {
        // The ledger is keyed by the offer id alone.
        return offer.offerId();
    }

    private static boolean isCondensedOrbOffer(MarketOfferSnapshot offer) {
        return CONDENSED_ORB_ITEM_ID.equals(offer.itemId());
    }

    private static int condensedOrbPurchasesRemaining(CompoundTag root) {
        // Example: a limit of 3 with 1 purchase recorded leaves 2; a stored value above the limit
        // is clamped first and leaves 0.
        normalizeCondensedOrbPurchaseCounter(root);
        return Math.max(0, CONDENSED_ORB_CHARACTER_PURCHASE_LIMIT
                - Math.max(0, root.getInt(CONDENSED_ORB_PURCHASES_KEY)));
    }

    private static boolean normalizeCondensedOrbPurchaseCounter(CompoundTag root) {
        // Ties the purchase counter to the reset count: when the stored reset marker is missing or
        // differs, the counter starts over at zero; otherwise a counter outside 0..3 is clamped.
        // Returns true when anything was written.
        int resetCount = Math.max(0, root.getInt(RESET_COUNT_KEY));
        if (!root.contains(CONDENSED_ORB_PURCHASE_RESET_KEY)
                || root.getInt(CONDENSED_ORB_PURCHASE_RESET_KEY) != resetCount) {
            root.putInt(CONDENSED_ORB_PURCHASE_RESET_KEY, resetCount);
            root.putInt(CONDENSED_ORB_PURCHASES_KEY, 0);
            return true;
        }
        int purchases = Math.max(0, Math.min(
                CONDENSED_ORB_CHARACTER_PURCHASE_LIMIT, root.getInt(CONDENSED_ORB_PURCHASES_KEY)));
        if (purchases == root.getInt(CONDENSED_ORB_PURCHASES_KEY)) return false;
        root.putInt(CONDENSED_ORB_PURCHASES_KEY, purchases);
        return true;
    }

    private static void resetCondensedOrbCharacterLimits(CompoundTag root) {
        // Unlike the normalization, this also zeroes the orb consumption count that
        // tryConsumeCondensedExperienceOrb checks.
        root.putInt(CONDENSED_ORB_PURCHASES_KEY, 0);
        root.putInt(CONDENSED_ORB_PURCHASE_RESET_KEY, Math.max(0, root.getInt(RESET_COUNT_KEY)));
        root.putInt(CONDENSED_ORB_CONSUMPTIONS_KEY, 0);
    }

    private static Set<String> coolingDownContractIds(CompoundTag root, long gameTime) {
        // A cooldown ending exactly now no longer counts, matching removeExpiredCooldowns, which
        // deletes entries at or before now.
        Set<String> coolingDownIds = new HashSet<>();
        CompoundTag cooldowns = root.getCompound(CONTRACT_COOLDOWNS_KEY);
        for (String id : cooldowns.getAllKeys()) {
            if (cooldowns.getLong(id) > gameTime) coolingDownIds.add(id);
        }
        return Set.copyOf(coolingDownIds);
    }

    private static CompoundTag getOrCreateRoot(ServerPlayer player) {
        // Every public operation goes through here, so any call can change the root. A root with
        // no version gets defaults and a random seed, older versions are migrated, and then the
        // orb counter, market schedule and board are refreshed; the version is stamped and the tag
        // put back before it is returned.
        CompoundTag persistent = player.getPersistentData();
        CompoundTag root = persistent.getCompound(ROOT_KEY);
        int storedDataVersion = root.getInt(DATA_VERSION_KEY);
        if (storedDataVersion <= 0) {
            root.putString(RANK_KEY, AdventureRank.RANKLESS.name());
            root.putLong(XP_KEY, 0L);
            root.putInt(COMPLETED_CONTRACTS_KEY, 0);
            root.put(COMPLETED_CONTRACTS_BY_RANK_KEY, new CompoundTag());
            root.putInt(ACTIVE_CONTRACTS_KEY, 0);
            root.putInt(AVAILABLE_LEGACY_POINTS_KEY, 0);
            root.putInt(TOTAL_LEGACY_POINTS_KEY, 0);
            root.putInt(RESET_COUNT_KEY, 0);
            // -1 marks legacy points as never paid; refreshLegacyProgress reads it as 0.
            root.putInt(LAST_REWARDED_RESET_KEY, -1);
            root.putInt(MEMORY_CAPACITY_KEY, 0);
            root.putInt(LAST_REWARDED_MEMORY_RESET_KEY, 0);
            root.putInt(CONDENSED_ORB_PURCHASES_KEY, 0);
            root.putInt(CONDENSED_ORB_PURCHASE_RESET_KEY, 0);
            root.putInt(CONDENSED_ORB_CONSUMPTIONS_KEY, 0);
            resetReincarnationObjectives(root);
            root.putLong(MARKET_SEED_KEY, player.getRandom().nextLong());
            root.putLong(BOARD_REROLL_NONCE_KEY, 0L);
        } else if (storedDataVersion < 23) {
            // Versions 1 to 22: active contracts get expiry times and accepted ranks, rank_trial_
            // contracts are removed, and the ledger and board keys are deleted so both are rebuilt
            // further down.
            migrateActiveContractTimers(root, gameTime(player));
            migrateAcceptedContractRanks(root);
            purgeLegacyRankTrialContracts(root);
            root.remove(MARKET_PURCHASED_OFFERS_KEY);
            root.remove(BOARD_OFFERS_KEY);
            root.remove(BOARD_CLAIMED_KEY);
            root.remove(BOARD_NEXT_REPLENISH_AT_KEY);
            root.remove(BOARD_REPLENISH_SEQUENCE_KEY);
            // Below 18 the reincarnation counters and trial data start over.
            if (storedDataVersion < 18) resetReincarnationObjectives(root);
            if (storedDataVersion < 19) {
                // Below 19 the capacity is recomputed as if every reset so far had been paid, the
                // memory watermark is set to match, and the archive is emptied.
                int existingResetCount = Math.max(0, root.getInt(RESET_COUNT_KEY));
                root.putInt(MEMORY_CAPACITY_KEY, memoryCapacityThroughReset(existingResetCount));
                root.putInt(LAST_REWARDED_MEMORY_RESET_KEY, existingResetCount);
                root.remove(MEMORY_ENTRIES_KEY);
            }
            if (storedDataVersion < 20) {
                // Older entries lack the reset they were saved in and their mastery state; stamp them
                // with the current reset count and mastery.
                int existingResetCount = Math.max(0, root.getInt(RESET_COUNT_KEY));
                List<MemorySelection> upgradedSelections = new ArrayList<>();
                for (MemorySelection selection : memorySelections(root)) {
                    MemoryAbilitySnapshot entry =
                            SoulMemoryManager.describeLearned(player, selection, true);
                    upgradedSelections.add(new MemorySelection(
                            selection.kind(), selection.abilityId(), existingResetCount,
                            entry.learned() && entry.mastered()));
                }
                writeMemorySelections(root, upgradedSelections);
                clearMemoryGrantedSelections(root);
            }
            // Below 21 this key is removed.
            if (storedDataVersion < 21) root.remove("last_restored_memory_reset_count");
            // Below 22 an absent or wrongly typed per-rank counter compound is replaced with an
            // empty one.
            if (storedDataVersion < 22 && !root.contains(COMPLETED_CONTRACTS_BY_RANK_KEY, CompoundTag.TAG_COMPOUND)) {
                root.put(COMPLETED_CONTRACTS_BY_RANK_KEY, new CompoundTag());
            }
        }
        // Roots below version 24 that lack the paused flag count as paused when nothing is tracked
        // while a trackable contract is active, so an existing untracked state stays that way.
        if (storedDataVersion > 0 && storedDataVersion < 24 && !root.contains(TRACKING_PAUSED_KEY)) {
            root.putBoolean(TRACKING_PAUSED_KEY,
                    root.getString(TRACKED_CONTRACT_ID_KEY).isBlank()
                            && activeContracts(root).stream().anyMatch(c -> !c.isDelivery()));
        }
        normalizeCondensedOrbPurchaseCounter(root);
        // The market schedule and the board refresh run on every call, not only on creation or
        // migration.
        refreshMarketSchedule(player, root);
        refreshContractBoard(player, root);
        root.putInt(DATA_VERSION_KEY, CURRENT_DATA_VERSION);
        persistent.put(ROOT_KEY, root);
        return root;
    }

    private static void migrateActiveContractTimers(CompoundTag root, long gameTime) {
        // Every occupied slot without a positive expiry gets a full duration from now; slots that
        // already have one are left alone.
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        boolean changed = false;
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            CompoundTag entry = active.getCompound(key);
            if (entry.getString(CONTRACT_ID_KEY).isBlank() || entry.getLong(CONTRACT_EXPIRES_AT_KEY) > 0L) continue;
            entry.putLong(CONTRACT_EXPIRES_AT_KEY,
                    safeAdd(gameTime, GameplayConfig.DURATION_SECONDS.get() * 20L));
            active.put(key, entry);
            changed = true;
        }
        if (changed) root.put(ACTIVE_CONTRACT_DATA_KEY, active);
    }

    private static void migrateAcceptedContractRanks(CompoundTag root) {
        // Entries without an accepted rank take the player's current rank, which completeContract
        // later credits.
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        boolean changed = false;
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            CompoundTag entry = active.getCompound(key);
            if (entry.getString(CONTRACT_ID_KEY).isBlank()
                    || entry.contains(CONTRACT_ACCEPTED_RANK_KEY)) continue;
            entry.putString(CONTRACT_ACCEPTED_RANK_KEY, rank(root).name());
            active.put(key, entry);
            changed = true;
        }
        if (changed) root.put(ACTIVE_CONTRACT_DATA_KEY, active);
    }

    private static void purgeLegacyRankTrialContracts(CompoundTag root) {
        // Removes active contracts whose ids start with rank_trial_, along with their cooldowns
        // and, if tracked, the tracked id, then recounts the active slots.
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        CompoundTag cooldowns = root.getCompound(CONTRACT_COOLDOWNS_KEY);
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            String contractId = active.getCompound(key).getString(CONTRACT_ID_KEY);
            if (!contractId.startsWith("rank_trial_")) continue;
            active.remove(key);
            cooldowns.remove(contractId);
            if (contractId.equals(root.getString(TRACKED_CONTRACT_ID_KEY))) {
                root.remove(TRACKED_CONTRACT_ID_KEY);
            }
        }
        root.put(ACTIVE_CONTRACT_DATA_KEY, active);
        root.put(CONTRACT_COOLDOWNS_KEY, cooldowns);
        root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
    }

    public static boolean hasBoundEncounter(ServerPlayer player, UUID entityUuid, boolean expedition) {
        // Reads the persistent tag directly instead of through getOrCreateRoot, so this check
        // never creates, migrates or refreshes anything; a player without a root has no bound
        // encounter. expedition picks between the expedition uuid list and the single threat uuid.
        CompoundTag active = player.getPersistentData().getCompound(ROOT_KEY)
                .getCompound(ACTIVE_CONTRACT_DATA_KEY);
        String uuid = entityUuid.toString();
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            CompoundTag entry = active.getCompound(slotKey(slot));
            if (entry.getString(CONTRACT_ID_KEY).isBlank()) continue;
            if (expedition ? expeditionEntityUuids(entry).contains(uuid)
                    : uuid.equals(entry.getString(ENCOUNTER_ENTITY_UUID_KEY))) return true;
        }
        return false;
    }

    private static List<ContractSnapshot> activeContracts(CompoundTag root) {
        // One snapshot per occupied slot in slot order, built from the stored terms; slots whose
        // id is blank or no longer in the catalog are left out.
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        List<ContractSnapshot> contracts = new ArrayList<>();
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            CompoundTag entry = active.getCompound(slotKey(slot));
            ContractCatalog.find(entry.getString(CONTRACT_ID_KEY)).ifPresent(definition ->
                    contracts.add(ContractCatalog.snapshotWithTerms(definition, activeRarity(entry),
                            entry.getInt(CONTRACT_PROGRESS_KEY),
                            activeRequirement(entry, definition),
                            activeXpReward(entry, definition),
                            activeEpReward(entry, definition),
                            activeCoinReward(entry, definition),
                            entry.getLong(CONTRACT_EXPIRES_AT_KEY),
                            entry.getString(ENCOUNTER_ENTITY_UUID_KEY),
                            entry.getBoolean(EXPEDITION_DESTINATION_READY_KEY),
                            entry.getInt(EXPEDITION_TARGET_X_KEY), entry.getInt(EXPEDITION_TARGET_Y_KEY),
                            entry.getInt(EXPEDITION_TARGET_Z_KEY), expeditionEntityUuids(entry))));
        }
        return List.copyOf(contracts);
    }

    private static ContractRarity activeRarity(CompoundTag entry) {
        return ContractRarity.fromSerialized(entry.getString(CONTRACT_RARITY_KEY));
    }

    private static int activeRequirement(CompoundTag entry, ContractDefinition definition) {
        // A stored requirement of 0 or less is treated as missing, and the catalog requirement
        // scaled by the stored rarity is used instead.
        int stored = entry.getInt(CONTRACT_REQUIRED_KEY);
        return stored > 0 ? stored : activeRarity(entry).scaleRequirement(definition);
    }

    private static long activeXpReward(CompoundTag entry, ContractDefinition definition) {
        // Stored terms win whenever the key exists, with negatives read as 0; otherwise the
        // catalog value is scaled by the stored rarity. The EP and coin helpers below follow the
        // same rule.
        return entry.contains(CONTRACT_XP_REWARD_KEY)
                ? Math.max(0L, entry.getLong(CONTRACT_XP_REWARD_KEY))
                : activeRarity(entry).scaleAdventureXp(definition.adventureXpReward());
    }

    private static long activeEpReward(CompoundTag entry, ContractDefinition definition) {
        return entry.contains(CONTRACT_EP_REWARD_KEY)
                ? Math.max(0L, entry.getLong(CONTRACT_EP_REWARD_KEY))
                : activeRarity(entry).scaleEp(definition.epReward());
    }

    private static int activeCoinReward(CompoundTag entry, ContractDefinition definition) {
        return entry.contains(CONTRACT_COIN_REWARD_KEY)
                ? Math.max(0, entry.getInt(CONTRACT_COIN_REWARD_KEY))
                : activeRarity(entry).scaleCoins(definition);
    }

    private static String normalizeTrackedContract(CompoundTag root, List<ContractSnapshot> activeContracts) {
        // Keeps the tracked id valid. Paused tracking clears it, and a still-active non-delivery
        // contract keeps it. Otherwise the first non-delivery contract in slot order takes over,
        // or the id is cleared when none exists. Changes go into the root, and the caller saves.
        String trackedContractId = root.getString(TRACKED_CONTRACT_ID_KEY);
        if (root.getBoolean(TRACKING_PAUSED_KEY)) {
            root.remove(TRACKED_CONTRACT_ID_KEY);
            return "";
        }
        if (trackedContractId.isBlank()) return "";

        boolean stillActive = activeContracts.stream()
                .anyMatch(contract -> !contract.isDelivery() && contract.id().equals(trackedContractId));
        if (stillActive) return trackedContractId;

        for (ContractSnapshot contract : activeContracts) {
            if (contract.isDelivery()) continue;
            root.putString(TRACKED_CONTRACT_ID_KEY, contract.id());
            return contract.id();
        }
        root.remove(TRACKED_CONTRACT_ID_KEY);
        return "";
    }

    private static void completeContract(ServerPlayer player, CompoundTag root,
                                         ContractDefinition definition,
                                         CompoundTag acceptedTerms) {
        // Credits a finished contract whose slot the caller has already emptied: the counters
        // first, then the reincarnation ready notice, then XP, EP and coins, then the message and
        // sound. Rewards come from the accepted terms, and EP is raised by the legacy EP-gain
        // bonus.
        root.putInt(COMPLETED_CONTRACTS_KEY, safeIntAdd(root.getInt(COMPLETED_CONTRACTS_KEY), 1));
        int resetCount = Math.max(0, root.getInt(RESET_COUNT_KEY));
        AdventureRank requiredRank = ReincarnationRequirements.requiredRank(resetCount);
        AdventureRank acceptedRank = AdventureRank.fromSerialized(
                acceptedTerms.getString(CONTRACT_ACCEPTED_RANK_KEY));
        CompoundTag completedByRank = root.getCompound(COMPLETED_CONTRACTS_BY_RANK_KEY);
        completedByRank.putInt(acceptedRank.name(),
                safeIntAdd(completedByRank.getInt(acceptedRank.name()), 1));
        root.put(COMPLETED_CONTRACTS_BY_RANK_KEY, completedByRank);
        // Counts toward reincarnation mastery only when the contract was accepted at or above the
        // rank required for the next reset, comparing enum order.
        if (acceptedRank.ordinal() >= requiredRank.ordinal()) {
            root.putInt(REINCARNATION_MASTERY_CONTRACTS_KEY,
                    safeIntAdd(root.getInt(REINCARNATION_MASTERY_CONTRACTS_KEY), 1));
        }
        ReincarnationProgress reincarnation = reincarnationProgress(player, root);
        // Sends the same once-per-cycle notice as updateReincarnationReadyNotification as soon as
        // the counter update meets the prerequisites.
        if (reincarnation.prerequisitesReady() && !reincarnation.trialComplete()
                && !root.getBoolean(REINCARNATION_READY_NOTIFIED_KEY)) {
            root.putBoolean(REINCARNATION_READY_NOTIFIED_KEY, true);
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.reincarnation.trial_ready",
                            reincarnation.nextResetNumber())
                    .withStyle(ChatFormatting.GOLD));
        }
        long adventureXpReward = activeXpReward(acceptedTerms, definition);
        long epReward = activeEpReward(acceptedTerms, definition);
        int coinReward = activeCoinReward(acceptedTerms, definition);
        addAdventureXp(root, adventureXpReward);
        // Checked right after the XP gain, so a contract that fills the bar announces the rank
        // trial at once.
        updateRankTrialReadyNotification(player, root);
        long grantedEp = legacyAdjustedEpReward(root, epReward);
        grantSafeEp(player, grantedEp);
        grantContractCoins(player, coinReward);
        String formattedCoinReward = MarketCurrency.formatBronzeValue(coinReward);
        if (definition.isDelivery()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.supply_completed",
                    contractObjectiveName(definition), adventureXpReward, grantedEp, formattedCoinReward));
        } else if (definition.isSurvey()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.survey_completed",
                    contractObjectiveName(definition), adventureXpReward, grantedEp, formattedCoinReward));
        } else if (definition.isGathering()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.gathering_completed",
                    contractObjectiveName(definition), adventureXpReward, grantedEp, formattedCoinReward));
        } else if (definition.fieldExpedition()) {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.expedition_completed",
                    contractObjectiveName(definition), adventureXpReward, grantedEp, formattedCoinReward));
        } else {
            player.sendSystemMessage(Component.translatable(
                    "message.tensura_all_the_adventure.contract.completed",
                    entityName(definition.targetEntityId()), adventureXpReward, grantedEp,
                    formattedCoinReward));
        }
        // The sound goes as a packet on this player's connection, so only this player hears it.
        player.connection.send(new ClientboundSoundEntityPacket(ModSounds.QUEST_COMPLETE, SoundSource.PLAYERS,
                player, 0.85F, 1.0F, player.getRandom().nextLong()));
    }

    private static void addAdventureXp(CompoundTag root, long reward) {
        // Example: threshold 1,000, current 950 and reward 200 give min(1,000, 1,150) = 1,000; XP
        // above the threshold is not kept.
        AdventureRank rank = rank(root);
        long current = Math.max(0L, root.getLong(XP_KEY));
        long maximum = rank.nextRankXp();
        long updated = safeAdd(current, Math.max(0L, reward));
        root.putLong(XP_KEY, Math.min(maximum, updated));
    }

    private static void grantSafeEp(ServerPlayer player, long reward) {
        // Splits the reward evenly between aura and magicules. Each maximum's base value grows by
        // half, and each current pool rises by the same half but never past the new maximum.
        // Example: 100 EP adds 50 to both maxima and both pools. Non-positive rewards or a missing
        // attribute do nothing.
        if (reward <= 0L) return;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        AttributeInstance maximumAura = player.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance maximumMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximumAura == null || maximumMagicule == null) return;

        double halfReward = reward / 2.0D;
        // Current pools are read before the maxima change.
        double currentAura = sanitize(existence.getAura());
        double currentMagicule = sanitize(existence.getMagicule());
        addToBaseCapacity(maximumAura, halfReward);
        addToBaseCapacity(maximumMagicule, halfReward);
        existence.setAura(Math.min(sanitize(maximumAura.getValue()), currentAura + halfReward));
        existence.setMagicule(Math.min(sanitize(maximumMagicule.getValue()),
                currentMagicule + halfReward));
        existence.markDirty();
    }

    /** Applies the legacy EP-gain bonus to contract EP, carrying fractional remainders over. */
    private static long legacyAdjustedEpReward(CompoundTag root, long baseReward) {
        // Example: a base of 100 at a 3.5% bonus with 0.7 carried gives 4.2, so 4 is added for 104
        // and 0.2 is carried. A non-finite or overflowing bonus returns Long.MAX_VALUE and clears
        // the remainder.
        if (baseReward <= 0L) return 0L;
        int level = legacyLevel(root, LegacyStat.EP_GAIN);
        double exactBonus = baseReward * LegacyStat.EP_GAIN.percentageFractionAtLevel(level)
                + sanitizeRemainder(root.getDouble(LEGACY_CONTRACT_EP_BONUS_REMAINDER_KEY));
        if (!Double.isFinite(exactBonus) || exactBonus >= Long.MAX_VALUE) {
            root.putDouble(LEGACY_CONTRACT_EP_BONUS_REMAINDER_KEY, 0.0D);
            return Long.MAX_VALUE;
        }
        long wholeBonus = Math.max(0L, (long) Math.floor(exactBonus));
        root.putDouble(LEGACY_CONTRACT_EP_BONUS_REMAINDER_KEY, exactBonus - wholeBonus);
        return safeAdd(baseReward, wholeBonus);
    }

    /**
     * Grants the legacy EP-gain bonus on increases of Tensura's gained-EP value since the last check.
     * Fractions are kept in the persistent root data so small gains are not rounded away.
     */
    private static boolean applyExternalEpGainBonus(ServerPlayer player, CompoundTag root) {
        // The first observation only records the baseline and returns true so it gets saved; EP
        // gained before it earns no bonus.
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double currentGainedEp = sanitize(existence.getGainedEP());
        if (!root.contains(LAST_OBSERVED_GAINED_EP_KEY)) {
            root.putDouble(LAST_OBSERVED_GAINED_EP_KEY, currentGainedEp);
            return true;
        }
        double previousGainedEp = sanitize(root.getDouble(LAST_OBSERVED_GAINED_EP_KEY));
        double newlyGainedEp = currentGainedEp - previousGainedEp;
        // Differences under 0.001 change nothing, not even the baseline, so tiny changes neither
        // cause saves nor add up.
        if (Math.abs(newlyGainedEp) < 0.001D) {
            return false;
        }

        root.putDouble(LAST_OBSERVED_GAINED_EP_KEY, currentGainedEp);
        // A decrease moves the baseline down with no bonus, so later gains are measured from the
        // lower value.
        if (newlyGainedEp <= 0.0D) return true;

        int level = legacyLevel(root, LegacyStat.EP_GAIN);
        double exactBonus = newlyGainedEp * LegacyStat.EP_GAIN.percentageFractionAtLevel(level)
                + sanitizeRemainder(root.getDouble(LEGACY_EP_BONUS_REMAINDER_KEY));
        if (!Double.isFinite(exactBonus) || exactBonus >= Long.MAX_VALUE) {
            root.putDouble(LEGACY_EP_BONUS_REMAINDER_KEY, 0.0D);
            grantSafeEp(player, Long.MAX_VALUE);
            return true;
        }

        long wholeBonus = Math.max(0L, (long) Math.floor(exactBonus));
        root.putDouble(LEGACY_EP_BONUS_REMAINDER_KEY, exactBonus - wholeBonus);
        // At level 0 the remainder is still stored but no EP is granted.
        if (level > 0 && wholeBonus > 0L) grantSafeEp(player, wholeBonus);
        return true;
    }

    private static void applyLegacyAttributeBonuses(ServerPlayer player, CompoundTag root) {
        // HEALTH adds a flat amount to max health; the other three raise the attribute total
        // through ADD_MULTIPLIED_TOTAL, so a fraction of 0.10 raises the final value by 10%.
        updateLegacyModifier(player, Attributes.MAX_HEALTH, LEGACY_HEALTH_MODIFIER,
                LegacyStat.HEALTH.bonusAtLevel(legacyLevel(root, LegacyStat.HEALTH)),
                AttributeModifier.Operation.ADD_VALUE);
        updateLegacyModifier(player, TensuraAttributes.MAX_MAGICULE, LEGACY_MAGICULE_MODIFIER,
                LegacyStat.MAGICULES.percentageFractionAtLevel(legacyLevel(root, LegacyStat.MAGICULES)),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateLegacyModifier(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, LEGACY_SPIRITUAL_HEALTH_MODIFIER,
                LegacyStat.SPIRITUAL_HEALTH.percentageFractionAtLevel(legacyLevel(root, LegacyStat.SPIRITUAL_HEALTH)),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateLegacyModifier(player, TensuraAttributes.MAX_AURA, LEGACY_AURA_MODIFIER,
                LegacyStat.AURA.percentageFractionAtLevel(legacyLevel(root, LegacyStat.AURA)),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void updateLegacyModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation modifierId,
                                             double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(modifierId);
        if (Math.abs(amount) < 0.0001D) {
            if (existing != null) instance.removeModifier(modifierId);
            return;
        }
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001D
                && existing.operation() == operation) {
            return;
        }
        if (existing != null) instance.removeModifier(modifierId);
        instance.addTransientModifier(new AttributeModifier(modifierId, amount, operation));
    }

    private static void addToBaseCapacity(AttributeInstance attribute, double increase) {
        // Only the base value changes; a non-finite result is skipped, so no such value is
        // written.
        double requestedBase = sanitize(attribute.getBaseValue()) + increase;
        if (!Double.isFinite(requestedBase)) return;
        attribute.setBaseValue(requestedBase);
    }

    private static boolean expireContracts(ServerPlayer player, CompoundTag root, long gameTime) {
        // Removes every occupied slot whose expiry tick is at or before now and despawns its
        // encounter. Contracts still in the catalog fail with the XP penalty and a message;
        // unknown ones are dropped without either.
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        boolean changed = false;
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            CompoundTag entry = active.getCompound(key);
            String id = entry.getString(CONTRACT_ID_KEY);
            if (id.isBlank() || entry.getLong(CONTRACT_EXPIRES_AT_KEY) > gameTime) continue;
            cleanupEncounter(player, entry);
            active.remove(key);
            ContractCatalog.find(id).ifPresent(definition -> {
                long penalty = applyFailurePenalty(root);
                notifyFailure(player, definition, penalty);
            });
            changed = true;
        }
        if (changed) {
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
        }
        return changed;
    }

    private static boolean removeExpiredCooldowns(CompoundTag root, long gameTime) {
        CompoundTag cooldowns = root.getCompound(CONTRACT_COOLDOWNS_KEY);
        boolean changed = false;
        for (String id : Set.copyOf(cooldowns.getAllKeys())) {
            if (cooldowns.getLong(id) <= gameTime) {
                cooldowns.remove(id);
                changed = true;
            }
        }
        if (changed) root.put(CONTRACT_COOLDOWNS_KEY, cooldowns);
        return changed;
    }

    private static long applyFailurePenalty(CompoundTag root) {
        // Example: a rank cost of 50 against 30 XP removes 30 and reports 30, so XP never goes
        // below zero.
        AdventureRank rank = rank(root);
        long penalty = GuildServerConfig.contractAbandonmentCost(rank);
        long currentXp = Math.max(0L, root.getLong(XP_KEY));
        long removed = Math.min(currentXp, penalty);
        root.putLong(XP_KEY, currentXp - removed);
        return removed;
    }

    private static void notifyFailure(ServerPlayer player, ContractDefinition definition, long penalty) {
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.contract.failed",
                contractObjectiveName(definition), penalty));
    }

    private static void cleanupEncounter(ServerPlayer player, CompoundTag entry) {
        // Runs for every contract type: both the threat and expedition spawn keys are released,
        // and both encounter removals get whatever uuids the entry holds.
        String id = entry.getString(CONTRACT_ID_KEY);
        GuildEncounterSpawns.succeeded(player, "threat/" + id);
        GuildEncounterSpawns.succeeded(player, "expedition/" + id);
        GuildThreatManager.removeEncounter(player, entry.getString(ENCOUNTER_ENTITY_UUID_KEY));
        GuildExpeditionManager.removeEncounter(player, expeditionEntityUuids(entry));
    }

    private static List<String> expeditionEntityUuids(CompoundTag entry) {
        // Blank strings are skipped; getList with TAG_STRING gives an empty list when the key is
        // missing or holds another type.
        ListTag stored = entry.getList(EXPEDITION_ENTITY_UUIDS_KEY, CompoundTag.TAG_STRING);
        List<String> result = new ArrayList<>(stored.size());
        for (int index = 0; index < stored.size(); index++) {
            String uuid = stored.getString(index);
            if (!uuid.isBlank()) result.add(uuid);
        }
        return List.copyOf(result);
    }

    private static void removeExpeditionEntityUuid(CompoundTag entry, UUID removedUuid) {
        // Walks backward so a removal does not shift the next element out of the scan; every copy
        // of the uuid is removed.
        ListTag stored = entry.getList(EXPEDITION_ENTITY_UUIDS_KEY, CompoundTag.TAG_STRING);
        String removed = removedUuid.toString();
        for (int index = stored.size() - 1; index >= 0; index--) {
            if (removed.equals(stored.getString(index))) stored.remove(index);
        }
        entry.put(EXPEDITION_ENTITY_UUIDS_KEY, stored);
    }

    private static RankTrialState rankTrialState(CompoundTag root) {
        // Rebuilds the trial from the root and checks the stored values. Invalid uuid strings are
        // dropped, at most MAX_TRIAL_ENTITIES uuids are kept, the wave is clamped to
        // 0..TOTAL_WAVES, and a missing dimension gives the inactive state. The sealed time is
        // never before the start time.
        CompoundTag trial = root.getCompound(RANK_TRIAL_DATA_KEY);
        if (!trial.getBoolean(RANK_TRIAL_ACTIVE_KEY)) return RankTrialState.inactive();
        ListTag stored = trial.getList(RANK_TRIAL_ENTITY_UUIDS_KEY, CompoundTag.TAG_STRING);
        List<String> entityUuids = new ArrayList<>(Math.min(stored.size(), RankTrialState.MAX_TRIAL_ENTITIES));
        for (int index = 0; index < stored.size()
                && entityUuids.size() < RankTrialState.MAX_TRIAL_ENTITIES; index++) {
            String serializedUuid = stored.getString(index);
            try {
                UUID.fromString(serializedUuid);
                entityUuids.add(serializedUuid);
            } catch (IllegalArgumentException ignored) {}
        }
        int wave = Math.max(0, Math.min(RankTrialState.TOTAL_WAVES, trial.getInt(RANK_TRIAL_WAVE_KEY)));
        String dimensionId = trial.getString(RANK_TRIAL_DIMENSION_KEY);
        if (dimensionId.isBlank()) return RankTrialState.inactive();
        return new RankTrialState(true, AdventureRank.fromSerialized(trial.getString(RANK_TRIAL_RANK_KEY)),
                wave, Math.max(0L, trial.getLong(RANK_TRIAL_NEXT_WAVE_AT_KEY)), dimensionId,
                trial.getInt(RANK_TRIAL_ORIGIN_X_KEY), trial.getInt(RANK_TRIAL_ORIGIN_Y_KEY),
                trial.getInt(RANK_TRIAL_ORIGIN_Z_KEY), entityUuids,
                storedArenaRadius(trial), Math.max(0L, trial.getLong("arena_started_at")),
                Math.max(Math.max(0L, trial.getLong("arena_started_at")),
                        trial.getLong("arena_sealed_at")));
    }

    private static double storedArenaRadius(CompoundTag trial) {
        // A missing or non-finite radius falls back to the default; other values are clamped to
        // the allowed range.
        double radius = trial.contains("arena_radius", CompoundTag.TAG_ANY_NUMERIC)
                ? trial.getDouble("arena_radius")
                : RankTrialState.DEFAULT_ARENA_RADIUS;
        return Double.isFinite(radius) ? Math.clamp(radius, RankTrialState.MIN_ARENA_RADIUS,
                RankTrialState.MAX_ARENA_RADIUS) : RankTrialState.DEFAULT_ARENA_RADIUS;
    }

    private static ListTag uuidList(List<UUID> entityUuids) {
        ListTag result = new ListTag();
        entityUuids.stream().map(UUID::toString).map(StringTag::valueOf).forEach(result::add);
        return result;
    }

    private static ListTag serializedUuidList(List<String> entityUuids) {
        ListTag result = new ListTag();
        entityUuids.stream().map(StringTag::valueOf).forEach(result::add);
        return result;
    }

    private static void completeRankTrial(ServerPlayer player, CompoundTag root, RankTrialState state) {
        // The trial data is removed first, so the trial ends whatever happens next. Promotion
        // happens only when the rank still equals the challenged one and XP still meets the
        // threshold. The new rank keeps the XP above the old threshold, capped at its own
        // threshold, and gets a rebuilt board.
        AdventureRank currentRank = rank(root);
        root.remove(RANK_TRIAL_DATA_KEY);
        if (currentRank != state.challengedRank() || !isRankTrialReady(root, currentRank)) {
            saveRoot(player, root);
            return;
        }
        // Example: threshold 1,000 with 1,000 XP held leaves 0 for the new rank.
        long remainingXp = Math.max(0L, root.getLong(XP_KEY) - currentRank.nextRankXp());
        AdventureRank promotedRank = currentRank.next();
        root.putString(RANK_KEY, promotedRank.name());
        root.putBoolean(RANK_TRIAL_READY_NOTIFIED_KEY, false);
        root.putLong(XP_KEY, Math.min(remainingXp, promotedRank.nextRankXp()));
        root.putLong(BOARD_REROLL_NONCE_KEY,
                safeAdd(root.getLong(BOARD_REROLL_NONCE_KEY), 1L));
        refreshContractBoard(player, root);
        saveRoot(player, root);
        player.sendSystemMessage(Component.translatable(
                "message.tensura_all_the_adventure.rank_trial.victory",
                currentRank.displayName(), promotedRank.displayName()));
        player.playNotifySound(ModSounds.RANK_UP.get(), SoundSource.PLAYERS, 0.95F, 1.0F);
    }

    private static boolean isRankTrialReady(CompoundTag root, AdventureRank rank) {
        // SS has no next rank, so it is never ready.
        return rank != AdventureRank.SS
                && Math.max(0L, root.getLong(XP_KEY)) >= rank.nextRankXp();
    }

    private static boolean updateRankTrialReadyNotification(ServerPlayer player, CompoundTag root) {
        // Keeps the flag in step with readiness both ways: it is set with a notice when readiness
        // is reached and cleared silently when XP drops below, so a later return announces again.
        // Returns true when the flag changed.
        boolean ready = isRankTrialReady(root, rank(root));
        boolean notified = root.getBoolean(RANK_TRIAL_READY_NOTIFIED_KEY);
        if (ready && !notified) {
            root.putBoolean(RANK_TRIAL_READY_NOTIFIED_KEY, true);
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.rank_trial.ready")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            return true;
        }
        if (!ready && notified) {
            root.putBoolean(RANK_TRIAL_READY_NOTIFIED_KEY, false);
            return true;
        }
        return false;
    }

    public static int boardRerollLevelCost(AdventureRank rank) {
        // The price comes from per-rank config and is read each time it is asked for.
        return GameplayConfig.REROLL_COST.get(rank).get();
    }

    /** Clears the purchase ledger so the current market offers can be bought again. */
    public static void reloadMarketForPlayer(ServerPlayer player) {
        CompoundTag root = getOrCreateRoot(player);
        root.remove(MARKET_PURCHASED_OFFERS_KEY);
        saveRoot(player, root);
    }

    /** Advances the market to its next cycle without waiting for the scheduled refresh. */
    public static long forceRefreshMarketForTesting(ServerPlayer player) {
        // The refresh timer restarts from now, so the next automatic roll comes one full interval
        // later.
        CompoundTag root = getOrCreateRoot(player);
        long nextCycle = safeAdd(Math.max(0L, root.getLong(MARKET_CYCLE_KEY)), 1L);
        root.putLong(MARKET_CYCLE_KEY, nextCycle);
        root.putLong(MARKET_REFRESH_AT_KEY, safeAdd(gameTime(player), MARKET_REFRESH_TICKS));
        root.remove(MARKET_PURCHASED_OFFERS_KEY);
        saveRoot(player, root);
        return nextCycle;
    }

    public static void grantConsumableEp(ServerPlayer player, long amount) {
        // Unlike contract EP, no legacy EP-gain bonus is added here.
        grantSafeEp(player, amount);
    }

    /** Counts one condensed orb consumption against the configured per-character limit. */
    public static boolean tryConsumeCondensedExperienceOrb(ServerPlayer player) {
        // Once the recorded count reaches the configured limit, further orbs are refused with a
        // message; only resetCondensedOrbCharacterLimits puts the count back to zero.
        CompoundTag root = getOrCreateRoot(player);
        int limit = GuildServerConfig.condensedOrbConsumptionLimit();
        int consumed = Math.max(0, root.getInt(CONDENSED_ORB_CONSUMPTIONS_KEY));
        if (consumed >= limit) {
            player.sendSystemMessage(Component.translatable(
                            "message.tensura_all_the_adventure.condensed_orb.limit")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return false;
        }
        root.putInt(CONDENSED_ORB_CONSUMPTIONS_KEY, Math.min(limit, safeIntAdd(consumed, 1)));
        saveRoot(player, root);
        return true;
    }

    private static void grantContractCoins(ServerPlayer player, int bronzeValue) {
        // Pays a bronze value greedily from the most valuable registered currency down.
        // Unregistered currencies are skipped, and whatever remains is paid in bronze, or in gold
        // nuggets when bronze is not registered. Example, if a currency were worth 100 bronze: 250
        // gives 2 of it and 50 bronze.
        long remaining = Math.max(0L, bronzeValue);
        MarketCurrency[] currencies = MarketCurrency.values();
        for (int index = currencies.length - 1; index >= 0; index--) {
            MarketCurrency currency = currencies[index];
            Item coin = currency.registeredItem().orElse(null);
            if (coin == null) continue;
            long count = remaining / currency.bronzeValue();
            if (count <= 0L) continue;
            grantItem(player, coin, (int) count);
            remaining %= currency.bronzeValue();
        }
        if (remaining > 0L) {
            Item fallback = MarketCurrency.BRONZE.registeredItem().orElse(Items.GOLD_NUGGET);
            grantItem(player, fallback, (int) remaining);
        }
    }

    private static void grantItem(ServerPlayer player, Item item, int amount) {
        // Splits the amount into stacks of the item's maximum size; whatever the inventory does
        // not take from a stack is dropped at the player.
        int remaining = Math.max(0, amount);
        while (remaining > 0) {
            int stackSize = Math.min(new ItemStack(item).getMaxStackSize(), remaining);
            ItemStack stack = new ItemStack(item, stackSize);
            remaining -= stack.getCount();
            if (!player.getInventory().add(stack)) {
                // Drop whatever does not fit in the inventory.
                player.drop(stack, false);
            }
        }
    }

    private static long eligibleMarketCoinValue(ServerPlayer player, MarketCurrency minimumCurrency) {
        // Sums the bronze value of every coin of the minimum currency and above; lower coins never
        // count toward a price.
        long total = 0L;
        MarketCurrency[] currencies = MarketCurrency.values();
        for (int index = minimumCurrency.ordinal(); index < currencies.length; index++) {
            MarketCurrency currency = currencies[index];
            Item item = currency.registeredItem().orElse(null);
            if (item == null) continue;
            long value = countInventoryItem(player, item) * currency.bronzeValue();
            total = safeAdd(total, value);
        }
        return total;
    }

    private static CoinPayment createCoinPayment(ServerPlayer player, MarketCurrency minimumCurrency,
                                                 long requiredValue) {
        // Plans which coins pay a price, walking up from the offer's currency. Each tier gives as
        // many whole coins as fit, then one extra coin if a remainder is left and a spare coin
        // exists. Example with tiers worth 1 and 100, 30 and 5 coins held and a price of 150: 30
        // small coins leave 120, one large leaves 20, an extra large overpays by 80, so 230 is
        // paid and 80 returned. Null when coins run out.
        long remaining = Math.max(0L, requiredValue);
        long paidValue = 0L;
        int highestCurrencyOrdinal = minimumCurrency.ordinal();
        List<CoinDebit> debits = new ArrayList<>();
        MarketCurrency[] currencies = MarketCurrency.values();
        for (int index = minimumCurrency.ordinal(); index < currencies.length && remaining > 0L; index++) {
            MarketCurrency currency = currencies[index];
            Item item = currency.registeredItem().orElse(null);
            if (item == null) continue;
            int available = countInventoryItem(player, item);
            if (available <= 0) continue;
            long coinValue = currency.bronzeValue();
            int exactCoins = (int) Math.min(available, remaining / coinValue);
            int coinsToTake = exactCoins;
            paidValue = safeAdd(paidValue, exactCoins * coinValue);
            remaining -= exactCoins * coinValue;
            // Cover a leftover below one coin with one extra coin; the change is returned afterwards.
            if (remaining > 0L && available > exactCoins) {
                coinsToTake++;
                paidValue = safeAdd(paidValue, coinValue);
                // remaining can drop below zero here, and that ends the loop.
                remaining -= coinValue;
            }
            if (coinsToTake <= 0) continue;
            debits.add(new CoinDebit(item, coinsToTake));
            // Records the highest tier used, so change is given only in lower tiers.
            highestCurrencyOrdinal = index;
        }
        return remaining > 0L ? null
                : new CoinPayment(List.copyOf(debits), paidValue, highestCurrencyOrdinal);
    }

    private static boolean consumeCoinPayment(ServerPlayer player, CoinPayment payment) {
        // Every debit is checked before any coin is removed, so a shortfall found in the check
        // takes nothing.
        for (CoinDebit debit : payment.debits()) {
            if (countInventoryItem(player, debit.item()) < debit.amount()) return false;
        }
        for (CoinDebit debit : payment.debits()) {
            if (!consumeInventoryItem(player, debit.item(), debit.amount())) return false;
        }
        return true;
    }

    private static void grantCoinChange(ServerPlayer player, long changeValue, int highestPaidCurrencyOrdinal) {
        // Returns change greedily from the currency just below the highest one paid, downward,
        // skipping unregistered currencies. Example: 80 bronze of change after paying with a
        // 100-bronze coin comes back only in lower coins.
        long remaining = Math.max(0L, changeValue);
        MarketCurrency[] currencies = MarketCurrency.values();
        int maximumChangeCurrency = Math.min(currencies.length - 1, highestPaidCurrencyOrdinal - 1);
        for (int index = maximumChangeCurrency; index >= 0 && remaining > 0L; index--) {
            MarketCurrency currency = currencies[index];
            Item item = currency.registeredItem().orElse(null);
            if (item == null) continue;
            long amount = remaining / currency.bronzeValue();
            if (amount <= 0L) continue;
            grantItem(player, item, (int) Math.min(Integer.MAX_VALUE, amount));
            remaining %= currency.bronzeValue();
        }
    }

    private static Component coinBreakdown(long bronzeValue) {
        // Builds text from the highest currency down as an amount, a space and the currency name,
        // joined with " + ", listing only registered currencies with a nonzero amount.
        long remaining = Math.max(0L, bronzeValue);
        MutableComponent result = Component.empty();
        MarketCurrency[] currencies = MarketCurrency.values();
        boolean first = true;
        for (int index = currencies.length - 1; index >= 0 && remaining > 0L; index--) {
            MarketCurrency currency = currencies[index];
            long amount = remaining / currency.bronzeValue();
            if (amount <= 0L || !currency.isRegistered()) continue;
            if (!first) result.append(Component.literal(" + "));
            result.append(Component.literal(Long.toString(amount) + " ")).append(currency.displayName());
            first = false;
            remaining %= currency.bronzeValue();
        }
        return result;
    }

    private static int countInventoryItem(ServerPlayer player, Item item) {
        // Counted in a long and capped at Integer.MAX_VALUE before the cast.
        long count = 0L;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == item) {
                count += stack.getCount();
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    /**
     * Coins of one item to remove as part of a planned payment.
     */
    private record CoinDebit(Item item, int amount) {}

    /**
     * A planned payment: the debits, their total bronze value, which covers the price, and the
     * ordinal of the highest currency used.
     */
    private record CoinPayment(List<CoinDebit> debits, long paidValue, int highestCurrencyOrdinal) {}

    private static boolean consumeInventoryItem(ServerPlayer player, Item item, int amount) {
        // Refused up front when too few are held; otherwise matching stacks shrink in slot order
        // and the inventory is marked changed.
        int required = Math.max(0, amount);
        if (countInventoryItem(player, item) < required) return false;
        int remaining = required;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || stack.getItem() != item) continue;
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
        player.getInventory().setChanged();
        return remaining == 0;
    }

    private static int countInventoryItems(ServerPlayer player, List<Item> acceptedItems) {
        // The list becomes a set so each stack is tested once, whatever the order of the accepted
        // items.
        Set<Item> accepted = Set.copyOf(acceptedItems);
        long count = 0L;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && accepted.contains(stack.getItem())) count += stack.getCount();
        }
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    private static boolean consumeInventoryItems(ServerPlayer player, List<Item> acceptedItems, int amount) {
        // Same as consumeInventoryItem, but any of the accepted items counts toward the amount.
        int required = Math.max(0, amount);
        if (countInventoryItems(player, acceptedItems) < required) return false;
        Set<Item> accepted = Set.copyOf(acceptedItems);
        int remaining = required;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !accepted.contains(stack.getItem())) continue;
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
        player.getInventory().setChanged();
        return remaining == 0;
    }

    private static boolean refreshObjectiveProgress(ServerPlayer player, CompoundTag root) {
        // Recomputes progress for delivery and survey contracts on each check. Delivery progress
        // mirrors the items held, capped at the requirement, and never completes here; only
        // submitDeliveryContract hands it in. Kill and gathering contracts are skipped.
        CompoundTag active = root.getCompound(ACTIVE_CONTRACT_DATA_KEY);
        boolean changed = false;
        for (int slot = 0; slot < MAX_ACTIVE_CONTRACT_SLOTS; slot++) {
            String key = slotKey(slot);
            CompoundTag entry = active.getCompound(key);
            ContractDefinition definition = ContractCatalog.find(entry.getString(CONTRACT_ID_KEY)).orElse(null);
            if (definition == null) continue;
            int required = activeRequirement(entry, definition);
            int progress;
            if (definition.isDelivery()) progress = deliveryProgress(player, definition, required);
            else if (definition.isSurvey()) {
                // Survey progress grows each check inside the target biome and drops to zero elsewhere.
                progress = surveyLocationMatches(player, definition)
                        ? Math.min(required, entry.getInt(CONTRACT_PROGRESS_KEY) + 1) : 0;
            } else continue;
            // Unchanged progress writes nothing and does not count as a change.
            if (entry.getInt(CONTRACT_PROGRESS_KEY) == progress) continue;
            changed = true;
            // Only surveys complete in this method; a delivery at full progress just stores it.
            if (definition.isSurvey() && progress >= required) {
                active.remove(key);
                completeContract(player, root, definition, entry);
            } else {
                entry.putInt(CONTRACT_PROGRESS_KEY, progress);
                active.put(key, entry);
            }
        }
        if (changed) {
            root.put(ACTIVE_CONTRACT_DATA_KEY, active);
            root.putInt(ACTIVE_CONTRACTS_KEY, activeContracts(root).size());
        }
        return changed;
    }

    private static boolean surveyLocationMatches(ServerPlayer player, ContractDefinition definition) {
        // The contract's dimension must match first; then the biome at the player's block is
        // checked against the targets, and a biome without a key reads as an empty id.
        if (!player.level().dimension().location().toString().equals(definition.recommendedDimensionId())) return false;
        String currentBiomeId = player.level().getBiome(player.blockPosition()).unwrapKey()
                .map(key -> key.location().toString()).orElse("");
        return definition.targetBiomeIds().contains(currentBiomeId);
    }

    private static int deliveryProgress(ServerPlayer player, ContractDefinition definition, int required) {
        // Example: 16 required with 10 matching items held gives 10, and 20 held gives 16. With no
        // registered accepted items progress is 0.
        List<Item> acceptedItems = deliveryItems(definition);
        return acceptedItems.isEmpty() ? 0
                : Math.min(Math.max(1, required), countInventoryItems(player, acceptedItems));
    }

    private static List<Item> deliveryItems(ContractDefinition definition) {
        // Ids that do not parse or are not registered become AIR and are dropped, and duplicates
        // are removed.
        return definition.deliveryItemIds().stream()
                .map(AdventurePlayerData::registeredItem)
                .filter(item -> item != Items.AIR)
                .distinct()
                .toList();
    }

    private static Item registeredItem(String itemId) {
        // AIR stands for an id that does not parse or is not registered.
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) return Items.AIR;
        return BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
    }

    private static Component contractObjectiveName(ContractDefinition definition) {
        // Expeditions and gatherings use a translation keyed by the contract id, surveys the
        // target biome's translation, kill contracts the entity name and deliveries the item name;
        // each falls back to the raw id when it cannot be resolved.
        if (definition.fieldExpedition() || definition.isGathering()) {
            return Component.translatable("contract.tensura_all_the_adventure." + definition.id());
        }
        if (definition.isSurvey()) {
            ResourceLocation id = ResourceLocation.tryParse(definition.targetBiomeId());
            return id == null ? Component.literal(definition.targetBiomeId())
                    : Component.translatable("biome." + id.getNamespace() + "." + id.getPath());
        }
        if (!definition.isDelivery()) return entityName(definition.targetEntityId());
        Item item = registeredItem(definition.deliveryItemId());
        return item == Items.AIR ? Component.literal(definition.deliveryItemId())
                : Component.translatable(item.getDescriptionId());
    }

    private static Component entityName(String entityId) {
        ResourceLocation id = ResourceLocation.tryParse(entityId);
        if (id == null) return Component.literal(entityId);
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .map(type -> (Component) Component.translatable(type.getDescriptionId()))
                .orElseGet(() -> Component.literal(entityId));
    }

    private static AdventureRank rank(CompoundTag root) {
        return AdventureRank.fromSerialized(root.getString(RANK_KEY));
    }

    private static LegacyAllocations legacyAllocations(CompoundTag root) {
        return new LegacyAllocations(
                legacyLevel(root, LegacyStat.POWER),
                legacyLevel(root, LegacyStat.EP_GAIN),
                legacyLevel(root, LegacyStat.MAGICULES),
                legacyLevel(root, LegacyStat.HEALTH),
                legacyLevel(root, LegacyStat.SPIRITUAL_HEALTH),
                legacyLevel(root, LegacyStat.AURA));
    }

    private static MemoryProfileSnapshot memoryProfile(ServerPlayer player, CompoundTag root) {
        // The profile is built from the archive, the stored capacity with negatives read as 0, and
        // the granted set.
        return SoulMemoryManager.snapshot(player, memorySelections(root),
                Math.max(0, root.getInt(MEMORY_CAPACITY_KEY)),
                memoryGrantedSelections(root));
    }

    private static List<MemorySelection> memorySelections(CompoundTag root) {
        // Reads the archive, skipping entries whose ability id does not parse, dropping duplicates
        // by MemorySelection equality and stopping at 1,024 entries. Negative saved resets read as
        // 0.
        ListTag stored = root.getList(MEMORY_ENTRIES_KEY, CompoundTag.TAG_COMPOUND);
        List<MemorySelection> selections = new ArrayList<>();
        Set<MemorySelection> seen = new HashSet<>();
        for (int index = 0; index < stored.size(); index++) {
            CompoundTag entry = stored.getCompound(index);
            String abilityId = entry.getString(MEMORY_ENTRY_ABILITY_ID_KEY);
            if (ResourceLocation.tryParse(abilityId) == null) continue;
            MemorySelection selection = new MemorySelection(
                    MemoryAbilityKind.fromSerialized(entry.getString(MEMORY_ENTRY_KIND_KEY)), abilityId,
                    Math.max(0, entry.getInt(MEMORY_ENTRY_SAVED_RESET_KEY)),
                    entry.getBoolean(MEMORY_ENTRY_MASTERED_KEY));
            if (seen.add(selection)) {
                selections.add(selection);
                if (selections.size() >= 1024) break;
            }
        }
        return List.copyOf(selections);
    }

    private static void writeMemorySelections(CompoundTag root, List<MemorySelection> selections) {
        // Rewrites the whole list; null, duplicate and unparsable entries are left out.
        ListTag stored = new ListTag();
        Set<MemorySelection> seen = new HashSet<>();
        for (MemorySelection selection : selections) {
            if (selection == null || !seen.add(selection)
                    || ResourceLocation.tryParse(selection.abilityId()) == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString(MEMORY_ENTRY_KIND_KEY, selection.kind().serializedName());
            entry.putString(MEMORY_ENTRY_ABILITY_ID_KEY, selection.abilityId());
            entry.putInt(MEMORY_ENTRY_SAVED_RESET_KEY, selection.savedAtReset());
            entry.putBoolean(MEMORY_ENTRY_MASTERED_KEY, selection.masteredWhenSaved());
            stored.add(entry);
        }
        root.put(MEMORY_ENTRIES_KEY, stored);
    }

    private static Set<MemorySelection> memoryGrantedSelections(CompoundTag root) {
        // Granted entries store only kind and id, so they are rebuilt with the two-argument
        // MemorySelection constructor.
        ListTag stored = root.getList(MEMORY_GRANTED_ENTRIES_KEY, CompoundTag.TAG_COMPOUND);
        Set<MemorySelection> selections = new HashSet<>();
        for (int index = 0; index < stored.size(); index++) {
            CompoundTag entry = stored.getCompound(index);
            String abilityId = entry.getString(MEMORY_ENTRY_ABILITY_ID_KEY);
            if (ResourceLocation.tryParse(abilityId) != null) {
                selections.add(new MemorySelection(
                        MemoryAbilityKind.fromSerialized(entry.getString(MEMORY_ENTRY_KIND_KEY)),
                        abilityId));
            }
        }
        return Set.copyOf(selections);
    }

    private static void writeMemoryGrantedSelections(CompoundTag root, Set<MemorySelection> selections) {
        ListTag stored = new ListTag();
        for (MemorySelection selection : selections) {
            if (selection == null || ResourceLocation.tryParse(selection.abilityId()) == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString(MEMORY_ENTRY_KIND_KEY, selection.kind().serializedName());
            entry.putString(MEMORY_ENTRY_ABILITY_ID_KEY, selection.abilityId());
            stored.add(entry);
        }
        root.put(MEMORY_GRANTED_ENTRIES_KEY, stored);
    }

    private static void clearMemoryGrantedSelections(CompoundTag root) {
        root.remove(MEMORY_GRANTED_ENTRIES_KEY);
    }

    private static int memoryCapacityAward(int previousResetCount, int currentResetCount) {
        // Pays pointsPerReset for each reset from previous to current, plus bonusPoints for each
        // multiple of bonusInterval crossed. Example with 2 points, interval 3 and bonus 5, from
        // reset 2 to 4: (4 − 2) × 2 = 4 plus (1 − 0) × 5 = 5, total 9. A current count below
        // previous awards 0, an interval of 0 or less gives no bonus, and the total is capped.
        int base = GuildServerConfig.pointsPerReset();
        int interval = GuildServerConfig.bonusInterval();
        int bonus = GuildServerConfig.bonusPoints();
        int previous = Math.max(0, previousResetCount);
        int current = Math.max(previous, currentResetCount);
        long resetAwards = (long) (current - previous) * base;
        long intervalAwards = interval <= 0 ? 0L
                : (long) (current / interval - previous / interval) * bonus;
        return (int) Math.min(Integer.MAX_VALUE, resetAwards + intervalAwards);
    }

    private static int memoryCapacityThroughReset(int resetCount) {
        // Total capacity earned from reset 0 up to the given count; the migration below version 19
        // uses it.
        return memoryCapacityAward(0, resetCount);
    }

    private static ReincarnationProgress reincarnationProgress(ServerPlayer player, CompoundTag root) {
        // Builds the progress record from the stored counters and the prestige checklist. The test
        // flag stands in for race evolution and awakening. The trial counts as passed when it was
        // won at the current reset count or when no checklist item is a trial, and as active only
        // when the running session belongs to the current count.
        int resetCount = Math.max(0, root.getInt(RESET_COUNT_KEY));
        ReincarnationTrialState trial = reincarnationTrialState(root);
        boolean testPrerequisites = root.getBoolean(REINCARNATION_TEST_PREREQUISITES_KEY);
        boolean wonTrial = root.contains(REINCARNATION_TRIAL_COMPLETED_RESET_KEY)
                && root.getInt(REINCARNATION_TRIAL_COMPLETED_RESET_KEY) == resetCount;
        List<RequirementStatus> checklist = PrestigeRules.evaluate(player, resetCount,
                rank(root), root.getInt(REINCARNATION_BOSS_KILLS_KEY),
                root.getInt(REINCARNATION_MASTERY_CONTRACTS_KEY), wonTrial, testPrerequisites);
        return new ReincarnationProgress(resetCount, rank(root),
                ReincarnationRequirements.requiredRank(resetCount),
                root.getInt(REINCARNATION_BOSS_KILLS_KEY),
                ReincarnationRequirements.requiredBossKills(resetCount),
                root.getInt(REINCARNATION_MASTERY_CONTRACTS_KEY),
                ReincarnationRequirements.requiredMasteryContracts(resetCount),
                testPrerequisites || ReincarnationRequirements.isFinalRaceEvolution(player),
                testPrerequisites || ReincarnationRequirements.isAwakened(player),
                wonTrial || checklist.stream().noneMatch(RequirementStatus::trial),
                trial.active() && trial.resetCount() == resetCount,
                root.getLong(REINCARNATION_TRIAL_COOLDOWN_KEY),
                PrestigeConfig.preset().name(), checklist);
    }

    private static void resetReincarnationObjectives(CompoundTag root) {
        root.putInt(REINCARNATION_BOSS_KILLS_KEY, 0);
        root.putInt(REINCARNATION_MASTERY_CONTRACTS_KEY, 0);
        // A completed trial authorizes only the reset it guards. Once that reset succeeds, the next
        // cycle must independently pass the same trial before the reset button unlocks.
        root.remove(REINCARNATION_TRIAL_COMPLETED_RESET_KEY);
        root.remove(REINCARNATION_TRIAL_DATA_KEY);
        root.remove(REINCARNATION_TEST_PREREQUISITES_KEY);
        root.putLong(REINCARNATION_TRIAL_COOLDOWN_KEY, 0L);
        root.putBoolean(REINCARNATION_READY_NOTIFIED_KEY, false);
    }

    private static ReincarnationTrialState reincarnationTrialState(CompoundTag root) {
        // A missing active flag gives the inactive state; the mirror uuid is null when not stored.
        CompoundTag trial = root.getCompound(REINCARNATION_TRIAL_DATA_KEY);
        if (!trial.getBoolean(REINCARNATION_TRIAL_ACTIVE_KEY)) return ReincarnationTrialState.inactive();
        UUID mirrorUuid = trial.hasUUID(REINCARNATION_TRIAL_MIRROR_KEY)
                ? trial.getUUID(REINCARNATION_TRIAL_MIRROR_KEY) : null;
        return new ReincarnationTrialState(true, trial.getInt(REINCARNATION_TRIAL_RESET_KEY),
                mirrorUuid, trial.getInt(REINCARNATION_TRIAL_ARENA_X_KEY),
                trial.getInt(REINCARNATION_TRIAL_ARENA_Y_KEY), trial.getInt(REINCARNATION_TRIAL_ARENA_Z_KEY),
                trial.getFloat(REINCARNATION_TRIAL_HEALTH_KEY), trial.getDouble(REINCARNATION_TRIAL_SHP_KEY),
                trial.getDouble(REINCARNATION_TRIAL_MAGICULE_KEY), trial.getDouble(REINCARNATION_TRIAL_AURA_KEY),
                trial.getInt(REINCARNATION_TRIAL_FOOD_KEY),
                trial.getFloat(REINCARNATION_TRIAL_HEALTH_CEILING_KEY),
                trial.getDouble(REINCARNATION_TRIAL_SHP_CEILING_KEY));
    }

    private static void writeReincarnationTrialState(CompoundTag root, ReincarnationTrialState state) {
        // Replaces any previous session with every field of the given state; the mirror uuid is
        // written only when present.
        CompoundTag trial = new CompoundTag();
        trial.putBoolean(REINCARNATION_TRIAL_ACTIVE_KEY, state.active());
        trial.putInt(REINCARNATION_TRIAL_RESET_KEY, state.resetCount());
        if (state.mirrorUuid() != null) {
            trial.putUUID(REINCARNATION_TRIAL_MIRROR_KEY, state.mirrorUuid());
        }
        trial.putInt(REINCARNATION_TRIAL_ARENA_X_KEY, state.arenaX());
        trial.putInt(REINCARNATION_TRIAL_ARENA_Y_KEY, state.arenaY());
        trial.putInt(REINCARNATION_TRIAL_ARENA_Z_KEY, state.arenaZ());
        trial.putFloat(REINCARNATION_TRIAL_HEALTH_KEY, state.preTrialHealth());
        trial.putDouble(REINCARNATION_TRIAL_SHP_KEY, state.preTrialSpiritualHealth());
        trial.putDouble(REINCARNATION_TRIAL_MAGICULE_KEY, state.preTrialMagicules());
        trial.putDouble(REINCARNATION_TRIAL_AURA_KEY, state.preTrialAura());
        trial.putInt(REINCARNATION_TRIAL_FOOD_KEY, state.preTrialFood());
        trial.putFloat(REINCARNATION_TRIAL_HEALTH_CEILING_KEY, state.healthCeiling());
        trial.putDouble(REINCARNATION_TRIAL_SHP_CEILING_KEY, state.spiritualHealthCeiling());
        root.put(REINCARNATION_TRIAL_DATA_KEY, trial);
    }

    private static int legacyLevel(CompoundTag root, LegacyStat stat) {
        // Stored levels are clamped to 0..MAX_LEVEL, so an out-of-range value cannot go past the
        // cap.
        return Math.max(0, Math.min(LegacyStat.MAX_LEVEL, root.getInt(stat.storageKey())));
    }

    private static long gameTime(ServerPlayer player) {
        // A negative game time reads as 0.
        return Math.max(0L, player.serverLevel().getGameTime());
    }

    private static long safeAdd(long left, long right) {
        // Saturates at Long.MAX_VALUE when a positive right side would overflow;
        // safeAdd(Long.MAX_VALUE − 5, 10) gives Long.MAX_VALUE. A negative right side is added as
        // it is.
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    private static int safeIntAdd(int left, int right) {
        // Negative inputs count as 0 and the sum caps at Integer.MAX_VALUE; safeIntAdd(-3, 5)
        // gives 5.
        long result = (long) Math.max(0, left) + Math.max(0, right);
        return (int) Math.min(Integer.MAX_VALUE, result);
    }

    private static int safeIntMultiply(int left, int right) {
        // Negative inputs count as 0 and the product caps at Integer.MAX_VALUE; 2,000,000 × 3 is
        // 6,000,000 but 1,000,000 × 3,000 gives Integer.MAX_VALUE.
        long result = (long) Math.max(0, left) * Math.max(0, right);
        return (int) Math.min(Integer.MAX_VALUE, result);
    }

    private static double sanitize(double value) {
        // NaN, infinities and values of 0 or less all become 0.
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    private static double sanitizeRemainder(double value) {
        // A remainder must lie in [0, 1); anything else, NaN included, becomes 0.
        return Double.isFinite(value) && value >= 0.0D && value < 1.0D ? value : 0.0D;
    }

    private static void saveRoot(ServerPlayer player, CompoundTag root) {
        // Puts the root back under ROOT_KEY in the persistent data; each writing method calls this
        // after its edits.
        player.getPersistentData().put(ROOT_KEY, root);
    }

    private static ResourceLocation id(String path) {
        // All modifier ids share the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath("tensura_all_the_adventure", path);
    }

    private static String slotKey(int slot) {
        // The key format that resizeContractBoard parses back with substring(5).
        return "slot_" + slot;
    }

    private static void refreshMarketSchedule(ServerPlayer player, CompoundTag root) {
        // Rolls the market once its refresh tick has passed. The new cycle is at least one more
        // than the old one and at least game time divided by 72,000, so no cycle number is reused.
        // Example: cycle 0 at tick 150,000 becomes max(1, 2) = 2. The next refresh is set a full
        // interval from now.
        long gameTime = gameTime(player);
        long refreshAt = root.getLong(MARKET_REFRESH_AT_KEY);
        if (refreshAt > gameTime) return;
        long previousCycle = Math.max(0L, root.getLong(MARKET_CYCLE_KEY));
        long currentCycle = Math.max(safeAdd(previousCycle, 1L), Math.floorDiv(gameTime, MARKET_REFRESH_TICKS));
        // Purchases belong to exactly one market cycle. A real cycle change therefore wipes its ledger.
        if (currentCycle != previousCycle) {
            root.remove(MARKET_PURCHASED_OFFERS_KEY);
        }
        root.putLong(MARKET_CYCLE_KEY, currentCycle);
        root.putLong(MARKET_REFRESH_AT_KEY, safeAdd(gameTime, MARKET_REFRESH_TICKS));
    }
}
