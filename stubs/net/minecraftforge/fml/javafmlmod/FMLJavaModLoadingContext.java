/*
 * One static instance and bus serve every caller here, unlike FML, which gives each loading mod
 * its own context and mod bus.
 */
package net.minecraftforge.fml.javafmlmod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in for FML's loading context of Java mods: holds the one mod bus. */
public final class FMLJavaModLoadingContext {

    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private record Listener(Class<?> type, Consumer<Event> consumer) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private final IEventBus modEventBus = new IEventBus() {
        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Consumer<T> listener) {
            listeners.add(new Listener(TypeResolver.resolveRawArgument(Consumer.class, listener.getClass()),
                    (Consumer<Event>) listener));
        }

        @Override
        public void post(Event event) {
            for (Listener listener : listeners) {
                if (listener.type().isInstance(event)) {
                    listener.consumer().accept(event);
                }
            }
        }
    };

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
