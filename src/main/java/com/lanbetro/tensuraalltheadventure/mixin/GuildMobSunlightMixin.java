/*
 * Stops sunlight from burning mobs covered by the guild encounter protection. At the start of
 * Mob.isSunBurnTick, a protected mob makes the method return false before the vanilla body runs,
 * and every other mob keeps vanilla behaviour.
 */
package com.lanbetro.tensuraalltheadventure.mixin;

import com.lanbetro.tensuraalltheadventure.encounter.GuildEncounterProtection;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class GuildMobSunlightMixin {
    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void tata$protectEncounterFromSunlight(CallbackInfoReturnable<Boolean> callback) {
        if (GuildEncounterProtection.protects((Mob) (Object) this)) {
            callback.setReturnValue(false);
        }
    }
}
