package dk.daldelia.android.integration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide listener registry, keyed by the listener type. Listeners are held strongly (the
 * services register anonymous listeners once in static blocks), so screens must unregister.
 */
public class GenericListener {

    /**
     * Called once for every listener registered under the notified type.
     */
    public interface Visitor<T> {
        void visit(T listener);
    }

    /**
     * Access goes through the class lock in getListeners. A type's list is never removed, so it
     * lasts for the whole process.
     */
    private static final Map<Class<?>, List<Object>> LISTENERS = new HashMap<Class<?>, List<Object>>();

    private static synchronized List<Object> getListeners(final Class<?> type) {
        List<Object> listeners = LISTENERS.get(type);
        if (listeners == null) {
            // Copy-on-write so notify iterates a snapshot while listeners unregister, without
            // ConcurrentModificationException.
            listeners = new CopyOnWriteArrayList<Object>();
            LISTENERS.put(type, listeners);
        }
        return listeners;
    }

    /**
     * A listener already registered under the type is not added twice.
     */
    public static <T> void registerListener(final T listener, final Class<T> type) {
        final List<Object> listeners = getListeners(type);
        // Locked so that contains and add act as one step, and two threads cannot add the same
        // listener twice.
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is not registered, or null, does nothing.
     */
    public static <T> void unregisterListener(final T listener, final Class<T> type) {
        getListeners(type).remove(listener);
    }

    /**
     * Visits the listeners on the calling thread. A listener may unregister itself while visited.
     */
    @SuppressWarnings("unchecked")
    public static <T> void notify(final Visitor<T> visitor, final Class<T> type) {
        // Iterates a snapshot, so listeners added during this pass are not visited until the next
        // notify.
        for (Object listener : getListeners(type)) {
            visitor.visit((T) listener);
        }
    }
}
