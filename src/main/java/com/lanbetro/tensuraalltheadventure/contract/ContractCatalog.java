/*
 * Keeps a fixed, ordered table of adventure contracts and turns it into per-player boards of
 * ContractSnapshot values. The kinds are hunts, deliveries, surveys, gatherings, expeditions and
 * guild threats. Small factory methods at the bottom build each ContractDefinition while the table
 * initializes, putting a kill count, item amount, block amount or survey seconds into one shared
 * requirement slot and choosing a dimension. board() filters the table by the player's rank,
 * caller-supplied exclusions and what the running server has registered, then orders it with
 * seeded randomness so the same inputs rebuild the same board. The snapshot overloads chain into
 * snapshotWithTerms, which copies a definition into a snapshot with rarity-scaled terms and
 * clamped numbers, and find() maps a stored id back to its definition.
 */
package com.lanbetro.tensuraalltheadventure.contract;

import com.lanbetro.tensuraalltheadventure.config.GameplayConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Static-only holder: the private constructor blocks instances, and all of its state lives in
 * constants and the DEFINITIONS list, which is built once when the class initializes.
 */
public final class ContractCatalog {
    /**
     * Public board size values, 12 as a base and 64 as an upper bound; board() itself reads its
     * size from GameplayConfig.boardSize(rank).
     */
    public static final int BASE_BOARD_SIZE = 12;
    public static final int MAX_BOARD_SIZE = 64;
    /**
     * Master table, built once when the class loads; List.of makes it unmodifiable and rejects
     * null entries. Order matters beyond readability: board() collects eligible entries in this
     * order before its seeded shuffle, so for the same seed, inserting, removing or moving an
     * entry changes the shuffled order and therefore the boards players get. find() returns the
     * first entry with a given id, so a repeated id would hide the later entry. After the ids,
     * each entry passes a requirement amount (threats take none and get 1), adventure XP, EP, a
     * coin reward and a minimum rank.
     */
    private static final List<ContractDefinition> DEFINITIONS = List.of(
            contract("zombie_patrol", "minecraft:zombie", "minecraft:iron_sword", 6, 30L, 500L, 14, AdventureRank.RANKLESS),
            contract("skeleton_patrol", "minecraft:skeleton", "minecraft:bow", 6, 32L, 550L, 15, AdventureRank.RANKLESS),
            contract("spider_patrol", "minecraft:spider", "minecraft:string", 5, 28L, 450L, 13, AdventureRank.RANKLESS),
            contract("creeper_patrol", "minecraft:creeper", "minecraft:gunpowder", 4, 35L, 650L, 17, AdventureRank.RANKLESS),
            contract("slime_patrol", List.of("minecraft:slime", "tensura:slime"), "minecraft:slime_ball", 8, 34L, 600L, 16, AdventureRank.RANKLESS),
            contract("drowned_patrol", "minecraft:drowned", "minecraft:trident", 5, 38L, 700L, 18, AdventureRank.RANKLESS),
            contract("husk_patrol", "minecraft:husk", "minecraft:sand", 6, 32L, 550L, 15, AdventureRank.RANKLESS),
            contract("stray_patrol", "minecraft:stray", "minecraft:arrow", 6, 36L, 650L, 17, AdventureRank.F),
            contract("cave_spider_patrol", "minecraft:cave_spider", "minecraft:spider_eye", 5, 38L, 700L, 18, AdventureRank.F),
            contract("phantom_patrol", "minecraft:phantom", "minecraft:phantom_membrane", 4, 40L, 750L, 19, AdventureRank.F),
            contract("pillager_patrol", "minecraft:pillager", "minecraft:crossbow", 6, 42L, 800L, 20, AdventureRank.F),
            delivery("bread_supply", "minecraft:bread", 16, 28L, 450L, 13, AdventureRank.RANKLESS),
            delivery("oak_log_supply", "minecraft:oak_log", 24, 30L, 500L, 14, AdventureRank.RANKLESS),
            delivery("slime_ball_supply", List.of("minecraft:slime_ball", "tensura:slime_chunk"), 16, 34L, 650L, 16, AdventureRank.RANKLESS),
            delivery("clay_ball_supply", "minecraft:clay_ball", 20, 33L, 575L, 15, AdventureRank.RANKLESS),
            survey("flower_forest_survey", "minecraft:flower_forest", "minecraft:cornflower", "minecraft:overworld", 10, 32L, 550L, 15, AdventureRank.RANKLESS),
            survey("desert_survey", "minecraft:desert", "minecraft:cactus", "minecraft:overworld", 9, 33L, 575L, 15, AdventureRank.RANKLESS),
            survey("birch_forest_survey", "minecraft:birch_forest", "minecraft:birch_sapling", "minecraft:overworld", 9, 34L, 600L, 16, AdventureRank.RANKLESS),
            gathering("timber_gathering", List.of("minecraft:oak_log", "minecraft:birch_log", "minecraft:spruce_log", "minecraft:jungle_log", "minecraft:acacia_log", "minecraft:dark_oak_log", "minecraft:mangrove_log", "minecraft:cherry_log"), "minecraft:iron_axe", "minecraft:overworld", 24, 36L, 650L, 17, AdventureRank.RANKLESS),
            gathering("copper_mining", List.of("minecraft:copper_ore", "minecraft:deepslate_copper_ore"), "minecraft:raw_copper", "minecraft:overworld", 14, 38L, 700L, 18, AdventureRank.RANKLESS),
            gathering("coal_gathering", List.of("minecraft:coal_ore", "minecraft:deepslate_coal_ore"), "minecraft:coal", "minecraft:overworld", 12, 38L, 700L, 18, AdventureRank.RANKLESS),
            expedition("zombie_raider_expedition", "minecraft:zombie", "minecraft:map", "minecraft:overworld", 4, 52L, 900L, 21, AdventureRank.RANKLESS),
            expedition("skeleton_patrol_expedition", "minecraft:skeleton", "minecraft:bow", "minecraft:overworld", 4, 54L, 950L, 22, AdventureRank.RANKLESS),
            expedition("cattledeer_stampede_expedition", "tensura:cattledeer", "minecraft:leather", "minecraft:overworld", 5, 56L, 1000L, 23, AdventureRank.RANKLESS),
            threat("guild_threat_zombie", "minecraft:zombie", "minecraft:ominous_bottle", 70L, 1200L, 25, AdventureRank.RANKLESS),
            threat("guild_threat_drowned", "minecraft:drowned", "minecraft:trident", 74L, 1300L, 27, AdventureRank.RANKLESS),
            threat("guild_threat_witch_rankless", "minecraft:witch", "minecraft:potion", 78L, 1400L, 28, AdventureRank.RANKLESS),
            threat("guild_threat_hound_dog", "tensura:hound_dog", "minecraft:bone", 82L, 1450L, 29, AdventureRank.RANKLESS),
            contract("enderman_hunt", "minecraft:enderman", "minecraft:ender_pearl", 5, 65L, 1200L, 25, AdventureRank.E),
            contract("witch_hunt", "minecraft:witch", "minecraft:potion", 4, 70L, 1350L, 28, AdventureRank.E),
            contract("piglin_brute_hunt", "minecraft:piglin_brute", "minecraft:golden_axe", 4, 76L, 1450L, 30, AdventureRank.E),
            contract("breeze_hunt", "minecraft:breeze", "minecraft:breeze_rod", 5, 78L, 1500L, 31, AdventureRank.E),
            delivery("cooked_beef_supply", "minecraft:cooked_beef", 24, 60L, 1100L, 24, AdventureRank.E),
            delivery("glass_supply", "minecraft:glass", 32, 65L, 1200L, 25, AdventureRank.E),
            delivery("leather_supply", "minecraft:leather", 16, 68L, 1250L, 26, AdventureRank.E),
            delivery("cooked_porkchop_supply", "minecraft:cooked_porkchop", 24, 68L, 1250L, 26, AdventureRank.E),
            survey("lush_caves_survey", "minecraft:lush_caves", "minecraft:spore_blossom", "minecraft:overworld", 12, 68L, 1250L, 26, AdventureRank.E),
            gathering("nether_quartz_recovery", List.of("minecraft:nether_quartz_ore"), "minecraft:quartz", "minecraft:the_nether", 16, 72L, 1350L, 28, AdventureRank.E),
            expedition("wither_skeleton_scout_expedition", "minecraft:wither_skeleton", "minecraft:stone_sword", "minecraft:the_nether", 4, 96L, 1850L, 36, AdventureRank.E),
            threat("guild_threat_witch", "minecraft:witch", "minecraft:brewing_stand", 160L, 2500L, 45, AdventureRank.E),
            threat("guild_threat_leech_lizard", "tensura:leech_lizard", "minecraft:slime_ball", 200L, 3200L, 55, AdventureRank.E),
            contract("blaze_hunt", "minecraft:blaze", "minecraft:blaze_rod", 6, 82L, 1600L, 32, AdventureRank.D),
            contract("guardian_hunt", "minecraft:guardian", "minecraft:prismarine_shard", 6, 90L, 1800L, 36, AdventureRank.D),
            contract("ghast_hunt", "minecraft:ghast", "minecraft:ghast_tear", 4, 96L, 2000L, 38, AdventureRank.D),
            delivery("iron_ingot_supply", "minecraft:iron_ingot", 32, 90L, 1800L, 36, AdventureRank.D),
            delivery("blaze_powder_supply", "minecraft:blaze_powder", 12, 90L, 1800L, 36, AdventureRank.D),
            delivery("prismarine_shard_supply", "minecraft:prismarine_shard", 16, 92L, 1850L, 37, AdventureRank.D),
            survey("warped_forest_survey", "minecraft:warped_forest", "minecraft:warped_fungus", "minecraft:the_nether", 15, 94L, 1900L, 38, AdventureRank.D),
            survey("ancient_forest_survey", "tensura:ancient_forest", "minecraft:compass", "minecraft:overworld", 17, 122L, 2550L, 47, AdventureRank.D),
            gathering("iron_gathering", List.of("minecraft:iron_ore", "minecraft:deepslate_iron_ore"), "minecraft:iron_pickaxe", "minecraft:overworld", 16, 96L, 1950L, 38, AdventureRank.D),
            expedition("blaze_breach_expedition", "minecraft:blaze", "minecraft:fire_charge", "minecraft:the_nether", 4, 130L, 2700L, 48, AdventureRank.D),
            threat("guild_threat_blaze", "minecraft:blaze", "minecraft:fire_charge", 300L, 4200L, 70, AdventureRank.D),
            threat("guild_threat_metal_slime", "tensura:metal_slime", "minecraft:iron_block", 360L, 5100L, 82, AdventureRank.D),
            contract("ravager_hunt", "minecraft:ravager", "minecraft:saddle", 2, 130L, 2800L, 48, AdventureRank.C),
            contract("wither_skeleton_hunt", "minecraft:wither_skeleton", "minecraft:stone_sword", 8, 150L, 3200L, 52, AdventureRank.C),
            contract("evoker_hunt", "minecraft:evoker", "minecraft:totem_of_undying", 3, 165L, 3500L, 56, AdventureRank.C),
            contract("shulker_hunt", "minecraft:shulker", "minecraft:shulker_shell", 4, 170L, 3700L, 59, AdventureRank.C),
            delivery("emerald_supply", "minecraft:emerald", 8, 140L, 3000L, 50, AdventureRank.C),
            delivery("ghast_tear_supply", "minecraft:ghast_tear", 6, 155L, 3400L, 55, AdventureRank.C),
            survey("deep_dark_survey", "minecraft:deep_dark", "minecraft:sculk_sensor", "minecraft:overworld", 18, 155L, 3400L, 55, AdventureRank.C),
            gathering("nether_quartz_gathering", List.of("minecraft:nether_quartz_ore"), "minecraft:quartz", "minecraft:the_nether", 20, 160L, 3500L, 56, AdventureRank.C),
            expedition("wither_guard_expedition", "minecraft:wither_skeleton", "minecraft:compass", "minecraft:the_nether", 6, 210L, 4500L, 70, AdventureRank.C),
            threat("guild_threat_ravager", "minecraft:ravager", "minecraft:ominous_bottle", 260L, 5000L, 90, AdventureRank.C),
            contract("iceandfire_troll", "iceandfire:troll", "minecraft:stone_axe", 1, 180L, 4000L, 60, AdventureRank.B),
            contract("iceandfire_gorgon", "iceandfire:gorgon", "minecraft:emerald", 2, 210L, 4800L, 68, AdventureRank.B),
            contract("iceandfire_cockatrice", "iceandfire:cockatrice", "minecraft:feather", 3, 220L, 5000L, 70, AdventureRank.B),
            delivery("golden_apple_supply", "minecraft:golden_apple", 4, 200L, 4600L, 66, AdventureRank.B),
            delivery("echo_shard_supply", "minecraft:echo_shard", 4, 230L, 5200L, 72, AdventureRank.B),
            survey("jagged_peaks_survey", "minecraft:jagged_peaks", "minecraft:spyglass", "minecraft:overworld", 20, 220L, 5000L, 70, AdventureRank.B),
            gathering("redstone_gathering", List.of("minecraft:redstone_ore", "minecraft:deepslate_redstone_ore"), "minecraft:redstone", "minecraft:overworld", 20, 225L, 5100L, 72, AdventureRank.B),
            expedition("vindicator_strike_expedition", "minecraft:vindicator", "minecraft:iron_axe", "minecraft:overworld", 6, 290L, 6500L, 88, AdventureRank.B),
            threat("guild_threat_evoker", "minecraft:evoker", "minecraft:totem_of_undying", 520L, 10000L, 150, AdventureRank.B),
            threat("guild_threat_iaf_troll", "iceandfire:troll", "minecraft:stone_axe", 580L, 11000L, 165, AdventureRank.B),
            threat("guild_threat_elemental_colossus", "tensura:elemental_colossus", "minecraft:obsidian", 720L, 13500L, 190, AdventureRank.B),
            contract("iceandfire_cyclops", "iceandfire:cyclops", "minecraft:spyglass", 2, 240L, 5500L, 75, AdventureRank.A),
            contract("iceandfire_sea_serpent", "iceandfire:sea_serpent", "minecraft:heart_of_the_sea", 2, 300L, 6800L, 88, AdventureRank.A),
            contract("warden_hunt", "minecraft:warden", "minecraft:echo_shard", 1, 340L, 7800L, 98, AdventureRank.A),
            delivery("netherite_scrap_supply", "minecraft:netherite_scrap", 3, 310L, 7200L, 90, AdventureRank.A),
            delivery("totem_supply", "minecraft:totem_of_undying", 1, 330L, 7600L, 95, AdventureRank.A),
            survey("end_highlands_survey", "minecraft:end_highlands", "minecraft:end_stone", "minecraft:the_end", 22, 320L, 7400L, 92, AdventureRank.A),
            gathering("diamond_gathering", List.of("minecraft:diamond_ore", "minecraft:deepslate_diamond_ore"), "minecraft:diamond", "minecraft:overworld", 8, 325L, 7500L, 94, AdventureRank.A),
            expedition("enderman_disturbance_expedition", "minecraft:enderman", "minecraft:ender_eye", "minecraft:the_end", 7, 420L, 9500L, 116, AdventureRank.A),
            threat("guild_threat_warden", "minecraft:warden", "minecraft:echo_shard", 1000L, 20000L, 240, AdventureRank.A),
            threat("guild_threat_iaf_cyclops", "iceandfire:cyclops", "minecraft:spyglass", 1100L, 22000L, 260, AdventureRank.A),
            threat("guild_threat_folgen", "tensura:folgen", "minecraft:iron_sword", 1240L, 24500L, 285, AdventureRank.A),
            threat("guild_threat_hinata_sakaguchi", "tensura:hinata_sakaguchi", "minecraft:diamond_sword", 1480L, 29000L, 320, AdventureRank.A),
            threat("guild_threat_kirara_mizutani", "tensura:kirara_mizutani", "minecraft:ender_eye", 1260L, 25000L, 290, AdventureRank.A),
            threat("guild_threat_kyoya_tachibana", "tensura:kyoya_tachibana", "minecraft:spyglass", 1300L, 25500L, 295, AdventureRank.A),
            threat("guild_threat_mai_furuki", "tensura:mai_furuki", "minecraft:recovery_compass", 1250L, 24800L, 288, AdventureRank.A),
            threat("guild_threat_mark_lauren", "tensura:mark_lauren", "minecraft:ender_pearl", 1280L, 25200L, 292, AdventureRank.A),
            threat("guild_threat_shin_ryusei", "tensura:shin_ryusei", "minecraft:spyglass", 1270L, 25100L, 291, AdventureRank.A),
            threat("guild_threat_shinji_tanimura", "tensura:shinji_tanimura", "minecraft:golden_apple", 1290L, 25400L, 294, AdventureRank.A),
            threat("guild_threat_shizu", "tensura:shizu", "minecraft:flint_and_steel", 1380L, 27000L, 305, AdventureRank.A),
            threat("guild_threat_shogo_taguchi", "tensura:shogo_taguchi", "minecraft:netherite_sword", 1360L, 26500L, 302, AdventureRank.A),
            contract("iceandfire_hydra", "iceandfire:hydra", "minecraft:dragon_breath", 1, 400L, 9000L, 110, AdventureRank.S),
            contract("iceandfire_fire_dragon", "iceandfire:fire_dragon", "minecraft:fire_charge", 1, 520L, 12000L, 140, AdventureRank.S),
            contract("iceandfire_ice_dragon", "iceandfire:ice_dragon", "minecraft:blue_ice", 1, 520L, 12000L, 140, AdventureRank.S),
            delivery("dragon_breath_supply", "minecraft:dragon_breath", 8, 450L, 10000L, 125, AdventureRank.S),
            survey("deep_frozen_ocean_survey", "minecraft:deep_frozen_ocean", "minecraft:heart_of_the_sea", "minecraft:overworld", 25, 470L, 11000L, 130, AdventureRank.S),
            gathering("ancient_debris_gathering", List.of("minecraft:ancient_debris"), "minecraft:netherite_scrap", "minecraft:the_nether", 6, 480L, 11200L, 132, AdventureRank.S),
            expedition("ravager_stampede_expedition", "minecraft:ravager", "minecraft:goat_horn", "minecraft:overworld", 4, 620L, 14500L, 165, AdventureRank.S),
            threat("guild_threat_wither", "minecraft:wither", "minecraft:nether_star", 1800L, 35000L, 400, AdventureRank.S),
            threat("guild_threat_iaf_hydra", "iceandfire:hydra", "minecraft:dragon_breath", 2000L, 40000L, 450, AdventureRank.S),
            contract("iceandfire_lightning_dragon", "iceandfire:lightning_dragon", "minecraft:lightning_rod", 1, 560L, 13000L, 150, AdventureRank.SS),
            delivery("nether_star_supply", "minecraft:nether_star", 2, 700L, 16000L, 180, AdventureRank.SS),
            survey("mushroom_fields_survey", "minecraft:mushroom_fields", "minecraft:red_mushroom", "minecraft:overworld", 30, 720L, 17000L, 190, AdventureRank.SS),
            gathering("emerald_gathering", List.of("minecraft:emerald_ore", "minecraft:deepslate_emerald_ore"), "minecraft:emerald", "minecraft:overworld", 8, 740L, 17500L, 195, AdventureRank.SS),
            expedition("warden_incursion_expedition", "minecraft:warden", "minecraft:recovery_compass", "minecraft:overworld", 3, 940L, 23000L, 245, AdventureRank.SS),
            threat("guild_threat_iaf_lightning_dragon", "iceandfire:lightning_dragon", "minecraft:lightning_rod", 3200L, 65000L, 650, AdventureRank.SS),
            delivery("apple_supply", "minecraft:apple", 20, 30L, 500L, 14, AdventureRank.RANKLESS),
            survey("plains_survey", "minecraft:plains", "minecraft:map", "minecraft:overworld", 8, 30L, 500L, 14, AdventureRank.RANKLESS),
            gathering("stone_gathering", List.of("minecraft:stone", "minecraft:deepslate"), "minecraft:stone_pickaxe", "minecraft:overworld", 32, 34L, 600L, 16, AdventureRank.RANKLESS),
            expedition("spider_nest_expedition", "minecraft:spider", "minecraft:string", "minecraft:overworld", 5, 55L, 950L, 22, AdventureRank.RANKLESS),
            threat("guild_threat_creeper", "minecraft:creeper", "minecraft:gunpowder", 75L, 1300L, 27, AdventureRank.RANKLESS),

            contract("silverfish_patrol", "minecraft:silverfish", "minecraft:stone_bricks", 8, 45L, 850L, 21, AdventureRank.F),
            delivery("arrow_supply", "minecraft:arrow", 32, 42L, 800L, 20, AdventureRank.F),
            delivery("baked_potato_supply", "minecraft:baked_potato", 24, 44L, 850L, 21, AdventureRank.F),
            delivery("honey_bottle_supply", "minecraft:honey_bottle", 12, 48L, 950L, 23, AdventureRank.F),
            survey("swamp_survey", "minecraft:swamp", "minecraft:lily_pad", "minecraft:overworld", 12, 46L, 900L, 22, AdventureRank.F),
            gathering("lapis_mining", List.of("minecraft:lapis_ore", "minecraft:deepslate_lapis_ore"), "minecraft:lapis_lazuli", "minecraft:overworld", 12, 50L, 1000L, 24, AdventureRank.F),
            gathering("clay_gathering", List.of("minecraft:clay"), "minecraft:clay_ball", "minecraft:overworld", 24, 48L, 950L, 23, AdventureRank.F),
            expedition("pillager_scout_expedition", "minecraft:pillager", "minecraft:crossbow", "minecraft:overworld", 5, 70L, 1350L, 30, AdventureRank.F),
            expedition("phantom_flock_expedition", "minecraft:phantom", "minecraft:phantom_membrane", "minecraft:overworld", 4, 74L, 1450L, 32, AdventureRank.F),
            threat("guild_threat_vindicator", "minecraft:vindicator", "minecraft:iron_axe", 115L, 2100L, 39, AdventureRank.F),
            threat("guild_threat_cave_spider", "minecraft:cave_spider", "minecraft:spider_eye", 105L, 1900L, 36, AdventureRank.F),

            contract("magma_cube_hunt", "minecraft:magma_cube", "minecraft:magma_cream", 7, 80L, 1550L, 32, AdventureRank.E),
            contract("hoglin_hunt", "minecraft:hoglin", "minecraft:leather", 5, 86L, 1700L, 34, AdventureRank.E),
            contract("piglin_hunt", "minecraft:piglin", "minecraft:gold_ingot", 8, 82L, 1600L, 33, AdventureRank.E),
            contract("wither_skeleton_patrol", "minecraft:wither_skeleton", "minecraft:stone_sword", 5, 88L, 1750L, 35, AdventureRank.E),
            delivery("gold_ingot_supply", "minecraft:gold_ingot", 20, 78L, 1500L, 31, AdventureRank.E),
            delivery("magma_cream_supply", "minecraft:magma_cream", 12, 82L, 1600L, 33, AdventureRank.E),
            survey("crimson_forest_survey", "minecraft:crimson_forest", "minecraft:crimson_fungus", "minecraft:the_nether", 14, 84L, 1650L, 34, AdventureRank.E),
            survey("soul_sand_valley_survey", "minecraft:soul_sand_valley", "minecraft:soul_sand", "minecraft:the_nether", 14, 88L, 1750L, 35, AdventureRank.E),
            survey("cherry_grove_survey", "minecraft:cherry_grove", "minecraft:cherry_sapling", "minecraft:overworld", 14, 86L, 1700L, 34, AdventureRank.E),
            survey("taiga_survey", "minecraft:taiga", "minecraft:spruce_sapling", "minecraft:overworld", 14, 88L, 1750L, 35, AdventureRank.E),
            gathering("nether_gold_mining", List.of("minecraft:nether_gold_ore"), "minecraft:gold_nugget", "minecraft:the_nether", 18, 88L, 1750L, 35, AdventureRank.E),
            gathering("glowstone_gathering", List.of("minecraft:glowstone"), "minecraft:glowstone_dust", "minecraft:the_nether", 20, 84L, 1650L, 34, AdventureRank.E),
            expedition("piglin_warband_expedition", "minecraft:piglin", "minecraft:golden_sword", "minecraft:the_nether", 6, 115L, 2300L, 44, AdventureRank.E),
            threat("guild_threat_piglin_brute", "minecraft:piglin_brute", "minecraft:golden_axe", 185L, 3000L, 52, AdventureRank.E),
            threat("guild_threat_hoglin", "minecraft:hoglin", "minecraft:leather", 175L, 2850L, 50, AdventureRank.E),

            contract("direwolf_hunt", "tensura:direwolf", "minecraft:bone", 7, 115L, 2350L, 43, AdventureRank.D),
            contract("barghest_hunt", "tensura:barghest", "minecraft:coal", 9, 130L, 2700L, 49, AdventureRank.D),
            contract("leech_lizard_hunt", "tensura:leech_lizard", "minecraft:slime_ball", 7, 112L, 2300L, 42, AdventureRank.D),
            delivery("ender_pearl_supply", "minecraft:ender_pearl", 12, 110L, 2250L, 42, AdventureRank.D),
            delivery("prismarine_crystal_supply", "minecraft:prismarine_crystals", 16, 114L, 2350L, 44, AdventureRank.D),
            survey("basalt_deltas_survey", "minecraft:basalt_deltas", "minecraft:basalt", "minecraft:the_nether", 16, 116L, 2400L, 45, AdventureRank.D),
            survey("deep_ocean_survey", "minecraft:deep_ocean", "minecraft:prismarine", "minecraft:overworld", 16, 120L, 2500L, 46, AdventureRank.D),
            gathering("gold_mining", List.of("minecraft:gold_ore", "minecraft:deepslate_gold_ore"), "minecraft:raw_gold", "minecraft:overworld", 14, 122L, 2550L, 47, AdventureRank.D),
            gathering("obsidian_excavation", List.of("minecraft:obsidian"), "minecraft:diamond_pickaxe", "minecraft:overworld", 12, 126L, 2650L, 48, AdventureRank.D),
            expedition("red_ant_colony_expedition", "tensura:giant_ant", "tensura:giant_ant_carapace", "minecraft:overworld", 8, 170L, 3500L, 60, AdventureRank.D),
            expedition("direwolf_pack_expedition", "tensura:direwolf", "minecraft:bone", "minecraft:overworld", 7, 160L, 3300L, 58, AdventureRank.D),
            threat("guild_threat_giant_bear", "tensura:giant_bear", "minecraft:honey_bottle", 340L, 4800L, 78, AdventureRank.D),
            threat("guild_threat_elder_guardian", "minecraft:elder_guardian", "minecraft:heart_of_the_sea", 360L, 5100L, 82, AdventureRank.D),

            contract("giant_ant_hunt", "tensura:giant_ant", "minecraft:iron_ingot", 9, 180L, 3900L, 62, AdventureRank.C),
            contract("black_spider_hunt", "tensura:black_spider", "minecraft:fermented_spider_eye", 7, 190L, 4100L, 65, AdventureRank.C),
            contract("lesser_daemon_hunt", "tensura:lesser_daemon", "minecraft:blaze_powder", 5, 205L, 4400L, 68, AdventureRank.C),
            delivery("eye_of_ender_supply", "minecraft:ender_eye", 8, 175L, 3800L, 60, AdventureRank.C),
            delivery("amethyst_shard_supply", "minecraft:amethyst_shard", 24, 170L, 3700L, 59, AdventureRank.C),
            survey("dripstone_caves_survey", "minecraft:dripstone_caves", "minecraft:pointed_dripstone", "minecraft:overworld", 18, 180L, 3900L, 62, AdventureRank.C),
            survey("old_growth_pine_taiga_survey", "minecraft:old_growth_pine_taiga", "minecraft:podzol", "minecraft:overworld", 18, 185L, 4000L, 64, AdventureRank.C),
            gathering("amethyst_harvest", List.of("minecraft:amethyst_cluster"), "minecraft:amethyst_shard", "minecraft:overworld", 12, 190L, 4100L, 65, AdventureRank.C),
            gathering("sculk_harvest", List.of("minecraft:sculk", "minecraft:sculk_vein"), "minecraft:sculk", "minecraft:overworld", 32, 200L, 4300L, 67, AdventureRank.C),
            expedition("giant_ant_nest_expedition", "tensura:giant_ant", "minecraft:iron_sword", "minecraft:overworld", 8, 250L, 5300L, 78, AdventureRank.C),
            expedition("black_spider_brood_expedition", "tensura:black_spider", "minecraft:shears", "minecraft:overworld", 7, 260L, 5500L, 80, AdventureRank.C),
            threat("guild_threat_lesser_daemon", "tensura:lesser_daemon", "minecraft:blaze_powder", 430L, 6800L, 105, AdventureRank.C),

            contract("iceandfire_death_worm", "iceandfire:deathworm", "minecraft:sand", 3, 250L, 5700L, 76, AdventureRank.B),
            contract("iceandfire_stymphalian_bird", "iceandfire:stymphalian_bird", "minecraft:iron_nugget", 4, 260L, 5900L, 78, AdventureRank.B),
            contract("iceandfire_amphithere", "iceandfire:amphithere", "minecraft:feather", 3, 270L, 6100L, 80, AdventureRank.B),
            contract("basilisk_hunt", "tensura:basilisk", "minecraft:fermented_spider_eye", 4, 275L, 6200L, 82, AdventureRank.B),
            contract("bone_golem_hunt", "tensura:bone_golem", "minecraft:bone_block", 4, 285L, 6400L, 84, AdventureRank.B),
            delivery("heart_of_the_sea_supply", "minecraft:heart_of_the_sea", 2, 250L, 5700L, 76, AdventureRank.B),
            delivery("nautilus_shell_supply", "minecraft:nautilus_shell", 12, 245L, 5600L, 75, AdventureRank.B),
            survey("frozen_peaks_survey", "minecraft:frozen_peaks", "minecraft:packed_ice", "minecraft:overworld", 22, 260L, 5900L, 78, AdventureRank.B),
            survey("eroded_badlands_survey", "minecraft:eroded_badlands", "minecraft:red_sand", "minecraft:overworld", 22, 270L, 6100L, 80, AdventureRank.B),
            gathering("packed_ice_harvest", List.of("minecraft:packed_ice", "minecraft:blue_ice"), "minecraft:packed_ice", "minecraft:overworld", 24, 275L, 6200L, 82, AdventureRank.B),
            gathering("sculk_catalyst_harvest", List.of("minecraft:sculk_catalyst"), "minecraft:sculk_catalyst", "minecraft:overworld", 6, 285L, 6400L, 84, AdventureRank.B),
            expedition("cockatrice_roost_expedition", "iceandfire:cockatrice", "minecraft:feather", "minecraft:overworld", 6, 340L, 7500L, 96, AdventureRank.B),
            expedition("death_worm_eruption_expedition", "iceandfire:deathworm", "minecraft:sandstone", "minecraft:overworld", 5, 355L, 7800L, 100, AdventureRank.B),
            threat("guild_threat_iaf_gorgon", "iceandfire:gorgon", "minecraft:emerald", 620L, 12000L, 175, AdventureRank.B),

            contract("greater_daemon_hunt", "tensura:greater_daemon", "minecraft:netherite_sword", 4, 350L, 8100L, 100, AdventureRank.A),
            contract("iceandfire_siren", "iceandfire:siren", "minecraft:nautilus_shell", 4, 360L, 8300L, 103, AdventureRank.A),
            delivery("end_crystal_supply", "minecraft:end_crystal", 4, 360L, 8300L, 103, AdventureRank.A),
            delivery("crying_obsidian_supply", "minecraft:crying_obsidian", 20, 370L, 8500L, 106, AdventureRank.A),
            survey("small_end_islands_survey", "minecraft:small_end_islands", "minecraft:end_stone", "minecraft:the_end", 24, 370L, 8500L, 106, AdventureRank.A),
            survey("end_midlands_survey", "minecraft:end_midlands", "minecraft:chorus_fruit", "minecraft:the_end", 24, 380L, 8700L, 108, AdventureRank.A),
            gathering("chorus_harvest", List.of("minecraft:chorus_plant", "minecraft:chorus_flower"), "minecraft:chorus_fruit", "minecraft:the_end", 24, 390L, 8900L, 110, AdventureRank.A),
            gathering("gilded_blackstone_recovery", List.of("minecraft:gilded_blackstone"), "minecraft:gold_ingot", "minecraft:the_nether", 10, 410L, 9300L, 114, AdventureRank.A),
            expedition("greater_daemon_incursion_expedition", "tensura:greater_daemon", "minecraft:netherite_sword", "tensura:hell", 6, 480L, 10800L, 130, AdventureRank.A),
            expedition("sea_serpent_wake_expedition", "iceandfire:sea_serpent", "minecraft:heart_of_the_sea", "minecraft:overworld", 4, 500L, 11200L, 135, AdventureRank.A),
            threat("guild_threat_iaf_sea_serpent", "iceandfire:sea_serpent", "minecraft:heart_of_the_sea", 1180L, 23500L, 275, AdventureRank.A),
            threat("guild_threat_greater_daemon", "tensura:greater_daemon", "minecraft:netherite_sword", 1220L, 24000L, 280, AdventureRank.A),
            contract("arch_daemon_hunt", "tensura:arch_daemon", "minecraft:nether_star", 3, 620L, 14500L, 165, AdventureRank.S),
            contract("shizu_hunt", "tensura:shizu", "minecraft:flint_and_steel", 2, 650L, 15000L, 170, AdventureRank.S),
            contract("hinata_hunt", "tensura:hinata_sakaguchi", "minecraft:diamond_sword", 2, 680L, 15500L, 175, AdventureRank.S),
            delivery("netherite_ingot_supply", "minecraft:netherite_ingot", 2, 600L, 14000L, 160, AdventureRank.S),
            delivery("end_crystal_cache_supply", "minecraft:end_crystal", 8, 620L, 14500L, 165, AdventureRank.S),
            survey("ice_spikes_survey", "minecraft:ice_spikes", "minecraft:blue_ice", "minecraft:overworld", 28, 620L, 14500L, 165, AdventureRank.S),
            survey("end_barrens_survey", "minecraft:end_barrens", "minecraft:ender_eye", "minecraft:the_end", 28, 650L, 15000L, 170, AdventureRank.S),
            gathering("crying_obsidian_recovery", List.of("minecraft:crying_obsidian"), "minecraft:crying_obsidian", "minecraft:the_nether", 24, 660L, 15200L, 172, AdventureRank.S),
            expedition("arch_daemon_assault_expedition", "tensura:arch_daemon", "minecraft:nether_star", "tensura:hell", 5, 800L, 18000L, 200, AdventureRank.S),
            expedition("dread_lich_host_expedition", "iceandfire:dread_lich", "minecraft:skeleton_skull", "minecraft:overworld", 5, 820L, 18500L, 205, AdventureRank.S),
            threat("guild_threat_iaf_fire_dragon", "iceandfire:fire_dragon", "minecraft:fire_charge", 2150L, 43000L, 475, AdventureRank.S),
            threat("guild_threat_iaf_ice_dragon", "iceandfire:ice_dragon", "minecraft:blue_ice", 2150L, 43000L, 475, AdventureRank.S),

            contract("wither_elimination", "minecraft:wither", "minecraft:nether_star", 2, 900L, 21000L, 225, AdventureRank.SS),
            contract("warden_elimination", "minecraft:warden", "minecraft:echo_shard", 3, 940L, 22000L, 235, AdventureRank.SS),
            contract("charybdis_elimination", "tensura:charybdis", "minecraft:heart_of_the_sea", 1, 1050L, 25000L, 255, AdventureRank.SS),
            delivery("beacon_supply", "minecraft:beacon", 2, 900L, 21000L, 225, AdventureRank.SS),
            delivery("heavy_core_supply", "minecraft:heavy_core", 2, 940L, 22000L, 235, AdventureRank.SS),
            survey("the_end_survey", "minecraft:the_end", "minecraft:dragon_head", "minecraft:the_end", 32, 900L, 21000L, 225, AdventureRank.SS),
            survey("stony_peaks_survey", "minecraft:stony_peaks", "minecraft:emerald", "minecraft:overworld", 32, 920L, 21500L, 230, AdventureRank.SS),
            gathering("deep_diamond_recovery", List.of("minecraft:deepslate_diamond_ore"), "minecraft:diamond", "minecraft:overworld", 20, 960L, 22500L, 240, AdventureRank.SS),
            gathering("obsidian_reserve_recovery", List.of("minecraft:obsidian"), "minecraft:obsidian", "minecraft:overworld", 64, 920L, 21500L, 230, AdventureRank.SS),
            expedition("wither_incursion_expedition", "minecraft:wither_skeleton", "minecraft:wither_skeleton_skull", "minecraft:the_nether", 10, 1150L, 27000L, 280, AdventureRank.SS),
            expedition("charybdis_disturbance_expedition", "tensura:charybdis", "minecraft:heart_of_the_sea", "minecraft:overworld", 2, 1300L, 30000L, 310, AdventureRank.SS),
            threat("guild_threat_charybdis", "tensura:charybdis", "minecraft:heart_of_the_sea", 3500L, 72000L, 700, AdventureRank.SS),
            contract("hound_dog_patrol", "tensura:hound_dog", "minecraft:bone", 6, 36L, 675L, 17, AdventureRank.RANKLESS),
            delivery("carrot_supply", "minecraft:carrot", 24, 31L, 525L, 14, AdventureRank.RANKLESS),
            delivery("torch_supply", "minecraft:torch", 32, 33L, 575L, 15, AdventureRank.RANKLESS),
            survey("forest_survey", "minecraft:forest", "minecraft:oak_sapling", "minecraft:overworld", 9, 33L, 575L, 15, AdventureRank.RANKLESS),
            survey("river_survey", "minecraft:river", "minecraft:cod", "minecraft:overworld", 9, 35L, 625L, 16, AdventureRank.RANKLESS),
            gathering("sand_recovery", List.of("minecraft:sand", "minecraft:red_sand"), "minecraft:sand", "minecraft:overworld", 32, 35L, 625L, 16, AdventureRank.RANKLESS),
            expedition("drowned_shore_expedition", "minecraft:drowned", "minecraft:nautilus_shell", "minecraft:overworld", 5, 60L, 1100L, 25, AdventureRank.RANKLESS),
            contract("rogue_goblin_patrol", "tensura:goblin", "minecraft:iron_sword", 7, 50L, 1000L, 24, AdventureRank.F),
            contract("barghest_patrol", "tensura:barghest", "minecraft:coal", 5, 54L, 1050L, 25, AdventureRank.F),
            delivery("charcoal_supply", "minecraft:charcoal", 24, 46L, 900L, 22, AdventureRank.F),
            delivery("cooked_salmon_supply", "minecraft:cooked_salmon", 20, 48L, 950L, 23, AdventureRank.F),
            delivery("white_wool_supply", "minecraft:white_wool", 20, 50L, 1000L, 24, AdventureRank.F),
            delivery("clay_block_supply", "minecraft:clay", 16, 50L, 1000L, 24, AdventureRank.F),
            delivery("raw_iron_supply", "minecraft:raw_iron", 18, 52L, 1000L, 24, AdventureRank.F),
            survey("snowy_plains_survey", "minecraft:snowy_plains", "minecraft:snowball", "minecraft:overworld", 12, 52L, 1000L, 24, AdventureRank.F),
            survey("old_growth_birch_survey", "minecraft:old_growth_birch_forest", "minecraft:birch_sapling", "minecraft:overworld", 12, 54L, 1050L, 25, AdventureRank.F),
            survey("frozen_ocean_recon_survey", "minecraft:frozen_ocean", "minecraft:blue_ice", "minecraft:overworld", 12, 52L, 1000L, 24, AdventureRank.F),
            survey("frozen_peaks_recon_survey", "minecraft:frozen_peaks", "minecraft:packed_ice", "minecraft:overworld", 12, 54L, 1050L, 25, AdventureRank.F),
            survey("meadow_survey", "minecraft:meadow", "minecraft:cornflower", "minecraft:overworld", 12, 50L, 1000L, 24, AdventureRank.F),
            gathering("gravel_recovery", List.of("minecraft:gravel"), "minecraft:flint", "minecraft:overworld", 28, 50L, 1000L, 24, AdventureRank.F),
            gathering("dripstone_recovery", List.of("minecraft:dripstone_block", "minecraft:pointed_dripstone"), "minecraft:pointed_dripstone", "minecraft:overworld", 20, 54L, 1050L, 25, AdventureRank.F),
            gathering("silver_mining", List.of("tensura:silver_ore", "tensura:deepslate_silver_ore", "iceandfire:silver_ore", "iceandfire:deepslate_silver_ore"), "tensura:raw_silver", "minecraft:overworld", 16, 56L, 1100L, 26, AdventureRank.F),
            expedition("rogue_goblin_band_expedition", "tensura:goblin", "minecraft:iron_sword", "minecraft:overworld", 6, 76L, 1500L, 33, AdventureRank.F),
            expedition("goblin_road_ambush_expedition", "tensura:goblin", "minecraft:map", "minecraft:overworld", 7, 78L, 1550L, 34, AdventureRank.F),
            expedition("leech_lizard_marsh_expedition", "tensura:leech_lizard", "minecraft:slime_ball", "minecraft:overworld", 6, 82L, 1650L, 36, AdventureRank.F),
            threat("guild_threat_army_wasp", "tensura:army_wasp", "minecraft:honeycomb", 125L, 2250L, 42, AdventureRank.F),
            threat("guild_threat_hover_lizard", "tensura:hover_lizard", "minecraft:rabbit_hide", 135L, 2400L, 44, AdventureRank.F),
            threat("guild_threat_horned_bear", "tensura:horned_bear", "minecraft:honey_bottle", 145L, 2550L, 46, AdventureRank.F),
            contract("army_wasp_hunt", "tensura:army_wasp", "minecraft:honeycomb", 3, 90L, 1800L, 36, AdventureRank.E),
            delivery("medium_magic_crystal_supply", "tensura:medium_quality_magic_crystal", 5, 88L, 1750L, 35, AdventureRank.E),
            survey("badlands_survey", "minecraft:badlands", "minecraft:terracotta", "minecraft:overworld", 14, 90L, 1800L, 36, AdventureRank.E),
            survey("underworld_barrens_survey", "tensura:underworld_barrens", "minecraft:compass", "tensura:hell", 16, 98L, 2000L, 39, AdventureRank.E),
            gathering("hell_netherrack_recovery", List.of("minecraft:netherrack"), "minecraft:netherrack", "tensura:hell", 48, 100L, 2050L, 40, AdventureRank.E),
            expedition("hell_caterpillar_nest_expedition", "tensura:hell_caterpillar", "minecraft:spider_eye", "tensura:hell", 7, 125L, 2550L, 47, AdventureRank.E),
            expedition("hell_moth_swarm_expedition", "tensura:hell_moth", "minecraft:phantom_membrane", "tensura:hell", 6, 130L, 2650L, 49, AdventureRank.E),
            contract("knight_spider_hunt", "tensura:knight_spider", "minecraft:fermented_spider_eye", 6, 132L, 2700L, 50, AdventureRank.D),
            delivery("low_magic_crystal_supply", "tensura:low_quality_magic_crystal", 12, 126L, 2600L, 48, AdventureRank.D),
            gathering("hell_quartz_recovery", List.of("minecraft:nether_quartz_ore"), "minecraft:quartz", "tensura:hell", 22, 140L, 2850L, 53, AdventureRank.D),
            expedition("black_spider_lair_expedition", "tensura:black_spider", "minecraft:cobweb", "minecraft:overworld", 8, 175L, 3550L, 61, AdventureRank.D),
            threat("guild_threat_armorsaurus", "tensura:armorsaurus", "minecraft:shield", 390L, 5500L, 87, AdventureRank.D),
            contract("hell_caterpillar_hunt", "tensura:hell_caterpillar", "minecraft:spider_eye", 8, 190L, 4150L, 65, AdventureRank.C),
            contract("hell_moth_hunt", "tensura:hell_moth", "minecraft:phantom_membrane", 7, 195L, 4250L, 66, AdventureRank.C),
            delivery("high_magic_crystal_supply", "tensura:high_quality_magic_crystal", 6, 190L, 4100L, 64, AdventureRank.C),
            delivery("slime_core_supply", "tensura:slime_core", 3, 200L, 4350L, 67, AdventureRank.C),
            survey("underworld_red_sands_survey", "tensura:underworld_red_sands", "minecraft:red_sand", "tensura:hell", 20, 205L, 4450L, 68, AdventureRank.C),
            gathering("hell_glowstone_recovery", List.of("minecraft:glowstone"), "minecraft:glowstone_dust", "tensura:hell", 28, 210L, 4550L, 69, AdventureRank.C),
            expedition("knight_spider_nest_expedition", "tensura:knight_spider", "minecraft:cobweb", "minecraft:overworld", 7, 250L, 5350L, 79, AdventureRank.C),
            threat("guild_threat_evil_centipede", "tensura:evil_centipede", "minecraft:poisonous_potato", 470L, 8500L, 125, AdventureRank.C),
            threat("guild_threat_blade_tiger", "tensura:blade_tiger", "minecraft:iron_sword", 500L, 9000L, 132, AdventureRank.C),
            contract("feathered_serpent_hunt", "tensura:feathered_serpent", "minecraft:feather", 4, 255L, 5800L, 80, AdventureRank.B),
            delivery("daemon_core_supply", "tensura:daemon_core", 2, 250L, 5700L, 79, AdventureRank.B),
            survey("underworld_sands_survey", "tensura:underworld_sands", "minecraft:sand", "tensura:hell", 22, 260L, 5900L, 81, AdventureRank.B),
            gathering("hell_ancient_debris_recovery", List.of("minecraft:ancient_debris"), "minecraft:netherite_scrap", "tensura:hell", 4, 270L, 6100L, 83, AdventureRank.B),
            expedition("greater_daemon_hell_incursion", "tensura:greater_daemon", "minecraft:netherite_sword", "tensura:hell", 5, 330L, 7300L, 96, AdventureRank.B),
            threat("guild_threat_tempest_serpent", "tensura:tempest_serpent", "minecraft:trident", 690L, 13000L, 185, AdventureRank.B),
            contract("elemental_colossus_hunt", "tensura:elemental_colossus", "minecraft:obsidian", 3, 400L, 9200L, 112, AdventureRank.A),
            contract("akash_hunt", "tensura:akash", "minecraft:blaze_powder", 3, 410L, 9500L, 115, AdventureRank.A),
            contract("supermassive_slime_hunt", "tensura:supermassive_slime", "minecraft:slime_block", 2, 420L, 9800L, 118, AdventureRank.A),
            delivery("charybdis_scale_supply", "tensura:charybdis_scale", 3, 390L, 9000L, 110, AdventureRank.A),
            delivery("element_core_supply", "tensura:element_core_empty", 2, 405L, 9400L, 114, AdventureRank.A),
            survey("wooded_badlands_survey", "minecraft:wooded_badlands", "minecraft:red_sand", "minecraft:overworld", 25, 410L, 9500L, 115, AdventureRank.A),
            gathering("calcite_reserve_recovery", List.of("minecraft:calcite"), "minecraft:calcite", "minecraft:overworld", 40, 420L, 9800L, 118, AdventureRank.A),
            expedition("elemental_colossus_expedition", "tensura:elemental_colossus", "minecraft:obsidian", "minecraft:overworld", 4, 500L, 11500L, 135, AdventureRank.A),
            contract("ifrit_hunt", "tensura:ifrit", "minecraft:fire_charge", 2, 700L, 16000L, 180, AdventureRank.S),
            contract("undine_hunt", "tensura:undine", "minecraft:heart_of_the_sea", 2, 720L, 16500L, 185, AdventureRank.S),
            delivery("pure_magisteel_supply", "tensura:pure_magisteel_ingot", 3, 680L, 15500L, 175, AdventureRank.S),
            delivery("hihiirokane_supply", "tensura:hihiirokane_ingot", 2, 720L, 16500L, 185, AdventureRank.S),
            delivery("orichalcum_supply", "tensura:orichalcum_ingot", 2, 740L, 17000L, 190, AdventureRank.S),
            survey("frozen_ocean_survey", "minecraft:frozen_ocean", "minecraft:blue_ice", "minecraft:overworld", 30, 700L, 16000L, 180, AdventureRank.S),
            gathering("deepslate_emerald_recovery", List.of("minecraft:deepslate_emerald_ore"), "minecraft:emerald", "minecraft:overworld", 10, 720L, 16500L, 185, AdventureRank.S),
            gathering("end_stone_recovery", List.of("minecraft:end_stone"), "minecraft:end_stone", "minecraft:the_end", 64, 740L, 17000L, 190, AdventureRank.S),
            expedition("spirit_elemental_expedition", "tensura:sylphide", "minecraft:amethyst_shard", "minecraft:overworld", 4, 900L, 20500L, 220, AdventureRank.S),
            contract("sylphide_hunt", "tensura:sylphide", "minecraft:feather", 3, 980L, 23000L, 245, AdventureRank.SS),
            contract("war_gnome_hunt", "tensura:war_gnome", "minecraft:stone", 3, 1000L, 23500L, 250, AdventureRank.SS),
            contract("akash_elimination", "tensura:akash", "minecraft:blaze_rod", 5, 1030L, 24000L, 255, AdventureRank.SS),
            contract("tempest_serpent_elimination", "tensura:tempest_serpent", "minecraft:trident", 3, 1060L, 25000L, 265, AdventureRank.SS),
            delivery("adamantite_supply", "tensura:adamantite_ingot", 2, 980L, 23000L, 245, AdventureRank.SS),
            delivery("dragonsteel_supply", List.of("iceandfire:dragonsteel_fire_ingot", "iceandfire:dragonsteel_ice_ingot", "iceandfire:dragonsteel_lightning_ingot"), 2, 1050L, 24500L, 260, AdventureRank.SS),
            delivery("stellar_gold_reserve_supply", "tensura:stellar_gold_coin", 2, 1100L, 26000L, 275, AdventureRank.SS),
            survey("end_barrens_reconnaissance", "minecraft:end_barrens", "minecraft:ender_eye", "minecraft:the_end", 34, 1000L, 23500L, 250, AdventureRank.SS),
            gathering("sculk_shrieker_recovery", List.of("minecraft:sculk_shrieker"), "minecraft:sculk_shrieker", "minecraft:overworld", 8, 1040L, 24500L, 260, AdventureRank.SS),
            expedition("primordial_spirit_expedition", "tensura:war_gnome", "minecraft:amethyst_shard", "minecraft:overworld", 5, 1250L, 29000L, 300, AdventureRank.SS),
            threat("guild_threat_akash", "tensura:akash", "minecraft:blaze_rod", 3700L, 76000L, 730, AdventureRank.SS),
            threat("guild_threat_supermassive_slime", "tensura:supermassive_slime", "minecraft:slime_block", 3900L, 80000L, 760, AdventureRank.SS)
    );

