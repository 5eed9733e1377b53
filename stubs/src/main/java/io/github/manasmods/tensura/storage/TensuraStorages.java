// Stand-in for Tensura's TensuraStorages: per-entity Tensura data, plain and in memory.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TensuraStorages {
    // Players are keyed by UUID so their data outlives a respawned player object; other entities
    // keep theirs only while they exist.
    private static final Map<UUID, Existence> PLAYER_EXISTENCE = new HashMap<>();
    private static final Map<LivingEntity, Existence> ENTITY_EXISTENCE = new WeakHashMap<>();
    private static final Map<UUID, PlayerData> PLAYER_DATA = new HashMap<>();

    static {
        Tensura.init();
    }

    private TensuraStorages() {
    }

    public static synchronized IExistence getExistenceFrom(LivingEntity entity) {
        Existence existence = entity instanceof Player
                ? PLAYER_EXISTENCE.computeIfAbsent(entity.getUUID(), uuid -> new Existence(entity))
                : ENTITY_EXISTENCE.computeIfAbsent(entity, Existence::new);
        existence.owner = entity;
        return existence;
    }

    public static synchronized ITensuraPlayer getPlayerDataFrom(Player player) {
        return PLAYER_DATA.computeIfAbsent(player.getUUID(), uuid -> new PlayerData());
    }

    private static double maximum(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getValue();
    }

    // EP is the sum of the maximum magicules and aura plus whatever setEP added on top.
    private static final class Existence implements IExistence {
        private LivingEntity owner;
        private double epOffset;
        private double gainedEP;
        private Double magicule;
        private Double aura;
        private Double spiritualHealth;
        private boolean skippingEPDrop;
        private boolean trueDemonLord;
        private boolean trueHero;

        private Existence(LivingEntity owner) {
            this.owner = owner;
        }

        private double baseEP() {
            return maximum(owner, TensuraAttributes.MAX_MAGICULE) + maximum(owner, TensuraAttributes.MAX_AURA);
        }

        @Override
        public double getEP() {
            return Math.max(0.0D, baseEP() + epOffset);
        }

        @Override
        public void setEP(double ep) {
            epOffset = ep - baseEP();
        }

        @Override
        public double getGainedEP() {
            return gainedEP;
        }

        @Override
        public void setGainedEP(double gainedEP) {
            this.gainedEP = gainedEP;
        }

        @Override
        public double getMagicule() {
            return magicule == null ? maximum(owner, TensuraAttributes.MAX_MAGICULE) : magicule;
        }

        @Override
        public void setMagicule(double magicule) {
            this.magicule = magicule;
        }

        @Override
        public double getAura() {
            return aura == null ? maximum(owner, TensuraAttributes.MAX_AURA) : aura;
        }

        @Override
        public void setAura(double aura) {
            this.aura = aura;
        }

        @Override
        public double getSpiritualHealth() {
            return spiritualHealth == null ? maximum(owner, TensuraAttributes.MAX_SPIRITUAL_HEALTH) : spiritualHealth;
        }

        @Override
        public void setSpiritualHealth(double spiritualHealth) {
            this.spiritualHealth = spiritualHealth;
        }

        @Override
        public boolean isSkippingEPDrop() {
            return skippingEPDrop;
        }

        @Override
        public void setSkippingEPDrop(boolean skipping) {
            this.skippingEPDrop = skipping;
        }

        @Override
        public boolean isTrueDemonLord() {
            return trueDemonLord;
        }

        @Override
        public void setTrueDemonLord(boolean trueDemonLord) {
            this.trueDemonLord = trueDemonLord;
        }

        @Override
        public boolean isTrueHero() {
            return trueHero;
        }

        @Override
        public void setTrueHero(boolean trueHero) {
            this.trueHero = trueHero;
        }

        @Override
        public void markDirty() {
        }
    }

    private static final class PlayerData implements ITensuraPlayer {
        private int resetCounter;

        @Override
        public int getResetCounter() {
            return resetCounter;
        }

        @Override
        public void setResetCounter(int resetCounter) {
            this.resetCounter = resetCounter;
        }

        @Override
        public void limitLockedSkills(Level level) {
        }

        @Override
        public void markDirty() {
        }
    }
}
