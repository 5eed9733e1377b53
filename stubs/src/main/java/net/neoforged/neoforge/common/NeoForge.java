// Stand-in for NeoForge 21.1's NeoForge: holds the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /**
     * This bus is live at once; NeoForge's starts shut down until the loader starts it.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType.getSimpleName() + " is a mod bus event and cannot be posted or listened to on the game bus");
                }
            })
            .build();

    private NeoForge() {
    }
}