    /**
     * Private so the catalog is only used through its static methods.
     */
    private ContractCatalog() {
    }

    /**
     * Builds a player's board in this order: shuffle the eligible definitions with a seed mixed
     * from playerSeed, boardCycle and rerollNonce; stably sort them by rank distance and threat
     * status; take one pick per category; top up to GameplayConfig.boardSize(rank); shuffle again;
     * turn each into a snapshot with a rolled rarity, zero progress and zero expiry. Ids in
     * excludedBeforeSelection are dropped before the shuffle, so they change the shuffle result
     * for every other entry. Ids in coolingDownIds are dropped after sorting, which leaves the
     * remaining entries in the order they would otherwise have had. resetCount is only passed on
     * to ContractRarity.roll.
     */
    public static List<ContractSnapshot> board(ServerPlayer player, AdventureRank rank, int resetCount, long playerSeed, long boardCycle, long rerollNonce, Set<String> excludedBeforeSelection, Set<String> coolingDownIds) {
        // The size comes from config per rank. A zero or negative size gives an empty board,
        // because the category picks and the final top-up are both guarded against it.
        int boardSize = GameplayConfig.boardSize(rank);
        // Mutable on purpose: it is shuffled and sorted in place below.
        List<ContractDefinition> eligible = new ArrayList<>();
        // Walks the table in declaration order, which fixes the list that the seeded shuffle then
        // permutes.
        for (ContractDefinition definition : DEFINITIONS) {
            // The && chain short-circuits left to right, so the cheap flag and id tests run before
            // definitionAvailable touches the server and registries. The rank test compares enum
            // ordinals, so a definition qualifies when its minimum rank is declared no later in
            // AdventureRank than the player's rank. Definitions flagged rankTrial never reach a
            // board built here.
            if (!definition.rankTrial() && !excludedBeforeSelection.contains(definition.id()) && definition.minimumRank().ordinal() <= rank.ordinal() && definitionAvailable(player, definition)) {
                // Only definitions that pass all four checks get here, so from this point the rank
                // distance used by the sort is never negative: each minimum-rank ordinal is at
                // most the player's.
                eligible.add(definition);
            }
        }
        // Player seed, board cycle and reroll count together decide the shuffle order.
        long mixedSeed = playerSeed
                ^ Long.rotateLeft(boardCycle, 21)
                ^ Long.rotateRight(rerollNonce * -7046029254386353131L, 11);

        // Seeding Random with mixedSeed makes the permutation repeatable: the same eligible list
        // and seed always give the same order, so a board can be rebuilt from its inputs. In
        // mixedSeed, the rotations move boardCycle and the scaled nonce to other bit positions
        // before the XOR. For example, boardCycle 1 rotated left by 21 contributes 2097152, and
        // rerollNonce 0 contributes nothing, so the seed is then playerSeed ^ 2097152. The nonce
        // product may overflow, which Java long arithmetic wraps silently.
        Collections.shuffle(eligible, new Random(mixedSeed));

        // Contracts closest to the player's rank come first, guild threats ahead of the rest.
        eligible.sort(Comparator
                .comparingInt((ContractDefinition candidate) ->
                        rank.ordinal() - candidate.minimumRank().ordinal())
                .thenComparingInt(candidate -> candidate.guildThreat() ? 0 : 1));
        // The sort just above is stable, so within one pair of keys the shuffle's order stands.
        // For example, a guild threat whose minimum rank equals the player's has keys (0, 0) and
        // comes before a same-rank hunt at (0, 1), while two same-rank threats keep their shuffled
        // order. Cooling-down ids are removed only now, after ordering, and toList gives an
        // unmodifiable list that the picks below read but never change.
        List<ContractDefinition> available = eligible.stream().filter(candidate -> !coolingDownIds.contains(candidate.id())).toList();
        // Holds the chosen definitions in pick order; every pick and the top-up check it with
        // contains, so no definition appears twice.
        List<ContractDefinition> selected = new ArrayList<>();
        // Category picks: each call adds at most one definition, the first not yet chosen in
        // available order that matches its predicate. Given the sort, that is the category member
        // with the smallest rank distance, with ties settled by the shuffle. A category with no
        // match adds nothing, and a definition matching several predicates is taken only once.
        // When boardSize is below six, the later categories are skipped once the board is full.
        addFirstMatching(boardSize, selected, available, ContractDefinition::isStandardHunt);
        addFirstMatching(boardSize, selected, available, ContractDefinition::isDelivery);
        addFirstMatching(boardSize, selected, available, ContractDefinition::isMining);
        addFirstMatching(boardSize, selected, available, ContractDefinition::fieldExpedition);
        // Because threats sort ahead within each rank distance, this takes the guild threat with
        // the smallest rank distance, with ties broken by the shuffle.
        addFirstMatching(boardSize, selected, available, ContractDefinition::guildThreat);
        // && binds tighter than ||, so this matches any survey, or any gathering that is not
        // mining; mining already had its own pick above.
        addFirstMatching(boardSize, selected, available, candidate -> candidate.isSurvey() || candidate.isGathering() && !candidate.isMining());
        // Tops up in sorted order with definitions not yet picked. Math.max(0, …) keeps
        // Stream.limit from receiving a negative count, which it rejects. Example: boardSize 12
        // with six category picks leaves room for 6 more; if available holds only 8 definitions in
        // total, the board ends at 8.
        available.stream().filter(candidate -> !selected.contains(candidate)).limit(Math.max(0, boardSize - selected.size())).forEach(selected::add);
        // Reshuffles the finished board with a second seed derived from mixedSeed, so the category
        // picks do not always sit in the first slots, while the result stays reproducible for the
        // same inputs.
        Collections.shuffle(selected, new Random(mixedSeed ^ 0x5deece66dL));
        // Collects the snapshots before an unmodifiable copy is returned.
        List<ContractSnapshot> result = new ArrayList<>();
        // One generator, seeded from mixedSeed with its own mask, serves every rarity roll in
        // board order. A card's rarity therefore depends on its position and on whatever earlier
        // rolls took from the generator, so the reshuffle above also affects which card gets which
        // rarity.
        Random rarityRandom = new Random(mixedSeed ^ 0xc6a4a7935bd1e995L);
        // New board entries start with progress 0 and expiresAt 0, which snapshotWithTerms keeps
        // as 0 after clamping; the rolled rarity then scales the requirement and rewards along the
        // snapshot chain.
        selected.stream().map(candidate -> snapshot(candidate, ContractRarity.roll(rarityRandom, candidate, resetCount), 0, 0L)).forEach(result::add);
        // List.copyOf returns an unmodifiable list, so callers cannot edit the board in place.
        return List.copyOf(result);
    }

