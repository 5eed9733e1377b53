/*
 * Registers three quest reward types under the "tensura_all_the_adventure" namespace. Each type's
 * factory builds one of three small ProgressReward subclasses that differ only in the kind they
 * return. ProgressReward holds a single amount, saves it, syncs it and exposes it for editing. On
 * claim it passes the amount to the matching AdventurePlayerData grant and then syncs the player
 * through GuildNetworking.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import com.lanbetro.tensuraalltheadventure.data.AdventurePlayerData;
import com.lanbetro.tensuraalltheadventure.network.GuildNetworking;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;
import dev.ftb.mods.ftblibrary.icon.ItemIcon;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.reward.RewardType;
import dev.ftb.mods.ftbquests.quest.reward.RewardTypes;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public final class TataRewards {
    /**
     * The static fields register their types in declaration order the first time the class is
     * initialized.
     */
    public static final RewardType RESET_COUNTER =
            register("reset_counter", Kind.RESET_COUNTER);
    public static final RewardType MEMORY_POINTS =
            register("memory_points", Kind.MEMORY_POINTS);
    public static final RewardType ADVENTURE_XP =
            register("adventure_xp", Kind.ADVENTURE_XP);

    private static RewardType register(String path, Kind kind) {
        return RewardTypes.register(
                ResourceLocation.fromNamespaceAndPath("tensura_all_the_adventure", path),
                (id, quest) -> switch (kind) {
                    case RESET_COUNTER -> new CounterReward(id, quest);
                    case MEMORY_POINTS -> new MemoryReward(id, quest);
                    case ADVENTURE_XP -> new AdventureXpReward(id, quest);
                },
                () -> ItemIcon.getItemIcon(kind == Kind.RESET_COUNTER ? Items.NETHER_STAR :
                        kind == Kind.MEMORY_POINTS ? Items.ENCHANTED_BOOK : Items.EXPERIENCE_BOTTLE));
    }

    /**
     * The body is empty; calling it forces the class to load, which runs the static registrations.
     */
    public static void initialize() {
    }

    public enum Kind {
        RESET_COUNTER, MEMORY_POINTS, ADVENTURE_XP
    }

    private static final class CounterReward extends ProgressReward {
        CounterReward(long id, Quest quest) {
            super(id, quest);
        }

        @Override
        protected Kind kind() {
            return Kind.RESET_COUNTER;
        }
    }

    private static final class MemoryReward extends ProgressReward {
        MemoryReward(long id, Quest quest) {
            super(id, quest);
        }

        @Override
        protected Kind kind() {
            return Kind.MEMORY_POINTS;
        }
    }

    private static final class AdventureXpReward extends ProgressReward {
        AdventureXpReward(long id, Quest quest) {
            super(id, quest);
        }

        @Override
        protected Kind kind() {
            return Kind.ADVENTURE_XP;
        }
    }

    public abstract static class ProgressReward extends Reward {
        /**
         * The initializer runs after the superclass constructor. By then kind() already returns
         * the subclass constant, so adventure XP starts at 100 and the other kinds at 1.
         */
        private int amount = kind() == Kind.ADVENTURE_XP ? 100 : 1;

        protected ProgressReward(long id, Quest quest) {
            super(id, quest);
        }

        protected abstract Kind kind();

        @Override
        public RewardType getType() {
            // Maps kind back to its registered type, so getType depends on the static fields
            // already being set.
            return switch (kind()) {
                case RESET_COUNTER -> RESET_COUNTER;
                case MEMORY_POINTS -> MEMORY_POINTS;
                case ADVENTURE_XP -> ADVENTURE_XP;
            };
        }

        @Override
        public void writeData(CompoundTag nbt, HolderLookup.Provider registries) {
            super.writeData(nbt, registries);
            nbt.putInt("amount", amount);
        }

        @Override
        public void readData(CompoundTag nbt, HolderLookup.Provider registries) {
            super.readData(nbt, registries);
            // A missing key falls back to the kind's default. A stored value below 1 is raised to
            // 1, so 0 becomes 1.
            amount = nbt.contains("amount") ? Math.max(1, nbt.getInt("amount")) :
                    kind() == Kind.ADVENTURE_XP ? 100 : 1;
        }

        @Override
        public void writeNetData(RegistryFriendlyByteBuf buffer) {
            super.writeNetData(buffer);
            buffer.writeVarInt(amount);
        }

        @Override
        public void readNetData(RegistryFriendlyByteBuf buffer) {
            super.readNetData(buffer);
            // Clamped to at least 1, the same as readData.
            amount = Math.max(1, buffer.readVarInt());
        }

        @Override
        @OnlyIn(Dist.CLIENT)
        public void fillConfigGroup(ConfigGroup config) {
            super.fillConfigGroup(config);
            // The default argument mirrors the field initializer, and the range keeps edits at 1
            // or above.
            config.addInt("amount", amount, value -> amount = value,
                            kind() == Kind.ADVENTURE_XP ? 100 : 1, 1, Integer.MAX_VALUE)
                    .setNameKey("ftbquests.reward.tensura_all_the_adventure.amount");
        }

        @Override
        public void claim(ServerPlayer player, boolean notify) {
            // Data is granted before syncTo, so the state sent to the client already includes this
            // reward.
            switch (kind()) {
                case RESET_COUNTER -> AdventurePlayerData.grantCounterReward(player, amount);
                case MEMORY_POINTS -> AdventurePlayerData.grantMemoryReward(player, amount);
                case ADVENTURE_XP -> AdventurePlayerData.grantAdventureXpReward(player, amount);
            }
            GuildNetworking.syncTo(player);
            if (notify) {
                // Passing true shows the message as an action-bar overlay instead of a chat line.
                player.displayClientMessage(getAltTitle(), true);
            }
        }

        @Override
        public Component getAltTitle() {
            // Gives the type's display name followed by the amount, such as "... +5".
            return getType().getDisplayName().copy().append(" +" + amount);
        }

        @Override
        @OnlyIn(Dist.CLIENT)
        public String getButtonText() {
            // With the default amount, the button for an adventure XP reward reads "+100".
            return "+" + amount;
        }
    }

    /**
     * The private constructor means the class is only a holder for the registrations and nested
     * types.
     */
    private TataRewards() {
    }
}
