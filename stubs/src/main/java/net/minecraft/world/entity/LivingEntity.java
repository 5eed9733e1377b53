// Stand-in for Minecraft 1.21.1's LivingEntity: health via attributes, damage and death with NeoForge's events, effects, equipment.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    // Keyed by the effect itself, so every holder of one effect finds the same instance.
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public int hurtTime;
    public int hurtDuration = 10;
    public int deathTime;
    public int invulnerableTime;
    protected float lastHurt;
    protected boolean dead;
    public float yBodyRot;
    public float yHeadRot;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (lastHurtByPlayerTime > 0) {
            lastHurtByPlayerTime--;
        }
        if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        tickEffects();
        updatingUsingItem();
    }

    /**
     * Vanilla removes the entity only on the server and broadcasts the death-particle event first;
     * here it is removed client-side too, with no event.
     */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION).add(Attributes.SCALE);
    }

    // Attributes and health

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * NeoForge posts LivingHealEvent first and heals by its amount, skipping zero or less; this
     * stub posts no event.
     */
    public void heal(float amount) {
        float current = getHealth();
        if (current > 0.0F) {
            setHealth(current + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        absorptionAmount = Math.clamp(amount, 0.0F, getMaxAbsorption());
    }

    public float getMaxAbsorption() {
        return (float) getAttributeValue(Attributes.MAX_ABSORPTION);
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    @Override
    public float getBbWidth() {
        return super.getBbWidth() * getScale();
    }

    @Override
    public float getBbHeight() {
        return super.getBbHeight() * getScale();
    }

    // Damage and death

    public boolean isInvulnerableTo(DamageSource source) {
        // Vanilla tests a bypass tag, spares creative players and also covers fire- and
        // fall-immune entities; this stub checks only these two types.
        return isRemoved() || isInvulnerable() && !source.is(DamageTypes.FELL_OUT_OF_WORLD)
                && !source.is(DamageTypes.GENERIC_KILL);
    }

    private static boolean isFire(DamageSource source) {
        return source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.LAVA)
                || source.is(DamageTypes.HOT_FLOOR);
    }

    private static boolean bypassesArmor(DamageSource source) {
        // Vanilla reads the bypasses-armor tag, so arrow or explosion damage is cut by armor; here
        // any type not listed skips armor.
        return !(source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.LAVA) || source.is(DamageTypes.HOT_FLOOR));
    }

    private static boolean bypassesResistance(DamageSource source) {
        return source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        if (isFire(source) && hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) {
            return false;
        }
        amount = event.getAmount();
        if (amount <= 0.0F) {
            return false;
        }
        if (invulnerableTime > 10 && !bypassesResistance(source)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = hurtDuration;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
        }
        if (source.getEntity() instanceof Player attacker) {
            lastHurtByPlayer = attacker;
            lastHurtByPlayerTime = 100;
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        // Vanilla also wears down armor and applies protection enchantments, and NeoForge posts
        // LivingDamageEvent Pre and Post; none of this happens here.
        if (!bypassesArmor(source)) {
            float armor = getArmorValue();
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float divisor = 2.0F + toughness / 4.0F;
            float effective = Math.clamp(armor - amount / divisor, armor * 0.2F, 20.0F);
            amount *= 1.0F - effective / 25.0F;
        }
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !bypassesResistance(source)) {
            int level = (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0F, 0.0F);
        }
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        if (amount > 0.0F) {
            setHealth(getHealth() - amount);
        }
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
        if (!level().isClientSide()) {
            dropAllDeathLoot(source);
        }
    }

    /** Loot (when a player killed it) and experience; the loot lands unless LivingDropsEvent is cancelled, as NeoForge's capture does. */
    protected void dropAllDeathLoot(DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        List<ItemEntity> drops = new java.util.ArrayList<>();
        // Vanilla drops loot on any kill while mob loot is on; here nothing drops without a recent
        // player hit, and equipment never drops.
        if (recentlyHit) {
            getType().rollLoot(random).forEach(stack -> drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack)));
        }
        dropExperience(source.getEntity());
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
    }

    protected void dropExperience(@Nullable Entity attacker) {
        if (lastHurtByPlayerTime > 0 && level() instanceof ServerLevel serverLevel) {
            LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(
                    new LivingExperienceDropEvent(this, lastHurtByPlayer, getBaseExperienceReward()));
            if (!event.isCanceled()) {
                ExperienceOrb.award(serverLevel, position(), event.getDroppedExperience());
            }
        }
    }

    protected int getBaseExperienceReward() {
        return 0;
    }

    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    // Effects

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public final boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // NeoForge posts MobEffectEvent.Applicable and Added around this; the stub posts neither.
        if (!canBeAffected(effect)) {
            return false;
        }
        MobEffectInstance existing = activeEffects.get(effect.getEffect().value());
        if (existing == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            onEffectAdded(effect);
            return true;
        }
        if (existing.update(effect)) {
            onEffectUpdated(existing);
            return true;
        }
        return false;
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        // Vanilla refuses some effects for some entity types; this stub accepts all.
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed == null) {
            return false;
        }
        onEffectRemoved(removed);
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect) {
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
    }

    protected void onEffectUpdated(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(attributes);
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(attributes);
        if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
        if (getAbsorptionAmount() > getMaxAbsorption()) {
            setAbsorptionAmount(getMaxAbsorption());
        }
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> iterator = activeEffects.values().iterator();
        List<MobEffectInstance> expired = new java.util.ArrayList<>();
        while (iterator.hasNext()) {
            MobEffectInstance effect = iterator.next();
            // Vanilla passes a callback that reapplies an effect when a hidden one takes over, and
            // NeoForge posts MobEffectEvent.Expired; this empty callback does nothing.
            if (!effect.tick(this, () -> {
            })) {
                iterator.remove();
                expired.add(effect);
            }
        }
        expired.forEach(this::onEffectRemoved);
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // Using items

    public void startUsingItem(InteractionHand hand) {
        // NeoForge posts LivingEntityUseItemEvent Start, Tick, Stop and Finish around item use;
        // this stub posts none of them.
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getItem().getUseDuration(stack, this);
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    protected void updatingUsingItem() {
        // Vanilla stops the use when the hand no longer holds the same stack and completes it only
        // on the server; neither check is made here.
        if (isUsingItem() && --useItemRemaining <= 0) {
            completeUsingItem();
        }
    }

    protected void completeUsingItem() {
        ItemStack stack = useItem;
        stopUsingItem();
        // Vanilla puts the stack returned by finishUsingItem back into the using hand; this stub
        // discards it.
        stack.getItem().finishUsingItem(stack, level(), this);
    }

    public void releaseUsingItem() {
        if (isUsingItem()) {
            ItemStack stack = useItem;
            int remaining = useItemRemaining;
            stopUsingItem();
            stack.getItem().releaseUsing(stack, level(), this, remaining);
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    // Looking and rotation

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    /** Eye to eye with no block with a collision shape between, within 128 blocks (vanilla clips against block shapes). */
    public boolean hasLineOfSight(Entity entity) {
        if (entity.level() != level() || entity.distanceToSqr(this) > 128.0 * 128.0) {
            return false;
        }
        net.minecraft.world.phys.Vec3 from = getEyePosition();
        net.minecraft.world.phys.Vec3 step = entity.getEyePosition().subtract(from);
        int steps = (int) Math.ceil(step.length() * 4.0);
        for (int i = 1; i < steps; i++) {
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(from.add(step.scale(i / (double) steps)));
            // Any collision shape in a sampled block blocks, even where the ray passes beside it,
            // and the quarter-block steps can slip past corners.
            if (!level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
