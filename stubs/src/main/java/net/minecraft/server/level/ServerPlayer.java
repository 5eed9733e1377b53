// Stand-in for Minecraft 1.21.1's ServerPlayer: connection, game mode, messages, respawn point and teleports between levels.
package net.minecraft.server.level;

import java.util.Set;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        // Operators get level 4, as a server's default op-permission-level gives them.
        return new net.minecraft.commands.CommandSourceStack(this::sendSystemMessage,
                server.getPlayerList().isOp(getGameProfile()) ? 4 : 0, getName().getString(), server, this);
    }

    // Game mode

    public boolean setGameMode(GameType gameType) {
        // Sends no game-mode packet to the client and skips the ability refresh that Minecraft's
        // setGameMode does after a change.
        if (!gameMode.changeGameModeForPlayer(gameType)) {
            return false;
        }
        if (gameType == GameType.SPECTATOR) {
            stopRiding();
        }
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    // Messages and sounds

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, getX(), getY(),
                getZ(), volume, pitch, random.nextLong()));
    }

    // Respawn point

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    // Teleports

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        // The relative set is ignored and every move uses absolute values, unlike Minecraft, which
        // passes it on with the teleport.
        if (isSleeping()) {
            return false;
        }
        if (level == level()) {
            connection.teleport(x, y, z, yRot, xRot);
            return true;
        }
        return changeLevel(level, x, y, z, yRot, xRot);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level == level()) {
            connection.teleport(x, y, z, yRot, xRot);
        } else {
            changeLevel(level, x, y, z, yRot, xRot);
        }
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        connection.teleport(x, y, z, getYRot(), getXRot());
    }

    private boolean changeLevel(ServerLevel destination, double x, double y, double z, float yRot, float xRot) {
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.dimension())).isCanceled()) {
            return false;
        }
        ServerLevel origin = serverLevel();
        stopRiding();
        origin.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setLevel(destination);
        moveTo(x, y, z, yRot, xRot);
        destination.addDuringTeleport(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, origin.dimension(), destination.dimension()));
        return true;
    }

    public boolean isSleeping() {
        // Never sleeping, unlike Minecraft, so the sleep check in teleportTo never refuses a
        // teleport.
        return false;
    }

    // Death and respawn

    @Override
    protected void tickDeath() {
        // Only counts deathTime; nothing is removed when it reaches 20, unlike LivingEntity's
        // death tick.
        deathTime++;
    }

    /** Copies what survives a respawn (vanilla restoreFrom), then posts PlayerEvent.Clone as NeoForge's patch does. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        gameMode.setGameModeForPlayer(that.gameMode.getGameModeForPlayer(), that.gameMode.getPreviousGameModeForPlayer());
        onUpdateAbilities();
        // Without keepEverything no inventory or experience carries over here, while Minecraft
        // also copies them when the keepInventory rule is on or the old player is a spectator, and
        // always keeps the ender chest.
        if (keepEverything) {
            for (int slot = 0; slot < that.getInventory().getContainerSize(); slot++) {
                getInventory().setItem(slot, that.getInventory().getItem(slot));
            }
            getInventory().selected = that.getInventory().selected;
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
            setHealth(that.getHealth());
            getFoodData().setFoodLevel(that.getFoodData().getFoodLevel());
            getFoodData().setSaturation(that.getFoodData().getSaturationLevel());
        }
        respawnDimension = that.respawnDimension;
        respawnPosition = that.respawnPosition;
        respawnAngle = that.respawnAngle;
        respawnForced = that.respawnForced;
        connection = that.connection;
        connection.player = this;
        CompoundTag old = that.getPersistentData();
        if (old.contains(PERSISTED_NBT_TAG)) {
            getPersistentData().put(PERSISTED_NBT_TAG, old.get(PERSISTED_NBT_TAG));
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }
}
