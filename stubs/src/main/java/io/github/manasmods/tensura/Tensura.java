// Stand-in for Tensura's main class: loading it registers Tensura's content that this mod names by id; on the client it sets up Tensura's key mapping and HUD.
package io.github.manasmods.tensura;

import io.github.manasmods.tensura.client.TensuraClient;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.network.s2c.DisplayTotemEffectPayload;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraItems;
import io.github.manasmods.tensura.registry.skill.TensuraSkills;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@Mod(Tensura.MOD_ID)
public final class Tensura {
    public static final String MOD_ID = "tensura";
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "boss_for_hero"));

    static {
        TensuraAttributes.init();
        TensuraMobEffects.init();
        TensuraItems.init();
        TensuraSkills.init();
        TensuraEntityTypes.init();
    }

    public Tensura(IEventBus modBus, Dist dist) {
        // The client shows the totem animation for the payload's item (drawing is a no-op here).
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> event.registrar("1")
                .playToClient(DisplayTotemEffectPayload.TYPE, DisplayTotemEffectPayload.STREAM_CODEC, (payload, context) -> {
                }));
        // A melee hit lands as much as the attacker's race lets it (RaceUtils).
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, event -> {
            if (event.getSource().is(DamageTypes.PLAYER_ATTACK) || event.getSource().is(DamageTypes.MOB_ATTACK)) {
                event.setAmount(event.getAmount() * RaceUtils.getPhysicalAttackInputMultiplier(event.getSource()));
            }
        });
        // A player's kill of a Tensura boss counts in the boss_killed statistic of its type.
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> {
            EntityType<?> type = event.getEntity().getType();
            if (event.getSource().getEntity() instanceof ServerPlayer player && type.builtInRegistryHolder().is(BOSSES)) {
                player.getStats().increment(player, TensuraStats.BOSS_KILLED.get().get(type), 1);
            }
        });
        if (dist == Dist.CLIENT) {
            TensuraClient.init(modBus);
        }
    }

    public static void init() {
    }
}
