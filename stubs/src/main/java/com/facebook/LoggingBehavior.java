// Stand-in for the Facebook Android SDK 3.x (not served by any registry here): SDK log categories.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
