// Stand-in for Forge's per-event bus (net.minecraftforge.eventbus.api.bus.EventBus): post calls every listener
// in the order they were added.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<E> {
    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Forge binds eventType; this stub ignores it.
     */
    public static <E> EventBus<E> create(Class<E> eventType) {
        return new EventBus<>();
    }

    public void addListener(Consumer<E> listener) {
        listeners.add(listener);
    }

    // Host side: the loader or the client fires the event.
    public void post(E event) {
        for (Consumer<E> listener : listeners) {
            listener.accept(event);
        }
    }
}
