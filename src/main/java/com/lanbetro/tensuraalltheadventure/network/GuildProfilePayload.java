/*
 * Carries one player's adventure profile snapshot as a custom network payload, turning it into
 * bytes in a registry-aware buffer and rebuilding it on the other side. write emits the fields in
 * one fixed order: the rank and counters, Legacy allocations, the Memory profile, reincarnation
 * progress, market and board settings, rank-trial state, market offers, then the board and active
 * contract lists and the tracked contract id. decode reads them back in exactly that order, and
 * the paired helpers keep the same order for the Memory profile and the contract lists. On the
 * read side, numbers that must not be negative, values with a range and every list count are
 * checked, so a malformed buffer throws IllegalArgumentException before any oversized list is
 * allocated.
 */
package com.lanbetro.tensuraalltheadventure.network;

import com.lanbetro.tensuraalltheadventure.contract.ContractRarity;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.data.LegacyAllocations;
import com.lanbetro.tensuraalltheadventure.data.MarketCurrency;
import com.lanbetro.tensuraalltheadventure.data.MarketOfferSnapshot;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilityKind;
import com.lanbetro.tensuraalltheadventure.data.MemoryAbilitySnapshot;
import com.lanbetro.tensuraalltheadventure.data.MemoryProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.RankTrialState;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationProgress;
import com.lanbetro.tensuraalltheadventure.prestige.RequirementStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The record holds a single snapshot; all wire layout lives in the write and decode methods below,
 * and the two must be changed together.
 */
public record GuildProfilePayload(AdventureProfileSnapshot profile) implements CustomPacketPayload {
    /**
     * Length cap passed to writeUtf and readUtf for every rank name, including reincarnation
     * ranks, the challenged rank, offer minimum ranks and contract minimum ranks.
     */
    private static final int MAX_RANK_NAME_LENGTH = 8;
    /**
     * Upper bound for both the decoded market offer count and the market offer target, so a target
     * of 129 or a list of 129 offers is rejected.
     */
    private static final int MAX_MARKET_OFFERS = 128;
    /**
     * Shared cap for the board contract list count, the board capacity and the board refill amount
     * on decode.
     */
    private static final int MAX_BOARD_CONTRACTS = 64;
    /**
     * Cap passed to readContracts for the active contract list only; the board list uses the
     * larger board cap.
     */
    private static final int MAX_ACTIVE_CONTRACTS = 8;

