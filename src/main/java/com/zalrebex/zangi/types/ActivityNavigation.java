/*
 * Lists the four navigation targets: chat, contact, background, home screen.
 */
package com.zalrebex.zangi.types;

public enum ActivityNavigation {
    SHOW_CHAT, SHOW_CONTACT, GO_TO_BACKGROUND, SHOW_HOME_SCREEN;
}
