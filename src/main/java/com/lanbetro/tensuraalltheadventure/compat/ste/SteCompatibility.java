/*
 * Gates prestige on the stextras mod through reflection, so no class from that mod is linked when
 * it is absent. canPrestige adds this mod's race and awakening checks to the mod's own
 * PrestigeUtils.canPrestige. processSuccessfulPrestige then calls PrestigeUtils.doPrestige while a
 * per-thread UUID marks the player as authorized, and allowedPrestigeSideEffects reads that mark
 * during the call. Reflection failures count as a refusal.
 */
package com.lanbetro.tensuraalltheadventure.compat.ste;

import com.lanbetro.tensuraalltheadventure.TensuraAllTheAdventure;
import com.lanbetro.tensuraalltheadventure.config.PrestigeConfig;
import com.lanbetro.tensuraalltheadventure.data.ReincarnationRequirements;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class SteCompatibility {
    private static final String UTILS = "org.crypticdev.stextras.utils.PrestigeUtils";
    /**
     * Holds a UUID only between the set and remove in processSuccessfulPrestige; at any other time
     * it is null on every thread.
     */
    private static final ThreadLocal<UUID> AUTHORIZED = new ThreadLocal<>();
    /**
     * Set on the first failure and never cleared, so only the first failure is logged.
     */
    private static boolean warned;

    public static boolean loaded() {
        return ModList.get().isLoaded("stextras");
    }

    public static boolean allowedPrestigeSideEffects() {
        return AUTHORIZED.get() != null;
    }

    public static boolean allowedPrestigeSideEffects(ServerPlayer player) {
        return player != null && player.getUUID().equals(AUTHORIZED.get());
    }

    /** Asks STE whether the player may prestige, after TATA's own race and awakening checks. */
    public static boolean canPrestige(ServerPlayer player) {
        if (!loaded()) return false;
        if (!ReincarnationRequirements.isFinalRaceEvolution(player)
                || !ReincarnationRequirements.isAwakened(player)) return false;
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false. An exception
            // thrown inside the target arrives wrapped in InvocationTargetException and is caught
            // below.
            return Boolean.TRUE.equals(Class.forName(UTILS)
                    .getMethod("canPrestige", ServerPlayer.class)
                    .invoke(null, player));
        } catch (ReflectiveOperationException | LinkageError exception) {
            warn(exception);
            // Fail closed when the STE API cannot be reached.
            return false;
        }
    }

    /**
     * The ThreadLocal marks this player as authorized for STE's side effects
     * only for the duration of the doPrestige call.
     */
    public static boolean processSuccessfulPrestige(ServerPlayer player) {
        // Without the mod, the result depends only on whether its requirements are enabled.
        if (!loaded()) return !PrestigeConfig.steRequirements();
        // When rewards are not kept, the prestige succeeds without ever calling doPrestige.
        if (!PrestigeConfig.KEEP_STE_REWARDS.get()) return true;
        if (PrestigeConfig.steRequirements() && !canPrestige(player)) return false;
        try {
            AUTHORIZED.set(player.getUUID());
            Class.forName(UTILS).getMethod("doPrestige", ServerPlayer.class).invoke(null, player);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            warn(exception);
            return false;
        } finally {
            // Runs on both success and failure, so a failed call cannot leave the thread marked as
            // authorized.
            AUTHORIZED.remove();
        }
    }

    private static void warn(Throwable exception) {
        if (!warned) {
            warned = true;
            TensuraAllTheAdventure.LOGGER.error("STE prestige API failed; reset eligibility has been blocked.", exception);
        }
    }

    private SteCompatibility() {}
}
