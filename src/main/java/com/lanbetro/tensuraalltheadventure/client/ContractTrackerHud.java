/*
 * Draws the adventurer's contract journal on the client HUD after the game GUI has rendered. Each
 * frame, onRenderGuiPost builds a two-line banner and hands it to renderBanner, which lays out and
 * paints a scaled panel listing the active contracts. The banner shows rank trial status when a
 * trial is active; otherwise its text depends on the tracked contract's kind: survey, gathering,
 * field expedition or hunt. For hunt contracts, refreshTarget keeps a static cache of the nearest
 * matching entity, rescanned at most every ten game ticks. clearCache resets that cache whenever
 * nothing is tracked. The nullable collapsed flag overrides the configured compact setting until
 * resetPresentation clears it.
 */
package com.lanbetro.tensuraalltheadventure.client;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;
import com.lanbetro.tensuraalltheadventure.data.AdventureProfileSnapshot;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.data.RankTrialState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "tensura_all_the_adventure", value = Dist.CLIENT)
public final class ContractTrackerHud {
    /* Radius around the player that is searched for tracked targets. */
    private static final double SCAN_RANGE = 256.0;
    /**
     * Squared radius, so distances can be compared against distanceToSqr without a square root:
     * 256 * 256 = 65536.
     */
    private static final double SCAN_RANGE_SQR = SCAN_RANGE * SCAN_RANGE;
    /* Scan results are kept briefly; world scans are throttled to this
       interval. */
    private static final long RESCAN_INTERVAL_TICKS = 10L;

    /**
     * Colors are packed ARGB ints with alpha in the high byte, so 0xFF is opaque and 0xE8 or 0xEC
     * is slightly translucent.
     */
    private static final int FRAME = 0xFF09070B;
    private static final int GOLD = 0xFFFFD878;
    private static final int GOLD_DARK = 0xFF775022;
    private static final int BURGUNDY = 0xE84A1822;
    private static final int PANEL = 0xEC211923;
    private static final int TEXT = 0xFFF2E7CE;

    /**
     * Entity ids only mean something within one ClientLevel, so a change of level forces
     * refreshTarget to drop the cached id and rescan.
     */
    private static ClientLevel cachedLevel;
    private static String cachedContractId = "";
    /**
     * -1 marks that no target is cached or was found.
     */
    private static int cachedEntityId = -1;
    /**
     * Long.MIN_VALUE means never scanned; refreshTarget tests for it before subtracting, so the
     * overflowing difference is never computed and the next call always scans.
     */
    private static long lastScanTick = Long.MIN_VALUE;
    /**
     * null means follow GuildClientConfig.TRACKER_COLLAPSED; a non-null value is a runtime
     * override written only by toggleCollapsed.
     */
    private static Boolean collapsed;

    /**
     * Inverts the effective state: with config true and no override, the first call stores false,
     * and the next call stores true.
     */
    public static void toggleCollapsed() {
        collapsed = !(collapsed == null
                ? GuildClientConfig.TRACKER_COLLAPSED.get() : collapsed);
    }

    /** Reverts runtime overrides back to the configured values. */
    public static void resetPresentation() { collapsed = null; }

    private ContractTrackerHud() { }

