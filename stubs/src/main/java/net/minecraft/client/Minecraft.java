// Stand-in for Minecraft 1.21.1's Minecraft: the client singleton with its level, player, task queue and tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    public final GameRenderer gameRenderer;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
        gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** Queues the task for the client thread; it runs at the next runAllTasks. */
    public void execute(Runnable task) {
        pendingRunnables.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            task.run();
        }
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
