// Stand-in for Forge's MinecraftForge (Forge is not served here).
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {}

    // The stand-in has a single event type, so every listener receives every event.
    public static final class EventBus {
        private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> void addListener(Consumer<T> listener) {
            listeners.add((Consumer<Object>) listener);
        }

        public void post(Object event) {
            for (Consumer<Object> listener : listeners) listener.accept(event);
        }
    }
}