    /**
     * Lowest priority makes this handler run after other subscribers to the post-render event, so
     * the panel is drawn over their output.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        var level = minecraft.level;
        // The panel is hidden with no world, with any open screen other than chat, with the
        // tracker disabled, or with the GUI hidden. The cache is cleared so that showing it again
        // starts with a fresh scan.
        if (player == null || level == null
                || (minecraft.screen != null && !(minecraft.screen instanceof ChatScreen))
                || !GuildClientConfig.TRACKER_ENABLED.get()
                || minecraft.options.hideGui) {
            clearCache(level);
            return;
        }
        var profile = ClientAdventureData.profile();
        var trial = profile.rankTrialState();
        // An active rank trial takes precedence over contract tracking, and no entity scan is
        // needed for it, so the cache is dropped.
        if (trial.active()) {
            clearCache(level);
            var state = Component.translatable(
                    "hud.tensura_all_the_adventure.rank_trial.title",
                    trial.challengedRank().displayName());
            Component progress;
            // While enemies remain, the wave shown is at least 1, even if the wave counter still
            // reads 0.
            if (trial.enemiesRemaining() > 0) {
                progress = Component.translatable(
                        "hud.tensura_all_the_adventure.rank_trial.combat",
                        Math.max(1, trial.wave()), RankTrialState.TOTAL_WAVES, trial.enemiesRemaining());
            } else {
                var remainingTicks = Math.max(0L,
                        trial.nextWaveAt() - level.getGameTime());
                // Ceiling division of ticks into seconds at 20 ticks per second: 21 ticks gives
                // (21+19)/20 = 2, 20 gives 1, and 0 gives 0.
                var seconds = (remainingTicks + 19L) / 20L;
                // Wave 0 means the countdown before the first wave. Later countdowns name the next
                // wave, capped at TOTAL_WAVES so the last intermission never shows a wave past the
                // total.
                progress = trial.wave() == 0
                        ? Component.translatable(
                        "hud.tensura_all_the_adventure.rank_trial.preparation",
                        seconds)
                        : Component.translatable(
                        "hud.tensura_all_the_adventure.rank_trial.intermission",
                        Math.min(RankTrialState.TOTAL_WAVES, trial.wave() + 1), RankTrialState.TOTAL_WAVES, seconds);
            }
            renderBanner(event.getGuiGraphics(), minecraft, state, progress);
            return;
        }
        // A null result means nothing is tracked or the tracked entry is a delivery; the whole
        // panel is then skipped, not just the banner.
        var contract = trackedContract(profile);
        if (contract == null) {
            clearCache(level);
            return;
        }
        // Surveys check the dimension first, then whether the player is standing in one of the
        // target biomes, and show the kill-style counter only there.
        if (contract.isSurvey()) {
            var biome = biomeName(contract);
            var state = Component.translatable(
                    "hud.tensura_all_the_adventure.tracker.survey_title",
                    biome);
            Component progress;
            // The current dimension's full id, such as minecraft:overworld, must equal the
            // contract's recommended id string exactly.
            if (!level.dimension().location().toString()
                    .equals(contract.recommendedDimensionId())) {
                progress = Component.translatable(
                        "hud.tensura_all_the_adventure.tracker.wrong_dimension",
                        dimensionName(contract.recommendedDimensionId()));
            } else if (currentBiomeMatches(player, contract)) {
                progress = Component.translatable(
                        "hud.tensura_all_the_adventure.tracker.survey_progress",
                        contract.progress(), contract.requiredKills());
            } else {
                progress = Component.translatable(
                        "hud.tensura_all_the_adventure.tracker.survey_search",
                        biome);
            }
            renderBanner(event.getGuiGraphics(), minecraft, state, progress);
            return;
        }
        // Gathering progress does not depend on position, so only the dimension is checked before
        // showing the count.
        if (contract.isGathering()) {
            var title = contractName(contract);
            var state = Component.translatable(
                    "hud.tensura_all_the_adventure.tracker.gathering_title",
                    title);
            Component progress;
            if (!level.dimension().location().toString()
                    .equals(contract.recommendedDimensionId())) {
                progress = Component.translatable(
                        "hud.tensura_all_the_adventure.tracker.wrong_dimension",
                        dimensionName(contract.recommendedDimensionId()));
            } else {
                progress = Component.translatable(
                        "hud.tensura_all_the_adventure"
                                + ".tracker.gathering_progress",
                        title, contract.progress(), contract.requiredKills());
            }
            renderBanner(event.getGuiGraphics(), minecraft, state, progress);
            return;
        }
        if (contract.fieldExpedition()) {
            var title = contractName(contract);
            var state = Component.translatable(
                    "hud.tensura_all_the_adventure.tracker.expedition_title",
                    title);
            Component progress;
            if (!level.dimension().location().toString()
                    .equals(contract.recommendedDimensionId())) {
                progress = Component.translatable(
                        "hud.tensura_all_the_adventure.tracker.wrong_dimension",
                        dimensionName(contract.recommendedDimensionId()));
            } else if (!contract.expeditionDestinationReady()) {
                progress = Component.translatable(
                        "hud.tensura_all_the_adventure"
                                + ".tracker.expedition_route_pending");
            } else {
                // Adding 0.5 aims at the center of the target block rather than its corner.
                var target = new Vec3(contract.expeditionTargetX() + 0.5,
                        contract.expeditionTargetY() + 0.5,
                        contract.expeditionTargetZ() + 0.5);
                long distance = Math.max(1, Math.round(
                        player.position().distanceTo(target)));
                // Within 48 blocks of a spawned encounter, the line switches from directions to
                // the number of kills still needed, clamped at 0. Example: 5 required and 3 done
                // shows 2.
                if (contract.expeditionEncounterSpawned() && distance <= 48) {
                    progress = Component.translatable(
                            "hud.tensura_all_the_adventure"
                                    + ".tracker.expedition_combat",
                            Math.max(0, contract.requiredKills()
                                    - contract.progress()));
                } else {
                    progress = directions(player, target);
                }
            }
            renderBanner(event.getGuiGraphics(), minecraft, state, progress);
            return;
        }
        // Hunt contracts use the cached scan result; getEntity may return null here, and
        // isValidTarget rejects that case.
        refreshTarget(level, player, contract);
        var target = level.getEntity(cachedEntityId);
        var threat = contract.guildThreat();
        var state = Component.translatable(threat
                ? "hud.tensura_all_the_adventure.tracker.threat_title"
                : "hud.tensura_all_the_adventure.tracker.title",
                targetName(contract));

        Component progress;
        // A visible valid target wins over every other message. Otherwise the order is wrong
        // dimension, then a guild threat whose encounter entity is not yet known, then not found.
        if (isValidTarget(player, contract, target)) {
            progress = directions(player, target.position());
        } else if (!level.dimension().location().toString().equals(contract.recommendedDimensionId())) {
            progress = Component.translatable(
                    "hud.tensura_all_the_adventure.tracker.wrong_dimension",
                    dimensionName(contract.recommendedDimensionId()));
        } else if (threat && contract.encounterEntityUuid().isBlank()) {
            progress = Component.translatable(
                    "hud.tensura_all_the_adventure.tracker.threat_pending");
        } else {
            progress = Component.translatable(
                    "hud.tensura_all_the_adventure.tracker.not_found");
        }
        renderBanner(event.getGuiGraphics(), minecraft, state, progress);
    }

    /**
     * Returns the active, non-delivery contract whose id equals the tracked id, or null for a
     * blank id or no match.
     */
    private static ContractSnapshot trackedContract(AdventureProfileSnapshot profile) {
        if (profile.trackedContractId().isBlank()) {
            return null;
        }
        return profile.activeContractEntries().stream()
                .filter(contract -> !contract.isDelivery()
                        && contract.id().equals(profile.trackedContractId()))
                .findFirst().orElse(null);
    }

