/*
 * Builds one server gameplay ModConfigSpec in a static initializer. It defines sections for
 * contract EP, rarity EP, coins, contract timing, encounter spawning, promotion trials, the mirror
 * trial and memory migration. Per-rank and per-rarity values go into EnumMaps, and each entry is
 * defined under a key or subsection named by the lowercased enum constant. Callers read a value
 * with map.get(enum).get(). boardSize joins the per-rank and global board settings.
 */
package com.lanbetro.tensuraalltheadventure.config;

import com.lanbetro.tensuraalltheadventure.contract.ContractRarity;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;

import java.util.EnumMap;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class GameplayConfig {
	public static final ModConfigSpec SPEC;
	/**
	 * Each map is filled once in the static block, with one entry per constant of its enum, before
	 * SPEC is built. It is never changed afterwards.
	 */
	public static final EnumMap<AdventureRank, ModConfigSpec.LongValue> EP_MIN =
			new EnumMap<>(AdventureRank.class);
	public static final EnumMap<AdventureRank, ModConfigSpec.LongValue> EP_MAX =
			new EnumMap<>(AdventureRank.class);
	public static final EnumMap<ContractRarity, ModConfigSpec.DoubleValue> RARITY_EP =
			new EnumMap<>(ContractRarity.class);
	public static final ModConfigSpec.DoubleValue COIN_MULTIPLIER;
	public static final EnumMap<AdventureRank, ModConfigSpec.DoubleValue> COIN_RANK_MULTIPLIER =
			new EnumMap<>(AdventureRank.class);
	public static final ModConfigSpec.IntValue DURATION_SECONDS;
	public static final ModConfigSpec.IntValue ACCEPT_SECONDS;
	public static final ModConfigSpec.IntValue REPLENISH_SECONDS;
	/**
	 * This is a plain constant, not a config entry. It is the upper bound for board_offer_count,
	 * board_replenish_amount and every per-rank board size.
	 */
	public static final int MAX_BOARD_OFFERS = 64;
	public static final ModConfigSpec.IntValue BOARD_OFFERS;
	public static final ModConfigSpec.IntValue REPLENISH_AMOUNT;
	public static final ModConfigSpec.IntValue SPAWN_RETRY_SECONDS;
	public static final ModConfigSpec.IntValue SPAWN_MAX_ATTEMPTS;
	public static final ModConfigSpec.IntValue PROMOTION_INTERMISSION;
	public static final EnumMap<AdventureRank, ModConfigSpec.IntValue> BOARD_BY_RANK =
			new EnumMap<>(AdventureRank.class);
	public static final EnumMap<AdventureRank, ModConfigSpec.IntValue> REROLL_COST =
			new EnumMap<>(AdventureRank.class);
	public static final EnumMap<AdventureRank, ModConfigSpec.IntValue> PROMOTION_RESISTANCE =
			new EnumMap<>(AdventureRank.class);
	public static final EnumMap<AdventureRank, ModConfigSpec.DoubleValue> PROMOTION_HEALTH =
			new EnumMap<>(AdventureRank.class);
	public static final EnumMap<AdventureRank, ModConfigSpec.DoubleValue> PROMOTION_DAMAGE =
			new EnumMap<>(AdventureRank.class);
	public static final EnumMap<AdventureRank, ModConfigSpec.DoubleValue> PROMOTION_COUNT =
			new EnumMap<>(AdventureRank.class);
	public static final ModConfigSpec.BooleanValue RANKLESS_INSTANT_REFILL;
	public static final ModConfigSpec.IntValue TRIAL_BASE_WAVES;
	public static final ModConfigSpec.IntValue TRIAL_MAX_WAVES;
	public static final ModConfigSpec.IntValue TRIAL_COUNTDOWN;
	public static final ModConfigSpec.IntValue TRIAL_INTERMISSION;
	public static final ModConfigSpec.IntValue TRIAL_RETRY;
	public static final ModConfigSpec.IntValue PROMOTION_RADIUS;
	public static final ModConfigSpec.IntValue PROMOTION_PREPARATION;
	public static final ModConfigSpec.IntValue PROMOTION_RECOVERY_SECONDS;
	public static final ModConfigSpec.IntValue PROMOTION_RECOVERY_ATTEMPTS;
	public static final ModConfigSpec.IntValue PROMOTION_MISSING_SECONDS;
	public static final ModConfigSpec.DoubleValue PROMOTION_DOME_OPACITY;
	public static final ModConfigSpec.DoubleValue PROMOTION_EFFECTS;
	public static final ModConfigSpec.BooleanValue PROMOTION_BOSS_BAR;
	public static final ModConfigSpec.BooleanValue GUARANTEE_ULTIMATE_CAPACITY;

	static {
		// Each push opens a nested section and each pop closes one. A comment() call attaches to
		// whatever is defined or pushed next. The pushes and pops must pair up before build, or
		// entries land under the wrong path.
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		b.comment("Base EP for NEW contract offers. Accepted contracts keep their snapshotted rewards.",
				"Harder/longer contracts use the high end. Rarity is applied AFTER this range.",
				"Set both values to 0 to disable EP for a rank. Reversed bounds are automatically ordered.")
				.push("contract_ep");
		// Defaults are indexed by rank ordinal, so each array needs at least as many entries as
		// AdventureRank has constants, in declaration order. For example, the rank at ordinal 4
		// defaults to 250–400 EP.
		long[] lo = {0L, 0L, 0L, 0L, 250L, 500L, 750L, 1500L, 4000L};
		long[] hi = {0L, 0L, 0L, 0L, 400L, 700L, 1100L, 2250L, 6000L};
		for (AdventureRank rank : AdventureRank.values()) {
			b.push(rank.name().toLowerCase(Locale.ROOT));
			// Both bounds share the range 0 to 1,000,000,000. Nothing here forces minimum ≤
			// maximum.
			EP_MIN.put(rank, b.defineInRange("minimum", lo[rank.ordinal()], 0L, 1_000_000_000L));
			EP_MAX.put(rank, b.defineInRange("maximum", hi[rank.ordinal()], 0L, 1_000_000_000L));
			b.pop();
		}
		// Closes the last rank subsection's parent, contract_ep, and opens rarity_ep with this
		// comment.
		b.pop().comment("EP multiplier by rarity. Does not affect coins or Adventure XP; zero base EP always stays zero.")
				.push("rarity_ep");
		// Indexed by ContractRarity ordinal. The fifth constant defaults to 2.10, so a 400 EP base
		// would become 840 EP.
		double[] mult = {1.0, 1.15, 1.35, 1.65, 2.10};
		for (ContractRarity rarity : ContractRarity.values()) {
			RARITY_EP.put(rarity, b.defineInRange(rarity.name().toLowerCase(Locale.ROOT),
					mult[rarity.ordinal()], 0.0D, 100.0D));
		}
		// This pop closes rarity_ep. The pending comment is attached to the contract_coins section
		// pushed on the next line.
		b.pop().comment("Coins for NEW contracts only. Existing accepted payouts stay unchanged.",
				"Final bronze value = previous rank/rarity payout * global_multiplier * rank_multiplier.",
				"0.75 means 25% fewer coins; 1 restores the previous economy. 0 disables coins.",
				"Market prices and currency exchange rates are unchanged.");
		b.push("contract_coins");
		// With the default global 0.75 and a rank multiplier of 1.0, a 100-bronze payout becomes
		// 75 bronze.
		COIN_MULTIPLIER = b.defineInRange("global_multiplier", 0.75D, 0.0D, 100.0D);
		b.push("rank_multiplier");
		for (AdventureRank rank : AdventureRank.values()) {
			COIN_RANK_MULTIPLIER.put(rank, b.defineInRange(rank.name().toLowerCase(Locale.ROOT),
					1.0D, 0.0D, 100.0D));
		}
		b.pop();
		// The previous pop closed rank_multiplier. This one closes contract_coins before the
		// contracts section opens.
		b.pop().comment("Times are real-time seconds at 20 TPS. Already accepted jobs keep their deadline.")
				.push("contracts");
		DURATION_SECONDS = b.defineInRange("duration_seconds", 1200, 30, 604800);
		ACCEPT_SECONDS = b.defineInRange("accept_cooldown_seconds", 300, 0, 86400);
		REPLENISH_SECONDS = b.defineInRange("board_replenish_seconds", 180, 1, 86400);
		// Capped at MAX_BOARD_OFFERS. boardSize returns this value for any rank whose override is
		// 0.
		BOARD_OFFERS = b.comment("Available offers on the personal Board, not the number of active jobs. Existing accepted jobs are preserved.")
				.defineInRange("board_offer_count", 8, 1, MAX_BOARD_OFFERS);
		REPLENISH_AMOUNT = b.comment("Number of empty Board slots restored per interval. Stops when full or when no eligible unique contracts remain.")
				.defineInRange("board_replenish_amount", 1, 1, MAX_BOARD_OFFERS);
		RANKLESS_INSTANT_REFILL = b.comment("Keep Rankless onboarding offers replenishing immediately after acceptance.")
				.define("rankless_instant_refill", true);
		b.comment("Optional per-rank Board sizes. 0 uses board_offer_count.").push("board_offer_count_by_rank");
		for (AdventureRank rank : AdventureRank.values()) {
			BOARD_BY_RANK.put(rank, b.defineInRange(rank.name().toLowerCase(Locale.ROOT), 0, 0, MAX_BOARD_OFFERS));
		}
		b.pop().comment("Minecraft experience LEVELS for a full personal Board reroll. 0 makes rerolls free.")
				.push("board_reroll_level_cost");
		for (AdventureRank rank : AdventureRank.values()) {
			// The default rises by 5 levels per rank ordinal and is capped at 30: ordinal 0 gives
			// 15, 1 gives 20, 2 gives 25, and ordinals 3 and up give 30.
			REROLL_COST.put(rank, b.defineInRange(rank.name().toLowerCase(Locale.ROOT),
					Math.min(30, 15 + rank.ordinal() * 5), 0, 1_000_000));
		}
		// Closes board_reroll_level_cost. The pop on the next line closes contracts.
		b.pop();
		b.pop().comment("Bounded retries for generated encounters. An encounter that cannot start is cancelled without an XP failure penalty.")
				.push("encounter_spawning");
		SPAWN_RETRY_SECONDS = b.defineInRange("retry_seconds", 5, 1, 120);
		SPAWN_MAX_ATTEMPTS = b.defineInRange("maximum_attempts", 8, 1, 30);
		b.pop().comment("Guild promotion trials, separate from the mirror trial. Keys name the rank being PROMOTED TO.",
				"Multipliers are applied to TATA's existing encounter scaling. Counts remain capped at 16 per wave.")
				.push("promotion_trial");
		PROMOTION_INTERMISSION = b.defineInRange("intermission_seconds", 6, 1, 60);
		PROMOTION_RADIUS = b.comment("Radius in blocks of the sealed spherical arena. The visible roof is a magical dome; the seal also closes underground.",
				"Captured when a trial starts. Changing this value does not resize an active trial.")
				.defineInRange("arena_radius_blocks", 64, 32, 128);
		PROMOTION_PREPARATION = b.comment("Formation countdown before the first wave. 0 forms the dome immediately.",
				"Captured when a trial starts.").defineInRange("preparation_seconds", 5, 0, 30);
		PROMOTION_DOME_OPACITY = b.comment("Strength of the magical sphere's tinted panels. 0 hides the fill while retaining the complete hexagonal frame.",
				"Fresh-config default is 0.18; existing customized values are preserved.")
				.defineInRange("dome_opacity", 0.18D, 0.0D, 0.5D);
		PROMOTION_EFFECTS = b.comment("Decorative iridescence, inset runes, contact and summoning intensity. 0 reduces decoration; the full sphere, sounds and containment remain active.")
				.defineInRange("effects_intensity", 0.75D, 0.0D, 2.0D);
		PROMOTION_BOSS_BAR = b.comment("Show the owner a final-wave boss bar tracking physical and spiritual health.")
				.define("final_boss_bar", true);
		PROMOTION_RECOVERY_SECONDS = b.comment("Seconds without movement or a line of sight before a distant, stranded enemy can be safely repositioned.")
				.defineInRange("stranded_recovery_seconds", 20, 5, 120);
		PROMOTION_RECOVERY_ATTEMPTS = b.comment("Maximum recovery moves per enemy. No replacement entities or full-wave respawns are created.",
				"If the budget is exhausted, a still-stranded trial is cancelled without an Adventure XP penalty.")
				.defineInRange("maximum_recoveries_per_enemy", 2, 0, 5);
		PROMOTION_MISSING_SECONDS = b.comment("Wait for unloaded or missing trial enemies before cancelling without an Adventure XP penalty. Never respawns an entire wave.")
				.defineInRange("missing_enemy_timeout_seconds", 30, 10, 120);
		// The per-destination subsections open after the section-wide keys, so those keys stay
		// directly under promotion_trial.
		for (AdventureRank destination : AdventureRank.values()) {
			b.push(destination.name().toLowerCase(Locale.ROOT));
			// Only SS gets softer defaults: 0.85 health and damage, 0.75 enemy count and at most
			// Resistance 1. Every other rank defaults to 1.0, 1.0, 1.0 and 3.
			boolean highest = destination == AdventureRank.SS;
			PROMOTION_HEALTH.put(destination, b.defineInRange("health_multiplier", highest ? 0.85D : 1.0D, 0.1D, 5.0D));
			PROMOTION_DAMAGE.put(destination, b.defineInRange("damage_multiplier", highest ? 0.85D : 1.0D, 0.1D, 5.0D));
			PROMOTION_COUNT.put(destination, b.defineInRange("enemy_count_multiplier", highest ? 0.75D : 1.0D, 0.1D, 3.0D));
			PROMOTION_RESISTANCE.put(destination, b.comment("Maximum added Resistance level; 0 disables TATA's added Resistance.")
					.defineInRange("maximum_resistance_level", highest ? 1 : 3, 0, 3));
			// Closes this rank's subsection. The loop ends still inside promotion_trial, which the
			// next line closes.
			b.pop();
		}
		b.pop().push("mirror_trial");
		TRIAL_BASE_WAVES = b.comment("Normal mob waves before the final mirror. Count = min(max, base + reset counter).")
				.defineInRange("base_mob_waves", 4, 1, 30);
		// Per the wave-count rule above, base 4 plus a reset counter of 9 gives min(10, 13) = 10
		// waves.
		TRIAL_MAX_WAVES = b.defineInRange("maximum_mob_waves", 10, 1, 30);
		TRIAL_COUNTDOWN = b.comment("Stand on the center sigil for the full duration. Stepping off cancels and resets the countdown.")
				.defineInRange("countdown_seconds", 5, 1, 30);
		TRIAL_INTERMISSION = b.defineInRange("intermission_seconds", 3, 1, 60);
		TRIAL_RETRY = b.defineInRange("failure_retry_seconds", 300, 0, 86400);
		b.pop().push("memory_migration");
		GUARANTEE_ULTIMATE_CAPACITY = b.comment("At the first Ultimate unlock, ensure TOTAL permanent capacity can hold one Ultimate.",
				"Also repairs existing reset-5 players with 11 M-P. Does not free occupied points or repeatedly award points.",
				"Disable for intentionally stricter custom Memory economies.")
				.define("ensure_first_ultimate_capacity", true);
		b.pop();
		// Built only after every define call, so each value declared above belongs to SPEC.
		SPEC = b.build();
	}

	/** Per-rank overrides fall back to the global Board size when set to 0. */
	public static int boardSize(AdventureRank rank) {
		// An override of 12 returns 12. An override of 0 falls through to board_offer_count, which
		// defaults to 8.
		int override = BOARD_BY_RANK.get(rank).get();
		return override > 0 ? override : BOARD_OFFERS.get();
	}

	private GameplayConfig() {
	}
}
