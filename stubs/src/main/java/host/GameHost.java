// Stand-in for the game launcher (no Minecraft counterpart): boots NeoForge's loader, an integrated server and the client in one JVM; the host API of the example and the tests.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;

public final class GameHost {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static GameHost current;
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private final List<Message> messages = new ArrayList<>();
    private final List<Consumer<Message>> listeners = new ArrayList<>();
    private ServerPlayer player;

    /** One line shown to the player: a chat line, or the action-bar text when actionBar is true. */
    public record Message(String text, boolean actionBar) {
    }

    private GameHost(MinecraftServer server, Minecraft minecraft) {
        this.server = server;
        this.minecraft = minecraft;
    }

    /**
     * Loads the mods (once per JVM) with gameDir as the game folder, starts a fresh integrated server with its
     * SERVER configs and commands, and makes the client. A host that is still running is stopped first.
     */
    public static synchronized GameHost boot(Path gameDir) {
        if (current != null) {
            current.stop();
        }
        try {
            Files.createDirectories(gameDir);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        FMLPaths.loadAbsolutePaths(gameDir);
        Bootstrap.bootStrap();
        if (ModLoader.getMods().isEmpty()) {
            ModLoader.loadMods(Dist.CLIENT);
        } else {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        }
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, FMLPaths.CONFIGDIR.get());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.startServer();
        GameHost host = new GameHost(server, new Minecraft());
        ServerGamePacketListenerImpl.clientSink = host::receiveFromServer;
        current = host;
        LOGGER.info("Integrated server started in {}", FMLPaths.GAMEDIR.get());
        return host;
    }

    /** The running host, or null before boot. */
    public static GameHost current() {
        return current;
    }

    /**
     * Logs a player in as single-player does: an operator in survival in the overworld, placed by the player
     * list (which posts PlayerLoggedInEvent), then the client's level and LocalPlayer. The client plays this player.
     */
    public ServerPlayer joinPlayer(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().op(profile);
        player = joined;
        // The client gets the login packet before anything the login handlers send, so its level and player exist first.
        minecraft.level = new ClientLevel(joined.serverLevel());
        minecraft.player = new LocalPlayer(minecraft.level, joined);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.player));
        server.getPlayerList().placeNewPlayer(joined);
        syncClientPlayer();
        LOGGER.info("{} joined the game in {} at {}", name, joined.serverLevel().dimension().location(), joined.blockPosition());
        return joined;
    }

    /** Runs n game ticks: each is one server tick, one client tick and one rendered frame. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            syncClientPlayer();
            minecraft.runAllTasks();
            minecraft.tick();
            minecraft.gameRenderer.render(DeltaTracker.ONE, true);
        }
    }

    /** Stops the server (posting ServerStoppedEvent) after logging the client out. */
    public void stop() {
        if (minecraft.player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
            minecraft.player = null;
            minecraft.level = null;
        }
        server.stopServer();
        if (current == this) {
            current = null;
            ServerGamePacketListenerImpl.clientSink = null;
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** The server-side player the client plays, or null before joinPlayer. */
    public ServerPlayer player() {
        return player;
    }

    /** Every chat and action-bar line the client received, oldest first. */
    public List<Message> messages() {
        return List.copyOf(messages);
    }

    public List<String> chat() {
        return messages.stream().filter(message -> !message.actionBar()).map(Message::text).toList();
    }

    public List<String> actionBar() {
        return messages.stream().filter(Message::actionBar).map(Message::text).toList();
    }

    /** Calls the listener with each chat or action-bar line as it arrives. */
    public void onMessage(Consumer<Message> listener) {
        listeners.add(listener);
    }

    private void receiveFromServer(ServerPlayer target, Packet<?> packet) {
        if (target != player) {
            return;
        }
        if (packet instanceof ClientboundSystemChatPacket chat) {
            Message message = new Message(chat.content().getString(), chat.overlay());
            messages.add(message);
            listeners.forEach(listener -> listener.accept(message));
        }
    }

    /** Keeps the client's level and player where the server has the played player, as the server's updates do. */
    private void syncClientPlayer() {
        LocalPlayer local = minecraft.player;
        if (local == null || player == null) {
            return;
        }
        ServerLevel serverLevel = player.serverLevel();
        if (minecraft.level == null || minecraft.level.serverLevel() != serverLevel) {
            minecraft.level = new ClientLevel(serverLevel);
            local.setLevel(minecraft.level);
        }
        local.setPos(player.getX(), player.getY(), player.getZ());
        local.setYRot(player.getYRot());
        local.setXRot(player.getXRot());
    }

    /** Clientbound: encoded and decoded now; the handler runs at once, as on the network thread, and its enqueued work at the client's next tick. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        GameHost host = current;
        Consumer<IPayloadContext> receive = NetworkRegistry.send(true, payload, target.registryAccess());
        if (host != null && target == host.player) {
            Minecraft client = host.minecraft;
            receive.accept(new Context(client.player, client::execute));
        }
    }

    /** Serverbound: encoded and decoded now; the handler runs at once, as on the network thread, and its enqueued work at the server's next tick. */
    public static void sendToServer(CustomPacketPayload payload) {
        GameHost host = current;
        if (host == null || host.minecraft.player == null) {
            throw new IllegalStateException("Cannot send serverbound payloads while not in a level");
        }
        Consumer<IPayloadContext> receive = NetworkRegistry.send(false, payload, host.minecraft.player.registryAccess());
        receive.accept(new Context(host.player, host.server::execute));
    }

    private record Context(Player player, Consumer<Runnable> executor) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            executor.accept(() -> {
                try {
                    task.run();
                    future.complete(null);
                } catch (RuntimeException exception) {
                    future.completeExceptionally(exception);
                    throw exception;
                }
            });
            return future;
        }
    }
}
