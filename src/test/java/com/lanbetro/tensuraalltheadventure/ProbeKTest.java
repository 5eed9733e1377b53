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
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbeKTest {
    @Test
    void probe(@TempDir Path dir) {
        GameHost host = GameHost.boot(dir);
        host.onMessage(m -> System.out.println("MSG " + m));
        var p = host.joinPlayer("ProbeK");
        host.tick(20);
        var profile = ClientAdventureData.profile();
        System.out.println("cycle " + profile.marketCycle() + " refreshAt " + profile.marketRefreshAt());
        profile.marketOffers().forEach(o -> System.out.println("OFFER " + o));
        GameHost.sendToServer(new PurchaseMarketOfferPayload(profile.marketCycle(), 0));
        host.tick(1);
        host.give("tensura:silver_coin", 3);
        GameHost.sendToServer(new PurchaseMarketOfferPayload(profile.marketCycle(), 0));
        host.tick(1);
        for (int i = 0; i < 36; i++) if (!p.getInventory().getItem(i).isEmpty()) System.out.println("INV " + p.getInventory().getItem(i));
        GameHost.sendToServer(new PurchaseMarketOfferPayload(profile.marketCycle(), 0));
        GameHost.sendToServer(new PurchaseMarketOfferPayload(profile.marketCycle() - 1, 0));
        host.tick(1);
        // legacy
        System.out.println("health " + p.getMaxHealth() + " mag " + p.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        TensuraStorages.getPlayerDataFrom(p).setResetCounter(1);
        host.tick(20);
        GameHost.sendToServer(new AllocateLegacyPointPayload("health"));
        GameHost.sendToServer(new AllocateLegacyPointPayload("magicules"));
        host.tick(1);
        System.out.println("health " + p.getMaxHealth() + " mag " + p.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        GameHost.sendToServer(new ResetLegacyAllocationsPayload());
        host.tick(1);
        // memory
        var skills = SkillAPI.getSkillsFrom(p);
        var sk = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:sticky_thread"));
        var inst = sk.createDefaultInstance(); inst.setMastery(100); skills.learnSkill(inst);
        host.tick(20);
        ClientAdventureData.profile().memoryProfile().abilities().forEach(a -> System.out.println("MEM " + a));
        GameHost.sendToServer(new ToggleMemoryAbilityPayload(MemoryAbilityAction.SAVE, MemoryAbilityKind.SKILL, "tensura:sticky_thread"));
        host.tick(1);
        skills.forgetSkill(ResourceLocation.parse("tensura:sticky_thread"));
        TensuraStorages.getPlayerDataFrom(p).setResetCounter(2);
        host.tick(20);
        System.out.println("has " + skills.getSkill(ResourceLocation.parse("tensura:sticky_thread")).map(s -> s.getMastery()));
        ClientAdventureData.profile().memoryProfile().abilities().forEach(a -> System.out.println("MEM " + a));
        host.stop();
    }
}
