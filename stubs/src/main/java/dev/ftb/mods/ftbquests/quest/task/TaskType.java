// Stand-in for FTB Quests' TaskType: a registered kind of task that creates its tasks.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftbquests.quest.Quest;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TaskType {
    private final ResourceLocation typeId;
    private final Provider provider;
    public final Supplier<Icon> iconSupplier;
    private Component displayName;

    TaskType(ResourceLocation typeId, Provider provider, Supplier<Icon> iconSupplier) {
        this.typeId = typeId;
        this.provider = provider;
        this.iconSupplier = iconSupplier;
        this.displayName = Component.translatable("ftbquests.task." + typeId.getNamespace() + "." + typeId.getPath());
    }

    public ResourceLocation getTypeId() {
        return typeId;
    }

    public Task createTask(long id, Quest quest) {
        return provider.create(id, quest);
    }

    public TaskType setDisplayName(Component name) {
        displayName = name;
        return this;
    }

    public Component getDisplayName() {
        return displayName;
    }

    @FunctionalInterface
    public interface Provider {
        Task create(long id, Quest quest);
    }
}
