/*
 * Keeps values by key in one map that is synchronized on each call. The constructor fixes the
 * ordering once: a LinkedHashMap keeps insertion order and a HashMap keeps none. Every method
 * passes a single call through to the map.
 */
package com.zalrebex.zangi.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The live call sessions by key; values() is a snapshot list. ordered keeps insertion order. */
public class SessionRegistry<K, V> {
    private final Map<K, V> map;

    public SessionRegistry(boolean ordered) {
        map = Collections.synchronizedMap(ordered ? new LinkedHashMap<K, V>() : new HashMap<K, V>());
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V get(K key) {
        return map.get(key);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public V remove(K key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public List<V> values() {
        // Iterating a view of a synchronized map needs the map's lock held. Without it, a
        // concurrent put or remove could break the copy partway through.
        synchronized (map) {
            return new ArrayList<>(map.values());
        }
    }
}
