/*
 * Listener contract with two notifications, onCreateContactRequested and onClose, that take no
 * arguments and return nothing.
 */
package com.zalrebex.zangi.callbacks;

public interface OpenCloseListener {

    void onCreateContactRequested();

    void onClose();
}
