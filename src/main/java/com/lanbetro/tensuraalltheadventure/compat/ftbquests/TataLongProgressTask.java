/*
 * Base class for quest tasks that track a numeric value toward a configurable target. Subclasses
 * supply the live value through currentValue and the config label through targetNameKey. The
 * periodic or login submit clamps that value into 0..target and stores it only when it beats the
 * saved progress, so progress never falls back. Every load path keeps the target at 1 or more.
 */
package com.lanbetro.tensuraalltheadventure.compat.ftbquests;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

abstract class TataLongProgressTask extends Task {
    private static final String TARGET_KEY = "target";

    /**
     * Always at least 1, because readData, readNetData and the config setter all clamp it.
     */
    private int target = 1;

    protected TataLongProgressTask(long id, Quest quest) {
        super(id, quest);
    }

    protected abstract long currentValue(ServerPlayer player);

    protected abstract String targetNameKey();

    protected final int target() {
        return target;
    }

    @Override
    public long getMaxProgress() {
        return target;
    }

    @Override
    public String formatMaxProgress() {
        return Integer.toString(target);
    }

    @Override
    public String formatProgress(TeamData teamData, long progress) {
        // Progress is printed as unsigned, so a large long value never shows a minus sign.
        return Long.toUnsignedString(progress);
    }

    @Override
    public int autoSubmitOnPlayerTick() {
        return 20;
    }

    @Override
    public boolean checkOnLogin() {
        return true;
    }

    @Override
    public void submitTask(TeamData teamData, ServerPlayer player, ItemStack craftedItem) {
        // Tasks that are already finished, or that are blocked by quest ordering, are left
        // unchanged.
        if (teamData.isCompleted(this) || !checkTaskSequence(teamData)) {
            return;
        }
        // The value is clamped into 0..target. With target 10, a value of 25 stores 10 and a value
        // of -3 stores 0.
        long current = Math.min(target, Math.max(0L, currentValue(player)));
        // Progress only rises; if the live value drops later, the higher saved progress is kept.
        if (current > teamData.getProgress(this)) {
            teamData.setProgress(this, current);
        }
    }

    @Override
    public void writeData(CompoundTag nbt, HolderLookup.Provider registries) {
        super.writeData(nbt, registries);
        nbt.putInt(TARGET_KEY, target);
    }

    @Override
    public void readData(CompoundTag nbt, HolderLookup.Provider registries) {
        super.readData(nbt, registries);
        // A missing key reads as 0 and is raised to 1.
        target = Math.max(1, nbt.getInt(TARGET_KEY));
    }

    @Override
    public void writeNetData(RegistryFriendlyByteBuf buffer) {
        super.writeNetData(buffer);
        buffer.writeVarInt(target);
    }

    @Override
    public void readNetData(RegistryFriendlyByteBuf buffer) {
        super.readNetData(buffer);
        target = Math.max(1, buffer.readVarInt());
    }

    @Override
    public void fillConfigGroup(ConfigGroup config) {
        super.fillConfigGroup(config);
        // The editor limits input to 1..Integer.MAX_VALUE, and the setter clamps again.
        config.addInt(TARGET_KEY, target, value -> target = Math.max(1, value), 1, 1, Integer.MAX_VALUE)
                .setNameKey(targetNameKey());
    }
}
