// Stand-in for NeoForge 21.1's IPayloadContext: the receiving side's player and main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving player: the ServerPlayer that sent it on the server, the LocalPlayer on the client. */
    Player player();

    /** Runs the task on this side's main thread at its next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
