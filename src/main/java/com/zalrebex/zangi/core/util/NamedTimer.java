package com.zalrebex.zangi.core.util;

import java.util.Timer;

/** A Timer whose thread carries a name (seen in thread dumps); runs as a daemon so it never keeps the app alive. */
public class NamedTimer extends Timer {
    public NamedTimer(String name) {
        super(name, true);
    }
}
