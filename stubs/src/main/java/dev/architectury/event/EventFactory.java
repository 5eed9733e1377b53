// Stand-in for Architectury's EventFactory: only the consumer loop event FTB Quests' events use.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventFactory {
    private EventFactory() {
    }

    /**
     * Ignores typeGetter; Architectury throws IllegalStateException when it is not empty.
     */
    @SafeVarargs
    public static <T> Event<Consumer<T>> createConsumerLoop(T... typeGetter) {
        List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
        return new Event<>() {
            @Override
            public Consumer<T> invoker() {
                return value -> listeners.forEach(listener -> listener.accept(value));
            }

            @Override
            public void register(Consumer<T> listener) {
                listeners.add(listener);
            }
        };
    }
}
