/*
 * Declares the server settings for Soul Memory capacity and costs, Ultimate Skill limits,
 * Adventure rank XP thresholds, the Condensed Orb allowance, contract abandonment penalties and
 * the FTB Quests task scan interval, all built into one NeoForge ModConfigSpec by the static
 * initializer. Each setting is a public handle read through a static accessor. Every accessor
 * catches the IllegalStateException that get() raises before the config is loaded and returns a
 * hard-coded fallback. Those fallbacks repeat the defaults passed to the define calls, so a
 * changed default must be changed in both places. The int reader never returns a negative number,
 * and the long reader never returns less than 1.
 */
package com.lanbetro.tensuraalltheadventure.config;

import com.lanbetro.tensuraalltheadventure.data.AdventureRank;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class GuildServerConfig {
    /**
     * Assigned last in the static block, after every section has been defined and popped, so the
     * built spec contains all of the values below.
     */
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue MEMORY_POINTS_PER_RESET;
    public static final ModConfigSpec.IntValue MEMORY_BONUS_INTERVAL;
    public static final ModConfigSpec.IntValue MEMORY_BONUS_POINTS;
    public static final ModConfigSpec.IntValue COMMON_SKILL_MEMORY_COST;
    public static final ModConfigSpec.IntValue EXTRA_SKILL_MEMORY_COST;
    public static final ModConfigSpec.IntValue UNIQUE_SKILL_MEMORY_COST;
    public static final ModConfigSpec.IntValue ULTIMATE_SKILL_MEMORY_COST;
    public static final ModConfigSpec.IntValue ASPECTUAL_MAGIC_MEMORY_COST;
    public static final ModConfigSpec.IntValue BATTLEWILL_MEMORY_COST;
    public static final ModConfigSpec.IntValue SPECIAL_BATTLEWILL_MEMORY_COST;
    public static final ModConfigSpec.BooleanValue SINGLE_ULTIMATE_MEMORY;
    public static final ModConfigSpec.IntValue FIRST_ULTIMATE_MEMORY_RESET;
    public static final ModConfigSpec.IntValue SECOND_ULTIMATE_MEMORY_RESET;
    public static final ModConfigSpec.IntValue RANKLESS_ABANDONMENT_COST;
    public static final ModConfigSpec.IntValue RANK_F_ABANDONMENT_COST;
    public static final ModConfigSpec.IntValue RANK_E_ABANDONMENT_COST;
    public static final ModConfigSpec.IntValue RANK_D_ABANDONMENT_COST;
    public static final ModConfigSpec.IntValue RANK_C_ABANDONMENT_COST;
    public static final ModConfigSpec.IntValue RANK_B_ABANDONMENT_COST;
    public static final ModConfigSpec.IntValue RANK_A_ABANDONMENT_COST;
    public static final ModConfigSpec.IntValue RANK_S_ABANDONMENT_COST;
    public static final ModConfigSpec.IntValue RANK_SS_ABANDONMENT_COST;
    public static final ModConfigSpec.LongValue RANKLESS_TO_F_XP;
    public static final ModConfigSpec.LongValue RANK_F_TO_E_XP;
    public static final ModConfigSpec.LongValue RANK_E_TO_D_XP;
    public static final ModConfigSpec.LongValue RANK_D_TO_C_XP;
    public static final ModConfigSpec.LongValue RANK_C_TO_B_XP;
    public static final ModConfigSpec.LongValue RANK_B_TO_A_XP;
    public static final ModConfigSpec.LongValue RANK_A_TO_S_XP;
    public static final ModConfigSpec.LongValue RANK_S_TO_SS_XP;
    public static final ModConfigSpec.IntValue CONDENSED_ORB_CONSUMPTION_LIMIT_PER_CHARACTER;
    public static final ModConfigSpec.IntValue FTB_TASK_CACHE_REFRESH_SECONDS;

    static {
        var b = new ModConfigSpec.Builder();
        // Push and pop calls must stay balanced, because each push adds a path segment to every
        // key defined until the matching pop.
        b.push("soul_memory");
        MEMORY_POINTS_PER_RESET = b.comment(
                "Permanent Memory capacity awarded by each successful Reset Counter increase.",
                "Default: 2").defineInRange("points_per_reset", 2, 0, 1000);
        MEMORY_BONUS_INTERVAL = b.comment(
                "Award the bonus below on every Nth successful Reset Counter increase.",
                "Set to 0 to disable interval bonuses.", "Default: 5")
                .defineInRange("bonus_interval", 5, 0, 1000);
        // Under the defaults, the example in this text works out as five resets at 2 points each,
        // plus one bonus of 2 on the fifth reset: 10 + 2 = 12.
        MEMORY_BONUS_POINTS = b.comment(
                "Additional permanent Memory capacity awarded at each bonus interval.",
                "Default: 2. Five resets award 12 total M-P.")
                .defineInRange("bonus_points", 2, 0, 1000);
        // Nested inside soul_memory, so these keys resolve as soul_memory.costs.<key>.
        b.push("costs");
        COMMON_SKILL_MEMORY_COST = b.comment("Memory capacity used by one Common Skill. Default: 1")
                .defineInRange("common_skill", 1, 0, 1000);
        EXTRA_SKILL_MEMORY_COST = b.comment("Memory capacity used by one Extra Skill. Default: 2")
                .defineInRange("extra_skill", 2, 0, 1000);
        UNIQUE_SKILL_MEMORY_COST = b.comment("Memory capacity used by one Unique Skill. Default: 6")
                .defineInRange("unique_skill", 6, 0, 1000);
        ULTIMATE_SKILL_MEMORY_COST = b.comment("Memory capacity used by one Ultimate Skill. Default: 12")
                .defineInRange("ultimate_skill", 12, 0, 1000);
        ASPECTUAL_MAGIC_MEMORY_COST = b.comment(
                "Memory capacity used by one Aspectual Magic.",
                "Spiritual and Summoning Magic are always excluded.", "Default: 2")
                .defineInRange("aspectual_magic", 2, 0, 1000);
        BATTLEWILL_MEMORY_COST = b.comment(
                "Memory capacity used by one standard Battle Will.", "Default: 3")
                .defineInRange("battlewill", 3, 0, 1000);
        SPECIAL_BATTLEWILL_MEMORY_COST = b.comment(
                "Memory capacity used by an advanced or specialty Battle Will, including Five Petals Thrust.",
                "Default: 5").defineInRange("special_battlewill", 5, 0, 1000);
        b.pop();
        // Pushed after costs is popped, so this section is a sibling of costs, still inside
        // soul_memory.
        b.push("ultimate_limits");
        SINGLE_ULTIMATE_MEMORY = b.comment(
                "When true, each soul may remember only one Ultimate Skill at a time.",
                "Disable this to restore the Reset Counter-based second Ultimate slot.",
                "Default: true").define("single_ultimate_memory", true);
        FIRST_ULTIMATE_MEMORY_RESET = b.comment(
                "Reset Counter required to remember the first Ultimate Skill.",
                "Default: 5").defineInRange("first_slot_reset", 5, 0, 1_000_000);
        SECOND_ULTIMATE_MEMORY_RESET = b.comment(
                "Reset Counter required to remember a second Ultimate Skill when "
                        + "single_ultimate_memory is false.", "Default: 10")
                .defineInRange("second_slot_reset", 10, 0, 1_000_000);
        b.pop();
        // This second pop closes soul_memory itself. Without it, every later section would nest
        // under soul_memory and its keys would change.
        b.pop();

        b.push("adventurer_rank_xp_requirements");
        // Each key names the promotion it gates, and rankXpRequirement bounds each value from 1 to
        // 1,000,000,000. There is no SS entry because adventureXpRequirement gives SS an
        // unreachable threshold instead.
        RANKLESS_TO_F_XP = rankXpRequirement(b, "rankless_to_f", 350);
        RANK_F_TO_E_XP = rankXpRequirement(b, "rank_f_to_e", 725);
        RANK_E_TO_D_XP = rankXpRequirement(b, "rank_e_to_d", 1_600);
        RANK_D_TO_C_XP = rankXpRequirement(b, "rank_d_to_c", 3_800);
        RANK_C_TO_B_XP = rankXpRequirement(b, "rank_c_to_b", 10_000);
        RANK_B_TO_A_XP = rankXpRequirement(b, "rank_b_to_a", 22_000);
        RANK_A_TO_S_XP = rankXpRequirement(b, "rank_a_to_s", 48_000);
        RANK_S_TO_SS_XP = rankXpRequirement(b, "rank_s_to_ss", 85_000);
        b.pop();

        b.push("condensed_experience_orb");
        // The lower bound is 1 rather than 0, so this setting cannot switch orb consumption off
        // entirely.
        CONDENSED_ORB_CONSUMPTION_LIMIT_PER_CHARACTER = b.comment(
                "Maximum Condensed Orbs of Experience that one character may consume.",
                "The allowance resets after every completed Character Reset scroll,",
                "even when the Reset Counter does not increase.",
                "Default: 1").defineInRange(
                        "consumption_limit_per_character", 1, 1, 1_000);
        b.pop();
        b.push("contract_abandonment_costs");
        // One entry per rank including SS, one for each case of contractAbandonmentCost.
        RANKLESS_ABANDONMENT_COST = abandonmentCost(b, "rankless_xp", 20);
        RANK_F_ABANDONMENT_COST = abandonmentCost(b, "rank_f_xp", 50);
        RANK_E_ABANDONMENT_COST = abandonmentCost(b, "rank_e_xp", 120);
        RANK_D_ABANDONMENT_COST = abandonmentCost(b, "rank_d_xp", 250);
        RANK_C_ABANDONMENT_COST = abandonmentCost(b, "rank_c_xp", 375);
        RANK_B_ABANDONMENT_COST = abandonmentCost(b, "rank_b_xp", 600);
        RANK_A_ABANDONMENT_COST = abandonmentCost(b, "rank_a_xp", 850);
        RANK_S_ABANDONMENT_COST = abandonmentCost(b, "rank_s_xp", 1_150);
        RANK_SS_ABANDONMENT_COST = abandonmentCost(b, "rank_ss_xp", 1_500);
        b.pop();
        b.push("ftb_quests_compatibility");
        // Bounded from 0 to 300 seconds, where 0 turns the periodic scan off according to the
        // option text.
        FTB_TASK_CACHE_REFRESH_SECONDS = b.comment(
                "Seconds between global fallback scans for newly created TATA FTB quest tasks.",
                "This scan runs once for the server, not once per player, and caches only TATA tasks.",
                "Set to 0 to rely only on FTB's cache-clear event and server quest-file replacement.",
                "Default: 5").defineInRange("task_cache_refresh_seconds", 5, 0, 300);
        b.pop();
        SPEC = b.build();
    }

    private GuildServerConfig() {
    }

    /**
     * The fallback 2 mirrors the default of points_per_reset. Each int accessor below follows the
     * same pattern with its own default.
     */
    public static int pointsPerReset() {
        return value(MEMORY_POINTS_PER_RESET, 2);
    }

    public static int bonusInterval() {
        return value(MEMORY_BONUS_INTERVAL, 5);
    }

    public static int bonusPoints() {
        return value(MEMORY_BONUS_POINTS, 2);
    }

    public static int commonSkillCost() {
        return value(COMMON_SKILL_MEMORY_COST, 1);
    }

    public static int extraSkillCost() {
        return value(EXTRA_SKILL_MEMORY_COST, 2);
    }

    public static int uniqueSkillCost() {
        return value(UNIQUE_SKILL_MEMORY_COST, 6);
    }

    public static int ultimateSkillCost() {
        return value(ULTIMATE_SKILL_MEMORY_COST, 12);
    }

    public static int aspectualMagicCost() {
        return value(ASPECTUAL_MAGIC_MEMORY_COST, 2);
    }

    public static int battlewillCost() {
        return value(BATTLEWILL_MEMORY_COST, 3);
    }

    public static int specialBattlewillCost() {
        return value(SPECIAL_BATTLEWILL_MEMORY_COST, 5);
    }

    public static int firstUltimateReset() {
        return value(FIRST_ULTIMATE_MEMORY_RESET, 5);
    }

    public static boolean singleUltimateMemory() {
        // Reads the boolean directly rather than through value(), catching the same not-loaded
        // exception and falling back to true, the declared default.
        try {
            return SINGLE_ULTIMATE_MEMORY.get();
        } catch (IllegalStateException exception) {
            return true;
        }
    }

    public static int secondUltimateReset() {
        return value(SECOND_ULTIMATE_MEMORY_RESET, 10);
    }

    public static int ftbTaskCacheRefreshSeconds() {
        return value(FTB_TASK_CACHE_REFRESH_SECONDS, 5);
    }

    public static int condensedOrbConsumptionLimit() {
        return value(CONDENSED_ORB_CONSUMPTION_LIMIT_PER_CHARACTER, 1);
    }

    /**
     * Returns the Adventure XP needed to leave the given rank. Null is treated as RANKLESS. SS
     * returns Long.MAX_VALUE because there is no rank above it. The caller's fallback is used only
     * before the config loads, and it is raised to at least 1. For example, rank F with a fallback
     * of 0 yields 1 before loading, and 725 once the default is loaded.
     */
    public static long adventureXpRequirement(AdventureRank rank, long fallback) {
        return switch (rank == null ? AdventureRank.RANKLESS : rank) {
            case RANKLESS -> value(RANKLESS_TO_F_XP, fallback);
            case F -> value(RANK_F_TO_E_XP, fallback);
            case E -> value(RANK_E_TO_D_XP, fallback);
            case D -> value(RANK_D_TO_C_XP, fallback);
            case C -> value(RANK_C_TO_B_XP, fallback);
            case B -> value(RANK_B_TO_A_XP, fallback);
            case A -> value(RANK_A_TO_S_XP, fallback);
            case S -> value(RANK_S_TO_SS_XP, fallback);
            case SS -> Long.MAX_VALUE;
        };
    }

    /**
     * Looks up the XP penalty for the player's current rank, treating null as RANKLESS, which
     * gives a default of 20. Unlike the XP requirement, SS has its own configurable cost, with a
     * default of 1,500. The int setting widens to long. A configured 0 passes through unchanged,
     * and the option text describes 0 as disabling the penalty.
     */
    public static long contractAbandonmentCost(AdventureRank rank) {
        return switch (rank == null ? AdventureRank.RANKLESS : rank) {
            case RANKLESS -> value(RANKLESS_ABANDONMENT_COST, 20);
            case F -> value(RANK_F_ABANDONMENT_COST, 50);
            case E -> value(RANK_E_ABANDONMENT_COST, 120);
            case D -> value(RANK_D_ABANDONMENT_COST, 250);
            case C -> value(RANK_C_ABANDONMENT_COST, 375);
            case B -> value(RANK_B_ABANDONMENT_COST, 600);
            case A -> value(RANK_A_ABANDONMENT_COST, 850);
            case S -> value(RANK_S_ABANDONMENT_COST, 1_150);
            case SS -> value(RANK_SS_ABANDONMENT_COST, 1_500);
        };
    }

    /**
     * Defines one rank's penalty with shared comment text, the given default and a range of 0 to
     * 1,000,000,000, which fits in an int.
     */
    private static ModConfigSpec.IntValue abandonmentCost(
            ModConfigSpec.Builder builder, String key, int defaultValue) {
        return builder.comment(
                        "Adventure XP removed when a player at this rank abandons or fails a contract.",
                        "The actual loss cannot exceed the player's current Adventure XP.",
                        "Set to 0 to disable this rank's abandonment penalty.",
                        "Default: " + defaultValue)
                .defineInRange(key, defaultValue, 0, 1_000_000_000);
    }

    /**
     * Defines one promotion threshold as a long bounded from 1 to 1,000,000,000. The lower bound
     * of 1 matches the clamp applied by the long value() reader.
     */
    private static ModConfigSpec.LongValue rankXpRequirement(
            ModConfigSpec.Builder builder, String key, long defaultValue) {
        return builder.comment(
                        "Adventure XP required to unlock this promotion trial.",
                        "Default: " + defaultValue)
                .defineInRange(key, defaultValue, 1L, 1_000_000_000L);
    }

    // Uses the fallback while the config is not loaded yet.
    private static int value(ModConfigSpec.IntValue setting, int fallback) {
        // Clamps at 0 so that callers never see a negative value. Every int range defined here
        // already starts at 0 or 1.
        try {
            return Math.max(0, setting.get());
        } catch (IllegalStateException exception) {
            return fallback;
        }
    }

    /**
     * Unlike the int reader, this clamps both the loaded value and the fallback to at least 1, so
     * a rank threshold can never come back as 0 or negative.
     */
    private static long value(ModConfigSpec.LongValue setting, long fallback) {
        try {
            return Math.max(1L, setting.get());
        } catch (IllegalStateException exception) {
            return Math.max(1L, fallback);
        }
    }
}
