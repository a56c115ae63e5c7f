/*
 * Single-method callback that reports one integer index to its implementer.
 */
package com.zalrebex.zangi.callbacks;

public interface IndexCallback {
    void onIndex(int index);
}
