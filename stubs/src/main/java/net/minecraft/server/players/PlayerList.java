// Stand-in for Minecraft 1.21.1's PlayerList: the players on the server, the operators, respawning, and each player's saved data (kept in memory from logout to the next login).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, SavedPlayer> saved = new HashMap<>();

    /** What the player data file keeps between sessions (the part this host reads back). */
    private record SavedPlayer(CompoundTag persistentData, ResourceKey<Level> dimension, Vec3 position, float health,
            GameType gameType, List<ItemStack> items) {
    }

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Loads the player's saved data if any, adds the player to the list and to its level, then posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        SavedPlayer data = saved.remove(player.getUUID());
        if (data != null) {
            ServerLevel level = server.getLevel(data.dimension());
            player.setLevel(level == null ? server.overworld() : level);
            player.moveTo(data.position().x, data.position().y, data.position().z);
            player.getPersistentData().merge(data.persistentData());
            player.setHealth(data.health());
            player.setGameMode(data.gameType());
            for (int slot = 0; slot < data.items().size(); slot++) {
                player.getInventory().setItem(slot, data.items().get(slot));
            }
        }
        players.add(player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Posts PlayerLoggedOutEvent, saves the player's data, then takes the player out of its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            items.add(player.getInventory().getItem(slot).copy());
        }
        saved.put(player.getUUID(), new SavedPlayer(player.getPersistentData().copy(), player.level().dimension(),
                player.position(), player.getHealth(), player.gameMode.getGameModeForPlayer(), items));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * After death (or leaving the End): a new player object for the same profile at the respawn point, or the world
     * spawn, restored from the old one (restoreFrom posts PlayerEvent.Clone); then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory, Entity.RemovalReason reason) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, reason);
        ServerLevel level = player.getRespawnPosition() == null ? null : server.getLevel(player.getRespawnDimension());
        BlockPos position = level == null ? server.overworld().getSharedSpawnPos() : player.getRespawnPosition();
        level = level == null ? server.overworld() : level;
        ServerPlayer respawned = new ServerPlayer(server, level, player.getGameProfile());
        respawned.restoreFrom(player, keepInventory);
        respawned.setId(player.getId());
        respawned.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, player.getRespawnAngle(), 0.0F);
        level.addNewPlayer(respawned);
        players.add(respawned);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned, false));
        return respawned;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }
}
