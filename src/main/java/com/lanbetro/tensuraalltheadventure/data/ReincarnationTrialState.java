package com.lanbetro.tensuraalltheadventure.data;

import java.util.UUID;

/**
 * One reincarnation-trial instance.
 *
 * @param active whether the trial is active
 * @param resetCount reset number of this trial
 * @param mirrorUuid UUID of the player's current mirror
 * @param arenaX arena X
 * @param arenaY arena Y, clamped to -64..320
 * @param arenaZ arena Z
 * @param preTrialHealth trialer health before the trial
 * @param preTrialSpiritualHealth trialer spiritual health before the trial
 * @param preTrialMagicules trialer magicules before the trial
 * @param preTrialAura trialer aura before the trial
 * @param preTrialFood trialer food before the trial
 * @param healthCeiling health ceiling
 * @param spiritualHealthCeiling spiritual health ceiling
 */
public record ReincarnationTrialState(
        boolean active,
        int resetCount,
        UUID mirrorUuid,
        int arenaX,
        int arenaY,
        int arenaZ,
        float preTrialHealth,
        double preTrialSpiritualHealth,
        double preTrialMagicules,
        double preTrialAura,
        int preTrialFood,
        float healthCeiling,
        double spiritualHealthCeiling
) {
    /**
     * This never throws; values are clamped instead. arenaY is kept to -64..320, health is at
     * least 1.0, and food stays within 0..20.
     */
    public ReincarnationTrialState {
        resetCount = Math.max(0, resetCount);
        arenaY = Math.max(-64, Math.min(320, arenaY));
        preTrialHealth = Math.max(1.0F, preTrialHealth);
        preTrialSpiritualHealth = Math.max(0.0D, preTrialSpiritualHealth);
        preTrialMagicules = Math.max(0.0D, preTrialMagicules);
        preTrialAura = Math.max(0.0D, preTrialAura);
        preTrialFood = Math.max(0, Math.min(20, preTrialFood));
        healthCeiling = Math.max(0.0F, healthCeiling);
        spiritualHealthCeiling = Math.max(0.0D, spiritualHealthCeiling);
    }

    public static ReincarnationTrialState inactive() {
        // The inactive state has a null mirror, arenaY 64, 20 health and 20 food.
        return new ReincarnationTrialState(false, 0, null, 0, 64, 0, 20.0F, 0.0D, 0.0D, 0.0D, 20, 20.0F, 0.0D);
    }
}
