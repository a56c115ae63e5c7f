/*
 * Lists five chat item kinds, including accept, decline and heartbeat entries.
 */
package com.zalrebex.zangi.types;

public enum ChatItem {
    DECLINE, ACCEPT, MESSAGE, HEART_BEAT, CONTAINER;
}
