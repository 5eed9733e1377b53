package com.lanbetro.tensuraalltheadventure;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.network.AcceptContractPayload;
import java.nio.file.Path;
import java.util.*;
import host.GameHost;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbeLTest {
    static final Map<UUID, Entity> joined = new HashMap<>();
    @Test
    void probe(@TempDir Path dir) {
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> joined.put(e.getEntity().getUUID(), e.getEntity()));
        for (int n = 0; n < 16; n++) {
            GameHost host = GameHost.boot(dir.resolve("g" + n));
            host.joinPlayer("ProbeL");
            host.tick(20);
            host.command("/tata rank set ss");
            host.command("/tata rank set rankless");
            var p = AdventurePlayerData.snapshot(host.player());
            ContractSnapshot threat = p.boardContracts().stream().filter(ContractSnapshot::guildThreat).findFirst().orElseThrow();
            GameHost.sendToServer(new AcceptContractPayload(threat.id()));
            host.tick(20);
            String u = AdventurePlayerData.snapshot(host.player()).activeContractEntries().get(0).encounterEntityUuid();
            Entity e = u.isBlank() ? null : joined.get(UUID.fromString(u));
            System.out.println("PROBE-L " + n + " " + threat.id() + " " + u + " " + (e == null ? "never joined" : e.getRemovalReason() + " alive=" + e.isAlive() + " " + e.blockPosition() + " hp " + ((net.minecraft.world.entity.LivingEntity) e).getHealth() + " " + e.level()));
            host.stop();
        }
    }
}