    /**
     * Adds the first definition matching predicate, if any, to selected; selected is the only
     * argument it changes.
     */
    private static void addFirstMatching(int boardSize, List<ContractDefinition> selected, List<ContractDefinition> available, Predicate<ContractDefinition> predicate) {
        // Full-board guard; it also makes every category pick do nothing when boardSize is zero or
        // negative.
        if (selected.size() >= boardSize) {
            return;
        }
        // Scans available in its sorted order and takes the first match not yet selected; when
        // nothing matches, ifPresent leaves selected unchanged.
        available.stream().filter(predicate).filter(definition -> !selected.contains(definition)).findFirst().ifPresent(selected::add);
    }

    /**
     * Linear scan over the table in declaration order. An unknown id yields Optional.empty(), and
     * a null id also matches nothing, since the comparison calls equals on each stored id with the
     * argument.
     */
    public static Optional<ContractDefinition> find(String id) {
        return DEFINITIONS.stream().filter(definition -> definition.id().equals(id)).findFirst();
    }

    /**
     * Shortest form: COMMON rarity, no encounter entity, no expedition data.
     */
    public static ContractSnapshot snapshot(ContractDefinition definition, int progress, long expiresAt) {
        // Passes an empty string rather than null as the encounter UUID.
        return snapshot(definition, ContractRarity.COMMON, progress, expiresAt, "");
    }

