// Stand-in for Minecraft 1.21.1's Minecraft: the client singleton with its level, player, task queue and tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    private static boolean clientCode;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final GameRenderer gameRenderer;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
        gameRenderer = new GameRenderer(this);
        // As NeoForge does while the client starts: mods add their key mappings, then the renderers are made.
        ModLoader.postEvent(new RegisterKeyMappingsEvent(options));
        entityRenderDispatcher.onResourceManagerReload();
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** Single-player pauses while a pausing screen is open. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.isCurrentlyGlowing();
    }

    /** Opens the screen (null closes it): NeoForge's ScreenEvent.Opening may replace it; the old one is removed. */
    public void setScreen(@Nullable Screen guiScreen) {
        Screen old = screen;
        if (guiScreen != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, guiScreen));
            if (event.isCanceled()) {
                return;
            }
            guiScreen = event.getNewScreen();
        }
        if (old != null && guiScreen != old) {
            old.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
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
        runAsClient(() -> {
            Runnable task;
            while ((task = pendingRunnables.poll()) != null) {
                task.run();
            }
        });
    }

    public void tick() {
        runAsClient(() -> {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            if (screen != null) {
                screen.tick();
            }
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        });
    }

    /** Host: true while the client's own code runs (its tick, its tasks, a frame); see Entity.level(). */
    public static boolean runningClientCode() {
        return clientCode;
    }

    /** Host: runs the task as client code (asClient true) or as server code, e.g. a serverbound payload's handler. */
    public static void runAs(boolean asClient, Runnable task) {
        callAs(asClient, () -> {
            task.run();
            return null;
        });
    }

    public static <T> T callAs(boolean asClient, Supplier<T> task) {
        boolean outer = clientCode;
        clientCode = asClient;
        try {
            return task.get();
        } finally {
            clientCode = outer;
        }
    }

    private static void runAsClient(Runnable task) {
        runAs(true, task);
    }
}
