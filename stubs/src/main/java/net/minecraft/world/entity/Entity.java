// Stand-in for Minecraft 1.21.1's Entity (with NeoForge's getPersistentData): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public int tickCount;
    public float fallDistance;
    private int remainingFireTicks;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean hasGlowingTag;
    private boolean customNameVisible;
    @Nullable
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    @Nullable
    private CompoundTag persistentData;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private Entity vehicle;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    protected final RandomSource random = RandomSource.create();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        // The integrated game shares its entities between server and client: while client code runs, an entity of the
        // level the client shows reports the client's level, as its client-side copy would.
        Minecraft client = Minecraft.getInstance();
        if (Minecraft.runningClientCode() && !(this instanceof ServerPlayer) && client.level != null && client.level.serverLevel() == level) {
            return client.level;
        }
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public void tick() {
        tickCount++;
        // Only the tick counter and burning run here: every 20th remaining fire tick on the server
        // deals 1 damage, so 60 ticks burn three times, with none of the fire immunity, water or
        // lava checks of Minecraft's base tick.
        if (remainingFireTicks > 0 && !level.isClientSide()) {
            if (remainingFireTicks % 20 == 0) {
                hurt(damageSources().onFire(), 1.0F);
            }
            remainingFireTicks--;
        }
    }

    // Position and movement

    public Vec3 position() {
        return position;
    }

    /**
     * Ignores the partial tick and gives the current position, where Minecraft interpolates from
     * the previous tick's position.
     */
    public final Vec3 getPosition(float partialTick) {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public float getEyeHeight() {
        // Always 0.85 of the height here; Minecraft takes the eye height from the entity's
        // dimensions, which is 1.62 for a standing player rather than 1.53.
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Within the level a move; into another level a dimension change (EntityTravelToDimensionEvent may refuse it). */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        if (level != this.level) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) {
                return false;
            }
            // The same object moves into the new level; Minecraft instead creates a new entity of
            // this type there, copies this one into it and leaves this one removed.
            setRemoved(RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            return true;
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }

    /** Moves by the amount; a horizontal move into a block is stopped (horizontalCollision), as vanilla's collision does. */
    public void move(MoverType type, Vec3 movement) {
        horizontalCollision = (movement.x != 0.0 || movement.z != 0.0)
                && !level.noCollision(this, getBoundingBox().move(movement.x, 0.0, movement.z).deflate(1.0E-7));
        if (horizontalCollision) {
            movement = new Vec3(0.0, movement.y, 0.0);
        }
        setPos(position.add(movement));
        double floor = Math.floor(position.y);
        // Unlike Minecraft there is no stepping up, vertical collision or fall distance update; on
        // ground only means moving down and less than 0.2 above a non-air block, e.g. y 64.1 over
        // a solid block at 63.
        onGround = movement.y < 0 && !level.getBlockState(BlockPos.containing(position.x, floor - 1, position.z)).isAir()
                && position.y - floor < 0.2;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public Vec3 getLookAngle() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + getBbHeight(), position.z + half);
    }

    /**
     * Does nothing, where Minecraft recomputes the entity's size and bounding box.
     */
    public void refreshDimensions() {
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // Riding

    public void stopRiding() {
        vehicle = null;
    }

    // Flags, names and tags

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks(Math.max(remainingFireTicks, (int) (seconds * 20.0F)));
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setGlowingTag(boolean glowing) {
        this.hasGlowingTag = glowing;
    }

    public boolean isCurrentlyGlowing() {
        return hasGlowingTag;
    }

    public boolean isSpectator() {
        return false;
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    @Nullable
    public PlayerTeam getTeam() {
        return level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    /** NeoForge extension: custom data kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // Damage and removal

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        levelCallback.onRemove(reason);
    }

    public void unsetRemoved() {
        removalReason = null;
    }

    public void setLevelCallback(EntityInLevelCallback levelCallback) {
        this.levelCallback = levelCallback;
    }

    /**
     * Plays nothing, where Minecraft plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }
    }
}
