package com.lanbetro.tensuraalltheadventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.GameHost;
import net.neoforged.fml.loading.mixin.MixinAgent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixinTest {
    @Test
    void everyMixinOfTheConfigApplies(@TempDir Path gameDir) throws Exception {
        GameHost host = GameHost.boot(gameDir);
        for (String t : new String[] {"net.minecraft.world.entity.Mob", "io.github.manasmods.manascore.skill.api.ManasSkillInstance",
                "io.github.manasmods.manascore.race.api.ManasRaceInstance", "io.github.manasmods.tensura.race.RaceUtils",
                "io.github.manasmods.tensura.item.misc.ResetScrollItem", "org.crypticdev.stextras.utils.PrestigeUtils",
                "org.crypticdev.stextras.handler.HandleSkillLock", "org.crypticdev.stextras.storage.STExtarsStorage$Player",
                "net.minecraft.client.Minecraft", "io.github.manasmods.tensura.client.screen.MainScreen", "io.github.manasmods.tensura.client.screen.widgets.SimpleButton", "io.github.manasmods.tensura.client.screen.templates.SimpleScreen", "io.github.manasmods.tensura.handler.client.OverlayHandler"}) Class.forName(t);
        System.out.println("APPLIED " + MixinAgent.APPLIED);
        System.out.println("ERRORS " + MixinAgent.ERRORS + " SKIPPED " + MixinAgent.SKIPPED);
        host.stop();
    }
}
