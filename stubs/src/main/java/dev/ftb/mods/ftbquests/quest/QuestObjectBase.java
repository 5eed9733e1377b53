// Stand-in for FTB Quests' QuestObjectBase: an object of the quest file with its id, title and saved data.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;

public abstract class QuestObjectBase {
    public final long id;
    private String rawTitle = "";

    protected QuestObjectBase(long id) {
        this.id = id;
    }

    public abstract Component getAltTitle();

    public Component getTitle() {
        return rawTitle.isEmpty() ? getAltTitle() : Component.literal(rawTitle);
    }

    public void writeData(CompoundTag nbt, HolderLookup.Provider provider) {
        if (!rawTitle.isEmpty()) nbt.putString("title", rawTitle);
    }

    public void readData(CompoundTag nbt, HolderLookup.Provider provider) {
        rawTitle = nbt.getString("title");
    }

    public void writeNetData(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(rawTitle);
    }

    public void readNetData(RegistryFriendlyByteBuf buffer) {
        rawTitle = buffer.readUtf();
    }

    public void fillConfigGroup(ConfigGroup config) {
        config.addString("title", rawTitle, value -> rawTitle = value, "");
    }
}
