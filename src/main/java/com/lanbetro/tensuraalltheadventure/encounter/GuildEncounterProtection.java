/*
 * Protects encounter mobs from ambient fire and clears legacy fire resistance from them. An entity
 * counts as protected when the threat, expedition or trial manager claims it. When a protected mob
 * joins a server level, prepare removes one of two legacy hidden fire resistance shapes and stamps
 * a persistent flag so this happens once. A highest-priority damage listener cancels incoming fire
 * damage that has no attacker and carries no Tensura ability, magic, skill or element data.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Shared encounter state predicates and ambient damage immunity. */
@EventBusSubscriber(modid = "tensura_all_the_adventure")
public final class GuildEncounterProtection {
    /**
     * Written whether or not an effect was removed, so the check runs at most once per mob, even
     * if the mob was not protected at that time.
     */
    private static final String MIGRATED_KEY =
            "tensura_all_the_adventure:ambient_protection_migrated";

    private GuildEncounterProtection() {
    }

    public static boolean protects(Entity entity) {
        return GuildThreatManager.isGuildThreat(entity) || GuildExpeditionManager.isExpeditionMob(entity) || RankTrialManager.isTrialMob(entity);
    }

    /**
     * Once per mob, removes the hidden amplifier-0 fire resistance effects left on
     * protected encounter mobs by older Guild and trial setups.
     */
    public static void prepare(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (data.getBoolean(MIGRATED_KEY)) {
            return;
        }
        MobEffectInstance effect = mob.getEffect(MobEffects.FIRE_RESISTANCE);
        // Both legacy shapes require amplifier 0 and hidden particles. Anything else is treated as
        // a legitimate effect and kept.
        if (protects(mob) && effect != null && effect.getAmplifier() == 0 && !effect.isVisible()) {
            // Legacy Guild shape: not ambient, icon shown, and a duration above 1073741823 ticks.
            boolean oldGuildEffect = !effect.isAmbient()
                    && effect.showIcon()
                    && effect.getDuration() > 1073741823;
            // Legacy trial shape: ambient, no icon, and the infinite duration marker -1.
            boolean oldTrialEffect = effect.isAmbient() && !effect.showIcon()
                    && effect.getDuration() == -1;
            if (oldGuildEffect || oldTrialEffect) {
                mob.removeEffect(MobEffects.FIRE_RESISTANCE);
            }
        }
        data.putBoolean(MIGRATED_KEY, true);
    }

    @SubscribeEvent
    public static void onEncounterLoaded(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof Mob mob
                && protects(mob)) {
            prepare(mob);
        }
    }

    /**
     * Highest priority lets the cancellation happen before lower-priority listeners act on the
     * damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAmbientDamage(LivingIncomingDamageEvent event) {
        if (!event.getEntity().level().isClientSide() && protects(event.getEntity())
                && isAmbientFire(event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only fire damage without any attacker counts as ambient; Tensura damage carrying
     * ability, magic, skill or element data is excluded.
     */
    static boolean isAmbientFire(DamageSource source) {
        // Any causing or direct entity disqualifies the damage, so fire from a projectile or
        // attacker still lands.
        if (source.getEntity() != null || source.getDirectEntity() != null) {
            return false;
        }
        if (source instanceof TensuraDamageSource tensura
                && (hasAbilityInstance(tensura)
                || tensura.tensura$getMagicType() != null
                || tensura.tensura$getSkillType() != null
                || tensura.tensura$getElement() != null)) {
            return false;
        }
        // Only these four vanilla damage types count. Other fire-related types are not cancelled.
        return source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.LAVA)
                || source.is(DamageTypes.HOT_FLOOR);
    }

    /** Looked up reflectively; a missing accessor is treated as ability damage. */
    private static boolean hasAbilityInstance(TensuraDamageSource source) {
        // If the accessor cannot be found or invoked, true is returned. That makes the damage
        // count as ability damage, so it is not cancelled.
        try {
            Object ability = TensuraDamageSource.class
                    .getMethod("tensura$getAbilityInstance")
                    .invoke(source);
            return ability != null;
        } catch (ReflectiveOperationException exception) {
            return true;
        }
    }
}
