// Stand-in for Minecraft 1.21.1's MinecraftServer: the integrated server's levels, player list, task queue and tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import host.Classpath;

public class MinecraftServer {
    private static final DimensionType OVERWORLD_TYPE = new DimensionType(OptionalLong.empty(), true, false, -64, 384, 384);
    private static final DimensionType NETHER_TYPE = new DimensionType(OptionalLong.of(18000L), false, true, 0, 256, 128);
    private static final DimensionType END_TYPE = new DimensionType(OptionalLong.of(6000L), false, false, 0, 256, 256);
    @Nullable
    private static MinecraftServer current;

    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    /**
     * Creates the overworld, the nether, the end and one level per data/<ns>/dimension/<name>.json on the classpath,
     * except the namespaces named in the host setting host.disabledDataPacks (comma separated), as in a world whose
     * mod data pack is disabled.
     */
    public void startServer() {
        // Posts no NeoForge server starting or started events, unlike a real server start.
        current = this;
        running = true;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, OVERWORLD_TYPE, overworldLayers(-64),
                biome("minecraft:plains")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, NETHER_TYPE, netherLayers(), biome("minecraft:nether_wastes")));
        levels.put(Level.END, new ServerLevel(this, Level.END, END_TYPE, endLayers(), biome("minecraft:the_end")));
        List<String> disabled = List.of(System.getProperty("host.disabledDataPacks", "").split(","));
        for (String path : Classpath.resources("data", "data/[^/]+/dimension/[^/]+\\.json")) {
            String[] parts = path.split("/");
            if (disabled.contains(parts[1])) continue;
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5)));
            // The three built-in levels are created first, so a dimension JSON for one of their
            // keys is skipped, unlike Minecraft, where a data pack may redefine those dimensions.
            if (!levels.containsKey(key)) {
                levels.put(key, createLevel(key, readJson(path)));
            }
        }
    }

    /** One server tick: queued tasks, then ServerTickEvent.Pre, every level with its LevelTickEvents, ServerTickEvent.Post. */
    public void tickServer() {
        List<Runnable> queued = new ArrayList<>(tasks);
        tasks.clear();
        queued.forEach(Runnable::run);
        tickCount++;
        // Always claims time is left, unlike Minecraft, whose supplier turns false once the tick's
        // time budget is used up.
        BooleanSupplier haveTime = () -> true;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    public void stopServer() {
        // Saves nothing and closes no levels, unlike Minecraft's stopServer, which saves players
        // and chunks before shutting down.
        running = false;
        for (var player : List.copyOf(playerList.getPlayers())) {
            playerList.remove(player);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (current == this) {
            current = null;
        }
    }

    public void execute(Runnable task) {
        // Always queues, so a task runs at the start of the next tickServer, and tasks queued
        // while a batch runs wait one more tick; Minecraft instead runs a task at once when called
        // on the server thread.
        tasks.add(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Commands getCommands() {
        return commands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public RegistryAccess.Frozen registryAccess() {
        return (RegistryAccess.Frozen) overworld().registryAccess();
    }

    // Levels from dimension JSON

    private ServerLevel createLevel(ResourceKey<Level> key, JsonObject json) {
        String typeId = json.has("type") ? json.get("type").getAsString() : "minecraft:overworld";
        DimensionType type = switch (typeId) {
            case "minecraft:overworld" -> OVERWORLD_TYPE;
            case "minecraft:the_nether" -> NETHER_TYPE;
            case "minecraft:the_end" -> END_TYPE;
            default -> readDimensionType(ResourceLocation.parse(typeId));
        };
        JsonObject generator = json.has("generator") ? json.getAsJsonObject("generator") : new JsonObject();
        String generatorType = generator.has("type") ? generator.get("type").getAsString() : "minecraft:flat";
        List<BlockState> layers = new ArrayList<>();
        String biome = "minecraft:plains";
        if (generatorType.equals("minecraft:flat")) {
            JsonObject settings = generator.has("settings") ? generator.getAsJsonObject("settings") : new JsonObject();
            if (settings.has("layers")) {
                for (JsonElement element : settings.getAsJsonArray("layers")) {
                    JsonObject layer = element.getAsJsonObject();
                    BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(layer.get("block").getAsString()))
                            .defaultBlockState();
                    for (int i = 0; i < layer.get("height").getAsInt(); i++) {
                        layers.add(state);
                    }
                }
            }
            if (settings.has("biome")) {
                biome = settings.get("biome").getAsString();
            }
        } else {
            // Noise generators only pick a fixed column of blocks here, keyed on the settings
            // name; Minecraft generates real terrain from those settings.
            String settings = generator.has("settings") && generator.get("settings").isJsonPrimitive()
                    ? generator.get("settings").getAsString() : "minecraft:overworld";
            switch (settings) {
                case "minecraft:nether" -> {
                    layers = netherLayers();
                    biome = "minecraft:nether_wastes";
                }
                case "minecraft:end" -> {
                    layers = endLayers();
                    biome = "minecraft:the_end";
                }
                default -> layers = overworldLayers(type.minY());
            }
            // Only a biome source with a single biome field, as the fixed source has, changes the
            // biome; other sources such as multi-noise keep the default chosen above.
            JsonObject source = generator.has("biome_source") ? generator.getAsJsonObject("biome_source") : null;
            if (source != null && source.has("biome")) {
                biome = source.get("biome").getAsString();
            }
        }
        return new ServerLevel(this, key, type, layers, biome(biome));
    }

    private static DimensionType readDimensionType(ResourceLocation id) {
        JsonObject json = readJson("data/" + id.getNamespace() + "/dimension_type/" + id.getPath() + ".json");
        OptionalLong fixedTime = json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty();
        return new DimensionType(fixedTime, json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean(),
                json.get("min_y").getAsInt(), json.get("height").getAsInt(), json.get("logical_height").getAsInt());
    }

    /** Bedrock at the bottom, stone up to y=62 and grass at y=63. */
    private static List<BlockState> overworldLayers(int minY) {
        List<BlockState> layers = new ArrayList<>();
        layers.add(Blocks.BEDROCK.defaultBlockState());
        for (int y = minY + 1; y < 63; y++) {
            layers.add(Blocks.STONE.defaultBlockState());
        }
        layers.add(Blocks.GRASS_BLOCK.defaultBlockState());
        return layers;
    }

    /** Bedrock floor at 0, netherrack up to y=31, air, and the bedrock roof at y=127. */
    private static List<BlockState> netherLayers() {
        List<BlockState> layers = new ArrayList<>();
        layers.add(Blocks.BEDROCK.defaultBlockState());
        for (int y = 1; y < 127; y++) {
            layers.add(y <= 31 ? Blocks.NETHERRACK.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        layers.add(Blocks.BEDROCK.defaultBlockState());
        return layers;
    }

    /** End stone up to y=59. */
    private static List<BlockState> endLayers() {
        return new ArrayList<>(Collections.nCopies(60, Blocks.END_STONE.defaultBlockState()));
    }

    private static ResourceKey<Biome> biome(String id) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.parse(id));
    }

    private static JsonObject readJson(String path) {
        try (InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing " + path + " on the classpath");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
