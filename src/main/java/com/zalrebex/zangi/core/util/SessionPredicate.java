package com.zalrebex.zangi.core.util;

import java.util.function.Predicate;

/** A test over call sessions; callers override matches or test, each answers through the other. */
public interface SessionPredicate<T> extends Predicate<T> {
    /**
     * Override at least one of the two. With neither, each calls the other until
     * StackOverflowError.
     */
    default boolean matches(T item) {
        return test(item);
    }

    @Override
    default boolean test(T item) {
        return matches(item);
    }
}