    /**
     * Same as above but with a chosen rarity; board() uses this form with progress and expiry both
     * 0.
     */
    public static ContractSnapshot snapshot(ContractDefinition definition, ContractRarity rarity, int progress, long expiresAt) {
        return snapshot(definition, rarity, progress, expiresAt, "");
    }

    /**
     * Adds the encounter entity UUID string and fills the expedition fields with defaults: not
     * ready, target 0, 0, 0 and an empty UUID list.
     */
    public static ContractSnapshot snapshot(ContractDefinition definition, ContractRarity rarity, int progress, long expiresAt, String encounterEntityUuid) {
        return snapshot(definition, rarity, progress, expiresAt, encounterEntityUuid, false, 0, 0, 0, List.of());
    }

    /**
     * Works out the live terms from rarity before handing off. The requirement comes from
     * rarity.scaleRequirement, XP and EP from scaling the definition's base rewards, and the coin
     * reward from rarity.scaleCoins; how much each one grows is decided inside ContractRarity.
     */
    public static ContractSnapshot snapshot(ContractDefinition definition, ContractRarity rarity, int progress, long expiresAt, String encounterEntityUuid, boolean expeditionDestinationReady, int expeditionTargetX, int expeditionTargetY, int expeditionTargetZ, List<String> expeditionEntityUuids) {
        // Scaling happens here, once; snapshotWithTerms stores the values it is given without
        // scaling them again.
        return snapshotWithTerms(definition, rarity, progress, rarity.scaleRequirement(definition), rarity.scaleAdventureXp(definition.adventureXpReward()), rarity.scaleEp(definition.epReward()), rarity.scaleCoins(definition), expiresAt, encounterEntityUuid, expeditionDestinationReady, expeditionTargetX, expeditionTargetY, expeditionTargetZ, expeditionEntityUuids);
    }

