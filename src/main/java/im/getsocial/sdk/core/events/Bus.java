/*
 * Process-wide event dispatcher that keeps, per event type, the observers in the order they were
 * added. Adding ignores an observer already on that type; removal takes it off every type.
 */
package im.getsocial.sdk.core.events;

import im.getsocial.sdk.core.observers.EventObserver;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each fired event to the observers added for its type.
 */
public class Bus {
    private static final Bus instance = new Bus();

    private final Map<Event.Type, List<EventObserver>> observers = new EnumMap<>(Event.Type.class);

    public static Bus getInstance() {
        return instance;
    }

    public synchronized void addObserverFor(Event.Type type, EventObserver observer) {
        List<EventObserver> list = observers.get(type);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(type, list);
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /**
     * Each type is added under its own lock, so another thread can fire in between.
     */
    public void addObserverFor(Event.Type[] types, EventObserver observer) {
        for (Event.Type type : types) {
            addObserverFor(type, observer);
        }
    }

    /**
     * Removes the observer from every type.
     */
    public synchronized void removeObserver(EventObserver observer) {
        for (List<EventObserver> list : observers.values()) {
            list.remove(observer);
        }
    }

    public void fireEvent(Event.Type type) {
        List<EventObserver> receivers;
        synchronized (this) {
            List<EventObserver> list = observers.get(type);
            // Delivery works on a copy taken under the lock, so observers may add or remove
            // themselves while being notified; such changes apply from the next fire.
            receivers = list == null ? new ArrayList<EventObserver>() : new ArrayList<>(list);
        }
        for (EventObserver observer : receivers) {
            // Observers are called outside the lock, on the firing thread, with null as data.
            observer.notifyReceive(type, null);
        }
    }
}
