// Stand-in for FTB Quests' ClearFileCacheEvent: fired with the quest file whenever its cached data is cleared.
package dev.ftb.mods.ftbquests.events;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.ftb.mods.ftbquests.quest.BaseQuestFile;

import java.util.function.Consumer;

public final class ClearFileCacheEvent {
    public static final Event<Consumer<BaseQuestFile>> EVENT = EventFactory.createConsumerLoop();

    private ClearFileCacheEvent() {
    }
}