    /**
     * Builds the snapshot from explicit terms, so callers that already hold scaled or custom
     * values can skip rarity scaling. The definition supplies only identity and target data: id,
     * target entities, delivery items, biomes, blocks, dimension, icon, minimum rank and its three
     * flags.
     */
    public static ContractSnapshot snapshotWithTerms(ContractDefinition definition, ContractRarity rarity, int progress, int requiredKills, long adventureXpReward, long epReward, int bronzeCoinReward, long expiresAt, String encounterEntityUuid, boolean expeditionDestinationReady, int expeditionTargetX, int expeditionTargetY, int expeditionTargetZ, List<String> expeditionEntityUuids) {
        // Clamps before storing: progress, rewards and expiresAt are kept at 0 or more, and
        // requiredKills at 1 or more, so requiredKills 0 and progress -3 are stored as 1 and 0.
        // Expedition coordinates, the UUID strings and the UUID list pass through unchanged. The
        // requiredKills slot carries whatever the definition's requirement means: kills, items,
        // blocks or survey seconds.
        return new ContractSnapshot(definition.id(), definition.targetEntityIds(), definition.deliveryItemIds(), definition.targetBiomeIds(), definition.targetBlockIds(), definition.recommendedDimensionId(), definition.iconItemId(), Math.max(0, progress), Math.max(1, requiredKills), Math.max(0L, adventureXpReward), Math.max(0L, epReward), Math.max(0, bronzeCoinReward), rarity, definition.minimumRank(), definition.rankTrial(), definition.guildThreat(), definition.fieldExpedition(), Math.max(0L, expiresAt), encounterEntityUuid, expeditionDestinationReady, expeditionTargetX, expeditionTargetY, expeditionTargetZ, expeditionEntityUuids);
    }

