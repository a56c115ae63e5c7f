/*
 * Static shortcuts that forward to the engine's storage service, looking up the engine singleton
 * again on every call.
 */
package com.zalrebex.zangi.core.util;

public class PreferenceUtils {
    public static void putString(String key, String value) {
        com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().putString(key,value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getBoolean(key,defaultValue);
    }
}
