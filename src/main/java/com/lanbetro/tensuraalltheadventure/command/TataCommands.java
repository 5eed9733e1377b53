package com.lanbetro.tensuraalltheadventure.command;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.AdventureRank;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationProgress;
import com.lanbetro.tensuraalltheadventure.encounter.GuildEncounterSpawns;
import com.lanbetro.tensuraalltheadventure.market.MarketConfig;
import com.lanbetro.tensuraalltheadventure.network.GuildNetworking;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "tensura_all_the_adventure")
public final class TataCommands {
    private TataCommands() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The requires on the root gates every subcommand, including the help shown by bare
        // "/tata".
        event.getDispatcher().register(Commands.literal("tata")
                .requires(TataCommands::canUseTestingCommands)
                .executes(TataCommands::showHelp)
                .then(adventureXpCommands())
                .then(rankCommands())
                .then(legacyCommands())
                .then(reincarnationCommands())
                .then(marketCommands())
                .then(statusCommand())
                .then(encounterCommands()));
    }

    private static boolean canUseTestingCommands(CommandSourceStack source) {
        // Operators, or any player in creative mode, may use the whole tree. Every "target" branch
        // adds an operator check on top, so a creative non-operator can only act on themselves.
        return isOperator(source) || source.getEntity() instanceof ServerPlayer player && player.isCreative();
    }

    private static boolean isOperator(CommandSourceStack source) {
        // Level 2 is the usual operator level for gameplay commands.
        return source.hasPermission(2);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> adventureXpCommands() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("adventurexp");
        root.then(Commands.literal("add")
                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                        .executes(context -> addAdventureXp(context, context.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(TataCommands::isOperator)
                                .executes(context -> addAdventureXp(context, EntityArgument.getPlayer(context, "target"))))));
        root.then(Commands.literal("set")
                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                        .executes(context -> setAdventureXp(context, context.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(TataCommands::isOperator)
                                .executes(context -> setAdventureXp(context, EntityArgument.getPlayer(context, "target"))))));
        root.then(Commands.literal("max")
                .executes(context -> maxAdventureXp(context, context.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(TataCommands::isOperator)
                        .executes(context -> maxAdventureXp(context, EntityArgument.getPlayer(context, "target")))));
        return root;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> rankCommands() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("rank");
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        // One literal is added per rank, so every enum constant becomes a valid "rank set" option.
        for (AdventureRank rank : AdventureRank.values()) {
            set.then(rankLiteral(rank));
        }
        root.then(set);
        root.then(Commands.literal("advance")
                .executes(context -> advanceRank(context, context.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(TataCommands::isOperator)
                        .executes(context -> advanceRank(context, EntityArgument.getPlayer(context, "target")))));
        return root;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> legacyCommands() {
        return Commands.literal("legacy")
                .then(Commands.literal("add")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(context -> addLegacyPoints(context, context.getSource().getPlayerOrException()))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .requires(TataCommands::isOperator)
                                        .executes(context -> addLegacyPoints(context, EntityArgument.getPlayer(context, "target"))))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> reincarnationCommands() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("reincarnation");
        // This literal runs the same handler as "ready".
        root.then(Commands.literal("requirements")
                .executes(context -> readyReincarnation(context, context.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(TataCommands::isOperator)
                        .executes(context -> readyReincarnation(context, EntityArgument.getPlayer(context, "target")))));
        root.then(Commands.literal("ready")
                .executes(context -> readyReincarnation(context, context.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(TataCommands::isOperator)
                        .executes(context -> readyReincarnation(context, EntityArgument.getPlayer(context, "target")))));
        root.then(Commands.literal("cooldown")
                .executes(context -> clearReincarnationCooldown(context, context.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(TataCommands::isOperator)
                        .executes(context -> clearReincarnationCooldown(context, EntityArgument.getPlayer(context, "target")))));
        return root;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> marketCommands() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("market");
        root.then(Commands.literal("reload")
                .requires(TataCommands::isOperator)
                .executes(TataCommands::reloadMarket));
        root.then(Commands.literal("refresh")
                .executes(context -> forceRefreshMarket(context, context.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(TataCommands::isOperator)
                        .executes(context -> forceRefreshMarket(context, EntityArgument.getPlayer(context, "target")))));
        return root;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> rankLiteral(AdventureRank rank) {
        // Locale.ROOT keeps the literal the same whatever the server's default locale is.
        return Commands.literal(rank.name().toLowerCase(Locale.ROOT))
                .executes(context -> setRank(context, context.getSource().getPlayerOrException(), rank))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(TataCommands::isOperator)
                        .executes(context -> setRank(context, EntityArgument.getPlayer(context, "target"), rank)));
    }


    private static LiteralArgumentBuilder<CommandSourceStack> encounterCommands() {
        return Commands.literal("encounter")
                .then(Commands.literal("debug")
                        .executes(c -> showEncounters(c, c.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(TataCommands::isOperator)
                                .executes(c -> showEncounters(c, EntityArgument.getPlayer(c, "target")))));
    }

    /**
     * Lists the target's promotion trial, guild-threat and expedition contracts, bound entities,
     * and pending retry diagnostics.
     */
    private static int showEncounters(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        var profile = AdventurePlayerData.snapshot(player);
        var source = context.getSource();
        source.sendSuccess(() -> Component.literal("Guild encounters: " + player.getGameProfile().getName()
                + " | " + player.level().dimension().location()), false);

        var trial = profile.rankTrialState();
        // The wave total is fixed at 5 in this message.
        source.sendSuccess(() -> Component.literal("Promotion: " + (trial.active()
                ? trial.challengedRank() + " -> " + trial.challengedRank().next() + "; wave " + trial.wave()
                + "/5; bound targets " + trial.enemiesRemaining()
                : "inactive")), false);
        for (String uuid : trial.entityUuids()) {
            encounterEntityLine(source, player, "Trial", uuid);
        }

        for (var contract : profile.activeContractEntries()) {
            // Only guild-threat and field-expedition contracts are listed. Other active contracts
            // are skipped.
            if (contract.guildThreat() || contract.fieldExpedition()) {
                source.sendSuccess(() -> Component.literal(contract.id()
                        + " | expected " + contract.targetEntityId()
                        + " | realm " + contract.recommendedDimensionId()), false);
                // A blank UUID means the contract has no threat entity to look up.
                if (!contract.encounterEntityUuid().isBlank()) {
                    encounterEntityLine(source, player, "Threat", contract.encounterEntityUuid());
                }
                for (String uuid : contract.expeditionEntityUuids()) {
                    encounterEntityLine(source, player, "Expedition", uuid);
                }
            }
        }

        // Retry diagnostics are looked up by the player's UUID, not by contract.
        for (String detail : GuildEncounterSpawns.diagnostics(player.getUUID())) {
            source.sendSuccess(() -> Component.literal("Retry: " + detail), false);
        }
        // Always returns 1, even when there is nothing to list.
        return 1;
    }

    /**
     * Prints one line per tracked entity UUID, with its type, position and alive flag if it is
     * loaded anywhere on the server.
     */
    private static void encounterEntityLine(
            CommandSourceStack source,
            ServerPlayer player,
            String label,
            String uuid
    ) {
        Entity loaded = null;
        try {
            // Each level is searched in turn until the entity is found, so an entity in any
            // dimension is reported.
            for (var level : source.getServer().getAllLevels()) {
                // A malformed string makes UUID.fromString throw before any level is searched. The
                // catch sits outside the loop, so loaded stays null and the line reads "unloaded
                // or missing".
                loaded = level.getEntity(UUID.fromString(uuid));
                if (loaded != null) {
                    break;
                }
            }
        } catch (IllegalArgumentException ignored) {
            // Malformed UUID strings are reported as missing.
        }
        // The text is built here because loaded is reassigned in the loop and so cannot be
        // captured by the lambda below.
        String detail = loaded == null
                ? "unloaded or missing"
                : BuiltInRegistries.ENTITY_TYPE.getKey(loaded.getType()) + " at "
                + loaded.blockPosition() + "; alive=" + loaded.isAlive();
        source.sendSuccess(() -> Component.literal(label + " " + uuid + " | " + detail), false);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> statusCommand() {
        return Commands.literal("status")
                .executes(context -> showStatus(context, context.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(TataCommands::isOperator)
                        .executes(context -> showStatus(context, EntityArgument.getPlayer(context, "target"))));
    }

    private static int showHelp(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.translatable("command.tensura_all_the_adventure.tata.help"), false);
        return 1;
    }

    private static int addAdventureXp(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        long amount = LongArgumentType.getLong(context, "amount");
        long updated = AdventurePlayerData.addAdventureXpForTesting(target, amount);
        // The snapshot is taken after the XP change, so nextRankXp reflects any rank change it
        // caused.
        var profile = AdventurePlayerData.snapshot(target);
        // Each change is followed by syncTo so the target's client sees the new values.
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.tensura_all_the_adventure.tata.xp_added",
                amount,
                target.getDisplayName(),
                updated,
                profile.nextRankXp()
        ), false);
        return 1;
    }

    private static int setAdventureXp(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        long amount = LongArgumentType.getLong(context, "amount");
        long updated = AdventurePlayerData.setAdventureXpForTesting(target, amount);
        var profile = AdventurePlayerData.snapshot(target);
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.tensura_all_the_adventure.tata.xp_set",
                target.getDisplayName(),
                updated,
                profile.nextRankXp()
        ), false);
        return 1;
    }

    private static int maxAdventureXp(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        var before = AdventurePlayerData.snapshot(target);
        // SS is treated as the last rank. The call returns 0 with a failure message instead of
        // touching XP.
        if (before.rank() == AdventureRank.SS) {
            context.getSource().sendFailure(Component.translatable(
                    "command.tensura_all_the_adventure.tata.rank_max",
                    target.getDisplayName()
            ));
            return 0;
        }
        long updated = AdventurePlayerData.maxAdventureXpForTesting(target);
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.tensura_all_the_adventure.tata.xp_maxed",
                target.getDisplayName(),
                updated
        ), false);
        return 1;
    }

    private static int setRank(CommandContext<CommandSourceStack> context, ServerPlayer target, AdventureRank rank) {
        // Any false result from setRankForTesting is reported as an active promotion trial.
        if (!AdventurePlayerData.setRankForTesting(target, rank)) {
            return trialActiveFailure(context, target);
        }
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.tensura_all_the_adventure.tata.rank_set",
                target.getDisplayName(),
                rank.displayName()
        ), false);
        return 1;
    }

    private static int advanceRank(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        var before = AdventurePlayerData.snapshot(target);
        // The trial check runs before the SS check, so a player in a promotion trial always gets
        // the trial message, even at SS.
        if (before.rankTrialState().active()) {
            return trialActiveFailure(context, target);
        }
        if (before.rank() == AdventureRank.SS) {
            context.getSource().sendFailure(Component.translatable(
                    "command.tensura_all_the_adventure.tata.rank_max",
                    target.getDisplayName()
            ));
            return 0;
        }
        // The next rank is read from the pre-advance snapshot, so it names the rank being granted.
        // The SS check above keeps next() from being called on the top rank.
        AdventureRank advancedRank = before.rank().next();
        // A false result here ends the command with 0 and no chat message.
        if (!AdventurePlayerData.advanceRankForTesting(target)) {
            return 0;
        }
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.tensura_all_the_adventure.tata.rank_advanced",
                target.getDisplayName(),
                advancedRank.displayName()
        ), false);
        return 1;
    }

    private static int addLegacyPoints(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        int amount = IntegerArgumentType.getInteger(context, "amount");
        int available = AdventurePlayerData.addLegacyPointsForTesting(target, amount);
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.tensura_all_the_adventure.tata.legacy_added",
                amount,
                target.getDisplayName(),
                available
        ), false);
        return 1;
    }

    private static int readyReincarnation(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        // Marks the target's reincarnation requirements as met and reports the reset number that
        // comes next.
        ReincarnationProgress progress = AdventurePlayerData.completeReincarnationForTesting(target);
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.tensura_all_the_adventure.tata.reincarnation_ready",
                target.getDisplayName(),
                progress.nextResetNumber()
        ), false);
        return 1;
    }

    private static int clearReincarnationCooldown(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        // The reply reports how many seconds of trial cooldown were removed.
        long removedSeconds = AdventurePlayerData.clearReincarnationTrialCooldownForTesting(target);
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.tensura_all_the_adventure.tata.reincarnation_cooldown_cleared",
                target.getDisplayName(),
                removedSeconds
        ), false);
        return 1;
    }

    private static int showStatus(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        var profile = AdventurePlayerData.snapshot(target);
        String key = profile.rank() == AdventureRank.SS
                ? "command.tensura_all_the_adventure.tata.status_max"
                : "command.tensura_all_the_adventure.tata.status";
        // The max-rank key takes three arguments and the normal key four, so the ternary must
        // match the key chosen above.
        context.getSource().sendSuccess(() -> profile.rank() == AdventureRank.SS
                ? Component.translatable(key, target.getDisplayName(), profile.rank().displayName(), profile.adventureXp())
                : Component.translatable(key, target.getDisplayName(), profile.rank().displayName(),
                profile.adventureXp(), profile.nextRankXp()), false);
        return 1;
    }

    private static int reloadMarket(CommandContext<CommandSourceStack> context) {
        var data = MarketConfig.reload();
        // Only players online now get their market state reloaded and synced.
        for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) {
            AdventurePlayerData.reloadMarketForPlayer(player);
            GuildNetworking.syncTo(player);
        }
        // Passing true also broadcasts the reload to other operators, unlike the per-player
        // commands.
        context.getSource().sendSuccess(
                () -> Component.translatable("command.tensura_all_the_adventure.tata.market_reloaded", data.definitions().size()),
                true
        );
        return 1;
    }

    private static int forceRefreshMarket(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        // The reply reports the market cycle value returned after the forced refresh.
        long cycle = AdventurePlayerData.forceRefreshMarketForTesting(target);
        GuildNetworking.syncTo(target);
        context.getSource().sendSuccess(
                () -> Component.translatable(
                        "command.tensura_all_the_adventure.tata.market_refreshed",
                        target.getDisplayName(),
                        cycle
                ),
                false
        );
        return 1;
    }

    /**
     * Shared failure path for rank changes blocked by an active promotion trial. It returns 0 so
     * the command counts as failed.
     */
    private static int trialActiveFailure(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        context.getSource().sendFailure(Component.translatable(
                "command.tensura_all_the_adventure.tata.trial_active",
                target.getDisplayName()
        ));
        return 0;
    }
}
