/*
 * Defines the prestige settings that decide whether a Character Reset raises the reset counter.
 * These are a preset choosing the rule source, shared rank, boss and mastery scaling, and a custom
 * section of individually toggled gates, all in one ModConfigSpec built by the static block. The
 * sections run prestige, then scaling, then custom. Each later one is opened with
 * pop().comment(...).push(...), so the comment attaches to the new section rather than to a value.
 * Unlike the guild settings, preset() and steRequirements() read values directly without a
 * not-loaded fallback.
 */
package com.lanbetro.tensuraalltheadventure.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class PrestigeConfig {
    public enum Preset { TATA, NATIVE_TENSURA, STE, HYBRID, CUSTOM }
    /**
     * In this file, Provider is read only through CUSTOM_PROVIDER, and only when the preset is
     * CUSTOM.
     */
    public enum Provider { NONE, NATIVE_TENSURA, STE }
    public static final ModConfigSpec SPEC; public static final ModConfigSpec.EnumValue<Preset> PRESET;
    public static final ModConfigSpec.BooleanValue PRESERVE_COUNTER;
    public static final ModConfigSpec.BooleanValue KEEP_STE_REWARDS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RANK_SCHEDULE;
    /**
     * The option text gives these formulas: bosses = base + per_reset × counter, so the defaults
     * at counter 3 need 20 + 30 = 50. Mastery = min(cap, base + per_reset × counter), so the
     * defaults reach the cap of 15 at counter 10.
     */
    public static final ModConfigSpec.IntValue BOSS_BASE, BOSS_PER_RESET, MASTERY_BASE, MASTERY_PER_RESET, MASTERY_CAP;
    public static final ModConfigSpec.EnumValue<Provider> CUSTOM_PROVIDER;
    public static final ModConfigSpec.BooleanValue CUSTOM_FINAL_RACE, CUSTOM_AWAKENED, CUSTOM_RANK, CUSTOM_BOSSES, CUSTOM_MASTERY, CUSTOM_TRIAL;
    public static final ModConfigSpec.LongValue CUSTOM_EP, CUSTOM_EP_PER_RESET, CUSTOM_CONTRACTS, CUSTOM_CONTRACTS_PER_RESET;
    public static final ModConfigSpec.IntValue CUSTOM_LEVELS, CUSTOM_LEVELS_PER_RESET;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CUSTOM_ITEMS;
    static { var b = new ModConfigSpec.Builder();
        b.comment("Which system decides if a Character Reset increases the counter?","TATA: progressive Guild gates. NATIVE_TENSURA: original Tensura config.","STE: SlimeThroneExtras. HYBRID: STE plus Guild rank and mirror trial.","CUSTOM: select individual gates below. STE-dependent modes fail closed if STE is missing.","Soul Memory and Legacy stay active in every preset. Restart server after changing presets.").push("prestige");
        PRESET=b.defineEnum("preset",Preset.TATA); PRESERVE_COUNTER=b.comment("true: an incomplete full Character Reset leaves the counter unchanged.","false: apply Tensura's reset-incomplete-penalty gamerule. Does not block the Character Reset.").define("preserve_counter_on_incomplete_reset",true);
        KEEP_STE_REWARDS=b.comment("When STE is installed, keep its soul-grade/race-prestige rewards and quest rerolls on qualified full Character Resets.","The chosen preset remains the eligibility authority. STE skill locks stay disabled in every mode.","FTB counter-only rewards never invoke this Character Reset lifecycle.").define("keep_ste_prestige_rewards",true);
        b.pop().comment("Used by TATA, HYBRID, and enabled CUSTOM Guild gates. Existing saves are preserved.").push("scaling");
        // Each entry must be a string naming one of the nine ranks, and the list may be empty.
        // With the default [B, A, S, SS], the option text gives B at counter 0, SS at counter 3,
        // and SS again for every later count.
        RANK_SCHEDULE=b.comment("Rank needed at reset counts 0, 1, 2, 3... Last entry repeats thereafter.","Allowed: RANKLESS, F, E, D, C, B, A, S, SS. Example: [\"B\", \"A\", \"S\", \"SS\"]").defineListAllowEmpty("rank_by_reset",List.of("B","A","S","SS"),v->v instanceof String s&&List.of("RANKLESS","F","E","D","C","B","A","S","SS").contains(s));
        BOSS_BASE=b.comment("Normal eligible bosses. Guild-spawned enemies never qualify. Base + per_reset * counter.").defineInRange("bosses_base",20,0,1000000); BOSS_PER_RESET=b.defineInRange("bosses_per_reset",10,0,1000000);
        MASTERY_BASE=b.comment("Contracts accepted at or above the required Guild rank. min(cap, base + per_reset * counter).").defineInRange("mastery_contracts_base",5,0,1000000); MASTERY_PER_RESET=b.defineInRange("mastery_contracts_per_reset",1,0,1000000); MASTERY_CAP=b.defineInRange("mastery_contracts_cap",15,0,1000000);
        b.pop().comment("Only read when preset=CUSTOM. Every enabled requirement must pass.","Pool switches combine freely. Threshold 0 disables that threshold. Items and levels are CHECKED, not consumed.","provider adds the complete selected provider checklist to these custom gates.").push("custom");
        CUSTOM_PROVIDER=b.defineEnum("provider",Provider.NONE); CUSTOM_FINAL_RACE=b.define("require_final_race",true); CUSTOM_AWAKENED=b.define("require_awakened",true); CUSTOM_RANK=b.define("require_guild_rank",true); CUSTOM_BOSSES=b.define("require_boss_defeats",true); CUSTOM_MASTERY=b.define("require_rank_mastery_contracts",true); CUSTOM_TRIAL=b.define("require_mirror_trial",true);
        // Long ranges reach 1,000,000,000,000. The defaults of 0 leave these thresholds disabled,
        // as the custom section text states.
        CUSTOM_EP=b.comment("Total Tensura EP. Required = base + per_reset * counter. Possession check only.").defineInRange("ep_base",0L,0L,1_000_000_000_000L); CUSTOM_EP_PER_RESET=b.defineInRange("ep_per_reset",0L,0L,1_000_000_000_000L);
        CUSTOM_LEVELS=b.comment("Minecraft XP levels, not Adventure XP. Not consumed.").defineInRange("xp_levels_base",0,0,1000000); CUSTOM_LEVELS_PER_RESET=b.defineInRange("xp_levels_per_reset",0,0,1000000);
        CUSTOM_CONTRACTS=b.comment("Lifetime completed Guild contracts across all characters.").defineInRange("lifetime_contracts_base",0L,0L,1_000_000_000_000L); CUSTOM_CONTRACTS_PER_RESET=b.defineInRange("lifetime_contracts_per_reset",0L,0L,1_000_000_000_000L);
        // The validator checks only that each entry is a string of at most 200 characters. The
        // namespace:item=count format is not checked here.
        CUSTOM_ITEMS=b.comment("Inventory item requirements as namespace:item=count. Counts main inventory and offhand, not armor.","Example: [\"minecraft:nether_star=3\", \"minecraft:diamond=16\"]. Items are not spent.","Invalid or missing item IDs block eligibility and appear in the checklist.").defineListAllowEmpty("inventory_items",List.of(),v->v instanceof String s&&s.length()<=200); b.pop(); SPEC=b.build(); }
    /**
     * steRequirements is true for the STE and HYBRID presets, and for CUSTOM only when its
     * provider is STE. TATA, NATIVE_TENSURA, and CUSTOM with provider NONE or NATIVE_TENSURA give
     * false.
     */
    private PrestigeConfig(){} public static Preset preset(){return PRESET.get();} public static boolean steRequirements(){return preset()==Preset.STE||preset()==Preset.HYBRID||(preset()==Preset.CUSTOM&&CUSTOM_PROVIDER.get()==Provider.STE);}
}
