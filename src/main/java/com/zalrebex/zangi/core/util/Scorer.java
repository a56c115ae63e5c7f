/*
 * Computes an integer score for one object of type T.
 */
package com.zalrebex.zangi.core.util;

public interface Scorer<T> {
	int score(T object);
}
