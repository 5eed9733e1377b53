package com.lanbetro.tensuraalltheadventure;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.network.StartReincarnationTrialPayload;
import java.nio.file.Path;
import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbeOTest {
    @Test
    void probe(@TempDir Path gameDir) {
        GameHost host = GameHost.boot(gameDir);
        var p = host.joinPlayer("ProbeO");
        host.tick(20);
        System.out.println("REQ " + ClientAdventureData.profile().reincarnationProgress().tooltip().getString());
        host.server().getCommands().performPrefixedCommand(p.createCommandSourceStack(), "/tata reincarnation ready");
        host.tick(20);
        System.out.println("REQ " + ClientAdventureData.profile().reincarnationProgress().tooltip().getString());
        GameHost.sendToServer(new StartReincarnationTrialPayload());
        host.tick(5);
        System.out.println("POS " + p.level().dimension() + " " + p.position());
        var st = com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData.reincarnationTrialState(p);
        var skills = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(p);
        skills.learnSkill(io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().get(net.minecraft.resources.ResourceLocation.parse("tensura:great_sage")));
        for (var i : skills.getLearnedSkills()) System.out.println("SEAL " + i.getSkillId() + " " + i.canInteractSkill(p) + " participant " + com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager.isTrialParticipant(p));
        p.teleportTo(st.arenaX() + 0.5, st.arenaY() + 1.0, st.arenaZ() + 0.5);
        for (int i = 0; i < 300; i++) {
            host.tick(5);
            var mobs = p.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(60), m -> m.isAlive());
            if (i % 10 == 0) System.out.println("T " + i + " mobs " + mobs.stream().map(m -> net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()) + "@" + m.getHealth() + "/" + m.getMaxHealth()+ (com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager.isMirror(m) ? " MIRROR " + m.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND) + " " + m.getClass().getSimpleName(): "")).toList() + " dim " + p.level().dimension().location());
            for (var m : mobs) { if (!com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager.isMirror(m) || i > 100) m.hurt(p.damageSources().playerAttack(p), 10000f); }
            if (!com.lanbetro.tensuraalltheadventure.encounter.ReincarnationTrialManager.isTrialDimension(p.level())) break;
        }
        System.out.println("POS " + p.level().dimension() + " " + p.position());
        host.chat().forEach(s -> System.out.println("CHAT " + s));
        host.actionBar().stream().distinct().forEach(s -> System.out.println("BAR " + s));
        host.stop();
    }
}
