// Stand-in for the Facebook Android SDK 3.x (not served by any registry here): SDK-wide settings.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private Settings() {
    }

    /**
     * Behaviors are only stored here and nothing reads them, unlike the SDK, whose logging uses
     * them.
     */
    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
