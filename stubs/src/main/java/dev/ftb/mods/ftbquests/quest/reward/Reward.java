// Stand-in for FTB Quests' Reward: what a player claims once its quest is completed.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public abstract class Reward extends QuestObjectBase {
    private final Quest quest;

    public Reward(long id, Quest quest) {
        super(id);
        this.quest = quest;
    }

    public abstract RewardType getType();

    public Quest getQuest() {
        return quest;
    }

    public abstract void claim(ServerPlayer player, boolean notify);

    public String getButtonText() {
        return "";
    }

    @Override
    public Component getAltTitle() {
        return getType().getDisplayName();
    }
}
