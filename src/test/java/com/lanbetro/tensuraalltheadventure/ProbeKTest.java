package com.lanbetro.tensuraalltheadventure;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.data.*;
import com.lanbetro.tensuraalltheadventure.network.*;

import java.nio.file.Path;

import host.GameHost;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbeKTest {
    @Test
    void probe(@TempDir Path dir) {
        GameHost host = GameHost.boot(dir);
        host.onMessage(m -> System.out.println("MSG " + m));
        var p = host.joinPlayer("ProbeK2");
        host.tick(20);
        var ex = TensuraStorages.getExistenceFrom(p);
        System.out.println("EP " + ex.getEP());
        host.give("tensura_all_the_adventure:condensed_orb_of_experience", 2);
        host.useItem(1);
        System.out.println("EP " + ex.getEP() + " hand " + p.getMainHandItem());
        host.useItem(1);
        System.out.println("EP " + ex.getEP() + " hand " + p.getMainHandItem());
        TensuraStorages.getPlayerDataFrom(p).setResetCounter(12);
        host.tick(20);
        host.command("/tata legacy add 10");
        for (int i = 0; i < 5; i++) GameHost.sendToServer(new AllocateLegacyPointPayload("power"));
        for (int i = 0; i < 5; i++) GameHost.sendToServer(new AllocateLegacyPointPayload("ep_gain"));
        host.tick(1);
        LivingEntity z = (LivingEntity) host.spawn("minecraft:zombie");
        float before = z.getHealth();
        host.attack(z.getUUID().toString(), 4.0F);
        System.out.println("zombie lost " + (before - z.getHealth()));
        double ep0 = ex.getEP();
        ex.setGainedEP(ex.getGainedEP() + 1000);
        host.tick(20);
        System.out.println("EP gained " + (ex.getEP() - ep0));
        GameHost.sendToServer(new ResetLegacyAllocationsPayload());
        host.tick(1);
        p.giveExperienceLevels(120);
        host.give("tensura:stellar_gold_coin", 6);
        GameHost.sendToServer(new ResetLegacyAllocationsPayload());
        host.tick(1);
        System.out.println("lvl " + p.experienceLevel + " profile " + ClientAdventureData.profile().availableLegacyPoints() + " " + ClientAdventureData.profile().legacyAllocations());
        var skills = SkillAPI.getSkillsFrom(p);
        for (String s : new String[]{"raphael", "beelzebuth", "great_sage", "universal_perception", "magic_sense", "fire_bolt"}) {
            var inst = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:" + s)).createDefaultInstance(); inst.setMastery(s.equals("magic_sense") ? 10 : 100); skills.learnSkill(inst);
        }
        host.tick(20);
        System.out.println("capacity " + ClientAdventureData.profile().memoryProfile().capacity());
        for (String s : new String[]{"raphael", "beelzebuth", "great_sage", "universal_perception", "magic_sense"})
            GameHost.sendToServer(new ToggleMemoryAbilityPayload(MemoryAbilityAction.SAVE, MemoryAbilityKind.SKILL, "tensura:" + s));
        GameHost.sendToServer(new ToggleMemoryAbilityPayload(MemoryAbilityAction.SAVE, MemoryAbilityKind.SKILL, "tensura:fire_bolt"));
        GameHost.sendToServer(new ToggleMemoryAbilityPayload(MemoryAbilityAction.SAVE, MemoryAbilityKind.MAGIC, "tensura:fire_bolt"));
        host.tick(1);
        ClientAdventureData.profile().memoryProfile().abilities().forEach(a -> System.out.println("MEM " + a.abilityId() + " mem=" + a.memorized() + " " + a.cost() + " " + a.blockedReasonKey()));
        System.out.println("used " + ClientAdventureData.profile().memoryProfile().usedCapacity());
        host.stop();
    }
}
