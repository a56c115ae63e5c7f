package com.zalrebex.zangi.core.services;

/**
 * Contract for a key-value preference store. Typed getters fall back to the caller's default, and
 * put methods cover boolean, int, long, float and String.
 */
public interface PreferencesService extends ServiceState {

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    String getString(String key, String defaultValue);

    long getLong(String key, long defaultValue);

    boolean clearAll();

    /**
     * The AndCommit variants take a commit flag, and every put returns a boolean.
     */
    boolean putStringAndCommit(String key, String value, boolean commit);

    boolean putBoolean(String key, boolean value);

    boolean putString(String key, String value);

    boolean putIntAndCommit(String key, int value, boolean commit);

    boolean putLongAndCommit(String key, long value, boolean commit);

    float getFloat(String key, float defaultValue);

    /**
     * Float has only this commit-flag form; there is no plain putFloat.
     */
    boolean putFloatAndCommit(String key, float value, boolean commit);

    boolean putBooleanAndCommit(String key, boolean value, boolean commit);

    boolean putInt(String key, int value);

    boolean putLong(String key, long value);

}
