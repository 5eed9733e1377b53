// Stand-in for Minecraft 1.21.1's ServerBossEvent: a boss bar with its viewing players and visibility; viewers get add/remove packets.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/**
 * Changing name, progress, color, overlay or flags sends nothing to viewers here, unlike
 * Minecraft's ServerBossEvent, which sends an update packet to each one.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(java.util.UUID.randomUUID(), name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) {
            player.connection.send(ClientboundBossEventPacket.createAddPacket(this));
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) {
            player.connection.send(ClientboundBossEventPacket.createRemovePacket(getId()));
        }
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : java.util.List.copyOf(players)) {
            removePlayer(player);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            for (ServerPlayer player : players) {
                player.connection.send(visible ? ClientboundBossEventPacket.createAddPacket(this)
                        : ClientboundBossEventPacket.createRemovePacket(getId()));
            }
        }
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players);
    }
}
