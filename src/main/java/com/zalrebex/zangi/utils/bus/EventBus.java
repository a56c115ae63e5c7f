/*
 * Keeps one shared registry of receivers under weak references, so a receiver that is never
 * unregistered can still be garbage-collected.
 */
package com.zalrebex.zangi.utils.bus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The app's own receiver registry (receivers held weakly). */
public final class EventBus {
    private static final EventBus INSTANCE = new EventBus();
    private final List<WeakReference<Object>> receivers = new ArrayList<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Object receiver) {
        // Duplicates are found by identity (==), not equals.
        for (WeakReference<Object> r : receivers) if (r.get() == receiver) return;
        receivers.add(new WeakReference<>(receiver));
    }

    public synchronized void unregister(Object receiver) {
        // Also prunes entries whose receiver has been collected; register does not prune them.
        receivers.removeIf(r -> r.get() == null || r.get() == receiver);
    }
}