    /**
     * Payload identifier under the mod's namespace; the sending side and the receiving side must
     * register the same id for this codec to be selected.
     */
    public static final Type<GuildProfilePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "tensura_all_the_adventure", "guild_profile"
            )
    );

    /**
     * Pairs the instance method write, used as the encoder, with the static decode method;
     * CustomPacketPayload.codec adapts the two into a StreamCodec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GuildProfilePayload> STREAM_CODEC =
            CustomPacketPayload.codec(GuildProfilePayload::write, GuildProfilePayload::decode);

    /**
     * Writes every field with no range checks of its own, so a value the decoder would refuse,
     * such as a board list of 65 contracts, is still sent and then fails on read.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        AdventureProfileSnapshot snapshot = profile;
        // Integers use VarInt and VarLong, so small values such as counters take few bytes;
        // negative values would take the full width and are refused by the reader anyway.
        buffer.writeVarInt(snapshot.dataVersion());
        // Ranks travel as their enum name and are read back through AdventureRank.fromSerialized.
        buffer.writeUtf(snapshot.rank().name(), MAX_RANK_NAME_LENGTH);
        buffer.writeVarLong(snapshot.adventureXp());
        buffer.writeVarLong(snapshot.nextRankXp());
        buffer.writeVarLong(snapshot.abandonmentPenalty());
        buffer.writeVarInt(snapshot.completedContracts());
        buffer.writeVarInt(snapshot.activeContracts());
        buffer.writeVarInt(snapshot.activeContractLimit());
        buffer.writeVarInt(snapshot.availableLegacyPoints());
        buffer.writeVarInt(snapshot.totalLegacyPoints());
        buffer.writeVarInt(snapshot.resetCount());
        // The six Legacy levels are written in a fixed order that decode's LegacyAllocations
        // constructor call depends on.
        LegacyAllocations allocations = snapshot.legacyAllocations();
        buffer.writeVarInt(allocations.power());
        buffer.writeVarInt(allocations.epGain());
        buffer.writeVarInt(allocations.magicules());
        buffer.writeVarInt(allocations.health());
        buffer.writeVarInt(allocations.spiritualHealth());
        buffer.writeVarInt(allocations.aura());
        // The Memory profile is written through its own helper at this point, so readMemoryProfile
        // must be called at the same position when reading.
        writeMemoryProfile(buffer, snapshot.memoryProfile());
        ReincarnationProgress reincarnation = snapshot.reincarnationProgress();
        buffer.writeVarInt(reincarnation.resetCount());
        buffer.writeUtf(reincarnation.currentRank().name(), MAX_RANK_NAME_LENGTH);
        buffer.writeUtf(reincarnation.requiredRank().name(), MAX_RANK_NAME_LENGTH);
        buffer.writeVarInt(reincarnation.bossKills());
        buffer.writeVarInt(reincarnation.requiredBossKills());
        buffer.writeVarInt(reincarnation.masteryContracts());
        buffer.writeVarInt(reincarnation.requiredMasteryContracts());
        // These four booleans are read back positionally, in this order, as constructor arguments
        // in decode.
        buffer.writeBoolean(reincarnation.finalRaceEvolution());
        buffer.writeBoolean(reincarnation.awakened());
        buffer.writeBoolean(reincarnation.trialComplete());
        buffer.writeBoolean(reincarnation.trialActive());
        buffer.writeVarLong(reincarnation.trialCooldownEndsAt());
        // The preset string is capped at 32 characters on both ends.
        buffer.writeUtf(reincarnation.preset(), 32);
        // A count prefix comes before the requirement entries; readRequirements accepts at most 40
        // of them.
        buffer.writeVarInt(reincarnation.requirements().size());
        for (RequirementStatus r : reincarnation.requirements()) {
            buffer.writeUtf(r.id(), 64);
            buffer.writeUtf(r.label(), 512);
            buffer.writeBoolean(r.complete());
            buffer.writeBoolean(r.trial());
        }
        buffer.writeVarLong(snapshot.marketRefreshAt());
        buffer.writeVarLong(snapshot.marketCycle());
        buffer.writeVarInt(snapshot.condensedOrbPurchasesRemaining());
        buffer.writeVarLong(snapshot.boardRefreshAt());
        buffer.writeVarInt(snapshot.boardRerollLevelCost());
        buffer.writeVarInt(snapshot.boardCapacity());
        buffer.writeVarInt(snapshot.boardReplenishSeconds());
        buffer.writeVarInt(snapshot.boardReplenishAmount());
        buffer.writeBoolean(snapshot.ranklessInstantRefill());
        buffer.writeBoolean(snapshot.trackingPaused());
        // The market offer target is written unchecked, but decode only accepts values from 1 to
        // 128.
        buffer.writeVarInt(snapshot.marketOfferTarget());
        RankTrialState rankTrial = snapshot.rankTrialState();
        buffer.writeBoolean(rankTrial.active());
        buffer.writeUtf(rankTrial.challengedRank().name(), MAX_RANK_NAME_LENGTH);
        buffer.writeVarInt(rankTrial.wave());
        buffer.writeVarLong(rankTrial.nextWaveAt());
        // The dimension id cap comes from RankTrialState so that writer and reader share one
        // limit.
        buffer.writeUtf(rankTrial.dimensionId(), RankTrialState.MAX_DIMENSION_ID_LENGTH);
        buffer.writeVarInt(rankTrial.originX());
        buffer.writeVarInt(rankTrial.originY());
        buffer.writeVarInt(rankTrial.originZ());
        // The arena radius is written as a full eight-byte double, not as a variable-length value.
        buffer.writeDouble(rankTrial.arenaRadius());
        buffer.writeVarLong(rankTrial.startedAt());
        buffer.writeVarLong(rankTrial.sealedAt());
        // The entity UUID list is written as a count and then strings of at most 96 characters
        // each.
        buffer.writeVarInt(rankTrial.entityUuids().size());
        for (String entityUuid : rankTrial.entityUuids()) {
            buffer.writeUtf(entityUuid, 96);
        }
        // Each offer is written as nine fields; decode rebuilds them in the same sequence.
        List<MarketOfferSnapshot> offers = snapshot.marketOffers();
        buffer.writeVarInt(offers.size());
        for (MarketOfferSnapshot offer : offers) {
            buffer.writeUtf(offer.offerId(), MarketOfferSnapshot.MAX_OFFER_ID_LENGTH);
            buffer.writeUtf(offer.itemId(), MarketOfferSnapshot.MAX_ITEM_ID_LENGTH);
            buffer.writeVarInt(offer.quantity());
            buffer.writeVarInt(offer.priceAmount());
            buffer.writeUtf(offer.currency().serializedName(), MarketCurrency.MAX_SERIALIZED_LENGTH);
            buffer.writeVarLong(offer.bronzePrice());
            buffer.writeUtf(offer.minimumRank().name(), MAX_RANK_NAME_LENGTH);
            buffer.writeVarInt(offer.purchaseLimit());
            buffer.writeVarInt(offer.purchases());
        }
        // The board list and the active list share one layout through writeContracts and differ
        // only in the cap decode applies.
        writeContracts(buffer, snapshot.boardContracts());
        writeContracts(buffer, snapshot.activeContractEntries());
        buffer.writeUtf(snapshot.trackedContractId(), ContractSnapshot.MAX_ID_LENGTH);
    }

    /**
     * Reads in the write order and validates as it goes; the first failed check throws and leaves
     * the rest of the buffer unread.
     */
    private static GuildProfilePayload decode(RegistryFriendlyByteBuf buffer) {
        // checkedInt rejects only negative values, so zero is a valid data version or counter.
        int dataVersion = checkedInt(buffer.readVarInt(), "data version");
        AdventureRank rank = AdventureRank.fromSerialized(buffer.readUtf(MAX_RANK_NAME_LENGTH));
        long adventureXp = checkedLong(buffer.readVarLong(), "Adventure XP");
        long nextRankXp = checkedLong(buffer.readVarLong(), "next-rank XP");
        long abandonmentPenalty = checkedLong(buffer.readVarLong(), "contract abandonment penalty");
        int completedContracts = checkedInt(buffer.readVarInt(), "completed contracts");
        int activeContracts = checkedInt(buffer.readVarInt(), "active contracts");
        int activeContractLimit = checkedInt(buffer.readVarInt(), "active-contract limit");
        int availableLegacyPoints = checkedInt(buffer.readVarInt(), "available Legacy Points");
        int totalLegacyPoints = checkedInt(buffer.readVarInt(), "total Legacy Points");
        int resetCount = checkedInt(buffer.readVarInt(), "reset count");
        // Java evaluates constructor arguments left to right, so these six reads consume power, EP
        // gain, magicules, health, spiritual health and aura in the order write emitted them.
        LegacyAllocations legacyAllocations = new LegacyAllocations(
                checkedInt(buffer.readVarInt(), "Legacy Power level"),
                checkedInt(buffer.readVarInt(), "Legacy EP Gain level"),
                checkedInt(buffer.readVarInt(), "Legacy Magicules level"),
                checkedInt(buffer.readVarInt(), "Legacy Health level"),
                checkedInt(buffer.readVarInt(), "Legacy SHP level"),
                checkedInt(buffer.readVarInt(), "Legacy Aura level")
        );
        // This must be called between the Legacy levels and the reincarnation fields to match
        // write.
        MemoryProfileSnapshot memoryProfile = readMemoryProfile(buffer);
        // The inline reads again depend on left-to-right argument evaluation: two ranks, four
        // counters, then the four booleans in write order, the retry time, the preset and finally
        // the requirement list.
        ReincarnationProgress reincarnationProgress = new ReincarnationProgress(
                checkedInt(buffer.readVarInt(), "reincarnation reset count"),
                AdventureRank.fromSerialized(buffer.readUtf(MAX_RANK_NAME_LENGTH)),
                AdventureRank.fromSerialized(buffer.readUtf(MAX_RANK_NAME_LENGTH)),
                checkedInt(buffer.readVarInt(), "reincarnation boss kills"),
                checkedInt(buffer.readVarInt(), "required reincarnation boss kills"),
                checkedInt(buffer.readVarInt(), "reincarnation mastery contracts"),
                checkedInt(buffer.readVarInt(), "required reincarnation mastery contracts"),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                checkedLong(buffer.readVarLong(), "trial retry time"),
                buffer.readUtf(32),
                readRequirements(buffer)
        );
        long marketRefreshAt = checkedLong(buffer.readVarLong(), "market refresh time");
        long marketCycle = checkedLong(
                buffer.readVarLong(), "market cycle"
        );
        int condensedOrbPurchasesRemaining = checkedInt(buffer.readVarInt(), "remaining Condensed Orb purchases");
        long boardRefreshAt = checkedLong(buffer.readVarLong(), "board refresh time");
        int boardRerollLevelCost = checkedInt(buffer.readVarInt(), "board reroll level cost");
        // boundedInt is inclusive on both ends, so for example 1 and 64 pass while 0 and 65 throw.
        int boardCapacity = boundedInt(buffer.readVarInt(), 1, MAX_BOARD_CONTRACTS, "Board capacity");
        // The refill interval must lie between 1 second and 86400 seconds, which is one day.
        int boardReplenishSeconds = boundedInt(buffer.readVarInt(), 1, 86400, "Board refill interval");
        int boardReplenishAmount = boundedInt(buffer.readVarInt(), 1, MAX_BOARD_CONTRACTS, "Board refill amount");
        boolean ranklessInstantRefill = buffer.readBoolean();
        boolean trackingPaused = buffer.readBoolean();
        // A market target of 0 is refused here even though the offer list itself may be empty.
        int marketOfferTarget = boundedInt(buffer.readVarInt(), 1, MAX_MARKET_OFFERS, "Market target");
        boolean rankTrialActive = buffer.readBoolean();
        AdventureRank challengedRank = AdventureRank.fromSerialized(buffer.readUtf(MAX_RANK_NAME_LENGTH));
        int rankTrialWave = checkedInt(buffer.readVarInt(), "rank-trial wave");
        long rankTrialNextWaveAt = checkedLong(buffer.readVarLong(), "rank-trial wave time");
        String rankTrialDimension = buffer.readUtf(RankTrialState.MAX_DIMENSION_ID_LENGTH);
        // The origin coordinates are read without a sign check because world block positions can
        // be negative.
        int rankTrialOriginX = buffer.readVarInt();
        int rankTrialOriginY = buffer.readVarInt();
        int rankTrialOriginZ = buffer.readVarInt();
        // The radius double is taken as read, with no range check.
        double rankTrialRadius = buffer.readDouble();
        long rankTrialStartedAt = checkedLong(buffer.readVarLong(), "rank-trial formation time");
        long rankTrialSealedAt = checkedLong(buffer.readVarLong(), "rank-trial seal time");
        // The count is read raw so that both a negative value and a value above the entity cap are
        // caught before the list is sized from it.
        int rankTrialEntityCount = buffer.readVarInt();
        if (rankTrialEntityCount < 0 || rankTrialEntityCount > RankTrialState.MAX_TRIAL_ENTITIES) {
            throw new IllegalArgumentException("Invalid rank-trial entity count: " + rankTrialEntityCount);
        }
        List<String> rankTrialEntityUuids = new ArrayList<>(rankTrialEntityCount);
        for (int index = 0; index < rankTrialEntityCount; index++) {
            rankTrialEntityUuids.add(buffer.readUtf(96));
        }
        // Constructor argument order differs from wire order here: the entity UUID list comes
        // before the radius, which is why every field is read into a local variable first.
        RankTrialState rankTrialState = new RankTrialState(
                rankTrialActive,
                challengedRank,
                rankTrialWave,
                rankTrialNextWaveAt,
                rankTrialDimension,
                rankTrialOriginX,
                rankTrialOriginY,
                rankTrialOriginZ,
                rankTrialEntityUuids,
                rankTrialRadius,
                rankTrialStartedAt,
                rankTrialSealedAt
        );
        // A malformed VarInt can decode as negative or huge; the check below bounds it to 0
        // through 128 before ArrayList uses it as a capacity.
        int offerCount = buffer.readVarInt();
        if (offerCount < 0 || offerCount > MAX_MARKET_OFFERS) {
            throw new IllegalArgumentException("Invalid Guild market offer count: " + offerCount);
        }
        List<MarketOfferSnapshot> offers = new ArrayList<>(offerCount);
        for (int index = 0; index < offerCount; index++) {
            String offerId = buffer.readUtf(MarketOfferSnapshot.MAX_OFFER_ID_LENGTH);
            String itemId = buffer.readUtf(MarketOfferSnapshot.MAX_ITEM_ID_LENGTH);
            // Quantity and price must be at least 1; a zero-quantity or free offer makes decoding
            // fail.
            int quantity = checkedPositiveInt(buffer.readVarInt(), "market quantity");
            int price = checkedPositiveInt(buffer.readVarInt(), "market price");
            MarketCurrency currency = MarketCurrency.fromSerialized(buffer.readUtf(MarketCurrency.MAX_SERIALIZED_LENGTH));
            long bronzePrice = checkedLong(buffer.readVarLong(), "market bronze price");
            AdventureRank minimumRank = AdventureRank.fromSerialized(buffer.readUtf(MAX_RANK_NAME_LENGTH));
            // The purchase limit and the purchase count are read inside the argument list after
            // the minimum rank, matching write; the limit must be positive while purchases may be
            // zero.
            offers.add(new MarketOfferSnapshot(
                    offerId, itemId, quantity, price, currency, bronzePrice, minimumRank,
                    checkedPositiveInt(buffer.readVarInt(), "market purchase limit"),
                    checkedInt(buffer.readVarInt(), "market purchases")
            ));
        }
        // Both lists share one reader; the board list accepts up to 64 entries and the active list
        // up to 8.
        List<ContractSnapshot> boardContracts = readContracts(buffer, MAX_BOARD_CONTRACTS);
        List<ContractSnapshot> activeContractEntries = readContracts(buffer, MAX_ACTIVE_CONTRACTS);
        // The tracked contract id is read as a string with no further check, so it is accepted as
        // sent.
        String trackedContractId = buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH);
        // The snapshot constructor receives the locals in its own parameter order, which in places
        // differs from the wire order above.
        return new GuildProfilePayload(new AdventureProfileSnapshot(
                dataVersion, rank, adventureXp, nextRankXp, abandonmentPenalty,
                completedContracts, activeContracts, activeContractLimit, availableLegacyPoints,
                totalLegacyPoints, resetCount, legacyAllocations, memoryProfile,
                reincarnationProgress, marketRefreshAt, marketCycle,
                condensedOrbPurchasesRemaining, boardRefreshAt, boardRerollLevelCost,
                boardCapacity, boardReplenishSeconds, boardReplenishAmount,
                ranklessInstantRefill, trackingPaused, marketOfferTarget, rankTrialState,
                offers,
                boardContracts, activeContractEntries, trackedContractId
        ));
    }

    /**
     * For each ability, writes the kind name (capped at 16), four strings, the cost, six flags and
     * the blocked-reason key; readMemoryProfile mirrors this layout exactly.
     */
    private static void writeMemoryProfile(RegistryFriendlyByteBuf buffer, MemoryProfileSnapshot memory) {
        buffer.writeVarInt(memory.capacity());
        buffer.writeVarInt(memory.usedCapacity());
        buffer.writeVarInt(memory.abilities().size());
        for (MemoryAbilitySnapshot ability : memory.abilities()) {
            buffer.writeUtf(ability.kind().serializedName(), 16);
            buffer.writeUtf(ability.abilityId(), MemoryAbilitySnapshot.MAX_ID_LENGTH);
            buffer.writeUtf(ability.iconId(), MemoryAbilitySnapshot.MAX_ICON_ID_LENGTH);
            buffer.writeUtf(ability.displayName(), MemoryAbilitySnapshot.MAX_NAME_LENGTH);
            buffer.writeUtf(ability.classification(), MemoryAbilitySnapshot.MAX_CLASSIFICATION_LENGTH);
            buffer.writeVarInt(ability.cost());
            buffer.writeBoolean(ability.eligible());
            buffer.writeBoolean(ability.memorized());
            buffer.writeBoolean(ability.learned());
            buffer.writeBoolean(ability.mastered());
            buffer.writeBoolean(ability.memoryGranted());
            buffer.writeBoolean(ability.ultimate());
            buffer.writeUtf(ability.blockedReasonKey(), MemoryAbilitySnapshot.MAX_REASON_KEY_LENGTH);
        }
    }

    /**
     * Validates both capacities as non-negative but does not compare used capacity with total
     * capacity.
     */
    private static MemoryProfileSnapshot readMemoryProfile(RegistryFriendlyByteBuf buffer) {
        int capacity = checkedInt(buffer.readVarInt(), "Memory capacity");
        int usedCapacity = checkedInt(buffer.readVarInt(), "used Memory capacity");
        int count = buffer.readVarInt();
        // Bounds the ability count before allocation, using the limit defined on
        // MemoryProfileSnapshot.
        if (count < 0 || count > MemoryProfileSnapshot.MAX_ABILITIES) {
            throw new IllegalArgumentException("Invalid Guild Memory ability count: " + count);
        }
        List<MemoryAbilitySnapshot> abilities = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Argument order fixes how the fields are read: kind, id, icon, name, classification,
            // cost, then eligible, memorized, learned, mastered, memoryGranted and ultimate, then
            // the reason key.
            abilities.add(new MemoryAbilitySnapshot(
                    MemoryAbilityKind.fromSerialized(buffer.readUtf(16)),
                    buffer.readUtf(MemoryAbilitySnapshot.MAX_ID_LENGTH),
                    buffer.readUtf(MemoryAbilitySnapshot.MAX_ICON_ID_LENGTH),
                    buffer.readUtf(MemoryAbilitySnapshot.MAX_NAME_LENGTH),
                    buffer.readUtf(MemoryAbilitySnapshot.MAX_CLASSIFICATION_LENGTH),
                    checkedInt(buffer.readVarInt(), "Memory ability cost"),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readUtf(MemoryAbilitySnapshot.MAX_REASON_KEY_LENGTH)
            ));
        }
        return new MemoryProfileSnapshot(capacity, usedCapacity, abilities);
    }

    /**
     * Per contract, writes the id, then four counted string lists in the order delivery items,
     * biomes, blocks and target entities, then scalars, flags, the expiry, expedition data and the
     * expedition entity list.
     */
    private static void writeContracts(
            RegistryFriendlyByteBuf buffer,
            List<ContractSnapshot> contracts
    ) {
        buffer.writeVarInt(contracts.size());
        for (ContractSnapshot contract : contracts) {
            buffer.writeUtf(contract.id(), ContractSnapshot.MAX_ID_LENGTH);
            buffer.writeVarInt(contract.deliveryItemIds().size());
            for (String deliveryItemId : contract.deliveryItemIds()) {
                buffer.writeUtf(deliveryItemId, ContractSnapshot.MAX_ID_LENGTH);
            }
            buffer.writeVarInt(contract.targetBiomeIds().size());
            for (String targetBiomeId : contract.targetBiomeIds()) {
                buffer.writeUtf(targetBiomeId, ContractSnapshot.MAX_ID_LENGTH);
            }
            buffer.writeVarInt(contract.targetBlockIds().size());
            for (String targetBlockId : contract.targetBlockIds()) {
                buffer.writeUtf(targetBlockId, ContractSnapshot.MAX_ID_LENGTH);
            }
            buffer.writeVarInt(contract.targetEntityIds().size());
            for (String targetEntityId : contract.targetEntityIds()) {
                buffer.writeUtf(targetEntityId, ContractSnapshot.MAX_ID_LENGTH);
            }
            buffer.writeUtf(contract.recommendedDimensionId(), ContractSnapshot.MAX_ID_LENGTH);
            buffer.writeUtf(contract.iconItemId(), ContractSnapshot.MAX_ID_LENGTH);
            buffer.writeVarInt(contract.progress());
            buffer.writeVarInt(contract.requiredKills());
            buffer.writeVarLong(contract.adventureXpReward());
            buffer.writeVarLong(contract.epReward());
            buffer.writeVarInt(contract.bronzeCoinReward());
            buffer.writeUtf(contract.rarity().serializedName(), ContractRarity.MAX_SERIALIZED_LENGTH);
            buffer.writeUtf(contract.minimumRank().name(), MAX_RANK_NAME_LENGTH);
            buffer.writeBoolean(contract.rankTrial());
            buffer.writeBoolean(contract.guildThreat());
            buffer.writeBoolean(contract.fieldExpedition());
            buffer.writeVarLong(contract.expiresAt());
            buffer.writeUtf(contract.encounterEntityUuid(), ContractSnapshot.MAX_ID_LENGTH);
            buffer.writeBoolean(contract.expeditionDestinationReady());
            buffer.writeVarInt(contract.expeditionTargetX());
            buffer.writeVarInt(contract.expeditionTargetY());
            buffer.writeVarInt(contract.expeditionTargetZ());
            buffer.writeVarInt(contract.expeditionEntityUuids().size());
            for (String entityUuid : contract.expeditionEntityUuids()) {
                buffer.writeUtf(entityUuid, ContractSnapshot.MAX_ID_LENGTH);
            }
        }
    }

    /**
     * Reads a count-prefixed contract list; maximumCount lets the same layout carry both the board
     * list and the smaller active list.
     */
    private static List<ContractSnapshot> readContracts(
            RegistryFriendlyByteBuf buffer,
            int maximumCount
    ) {
        int count = buffer.readVarInt();
        if (count < 0 || count > maximumCount) {
            throw new IllegalArgumentException("Invalid Guild contract count: " + count);
        }
        List<ContractSnapshot> contracts = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String contractId = buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH);
            // Every nested list has its own cap from ContractSnapshot and is checked before
            // allocation, so one bad count aborts the whole payload.
            int deliveryItemCount = buffer.readVarInt();
            if (deliveryItemCount < 0 || deliveryItemCount > ContractSnapshot.MAX_DELIVERY_ITEMS) {
                throw new IllegalArgumentException(
                        "Invalid Guild delivery item count: " + deliveryItemCount
                );
            }
            List<String> deliveryItemIds = new ArrayList<>(deliveryItemCount);
            for (int itemIndex = 0; itemIndex < deliveryItemCount; itemIndex++) {
                deliveryItemIds.add(buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH));
            }
            // The biome and block lists share the MAX_ID_LENGTH string cap but have separate count
            // limits.
            int surveyBiomeCount = buffer.readVarInt();
            if (surveyBiomeCount < 0 || surveyBiomeCount > ContractSnapshot.MAX_SURVEY_BIOMES) {
                throw new IllegalArgumentException(
                        "Invalid Guild survey biome count: " + surveyBiomeCount
                );
            }
            List<String> targetBiomeIds = new ArrayList<>(surveyBiomeCount);
            for (int biomeIndex = 0; biomeIndex < surveyBiomeCount; biomeIndex++) {
                targetBiomeIds.add(buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH));
            }
            int gatheringBlockCount = buffer.readVarInt();
            if (gatheringBlockCount < 0 || gatheringBlockCount > ContractSnapshot.MAX_GATHERING_BLOCKS) {
                throw new IllegalArgumentException(
                        "Invalid Guild gathering block count: " + gatheringBlockCount
                );
            }
            List<String> targetBlockIds = new ArrayList<>(gatheringBlockCount);
            for (int blockIndex = 0; blockIndex < gatheringBlockCount; blockIndex++) {
                targetBlockIds.add(buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH));
            }
            int targetCount = buffer.readVarInt();
            if (targetCount < 0 || targetCount > ContractSnapshot.MAX_TARGETS) {
                throw new IllegalArgumentException(
                        "Invalid Guild contract target count: " + targetCount
                );
            }
            List<String> targetEntityIds = new ArrayList<>(targetCount);
            for (int targetIndex = 0; targetIndex < targetCount; targetIndex++) {
                targetEntityIds.add(buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH));
            }
            String recommendedDimensionId = buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH);
            String iconItemId = buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH);
            int progress = checkedInt(buffer.readVarInt(), "contract progress");
            // A requirement of zero kills is rejected, while progress above it is zero or more and
            // is not compared with it.
            int requiredKills = checkedPositiveInt(buffer.readVarInt(), "required kills");
            long adventureXpReward = checkedLong(buffer.readVarLong(), "contract Adventure XP");
            long epReward = checkedLong(buffer.readVarLong(), "contract EP");
            int bronzeCoinReward = checkedInt(buffer.readVarInt(), "contract coins");
            ContractRarity rarity = ContractRarity.fromSerialized(buffer.readUtf(ContractRarity.MAX_SERIALIZED_LENGTH));
            AdventureRank minimumRank = AdventureRank.fromSerialized(buffer.readUtf(MAX_RANK_NAME_LENGTH));
            boolean rankTrial = buffer.readBoolean();
            boolean guildThreat = buffer.readBoolean();
            boolean fieldExpedition = buffer.readBoolean();
            long expiresAt = checkedLong(buffer.readVarLong(), "contract expiry");
            // The encounter UUID is read as a plain string under the id length cap and is not
            // parsed.
            String encounterEntityUuid = buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH);
            boolean expeditionDestinationReady = buffer.readBoolean();
            // The expedition target coordinates can be negative world positions, so they skip the
            // non-negative check.
            int expeditionTargetX = buffer.readVarInt();
            int expeditionTargetY = buffer.readVarInt();
            int expeditionTargetZ = buffer.readVarInt();
            int expeditionEntityCount = buffer.readVarInt();
            if (expeditionEntityCount < 0 || expeditionEntityCount > ContractSnapshot.MAX_EXPEDITION_ENTITIES) {
                throw new IllegalArgumentException(
                        "Invalid Guild Expedition entity count: " + expeditionEntityCount
                );
            }
            List<String> expeditionEntityUuids = new ArrayList<>(expeditionEntityCount);
            for (int entityIndex = 0; entityIndex < expeditionEntityCount; entityIndex++) {
                expeditionEntityUuids.add(buffer.readUtf(ContractSnapshot.MAX_ID_LENGTH));
            }
            // The constructor takes target entity ids before delivery item ids, though they are
            // read from the wire in the opposite order; keep the two mappings in step when
            // editing.
            contracts.add(new ContractSnapshot(
                    contractId, targetEntityIds, deliveryItemIds, targetBiomeIds, targetBlockIds,
                    recommendedDimensionId,
                    iconItemId, progress, requiredKills, adventureXpReward, epReward,
                    bronzeCoinReward, rarity, minimumRank, rankTrial, guildThreat,
                    fieldExpedition, expiresAt, encounterEntityUuid,
                    expeditionDestinationReady, expeditionTargetX, expeditionTargetY,
                    expeditionTargetZ, expeditionEntityUuids
            ));
        }
        return contracts;
    }

    /**
     * Accepts zero and any positive int and throws on any negative value; for example -1 for "data
     * version" yields the message "Invalid Guild data version: -1".
     */
    private static int checkedInt(int value, String label) {
        if (value < 0) {
            throw new IllegalArgumentException("Invalid Guild " + label + ": " + value);
        }
        return value;
    }

    /**
     * Long counterpart of checkedInt, used for XP, penalties, prices and timestamps, which are all
     * required to be zero or more.
     */
    private static long checkedLong(long value, String label) {
        if (value < 0L) {
            throw new IllegalArgumentException("Invalid Guild " + label + ": " + value);
        }
        return value;
    }

    /**
     * Inclusive range check whose message starts with the label alone, unlike the other helpers,
     * which prefix "Invalid Guild".
     */
    private static int boundedInt(int value, int minimum, int maximum, String label) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + ": " + value);
        }
        return value;
    }

    /**
     * Stricter than checkedInt: zero is rejected as well, for quantities, prices, purchase limits
     * and required kills.
     */
    private static int checkedPositiveInt(int value, String label) {
        if (value <= 0) {
            throw new IllegalArgumentException("Invalid Guild " + label + ": " + value);
        }
        return value;
    }

    /**
     * Returns the shared TYPE constant, so every instance reports the same payload id.
     */
    @Override
    public Type<GuildProfilePayload> type() {
        return TYPE;
    }

    /**
     * Reads between 0 and 40 requirement entries, each an id capped at 64 characters, a label
     * capped at 512 and the complete and trial flags, in the order write emits them.
     */
    private static List<RequirementStatus> readRequirements(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 40)
            throw new IllegalArgumentException("Invalid prestige checklist size");
        // Entries go into a mutable list while being read and are then copied.
        java.util.ArrayList<RequirementStatus> result = new java.util.ArrayList<>();
        for (int i = 0; i < size; i++)
            result.add(new RequirementStatus(
                    buffer.readUtf(64),
                    buffer.readUtf(512),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            ));
        // List.copyOf returns an unmodifiable list, so the decoded checklist cannot be changed by
        // later code.
        return List.copyOf(result);
    }
}
