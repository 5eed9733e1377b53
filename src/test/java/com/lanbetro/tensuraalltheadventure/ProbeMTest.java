package com.lanbetro.tensuraalltheadventure;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;

import java.nio.file.Path;

import host.GameHost;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbeMTest {
    @Test
    void probe(@TempDir Path gameDir) {
        GameHost host = GameHost.boot(gameDir);
        host.onMessage(m -> System.out.println("MSG " + m));
        host.onCue(m -> System.out.println("CUE " + m));
        var player = host.joinPlayer("ProbeM");
        host.tick(20);
        var board = ClientAdventureData.profile().boardContracts();
        board.forEach(c -> System.out.println("board " + c.id() + " threat=" + c.guildThreat() + " exp=" + c.fieldExpedition() + " dim " + c.recommendedDimensionId()));
        var threat = board.stream().filter(c -> c.guildThreat()).findFirst().orElseThrow();
        GameHost.sendToServer(new AcceptContractPayload(threat.id()));
        host.tick(40);
        var active = AdventurePlayerData.snapshot(host.player()).activeContractEntries();
        active.forEach(c -> System.out.println("active " + c.id() + " uuid " + c.encounterEntityUuid()));
        var uuid = active.get(0).encounterEntityUuid();
        var mob = (Mob) host.player().serverLevel().getEntity(java.util.UUID.fromString(uuid));
        System.out.println(mob.getDisplayName().getString() + " at " + mob.position() + " dist " + Math.sqrt(mob.distanceToSqr(host.player())) + " hp " + mob.getHealth() + "/" + mob.getMaxHealth() + " target " + mob.getTarget());
        host.tick(200);
        System.out.println(mob.getDisplayName().getString() + " at " + mob.position() + " dist " + Math.sqrt(mob.distanceToSqr(host.player())) + " hp " + mob.getHealth() + " fire " + mob.getRemainingFireTicks() + " player hp " + host.player().getHealth());
        host.attack(uuid, null);
        host.tick(20);
        System.out.println(host.player().level().getEntitiesOfClass(net.minecraft.world.entity.Entity.class, host.player().getBoundingBox().inflate(200), e -> true));
        host.stop();
    }
}
