package com.zalrebex.zangi.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Small list helpers: the first item a predicate accepts, and the items a scorer keeps. */
public final class ListUtils {
    private ListUtils() {
    }

    public static <T> T findFirst(Collection<T> items, Predicate<? super T> predicate) {
        if (items == null || predicate == null) {
            return null;
        }
        for (T item : items) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /** Keeps the items scored above 0; a score of -1 stops the filtering (what was kept so far is returned). */
    public static <T> List<T> filter(List<T> items, Scorer<T> scorer) {
        List<T> ret = new ArrayList<>();
        if (items == null) {
            return ret;
        }
        for (T item : items) {
            int score = scorer.score(item);
            if (score < 0) {
                break;
            }
            if (score > 0) {
                ret.add(item);
            }
        }
        return ret;
    }
}
