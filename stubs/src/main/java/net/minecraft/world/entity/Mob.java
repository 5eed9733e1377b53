// Stand-in for Minecraft 1.21.1's Mob: target, persistence, AI switch, navigation, equipment drop chances and a plain chase-and-hit AI.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    protected final PathNavigation navigation;
    protected final LookControl lookControl;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;
    private boolean leftHanded;
    private int attackCooldown;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
        this.lookControl = new LookControl(this);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            @Nullable SpawnGroupData spawnGroupData) {
        // Vanilla also adds a random spawn bonus to follow range here.
        setLeftHanded(getRandom().nextFloat() < 0.05F);
        return spawnGroupData;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isAlive() && !noAi) {
            serverAiStep();
        }
    }

    /** Vanilla: true in daylight under open sky; the mobs that burn then check it each tick. */
    protected boolean isSunBurnTick() {
        // Vanilla also needs bright light, a random roll and no water, rain or powder snow; here
        // any sky-lit position by day counts.
        if (level().isDay() && !level().isClientSide()) {
            return level().canSeeSky(BlockPos.containing(getX(), getEyeY(), getZ()));
        }
        return false;
    }

    /** Host AI: walk the navigation goal and, for hostile mobs, hit the target in reach once a second. */
    protected void serverAiStep() {
        if (getType().burnsInDaylight() && isSunBurnTick() && getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            igniteForSeconds(8.0F);
        }
        if (target != null && (!target.isAlive() || target.level() != level())) {
            target = null;
        }
        if (target != null && this instanceof Enemy) {
            navigation.moveTo(target, 1.0);
        }
        navigation.tick();
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (target != null && this instanceof Enemy && attackCooldown == 0) {
            double reach = getBbWidth() * 2.0F + target.getBbWidth();
            if (distanceToSqr(target) <= reach * reach) {
                attackCooldown = 20;
                swing(InteractionHand.MAIN_HAND);
                doHurtTarget(target);
            }
        }
    }

    @Override
    protected int getBaseExperienceReward() {
        return xpReward;
    }

    public boolean doHurtTarget(Entity entity) {
        // Vanilla also adds enchantment damage, knockback and weapon effects; this stub deals only
        // the attack damage attribute.
        return entity.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        // Vanilla rolls these chances to drop equipment on death; this stub stores them but never
        // drops equipment.
        dropChances.put(slot, chance);
    }
}