    /**
     * Reuses the cached target while it stays valid and the last scan is under ten ticks old. If
     * it becomes invalid within that window, the id is cleared and no rescan happens yet. Example:
     * scan at tick 100 and target dies at tick 105, so the target reads as not found until tick
     * 110.
     */
    private static void refreshTarget(
            ClientLevel level, LocalPlayer player, ContractSnapshot contract) {
        // A new level or a newly tracked contract invalidates both the cached id and the scan
        // time, so a scan runs on this call.
        if (level != cachedLevel || !contract.id().equals(cachedContractId)) {
            cachedLevel = level;
            cachedContractId = contract.id();
            cachedEntityId = -1;
            lastScanTick = Long.MIN_VALUE;
        }
        var cached = level.getEntity(cachedEntityId);
        long gameTime = level.getGameTime();
        boolean scanStillFresh = lastScanTick != Long.MIN_VALUE
                && gameTime - lastScanTick < RESCAN_INTERVAL_TICKS;
        if (isValidTarget(player, contract, cached) && scanStillFresh) {
            return;
        }
        if (scanStillFresh) {
            cachedEntityId = -1;
            return;
        }
        lastScanTick = gameTime;
        // The inflated bounding box is a cube of 256 blocks each way. isValidTarget then trims it
        // to a sphere, and the nearest match by squared distance wins. Passing player excludes the
        // player from the query.
        cachedEntityId = player.level().getEntities(player,
                        player.getBoundingBox().inflate(SCAN_RANGE),
                        entity -> isValidTarget(player, contract, entity))
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .map(Entity::getId).orElse(-1);
    }

