// Stand-in for Minecraft 1.21.1's ServerLevel: a server-side level that ticks its time and entities and posts NeoForge's tick events.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;

    /** Host constructor: see {@link Level} for the meaning of layers. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
            List<BlockState> layers, ResourceKey<Biome> defaultBiome) {
        super(dimension, dimensionType, layers, defaultBiome, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** One game tick: advances time, then ticks every entity (players too) with the NeoForge tick events. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only time and entities advance here; Minecraft's tick also runs weather, chunks, block
        // and fluid ticks, raids and block events.
        gameTime++;
        if (!dimensionType().hasFixedTime() && getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
        for (Entity entity : loadedEntities()) {
            if (entity.isRemoved() || entity.level() != this) {
                continue;
            }
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
                continue;
            }
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                entity.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            } else {
                entity.tick();
            }
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        return entity == null || entity.isRemoved() || entity.level() != this ? null : entity;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        entities.remove(player.getUUID(), player);
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        // Sends no particles and always returns 0, unlike Minecraft, which sends them to players
        // in range and returns how many got them.
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        // Always false and sends nothing, unlike Minecraft, which sends the particles when the
        // player is close enough.
        return false;
    }
}