    /**
     * True when the id parses and names a registered entity type; entity ids from other mods count
     * only while that mod registers them.
     */
    private static boolean entityExists(String entityId) {
        // tryParse returns null instead of throwing for a malformed id, and the next line turns
        // that into false.
        ResourceLocation id = ResourceLocation.tryParse(entityId);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * Used for hunts, expeditions and threats: one registered target is enough to keep the
     * definition on offer.
     */
    private static boolean anyTargetExists(List<String> entityIds) {
        // anyMatch stops at the first registered id and returns false for an empty list.
        return entityIds.stream().anyMatch(ContractCatalog::entityExists);
    }

    /**
     * True when the id parses and resolves to a real item.
     */
    private static boolean itemExists(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        // The AIR filter makes a lookup that resolves to air count as missing, so air can never
        // become a delivery item.
        return id != null && BuiltInRegistries.ITEM.getOptional(id).filter(item -> item != Items.AIR).isPresent();
    }

    /**
     * Block version of itemExists, with the same air filter, used for gathering targets.
     */
    private static boolean blockExists(String blockId) {
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        return id != null && BuiltInRegistries.BLOCK.getOptional(id).filter(block -> block != Blocks.AIR).isPresent();
    }

    /**
     * Decides whether the running server can host a definition. Every kind first needs its
     * recommended dimension loaded. After that the first matching kind check decides: delivery is
     * tested before survey and gathering, and anything else falls back to its target entities.
     * Within a kind, one present id is enough, so slime_ball_supply stays available with only
     * minecraft:slime_ball registered.
     */
    private static boolean definitionAvailable(ServerPlayer player, ContractDefinition definition) {
        // Deliveries always carry the overworld as their dimension, so even item-only contracts
        // are hidden when that level is missing.
        if (!dimensionExists(player, definition.recommendedDimensionId())) {
            return false;
        }
        if (definition.isDelivery()) {
            // Any one registered, non-air item keeps the delivery.
            return definition.deliveryItemIds().stream().anyMatch(ContractCatalog::itemExists);
        }
        if (definition.isSurvey()) {
            // Biomes are data-driven, so they are checked in the player's registry access rather
            // than in BuiltInRegistries. Malformed ids are dropped before the lookup, and a survey
            // stays available if any listed biome is present.
            return definition.targetBiomeIds().stream().map(ResourceLocation::tryParse).filter(Objects::nonNull).anyMatch(id -> player.registryAccess().registryOrThrow(Registries.BIOME).containsKey(id));
        }
        if (definition.isGathering()) {
            // Any one registered, non-air block keeps the gathering.
            return definition.targetBlockIds().stream().anyMatch(ContractCatalog::blockExists);
        }
        // Fallback for every other definition; among the factories below, that covers hunts,
        // expeditions and threats.
        return anyTargetExists(definition.targetEntityIds());
    }

    /**
     * True only when the id parses and the server has a level loaded for it; getLevel returns null
     * for a dimension the server does not have, such as a mod dimension that is not installed.
     */
    private static boolean dimensionExists(ServerPlayer player, String dimensionId) {
        ResourceLocation id = ResourceLocation.tryParse(dimensionId);
        // Covers a malformed id and a player with no server attached; in both cases the definition
        // is not offered.
        if (id == null || player.getServer() == null) {
            return false;
        }
        // Wraps the parsed id as a dimension key, the form getLevel expects.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return player.getServer().getLevel(key) != null;
    }

    /**
     * Single-target hunt; wraps the id in a list and delegates.
     */
    private static ContractDefinition contract(String id, String target, String icon, int kills, long xp, long ep, int coins, AdventureRank rank) {
        return contract(id, List.of(target), icon, kills, xp, ep, coins, rank);
    }

    /**
     * Hunt over one or more entity ids, with kills as the requirement. The dimension comes only
     * from the first target, so later targets do not affect where the contract points;
     * slime_patrol, for instance, gets the overworld from minecraft:slime. An empty list would
     * throw on get(0) while the table initializes.
     */
    private static ContractDefinition contract(String id, List<String> targets, String icon, int kills, long xp, long ep, int coins, AdventureRank rank) {
        return new ContractDefinition(id, targets, List.of(), List.of(), List.of(), recommendedDimension(targets.get(0)), icon, kills, xp, ep, coins, rank, false, false, false);
    }

    /**
     * Single-item delivery; delegates with a one-element list.
     */
    private static ContractDefinition delivery(String id, String itemId, int amount, long xp, long ep, int coins, AdventureRank rank) {
        return delivery(id, List.of(itemId), amount, xp, ep, coins, rank);
    }

    /**
     * Delivery of any of the listed items. The dimension is always the overworld, and the first
     * item also serves as the icon, so list order picks the displayed item; the amount fills the
     * requirement slot.
     */
    private static ContractDefinition delivery(String id, List<String> itemIds, int amount, long xp, long ep, int coins, AdventureRank rank) {
        return new ContractDefinition(id, List.of(), itemIds, List.of(), List.of(), "minecraft:overworld", itemIds.get(0), amount, xp, ep, coins, rank, false, false, false);
    }

    /**
     * Survey of one biome: the seconds value goes into the requirement slot that hunts use for
     * kills, and the dimension is passed in rather than derived.
     */
    private static ContractDefinition survey(String id, String biomeId, String icon, String dimensionId, int seconds, long xp, long ep, int coins, AdventureRank rank) {
        return new ContractDefinition(id, List.of(), List.of(), List.of(biomeId), List.of(), dimensionId, icon, seconds, xp, ep, coins, rank, false, false, false);
    }

    /**
     * Gathering of any listed block, with an explicit dimension and icon; amount is the block
     * count in the requirement slot.
     */
    private static ContractDefinition gathering(String id, List<String> blockIds, String icon, String dimensionId, int amount, long xp, long ep, int coins, AdventureRank rank) {
        return new ContractDefinition(id, List.of(), List.of(), List.of(), blockIds, dimensionId, icon, amount, xp, ep, coins, rank, false, false, false);
    }

    /**
     * Expedition against one entity with an explicit dimension; it is the only factory here that
     * passes true as the final flag.
     */
    private static ContractDefinition expedition(String id, String target, String icon, String dimensionId, int amount, long xp, long ep, int coins, AdventureRank rank) {
        return new ContractDefinition(id, List.of(target), List.of(), List.of(), List.of(), dimensionId, icon, amount, xp, ep, coins, rank, false, false, true);
    }

    /**
     * Guild threat: one target, requirement fixed at 1, dimension derived from the target; it is
     * the only factory here that passes true as the second-to-last flag. For guild_threat_blaze
     * the derived dimension is minecraft:the_nether.
     */
    private static ContractDefinition threat(String id, String target, String icon, long xp, long ep, int coins, AdventureRank rank) {
        return new ContractDefinition(id, List.of(target), List.of(), List.of(), List.of(), recommendedDimension(target), icon, 1, xp, ep, coins, rank, false, true, false);
    }

    /**
     * Maps a hunt or threat target to a dimension; only contract and threat call it, since the
     * other factories take a dimension explicitly.
     */
    private static String recommendedDimension(String targetEntityId) {
        // Matches exact id strings, so any id not listed, including a misspelled one or one from
        // another namespace, falls to the overworld default; iceandfire:fire_dragon, for example,
        // maps to minecraft:overworld.
        return switch (targetEntityId) {
            // Includes minecraft:wither, so wither_elimination and guild_threat_wither point at
            // the nether even though they are not expeditions.
            case "minecraft:magma_cube", "minecraft:piglin", "minecraft:piglin_brute", "minecraft:zombified_piglin", "minecraft:hoglin", "minecraft:blaze", "minecraft:ghast", "minecraft:wither_skeleton", "minecraft:wither" -> "minecraft:the_nether";
            // shulker_hunt gets minecraft:the_end from this case.
            case "minecraft:ender_dragon", "minecraft:shulker" -> "minecraft:the_end";
            // Hunts and threats on these targets point at tensura:hell; if the server has no such
            // level, dimensionExists hides them from every board.
            case "tensura:hell_caterpillar", "tensura:hell_moth", "tensura:lesser_daemon", "tensura:greater_daemon", "tensura:arch_daemon" -> "tensura:hell";
            default -> "minecraft:overworld";
        };
    }
}
