// Stand-in for ManasCore's mod class: its game-bus listeners call the skill and race callbacks as the owner is hurt, ticks and dies.
package io.github.manasmods.manascore;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@Mod("manascore")
public final class ManasCore {
    public ManasCore() {
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, event -> {
            LivingEntity entity = event.getEntity();
            Changeable<Float> amount = Changeable.of(event.getAmount());
            boolean proceed = RaceAPI.getRaceFrom(entity).getRace().map(race -> race.onHurt(entity, event.getSource(), amount)).orElse(true);
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                proceed &= instance.onBeingDamaged(entity, event.getSource(), event.getAmount())
                        && instance.onTakenDamage(entity, event.getSource(), amount);
            }
            if (proceed) event.setAmount(amount.get());
            else event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, event -> {
            if (event.getEntity().level().isClientSide()) return;
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(event.getEntity()).getLearnedSkills()) {
                if (instance.canTick(event.getEntity())) instance.onTick(event.getEntity());
            }
        });
        // A race or skill answering false to onDeath keeps its owner alive (a resurrection).
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> {
            LivingEntity entity = event.getEntity();
            boolean dies = RaceAPI.getRaceFrom(entity).getRace().map(race -> race.onDeath(entity, event.getSource())).orElse(true);
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                dies &= instance.onDeath(entity, event.getSource());
            }
            if (!dies) event.setCanceled(true);
        });
    }
}
