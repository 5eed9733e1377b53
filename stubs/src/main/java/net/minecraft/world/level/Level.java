// Stand-in for Minecraft 1.21.1's Level: blocks (a sparse map over layered base terrain), entities, biomes, time and border, all in memory.
package net.minecraft.world.level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    private static RegistryAccess.Frozen registries;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final BlockState[] layers;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, ResourceKey<Biome>> biomeColumns = new HashMap<>();
    private ResourceKey<Biome> defaultBiome;
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;

    /**
     * Host constructor: layers are the base terrain from the bottom of the world up (a flat generator's layers); the
     * rest is air. Blocks set later are kept in a sparse map over it.
     */
    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, List<BlockState> layers,
            ResourceKey<Biome> defaultBiome, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.layers = layers.toArray(new BlockState[0]);
        this.defaultBiome = defaultBiome;
        this.isClientSide = isClientSide;
        this.dayTime = dimensionType.fixedTime().orElse(0L);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    /**
     * Always null in this stub; Minecraft's server-side levels return their server here.
     */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return registries();
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public abstract Scoreboard getScoreboard();

    /**
     * Fixed at NORMAL in this stub, where Minecraft reads the level's current difficulty setting.
     */
    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    /**
     * Inhabited time and moon brightness are zero here; Minecraft takes them from the chunk and
     * the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 0.0F);
    }

    // Time

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /**
     * Computed from the day time alone here; Minecraft uses a sky darkness cached each tick that
     * rain and thunder also raise.
     */
    public boolean isDay() {
        if (dimensionType.hasFixedTime()) {
            return false;
        }
        double fraction = getDayTime() / 24000.0D - 0.25D;
        fraction -= Math.floor(fraction);
        double eased = 0.5D - Math.cos(fraction * Math.PI) / 2.0D;
        double timeOfDay = (fraction * 2.0D + eased) / 3.0D;
        double light = 0.5D + 2.0D * Math.max(-0.25D, Math.min(0.25D, Math.cos(timeOfDay * Math.PI * 2.0D)));
        int skyDarken = (int) ((1.0D - light) * 11.0D);
        return skyDarken < 4;
    }

    // Heights and border

    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public int getHeight() {
        return dimensionType.height();
    }

    public int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    public int getLogicalHeight() {
        return dimensionType.logicalHeight();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    /**
     * Always true in this stub, since every position reads as present; Minecraft answers whether
     * the chunk is loaded.
     */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public BlockPos getSharedSpawnPos() {
        int top = Math.min(getMaxBuildHeight(), getMinBuildHeight() + getLogicalHeight()) - 2;
        for (int y = top; y > getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(0, y - 1, 0)).isAir() && getBlockState(new BlockPos(0, y, 0)).isAir()
                    && getBlockState(new BlockPos(0, y + 1, 0)).isAir()) {
                return new BlockPos(0, y, 0);
            }
        }
        return new BlockPos(0, Math.max(getMinBuildHeight(), 64), 0);
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = blocks.get(pos.asLong());
        if (state != null) {
            return state;
        }
        int layer = pos.getY() - getMinBuildHeight();
        return layer < layers.length ? layers[layer] : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * flags is ignored in this stub: no neighbour updates, block placement or removal callbacks,
     * block entities or client syncing happen as they do in Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        if (getBlockState(pos).equals(state)) {
            return false;
        }
        blocks.put(pos.asLong(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Any position holding a fluid keeps its full block state here, so nothing changes;
        // Minecraft replaces it with the fluid's own block, so a waterlogged block becomes water.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : getBlockState(pos), Block.UPDATE_ALL);
    }

    /**
     * dropBlock is ignored: nothing drops and no break effect plays, unlike Minecraft.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    /**
     * Scans the column above for occluding blocks instead of reading sky light as Minecraft does,
     * so a block that dims light without occluding leaves the sky visible here.
     */
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) {
            return false;
        }
        for (int y = Math.max(pos.getY() + 1, getMinBuildHeight()); y < getMaxBuildHeight(); y++) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && state.canOcclude()) {
                return false;
            }
        }
        return true;
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /**
     * Only blocks are tested, and any cell with a non-empty collision shape blocks even if the
     * shape misses the box; Minecraft tests shapes exactly and also checks entities like boats and
     * the world border.
     */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.ceil(box.maxX) - 1;
        int maxY = (int) Math.ceil(box.maxY) - 1;
        int maxZ = (int) Math.ceil(box.maxZ) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Biomes

    public Holder<Biome> getBiome(BlockPos pos) {
        // One biome covers a whole x, z column at every height here; Minecraft stores biomes in
        // three dimensions.
        ResourceKey<Biome> key = biomeColumns.getOrDefault(columnKey(pos.getX(), pos.getZ()), defaultBiome);
        return biomeHolder(key);
    }

    /** Host helper (not in Minecraft): sets the biome of the column at x, z (all heights). */
    public void setBiome(int x, int z, ResourceKey<Biome> biome) {
        biomeColumns.put(columnKey(x, z), biome);
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private Holder<Biome> biomeHolder(ResourceKey<Biome> key) {
        Registry<Biome> biomes = registryAccess().registryOrThrow(Registries.BIOME);
        Optional<Holder.Reference<Biome>> holder = biomes.getHolder(key);
        if (holder.isPresent()) {
            return holder.get();
        }
        return Registry.registerForHolder(biomes, key, new Biome());
    }

    private static synchronized RegistryAccess.Frozen registries() {
        if (registries == null) {
            MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
            Map<TagKey<Biome>, List<Holder<Biome>>> tags = new HashMap<>();
            for (String file : new String[]{"host/biomes.txt", "host/tensura_biomes.txt"}) {
                for (String[] line : readLines(file)) {
                    ResourceLocation location = ResourceLocation.parse(line[0]);
                    if (!biomes.containsKey(location)) {
                        Registry.register(biomes, location, new Biome());
                    }
                    for (String token : line) {
                        if (token.startsWith("#")) {
                            tags.computeIfAbsent(TagKey.create(Registries.BIOME, ResourceLocation.parse(token.substring(1))),
                                    tag -> new ArrayList<>()).add(biomes.getHolderOrThrow(ResourceKey.create(Registries.BIOME, location)));
                        }
                    }
                }
            }
            biomes.bindTags(tags);
            RegistryAccess builtIn = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
            RegistryAccess dynamic = new RegistryAccess.ImmutableRegistryAccess(List.of(biomes));
            registries = new RegistryAccess.Frozen() {
                @Override
                public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                    Optional<Registry<E>> registry = dynamic.registry(key);
                    return registry.isPresent() ? registry : builtIn.registry(key);
                }
            };
        }
        return registries;
    }

    /** The lines of a host data file split at blanks: the id first, then for biomes any #tags they are in. */
    private static List<String[]> readLines(String resource) {
        List<String[]> ids = new ArrayList<>();
        try (InputStream in = Level.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return ids;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.strip();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    ids.add(line.split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        addEntity(entity);
        return true;
    }

    /** Puts an entity into this level's storage; it leaves when it is removed. */
    protected void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        UUID uuid = entity.getUUID();
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                entities.remove(uuid, entity);
            }
        });
    }

    /** Entities in this level, in the order they were added. */
    protected List<Entity> loadedEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity.isRemoved() || entity.level() != this) {
                entities.remove(entity.getUUID(), entity);
            } else {
                result.add(entity);
            }
        }
        return result;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : loadedEntities()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : loadedEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : loadedEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && predicate.test(type.cast(entity))) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    /**
     * An explosion: NeoForge's ExplosionEvent.Start may cancel it; otherwise blocks within the radius (but bedrock)
     * are destroyed unless the interaction keeps them (a mob's blast only when it may grief). Entities are not hurt.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius,
            ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        if (net.neoforged.neoforge.event.EventHooks.onExplosionStart(this, explosion)) {
            return explosion;
        }
        boolean destroys = switch (interaction) {
            case NONE -> false;
            case MOB -> net.neoforged.neoforge.event.EventHooks.canEntityGrief(this, source);
            // TRIGGER destroys blocks here too; in Minecraft such an explosion only activates
            // blocks like buttons and breaks none.
            default -> true;
        };
        int reach = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        for (int dx = -reach; destroys && dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = getBlockState(pos);
                    // Blast resistance is ignored, so any block in the sphere but bedrock goes,
                    // with no drops or fire, and NeoForge's ExplosionEvent.Detonate is not posted.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !state.isAir() && !state.is(Blocks.BEDROCK)) {
                        setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    // Sounds and particles: no-ops here

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
