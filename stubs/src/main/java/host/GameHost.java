// Stand-in for the game launcher (no Minecraft counterpart): boots NeoForge's loader, an integrated server and the client in one JVM; the host API of the example and the tests.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.crypticdev.stextras.storage.STExtarsStorage;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

public final class GameHost {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static GameHost current;
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private final List<Message> messages = new ArrayList<>();
    private final List<Consumer<Message>> listeners = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final Map<UUID, BossEvent> bossBars = new LinkedHashMap<>();
    private final List<CustomPacketPayload> payloads = new ArrayList<>();
    private final List<Consumer<String>> cueListeners = new ArrayList<>();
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
     * The system property host.mods (e.g. "stextras,ftbquests") makes those host mods present (ModLoader.applyHostModsSetting).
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
            ModLoader.applyHostModsSetting();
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
            // The integrated server stands still while a pausing screen is open, as single-player does.
            if (!minecraft.isPaused()) {
                server.tickServer();
            }
            syncClientPlayer();
            minecraft.runAllTasks();
            minecraft.tick();
            minecraft.gameRenderer.render(DeltaTracker.ONE, true);
        }
    }

    /** The client leaves the world (posting ClientPlayerNetworkEvent.LoggingOut); the server removes the player. */
    public void leave() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
        server.getPlayerList().remove(player);
        player = null;
    }

    /** Renders one frame: the level, the HUD and the open screen (see lastFrameText). */
    public void frame() {
        minecraft.gameRenderer.render(DeltaTracker.ONE, true);
    }

    /**
     * Presses and releases a key, as the player does: a key mapping by its name ("key.tensura_all_the_adventure.open_guild"
     * or "open_guild", bound key used) or a keyboard key by its name ("g", "escape", "down", "page.down", "backspace").
     * Key mappings act on the next client tick.
     */
    public void pressKey(String name) {
        InputConstants.Key key = null;
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping.getName().equals(name) || mapping.getName().endsWith("." + name)) {
                key = mapping.getKey();
            }
        }
        if (key == null) {
            key = InputConstants.getKey("key.keyboard." + name.toLowerCase(Locale.ROOT));
        }
        long window = minecraft.getWindow().getWindow();
        minecraft.keyboardHandler.keyPress(window, key.getValue(), 0, GLFW.GLFW_PRESS, 0);
        minecraft.keyboardHandler.keyPress(window, key.getValue(), 0, GLFW.GLFW_RELEASE, 0);
        frame();
    }

    /** Types the text into the open screen (its focused box), character by character. */
    public void type(String text) {
        text.codePoints().forEach(codePoint -> minecraft.keyboardHandler.charTyped(minecraft.getWindow().getWindow(), codePoint, 0));
        frame();
    }

    /** The open screen's widgets, in the order the screen lists them (numbered from 1 in describeScreen). */
    public List<AbstractWidget> widgets() {
        Screen screen = minecraft.screen;
        return screen == null ? List.of() : screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /** A point on screen in GUI pixels: "n" is the centre of widget n as last drawn, "@x,y" the point itself. */
    public double[] point(String target) {
        target = target.strip();
        if (target.startsWith("@")) {
            String[] xy = target.substring(1).split(",");
            return new double[] {Double.parseDouble(xy[0].strip()), Double.parseDouble(xy[1].strip())};
        }
        int index = Integer.parseInt(target) - 1;
        if (widgets().get(index).drawnBounds() == null) {
            frame();
        }
        AbstractWidget widget = widgets().get(index);
        float[] bounds = widget.drawnBounds();
        return bounds == null ? new double[] {widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0}
                : new double[] {(bounds[0] + bounds[2]) / 2.0, (bounds[1] + bounds[3]) / 2.0};
    }

    private void moveMouse(double[] at) {
        minecraft.mouseHandler.onMove(minecraft.getWindow().getWindow(), at[0] * minecraft.getWindow().getGuiScale(),
                at[1] * minecraft.getWindow().getGuiScale());
    }

    /** Left-clicks (press and release) at the target (see point). */
    public void click(String target) {
        drag(target, target);
    }

    /** Presses the left button at one point, moves to the other and releases there. */
    public void drag(String from, String to) {
        long window = minecraft.getWindow().getWindow();
        double[] start = point(from);
        double[] end = point(to);
        moveMouse(start);
        minecraft.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        moveMouse(end);
        minecraft.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        frame();
    }

    /** Moves the mouse onto the target (see point), which shows its tooltip in the next frame. */
    public void hover(String target) {
        moveMouse(point(target));
        frame();
    }

    /** Turns the mouse wheel at the target (see point) by amount notches (positive scrolls up). */
    public void scroll(String target, double amount) {
        moveMouse(point(target));
        minecraft.mouseHandler.onScroll(minecraft.getWindow().getWindow(), 0.0, amount);
        frame();
    }

    /** The text drawn in the last frame, one "@x,y text" line each, in drawing order. */
    public List<String> lastFrameText() {
        return minecraft.gameRenderer.lastFrame().drawnText().stream().map(text -> "@" + text.x() + "," + text.y() + " " + text.text()).toList();
    }

    /** The open screen: its title and class, its numbered widgets (text, active or not, focus, tooltip of icon-only ones), then the text drawn in the last frame. */
    public String describeScreen() {
        StringBuilder out = new StringBuilder();
        Screen screen = minecraft.screen;
        out.append(screen == null ? "No screen open" : "Screen: " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")").append('\n');
        List<AbstractWidget> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            String text = widget.getMessage() == null ? "" : widget.getMessage().getString();
            if (widget instanceof EditBox box) {
                text = text + ": \"" + box.getValue() + "\"";
            } else if (text.isBlank() && widget.getTooltip() != null) {
                text = "(" + widget.getTooltip().toCharSequence(minecraft).stream().map(Font::plain).collect(Collectors.joining(" ")) + ")";
            }
            out.append(String.format(Locale.ROOT, "%3d. [%s] %s%s%s%n", i + 1, text, !widget.visible ? "hidden" : widget.active ? "active" : "inactive",
                    widget.isFocused() ? ", focused" : "", widget.getClass().getSimpleName().isEmpty() ? "" : " (" + widget.getClass().getSimpleName() + ")"));
        }
        out.append("Drawn:").append('\n');
        lastFrameText().forEach(line -> out.append("  ").append(line).append('\n'));
        return out.toString();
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

    // What the player does in the world (the example's actions; tests call them too)

    /** Spawns an entity of the type two blocks in front of the player, as a spawn egg would. */
    public Entity spawn(String typeId) {
        BlockPos front = player.blockPosition().relative(Direction.fromYRot(player.getYRot()), 2);
        return spawn(typeId, front.getX() + 0.5, player.getY(), front.getZ() + 0.5);
    }

    /** Spawns an entity of the type at the position in the player's level, as /summon does. */
    public Entity spawn(String typeId, double x, double y, double z) {
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(typeId))
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + typeId)).create(player.level());
        entity.moveTo(x, y, z, 0.0F, 0.0F);
        player.level().addFreshEntity(entity);
        return entity;
    }

    /** The player dies as by /kill (LivingDeathEvent and the rest of the death path). */
    public void killPlayer() {
        player.kill();
    }

    /** The death screen's Respawn: the server builds the respawned player (Clone, PlayerRespawnEvent) and the client follows it. */
    public ServerPlayer respawn() {
        player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        minecraft.level = new ClientLevel(player.serverLevel());
        minecraft.player = new LocalPlayer(minecraft.level, player);
        syncClientPlayer();
        return player;
    }

    /** The client disconnects (the server posts PlayerLoggedOutEvent, saves and removes the player), then joins again. */
    public ServerPlayer relog() {
        String name = player.getGameProfile().getName();
        leave();
        return joinPlayer(name);
    }

    /**
     * The player hits an entity (by UUID, "nearest" for the closest living mob, or one of the type spawned in front first)
     * with a player-attack damage source; damage null is a killing blow. Returns the entity.
     */
    public Entity attack(String target, @Nullable Float damage) {
        Entity entity;
        if (target.equals("nearest")) {
            entity = player.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class, player.getBoundingBox().inflate(128),
                    Entity::isAlive).stream().min(java.util.Comparator.comparingDouble(player::distanceToSqr))
                    .orElseThrow(() -> new IllegalArgumentException("No living mob near the player"));
        } else try {
            entity = player.serverLevel().getEntity(UUID.fromString(target));
            if (entity == null) throw new IllegalArgumentException("No entity " + target + " in " + player.level().dimension().location());
        } catch (IllegalArgumentException notUuid) {
            if (target.indexOf('-') > 0 && !target.contains(":")) throw notUuid;
            entity = spawn(target);
        }
        entity.hurt(player.damageSources().playerAttack(player), damage != null ? damage : Float.MAX_VALUE);
        return entity;
    }

    /** Gives the items as /give does: in stacks of the item's size, dropping at the player what the inventory cannot hold. */
    public void give(String itemId, int count) {
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + itemId));
        for (int left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
            left -= stack.getCount();
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /**
     * The player holds right click with the main-hand item for ticks game ticks and lets go, as the game plays it:
     * Item.use (refused in spectator mode and while the item cools down), the use ticks on, then releaseUsingItem
     * (Item.releaseUsing, unless the use finished first).
     */
    public void useItem(int ticks) {
        ItemStack stack = player.getMainHandItem();
        if (player.isSpectator() || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return;
        player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
        tick(ticks);
        player.releaseUsingItem();
    }

    /** The player picks hotbar slot 1-9 (the number keys), so the main hand holds what is there. */
    public void selectHotbarSlot(int slot) {
        if (slot < 1 || slot > 9) throw new IllegalArgumentException("Hotbar slots are 1-9");
        player.getInventory().selected = slot - 1;
    }

    /**
     * The entities within 32 blocks of the player, one line each: type, UUID, custom name, position, health, what it holds
     * and wears, burning, and glowing as last drawn.
     */
    public List<String> nearbyEntities() {
        List<Entity> glowing = minecraft.gameRenderer.glowingEntities();
        return player.serverLevel().getEntities(player, player.getBoundingBox().inflate(32.0), entity -> true).stream()
                .map(entity -> entity.getType().toShortString() + " " + entity.getUUID()
                        + (entity.getCustomName() != null ? " \"" + entity.getCustomName().getString() + "\"" : "") + " at " + entity.blockPosition()
                        + (entity instanceof LivingEntity living ? " health " + living.getHealth() + "/" + living.getMaxHealth() + equipment(living) : "")
                        + (entity.isOnFire() ? " burning" : "")
                        + (glowing.contains(entity) ? " glowing" : "")).toList();
    }

    private static String equipment(LivingEntity living) {
        StringBuilder out = new StringBuilder();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = living.getItemBySlot(slot);
            if (!stack.isEmpty()) out.append(out.isEmpty() ? " with " : ", ").append(slot.getName()).append(' ').append(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        return out.toString();
    }

    /** The block in front of the player at foot level, or the ground in front when that is air. */
    public BlockPos blockInFront() {
        BlockPos front = player.blockPosition().relative(Direction.fromYRot(player.getYRot()));
        return player.level().getBlockState(front).isAir() ? front.below() : front;
    }

    /** The player breaks the block at pos (posting BlockEvent.BreakEvent); blockId, when given, is what the world has there first. */
    public boolean breakBlock(BlockPos pos, @Nullable String blockId) {
        if (blockId != null) {
            player.level().setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(blockId))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown block " + blockId)).defaultBlockState());
        }
        return player.gameMode.destroyBlock(pos);
    }

    /** The player places the block held in the main hand on top of the block at pos (the use-item-on packet); true when placed. */
    public boolean place(BlockPos pos) {
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)).consumesAction();
    }

    /** A creeper spawned in front of the player blows up there (its explosion, radius 3); returns how many blocks it destroyed. */
    public int creeperBlast() {
        Entity creeper = spawn("minecraft:creeper");
        BlockPos at = creeper.blockPosition();
        int before = countSolid(at, 4);
        creeper.level().explode(creeper, creeper.getX(), creeper.getY(), creeper.getZ(), 3.0F, Level.ExplosionInteraction.MOB);
        creeper.discard();
        return before - countSolid(at, 4);
    }

    private int countSolid(BlockPos center, int reach) {
        int count = 0;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    count += player.level().getBlockState(center.offset(dx, dy, dz)).isAir() ? 0 : 1;
                }
            }
        }
        return count;
    }

    /** Teleports the player to the dimension (at its spawn point), as a portal or /execute in ... tp would. */
    public void moveTo(String dimensionId) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimensionId)));
        if (level == null) throw new IllegalArgumentException("No dimension " + dimensionId);
        BlockPos spawn = level.getSharedSpawnPos();
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
    }

    /** Teleports the player within its level as /tp does: EntityTeleportEvent.TeleportCommand first, which may refuse it. */
    public void moveTo(double x, double y, double z) {
        if (!NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(player, x, y, z)).isCanceled()) {
            player.teleportTo(x, y, z);
        }
    }

    /** Walks the player 128 blocks east into a column of the biome (the host's world has it there). */
    public void moveToBiome(String biomeId) {
        BlockPos target = player.blockPosition().relative(Direction.EAST, 128);
        player.level().setBiome(target.getX(), target.getZ(), ResourceKey.create(Registries.BIOME, ResourceLocation.parse(biomeId)));
        moveTo(target.getX() + 0.5, player.getY(), target.getZ() + 0.5);
    }

    public void setGameMode(String mode) {
        GameType type = GameType.byName(mode, null);
        if (type == null) throw new IllegalArgumentException("Unknown game mode " + mode);
        player.setGameMode(type);
    }

    /** The player types a chat command ("/" optional); the replies arrive as chat lines. */
    public void command(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Tensura: the player's race becomes the named one of TensuraRaces (human, enlightened_human, saint, slime, demon_slime), as choosing or evolving does. */
    public void setRace(String name) {
        try {
            RaceAPI.getRaceFrom(player).setRace((ManasRace) TensuraRaces.class.getField(name.toUpperCase(Locale.ROOT)).get(null));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Unknown race " + name);
        }
    }

    /** Tensura: the player awakens as a true hero ("hero") or a true demon lord ("demon_lord"). */
    public void awaken(String kind) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        switch (kind) {
            case "hero" -> existence.setTrueHero(true);
            case "demon_lord" -> existence.setTrueDemonLord(true);
            default -> throw new IllegalArgumentException("Awaken as hero or demon_lord");
        }
        existence.markDirty();
    }

    /** Tensura: the player learns the ability (a skill or magic by id) with the given mastery; 100 or more is mastered. */
    public void learnSkill(String skillId, int mastery) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillId));
        if (skill == null) throw new IllegalArgumentException("Unknown ability " + skillId);
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.setMastery(Math.min(mastery, skill.getMaxMastery()));
        SkillAPI.getSkillsFrom(player).learnSkill(instance);
    }

    /** The player's health, Tensura EP, magicules, aura and spiritual health (now/maximum), experience level and reset counter. */
    public String describeStats() {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        return String.format(Locale.ROOT, "health %.1f/%.1f, EP %.1f, magicules %.1f/%.1f, aura %.1f/%.1f, spiritual health %.1f/%.1f, level %d, resets %d",
                player.getHealth(), player.getMaxHealth(), existence.getEP(), existence.getMagicule(), player.getAttributeValue(TensuraAttributes.MAX_MAGICULE),
                existence.getAura(), player.getAttributeValue(TensuraAttributes.MAX_AURA), existence.getSpiritualHealth(),
                player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), player.experienceLevel, TensuraStorages.getPlayerDataFrom(player).getResetCounter());
    }

    /** Tensura: sets the player's reset counter, which each completed character reset raises by one. */
    public void setResetCounter(int count) {
        TensuraStorages.getPlayerDataFrom(player).setResetCounter(count);
    }

    /** Sets the player's experience levels, as /experience set N levels does. */
    public void setExperienceLevels(int levels) {
        player.experienceLevel = levels;
    }

    /** S.T.Extras: the reincarnation essence and boss kills STE has counted for the player. */
    public void steProgress(int essence, int bossKills) {
        STExtarsStorage.Player.setReincarnationEssence(player, essence);
        STExtarsStorage.Player.setBossKills(player, bossKills);
    }

    /** Makes the player an operator (permission level 4) or takes that away, as /op and /deop do. */
    public void setOperator(boolean operator) {
        if (operator) {
            server.getPlayerList().op(player.getGameProfile());
        } else {
            server.getPlayerList().deop(player.getGameProfile());
        }
    }

    /** Titles and subtitles shown to the client ("title: ..." / "subtitle: ..."), oldest first. */
    public List<String> titles() {
        return List.copyOf(titles);
    }

    /** Ids of the sounds played to the client's player, oldest first. */
    public List<String> sounds() {
        return List.copyOf(sounds);
    }

    /** The boss bars the client shows now, as "name (NN%)". */
    public List<String> bossBars() {
        return bossBars.values().stream()
                .map(bar -> bar.getName().getString() + " (" + Math.round(bar.getProgress() * 100.0F) + "%)").toList();
    }

    /** Every custom payload the client received, oldest first. */
    public List<CustomPacketPayload> payloadsReceived() {
        return List.copyOf(payloads);
    }

    /** Calls the listener with each title, sound and boss bar change the client gets ("[title] ...", "[sound] ..."). */
    public void onCue(Consumer<String> listener) {
        cueListeners.add(listener);
    }

    private void cue(List<String> log, String kind, String text) {
        if (log != null) {
            log.add(kind.equals("sound") ? text : kind + ": " + text);
        }
        cueListeners.forEach(listener -> listener.accept("[" + kind + "] " + text));
    }

    private void receiveFromServer(ServerPlayer target, Packet<?> packet) {
        // By UUID: what the server sends a respawning player (whose new object is made first) reaches this client too.
        if (player == null || !target.getUUID().equals(player.getUUID())) {
            return;
        }
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            cue(titles, "title", title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            cue(titles, "subtitle", subtitle.text().getString());
        } else if (packet instanceof ClientboundSoundPacket sound) {
            cue(sounds, "sound", sound.getSound().unwrapKey().map(key -> key.location().toString()).orElse("?"));
        } else if (packet instanceof ClientboundSoundEntityPacket sound) {
            cue(sounds, "sound", sound.getSound().unwrapKey().map(key -> key.location().toString()).orElse("?"));
        } else if (packet instanceof ClientboundBossEventPacket boss) {
            BossEvent shown = boss.added() == null ? bossBars.remove(boss.getId()) : boss.added();
            if (boss.added() != null) {
                bossBars.put(boss.getId(), shown);
            }
            if (shown != null) {
                cue(null, boss.added() == null ? "boss bar removed" : "boss bar", shown.getName().getString());
            }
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
        if (host != null && host.player != null && target.getUUID().equals(host.player.getUUID())) {
            host.payloads.add(payload);
            Minecraft client = host.minecraft;
            Minecraft.runAs(true, () -> receive.accept(new Context(client.player, client::execute)));
        }
    }

    /** Serverbound: encoded and decoded now; the handler runs at once, as on the network thread, and its enqueued work at the server's next tick. */
    public static void sendToServer(CustomPacketPayload payload) {
        GameHost host = current;
        if (host == null || host.minecraft.player == null) {
            throw new IllegalStateException("Cannot send serverbound payloads while not in a level");
        }
        Consumer<IPayloadContext> receive = NetworkRegistry.send(false, payload, host.minecraft.player.registryAccess());
        Minecraft.runAs(false, () -> receive.accept(new Context(host.player, host.server::execute)));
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