    /**
     * A target must be a living, alive entity other than the player, within the scan sphere, of
     * one of the contract's entity types. For guild threats it must also carry exactly the
     * encounter UUID, so a blank UUID matches nothing.
     */
    private static boolean isValidTarget(
            LocalPlayer player, ContractSnapshot contract, Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.isAlive()
                || entity == player
                || player.distanceToSqr(entity) > SCAN_RANGE_SQR) {
            return false;
        }
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (!contract.targetEntityIds().contains(id.toString())) {
            return false;
        }
        return !contract.guildThreat()
                || (!contract.encounterEntityUuid().isBlank()
                && contract.encounterEntityUuid()
                .equals(entity.getUUID().toString()));
    }

    /**
     * Uses the registered type's translated name; an unparseable or unregistered id is shown as
     * the raw string.
     */
    private static Component targetName(ContractSnapshot contract) {
        var id = ResourceLocation.tryParse(contract.targetEntityId());
        if (id == null) {
            return Component.literal(contract.targetEntityId());
        }
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .<Component>map(type ->
                        Component.translatable(type.getDescriptionId()))
                .orElseGet(() -> Component.literal(contract.targetEntityId()));
    }

    /**
     * Builds the key from the id, for example minecraft:the_nether gives
     * dimension.minecraft.the_nether; unlike biomeName, it does not check that the key exists.
     */
    private static Component dimensionName(String dimensionId) {
        var id = ResourceLocation.tryParse(dimensionId);
        if (id == null) {
            return Component.literal(dimensionId);
        }
        return Component.translatable("dimension."
                + id.getNamespace() + "." + id.getPath());
    }

    /**
     * Falls back to a prettified path when no translation exists, for example dark_forest becomes
     * Dark Forest.
     */
    private static Component biomeName(ContractSnapshot contract) {
        var id = ResourceLocation.tryParse(contract.targetBiomeId());
        if (id == null) {
            return Component.literal(contract.targetBiomeId());
        }
        var key = "biome." + id.getNamespace() + "." + id.getPath();
        return I18n.exists(key) ? Component.translatable(key)
                : Component.literal(prettyName(id.getPath()));
    }

    /**
     * Reads the biome at the player's block position; a biome holder with no key yields an empty
     * id before the membership test.
     */
    private static boolean currentBiomeMatches(
            LocalPlayer player, ContractSnapshot contract) {
        var biome = player.level().getBiome(player.blockPosition());
        var id = biome.unwrapKey().map(key -> key.location().toString())
                .orElse("");
        return contract.targetBiomeIds().contains(id);
    }

    private static String cardinalDirection(LocalPlayer player, Entity target) {
        return cardinalDirection(player, target.position());
    }

    /**
     * atan2(dz, dx) measures the angle from east (+X) toward south (+Z), and each 45° sector maps
     * to one label. floorMod folds negative sectors, so a target due north at -90° gives -2, then
     * 6, which is N.
     */
    private static String cardinalDirection(
            LocalPlayer player, Vec3 target) {
        double deltaX = target.x - player.getX();
        double deltaZ = target.z - player.getZ();
        var degrees = Math.toDegrees(Math.atan2(deltaZ, deltaX));
        return switch (Math.floorMod((int) Math.round(degrees / 45.0), 8)) {
            case 0 -> "E";
            case 1 -> "SE";
            case 2 -> "S";
            case 3 -> "SW";
            case 4 -> "W";
            case 5 -> "NW";
            case 6 -> "N";
            default -> "NE";
        };
    }

    private static Component relativeDirection(
            LocalPlayer player, Entity target) {
        return relativeDirection(player, target.position());
    }

    /**
     * Both vectors are flattened to the horizontal plane. If either becomes near zero, as when
     * looking straight up or standing under the target, the result defaults to ahead.
     */
    private static Component relativeDirection(
            LocalPlayer player, Vec3 target) {
        var look = player.getViewVector(1f);
        look = new Vec3(look.x, 0.0, look.z);
        var toTarget = target.subtract(player.position());
        toTarget = new Vec3(toTarget.x, 0.0, toTarget.z);
        if (look.lengthSqr() < 0.000001 || toTarget.lengthSqr() < 0.000001) {
            return Component.translatable(
                    "hud.tensura_all_the_adventure.tracker.ahead");
        }
        look = look.normalize();
        toTarget = toTarget.normalize();

        // 0.707 is about cos 45°, so targets within 45° of the view direction read as ahead, and
        // within 45° of the opposite direction as behind.
        double forward = toTarget.dot(look);
        if (forward >= 0.707) return Component.translatable(
                "hud.tensura_all_the_adventure.tracker.ahead");
        if (forward <= -0.707) return Component.translatable(
                "hud.tensura_all_the_adventure.tracker.behind");

        // Rotates the look vector a quarter turn. When facing south (0,0,1) this gives (-1,0,0),
        // which is west, the player's right-hand side.
        var right = new Vec3(-look.z, 0.0, look.x);
        return Component.translatable(toTarget.dot(right) >= 0.0
                ? "hud.tensura_all_the_adventure.tracker.right"
                : "hud.tensura_all_the_adventure.tracker.left");
    }

    private static void renderBanner(GuiGraphics graphics, Minecraft minecraft,
            Component state, Component progress) {
        var profile = ClientAdventureData.profile();
        // The runtime override wins over the configured compact setting.
        var compact = collapsed == null
                ? GuildClientConfig.TRACKER_COLLAPSED.get() : collapsed;
        // Works on a copy and moves the tracked contract first; List.sort is stable, so the others
        // keep their original order.
        var visibleEntries = new ArrayList<>(profile.activeContractEntries());
        visibleEntries.sort(Comparator.comparingInt(contract ->
                contract.id().equals(profile.trackedContractId()) ? 0 : 1));

        int screenW = minecraft.getWindow().getGuiScaledWidth();
        int screenH = minecraft.getWindow().getGuiScaledHeight();
        var scale = GuildClientConfig.TRACKER_SCALE.get().floatValue();
        // Width is in unscaled panel units: 44% of the screen divided by scale, clamped to
        // 160..220. Example: screen 480 at scale 2 gives 105, raised to 160, which is 320
        // on-screen pixels in w.
        int width = Math.min(220, Math.max(160, (int) (screenW * 0.44 / scale)));
        int w = (int) Math.ceil(width * scale);
        var anchor = GuildClientConfig.TRACKER_ANCHOR.get().name();
        // Anchor names are read by prefix and suffix, such as TOP_LEFT or BOTTOM_RIGHT.
        boolean right = anchor.endsWith("RIGHT");
        boolean bottom = anchor.startsWith("BOTTOM");
        // Compact panels show only the 20-unit header. Full panels use 48 units for the header and
        // two banner lines, plus 12 for the overflow line when any contracts exist.
        int baseHeight = compact
                ? 20 : 48 + (visibleEntries.isEmpty() ? 0 : 12);
        int maxTopY = Math.max(0, screenH
                - (int) Math.ceil(baseHeight * scale));
        int configuredClearance =
                GuildClientConfig.TRACKER_TOP_CLEARANCE.get();
        // Top clearance applies only to top anchors; the configured Y is raised to the clearance
        // and capped so the base panel still fits on screen.
        int topClearance = bottom ? 0
                : Math.min(maxTopY, configuredClearance);
        int y = bottom ? 0
                : Math.min(maxTopY, Math.max(topClearance,
                GuildClientConfig.TRACKER_Y.get()));

        int visibleCount = compact ? 0
                : Math.min(visibleEntries.size(), GuildClientConfig.TRACKER_ROWS.get());
        // Vertical space available from the panel's top edge to the bottom of the screen, in
        // scaled pixels.
        int fittingHeight = bottom
                ? screenH - Math.min(GuildClientConfig.TRACKER_Y.get(), maxTopY)
                : screenH - y;
        // Each row takes 34 units after the 48-unit header. Example: 200 pixels at scale 1 gives
        // (200-48)/34 = 4.47, so 4 rows.
        visibleCount = Math.min(visibleCount,
                Math.max(0, (int) Math.floor(
                        (fittingHeight / scale - 48) / 34)));
        // If rows are hidden, the 12-unit overflow line must also fit. Example: 186 pixels and 4
        // rows need 48+136+12 = 196, so only 3 rows are shown.
        if (visibleCount < visibleEntries.size()
                && 48 + visibleCount * 34 + 12 > fittingHeight / scale) {
            visibleCount = Math.max(0, visibleCount - 1);
        }
        int panelHeight = compact
                ? 20 : 48 + visibleCount * 34
                + (visibleEntries.size() > visibleCount ? 12 : 0);
        int h = (int) Math.ceil(panelHeight * scale);
        // The X and Y settings are offsets from the anchored edge: from the right for right
        // anchors and from the bottom for bottom anchors.
        int x = right
                ? screenW - w - GuildClientConfig.TRACKER_X.get()
                : GuildClientConfig.TRACKER_X.get();
        y = bottom
                ? screenH - h - GuildClientConfig.TRACKER_Y.get()
                : y;
        // Keeps the scaled panel fully on screen before HudAvoidance.place computes the final
        // position, whose result replaces x and y.
        x = Math.clamp(x, 0, Math.max(0, screenW - w));
        y = Math.clamp(y, 0, Math.max(0, screenH - h));
        int[] safe = HudAvoidance.place(x, y, w, h, screenW, screenH,
                topClearance,
                HudAvoidance.reserved(screenW, screenH));
        x = safe[0];
        y = safe[1];
        // Translating and then scaling lets all drawing below use unscaled panel coordinates from
        // (0,0). Every exit path pops this pose.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);

        double opacity = GuildClientConfig.TRACKER_OPACITY.get();
        // Background alpha is 60% of the configured opacity: opacity 1.0 gives alpha 153.
        int alpha = (int) (255 * opacity * 0.6);
        graphics.fillGradient(0, 0, width, panelHeight,
                alpha << 24 | 0x201b24, alpha << 24 | 0x100d15);
        graphics.renderOutline(0, 0, width, panelHeight, GOLD_DARK);
        graphics.fillGradient(1, 1, width - 1, 19,
                (int) (255 * opacity * 0.13) << 24 | 0x8b3a51,
                (int) (255 * opacity * 0.08) << 24 | 0x301523);
        graphics.fill(8, 0, width - 8, 1, GOLD);

        graphics.drawString(minecraft.font,
                Component.translatable(
                        "hud.tensura_all_the_adventure.journal"),
                8, 6, GOLD, false);
        // Shows the contract count and a marker: + when collapsed, - when expanded.
        var count = "[" + visibleEntries.size() + "] " + (compact ? "+" : "-");
        graphics.drawString(minecraft.font, count,
                width - 8 - minecraft.font.width(count), 6, TEXT, false);

        // Collapsed panels stop after the header, and the pose is popped before returning.
        if (compact) {
            graphics.pose().popPose();
            return;
        }

        // Truncates to width minus 16, leaving an 8-unit margin on each side.
        graphics.drawString(minecraft.font, minecraft.font.plainSubstrByWidth(
                state.getString(), width - 16), 8, 23, GOLD, false);
        var progressLine = progress;
        // When an encounter cue exists for the tracked contract, directions to it replace the
        // progress line, except during a rank trial, whose line overrides tracking.
        var encounter = profile.rankTrialState().active() ? null
                : EncounterCues.nearestFor(trackedContract(profile));
        if (encounter != null) {
            progressLine = directions(minecraft.player, encounter.position());
        }
        graphics.drawString(minecraft.font, minecraft.font.plainSubstrByWidth(
                progressLine.getString(), width - 16), 8, 34, TEXT, false);

        // Falls back to tick 0 when no level is loaded, which makes remaining times read as if
        // from the start.
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        for (int row = 0; row < visibleCount; row++) {
            var contract = visibleEntries.get(row);
            // Rows start at 46 and step by 34; each background is 31 units tall, leaving a 3-unit
            // gap.
            int top = 46 + row * 34;
            boolean tracked = contract.id().equals(profile.trackedContractId());
            graphics.fill(4, top, width - 4, top + 31, (int) (255 * opacity
                    * (tracked ? 0.12 : 0.06)) << 24 | (tracked ? 0x6a3349 : 0x2b2530));
            // The left stripe is gold for the tracked contract and the rarity color for the
            // others.
            graphics.fill(4, top, 6, top + 31,
                    tracked ? GOLD : contract.rarity().color());
            graphics.drawString(minecraft.font, minecraft.font.plainSubstrByWidth(
                    contractName(contract).getString(), width - 24), 11, top + 3,
                    TEXT, false);

            // Ceiling seconds until expiry, never negative. Example: 1250 ticks gives 63 seconds,
            // shown as 1:03; under 60 seconds the time turns red.
            long seconds = Math.max(0, (contract.expiresAt() - gameTime + 19) / 20);
            var time = (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
            var progressText = contract.progress() + " / " + contract.requiredKills();
            // Once progress meets the requirement, the counter is replaced by a ready-to-submit
            // label for deliveries and a complete label otherwise.
            if (contract.progress() >= contract.requiredKills()) {
                progressText = Component.translatable(contract.isDelivery()
                        ? "hud.tensura_all_the_adventure.ready_submit"
                        : "hud.tensura_all_the_adventure.complete").getString();
            }
            graphics.drawString(minecraft.font, progressText, 11, top + 15,
                    0xFFA9D9BE, false);
            graphics.drawString(minecraft.font, time,
                    width - 10 - minecraft.font.width(time), top + 15,
                    seconds < 60 ? 0xFFFF8877 : GOLD, false);
            graphics.fill(11, top + 27, width - 10, top + 29, 0xFF0F0D13);
            // Fill fraction is capped at 1, and the divisor is at least 1 to avoid dividing by
            // zero. Example: width 211 with 3 of 5 done gives 190 * 0.6 = 114 units.
            int barWidth = (int) ((width - 21)
                    * Math.min(1, contract.progress() / (double)
                    Math.max(1, contract.requiredKills())));
            graphics.fill(11, top + 27, 11 + barWidth, top + 29,
                    tracked ? GOLD : 0xFF8CB698);
        }
        // The footer names how many contracts did not fit and the key bound to open the guild
        // screen.
        if (visibleEntries.size() > visibleCount) {
            graphics.drawString(minecraft.font, Component.translatable(
                    "hud.tensura_all_the_adventure.more",
                    visibleEntries.size() - visibleCount,
                    GuildKeyMappings.OPEN_GUILD.getTranslatedKeyMessage()), 8,
                    panelHeight - 10, GOLD, false);
        }
        graphics.pose().popPose();
    }

    private static Component directions(LocalPlayer player, Vec3 target) {
        long distance = Math.round(player.position().distanceTo(target));
        double vertical = target.y - player.getY();
        Component direction = target.subtract(player.position())
                .horizontalDistanceSqr() < 1.0
                ? Component.literal("Here")
                : relativeDirection(player, target);
        var line = Component.empty().append(direction)
                .append(" | " + distance + "m");
        if (Math.abs(vertical) >= 3.0) {
            line.append(vertical > 0 ? " | Above " : " | Below ")
                    .append(Math.round(Math.abs(vertical)) + "m");
        }
        return line;
    }

    /**
     * Surveys are named after their biome; other contracts use a translation keyed by id, or the
     * prettified id when none exists.
     */
    private static Component contractName(ContractSnapshot contract) {
        if (contract.isSurvey()) {
            return Component.literal("Survey: ").append(biomeName(contract));
        }
        var key = "contract.tensura_all_the_adventure." + contract.id();
        return I18n.exists(key) ? Component.translatable(key)
                : Component.literal(prettyName(contract.id()));
    }

    /**
     * Drops everything up to the first colon; with no colon, indexOf gives -1 and the whole id is
     * kept. It then turns underscores into spaces, capitalizes each word and skips empty words, so
     * minecraft:dark__forest becomes Dark Forest.
     */
    private static String prettyName(String id) {
        String value = id.substring(id.indexOf(':') + 1).replace('_', ' ');
        var out = new StringBuilder();
        for (String word : value.split(" ")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Axis-aligned rectangle overlap, with r holding x, y, width and height; rectangles that only
     * share an edge do not count.
     */
    private static boolean intersects(int x, int y, int w, int h, int[] r) {
        return x < r[0] + r[2] && x + w > r[0]
                && y < r[1] + r[3] && y + h > r[1];
    }

    /**
     * Skips the reset when it is already cleared for this level. Otherwise it forgets the
     * contract, the target and the scan time, so the next refreshTarget call scans immediately.
     */
    private static void clearCache(ClientLevel level) {
        if (level == cachedLevel && cachedContractId.isBlank()) return;
        cachedLevel = level;
        cachedContractId = "";
        cachedEntityId = -1;
        lastScanTick = Long.MIN_VALUE;
    }
}
