/*
 * Builds the checklist a player must meet before a prestige reset, as a list of RequirementStatus
 * lines chosen by the configured preset. evaluate adds checks in a fixed order: native Tensura
 * reset-scroll counters, the STE integration, the preset's race, awakening, rank, boss and mastery
 * checks, then the custom EP, level, contract and item thresholds, and the mirror trial last.
 * nativeRequirements and steRequirements append to the list that evaluate owns. Every line except
 * the trial line goes through line, which caps label length.
 */
package com.lanbetro.tensuraalltheadventure.prestige;

import com.lanbetro.tensuraalltheadventure.compat.ste.SteCompatibility;
import com.lanbetro.tensuraalltheadventure.config.PrestigeConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationRequirements;

import io.github.manasmods.tensura.config.entity.PlayerConfig;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only helper; the private constructor at the end blocks instances.
 */
public final class PrestigeRules {
    /**
     * Rank, boss kills, mastery and trial state come from the caller, while the native, STE and
     * custom checks read the player directly; the returned order is the order lines are added
     * below.
     */
    public static List<RequirementStatus> evaluate(ServerPlayer player, int reset, AdventureRank rank,
            int bossKills, int mastery, boolean trialComplete, boolean allTests) {
        PrestigeConfig.Preset preset = PrestigeConfig.preset();
        ArrayList<RequirementStatus> lines = new ArrayList<>();
        boolean custom = preset == PrestigeConfig.Preset.CUSTOM;

        // Since && binds tighter than ||, the provider setting only matters under the CUSTOM
        // preset.
        if (preset == PrestigeConfig.Preset.NATIVE_TENSURA
                || custom && PrestigeConfig.CUSTOM_PROVIDER.get() == PrestigeConfig.Provider.NATIVE_TENSURA) {
            nativeRequirements(player, lines);
        }
        // STE lines depend only on this config switch, not on which preset is active.
        if (PrestigeConfig.steRequirements()) steRequirements(player, lines);

        if (preset == PrestigeConfig.Preset.TATA || custom && PrestigeConfig.CUSTOM_FINAL_RACE.get()) {
            lines.add(line("final_race", "Final race evolution", ReincarnationRequirements.isFinalRaceEvolution(player)));
        }
        if (preset == PrestigeConfig.Preset.TATA || custom && PrestigeConfig.CUSTOM_AWAKENED.get()) {
            lines.add(line("awakened", "Awakened: True Hero or True Demon Lord", ReincarnationRequirements.isAwakened(player)));
        }
        // HYBRID gets this rank line and the trial but none of the race, awakening, boss or
        // mastery lines. The check compares enum ordinals, so AdventureRank must be declared from
        // lowest to highest; an ordinal of 3 against a required 3 passes.
        if (preset == PrestigeConfig.Preset.TATA || preset == PrestigeConfig.Preset.HYBRID
                || custom && PrestigeConfig.CUSTOM_RANK.get()) {
            AdventureRank required = ReincarnationRequirements.requiredRank(reset);
            lines.add(line("rank", "Guild rank: " + rank.displayName() + " / " + required.displayName(),
                    rank.ordinal() >= required.ordinal()));
        }
        if (preset == PrestigeConfig.Preset.TATA || custom && PrestigeConfig.CUSTOM_BOSSES.get()) {
            int required = ReincarnationRequirements.requiredBossKills(reset);
            lines.add(line("bosses", "Eligible boss defeats: " + bossKills + " / " + required, bossKills >= required));
        }
        if (preset == PrestigeConfig.Preset.TATA || custom && PrestigeConfig.CUSTOM_MASTERY.get()) {
            int required = ReincarnationRequirements.requiredMasteryContracts(reset);
            lines.add(line("mastery", "Rank-mastery contracts: " + mastery + " / " + required, mastery >= required));
        }
        if (custom) {
            // A scaled value of zero or less drops the line, so a base and per-reset step of 0
            // turn the EP check off; with base 1000, step 500 and reset 2 the target is 2000.
            long requiredEp = scaled(PrestigeConfig.CUSTOM_EP.get(), PrestigeConfig.CUSTOM_EP_PER_RESET.get(), reset);
            double currentEp = TensuraStorages.getExistenceFrom(player).getEP();
            // EP is a double that is shown truncated but compared exactly, so 1999.7 displays as
            // 1999 and still fails against 2000.
            if (requiredEp > 0L) lines.add(line("ep", "Total EP: " + (long) currentEp + " / " + requiredEp, currentEp >= requiredEp));
            long requiredLevels = scaled(PrestigeConfig.CUSTOM_LEVELS.get(), PrestigeConfig.CUSTOM_LEVELS_PER_RESET.get(), reset);
            if (requiredLevels > 0L) lines.add(line("levels", "Minecraft levels: " + player.experienceLevel + " / " + requiredLevels, player.experienceLevel >= requiredLevels));
            long requiredContracts = scaled(PrestigeConfig.CUSTOM_CONTRACTS.get(), PrestigeConfig.CUSTOM_CONTRACTS_PER_RESET.get(), reset);
            int completed = AdventurePlayerData.completedContractCount(player);
            if (requiredContracts > 0L) lines.add(line("contracts", "Lifetime contracts: " + completed + " / " + requiredContracts, completed >= requiredContracts));
            List<? extends String> raw = PrestigeConfig.CUSTOM_ITEMS.get();
            // Over 16 entries adds a line that never passes, and only the first 16 are checked.
            if (raw.size() > 16) {
                lines.add(line("invalid_items", "Custom item pool exceeds 16 requirements", false));
            }
            for (int i = 0; i < Math.min(16, raw.size()); i++) {
                String entry = raw.get(i);
                // The -1 limit keeps trailing empty parts, so "a:b=" yields an empty count that
                // fails parseInt. An entry without "=" gets a count of 0, and one with two "="
                // signs has three parts; both are then rejected by the needed < 1 test.
                String[] parts = entry.split("=", -1);
                try {
                    // Parse failures and the exception thrown below all land in the catch, which
                    // turns the entry into a line that never passes.
                    ResourceLocation id = ResourceLocation.parse(parts[0].trim());
                    int needed = parts.length == 2 ? Integer.parseInt(parts[1].trim()) : 0;
                    if (needed < 1 || !BuiltInRegistries.ITEM.containsKey(id)) {
                        throw new IllegalArgumentException();
                    }
                    Item item = BuiltInRegistries.ITEM.get(id);
                    long owned = 0;
                    // Only the main inventory and offhand are counted, not armor slots. This
                    // method counts and removes nothing.
                    for (ItemStack stack : player.getInventory().items) if (stack.is(item)) owned += stack.getCount();
                    for (ItemStack stack : player.getInventory().offhand) if (stack.is(item)) owned += stack.getCount();
                    // Ids use the list index, so item_0 through item_15 stay tied to their config
                    // positions even when an entry is invalid.
                    lines.add(line("item_" + i, item.getDescription().getString() + ": " + owned + " / " + needed + " (keep)", owned >= needed));
                } catch (RuntimeException ignored) {
                    lines.add(line("item_" + i, "Invalid custom item requirement: " + entry, false));
                }
            }
        }
        // Test mode marks every line gathered so far as complete. It runs before the trial line is
        // added, so the trial keeps its real state.
        if (allTests) lines.replaceAll(status -> new RequirementStatus(status.id(), status.label() + " [test]", true, false));
        boolean useTrial = preset == PrestigeConfig.Preset.TATA
                || preset == PrestigeConfig.Preset.HYBRID
                || (custom
                && PrestigeConfig.CUSTOM_TRIAL.get());
        if (useTrial) {
            // Built directly rather than through line, since this is the only entry with the trial
            // flag set.
            lines.add(new RequirementStatus("trial", "Mirror trial in this reset cycle", trialComplete, true));
        }
        // The caller gets an unmodifiable list.
        return List.copyOf(lines);
    }

