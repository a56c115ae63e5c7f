/*
 * Single-method callback that receives one untyped Object as its result.
 */
package com.zalrebex.zangi.callbacks;

public interface ResultCallback {
    void onResult(Object result);
}
