package com.zalrebex.zangi.core.gif;

/** Fetches a property by id and reports it to its listener. */
public interface PropertyStore {
    void put(String id, Object data);

    void setListener(PropertyListener listener);

    default void addListener(PropertyListener listener) {
        setListener(listener);
    }
}