    /**
     * Labels over 480 characters are cut to 477 plus "...", so a 500-character label becomes
     * exactly 480.
     */
    private static RequirementStatus line(String id, String label, boolean complete) {
        return new RequirementStatus(id, label.length() > 480 ? label.substring(0, 477) + "..." : label, complete, false);
    }

    /**
     * The sum is computed in double so that a large step times the reset count cannot overflow
     * long, and it is capped at 1e18, which still fits in a long. A negative reset counts as 0;
     * base 10, step 5, reset 3 gives 25.
     */
    private static long scaled(long base, long increment, int reset) {
        return (long) Math.min(1.0e18, base + (double) increment * Math.max(0, reset));
    }

    /**
     * Reads Tensura's reset-scroll player config, and each counter enabled there adds one line.
     */
    private static void nativeRequirements(ServerPlayer player, List<RequirementStatus> lines) {
        PlayerConfig.ResetScroll config = ReincarnationMenu.PLAYER_CONFIG.ResetScroll;
        if (config.raceCounter) {
            lines.add(line("native_race", "Tensura: final race evolution", ReincarnationRequirements.isFinalRaceEvolution(player)));
        }
        if (config.awakenCounter) {
            lines.add(line("native_awake", "Tensura: awakened", ReincarnationRequirements.isAwakened(player)));
        }
        int complete = 0;
        int total = 0;
        // Every configured entry counts toward the total, even one that does not parse or names no
        // registered entity, so such an entry keeps the line from passing; an empty list adds no
        // line.
        for (String raw : config.bossesCounter) {
            total++;
            ResourceLocation id = ResourceLocation.tryParse(raw);
            // A boss type counts once its BOSS_KILLED stat for that entity type is above zero.
            if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                    && player.getStats().getValue(TensuraStats.BOSS_KILLED.get()
                    .get(BuiltInRegistries.ENTITY_TYPE.get(id))) > 0) {
                complete++;
            }
        }
        if (total > 0) {
            lines.add(line("native_bosses", "Tensura boss types defeated: " + complete + " / " + total, complete == total));
        }
    }

    private static void steRequirements(ServerPlayer player, List<RequirementStatus> lines) {
        // Without STE loaded, one failing line is added and nothing else, so the checklist cannot
        // pass.
        if (!SteCompatibility.loaded()) {
            lines.add(line("ste_missing", "SlimeThroneExtras is required by this preset", false));
            return;
        }
        lines.add(line("ste_race", "STE: final race evolution", ReincarnationRequirements.isFinalRaceEvolution(player)));
        lines.add(line("ste_awake", "STE: awakened", ReincarnationRequirements.isAwakened(player)));
        // STE classes and methods are looked up by name on each call; a missing class, a missing
        // method or a linkage problem replaces the essence and boss lines with one failing ste_api
        // line.
        try {
            Class<?> prestige = Class.forName("org.crypticdev.stextras.utils.PrestigeUtils");
            Class<?> storage = Class.forName("org.crypticdev.stextras.storage.STExtarsStorage$Player");
            // The reset count for STE costs comes from Tensura storage, not from the reset
            // argument of evaluate.
            int reset = TensuraStorages.getPlayerDataFrom(player).getResetCounter();
            int essence = ((Number) storage.getMethod("getReincarnationEssence", ServerPlayer.class).invoke(null, player)).intValue();
            int needed = ((Number) prestige.getMethod("getReincarnationEssenceCost", int.class).invoke(null, reset)).intValue();
            int bosses = ((Number) prestige.getMethod("getBossKillCount", ServerPlayer.class).invoke(null, player)).intValue();
            int bossNeed = ((Number) prestige.getMethod("requiredBossKills", int.class).invoke(null, reset)).intValue();
            lines.add(line("ste_essence", "STE essence: " + essence + " / " + needed, essence >= needed));
            lines.add(line("ste_bosses", "STE boss defeats: " + bosses + " / " + bossNeed, bosses >= bossNeed));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            lines.add(line("ste_api", "STE requirement API unavailable", false));
        }
        // This line is added whether or not the reflective lookups above succeeded.
        lines.add(line("ste_complete", "STE checklist, including required quests", SteCompatibility.canPrestige(player)));
    }

    private PrestigeRules() {}
}
