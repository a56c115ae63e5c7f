/*
 * Holds the string keys under which preferences are stored, such as registration, version and
 * verification-screen state. The key values must stay as they are, including their spelling, or
 * values saved earlier will no longer be found.
 */
package com.zalrebex.zangi.core.util;

public class PreferenceKeys {
    /**
     * This is the only final field, and its value is null.
     */
    public static final String EMPTY_KEY = null;
    /**
     * These fields are not final, so any code can reassign a key at run time.
     */
    public static String SERVER_EXPIRATION_TIME_KEY = "onServerExpirationTimeMs";
    public static String REGISTRATION_ID_KEY = "registration_id";
    public static String APP_VERSION_KEY = "appVersion";
    public static String SDK_VERSION_KEY = "sdkVersion";
    public static String ZIP_CODE_KEY = "NEW_ZIP_CODE";
    public static String COUNTRY_KEY = "NEW_COUBTRY";
    public static String DISPLAY_SIZE_KEY = "DISPLAY_SIZE";
    public static String TIME_REMINDER_KEY = "TIME_REMINDER";
    public static String FRAGMENT_CLOSE_TIME_KEY = "FRAGMENT_CLOSE_TIME";
    public static String LAST_USER_NAME_FORGOT_KEY = "LAST_USER_NAME_FORGOT";
    public static String CONTINUE_TIMER_VERIFY_KEY = "CONTINUE_TIMER_VERIFY";
    public static String IS_FROM_AUDIO_PIN_VERIFY_KEY = "IS_FROM_AUDIO_PIN_VERIFY";
    public static String IS_FROM_AUDIO_PIN_FORGOT_KEY = "IS_FROM_AUDIO_PIN_FORGOT";
    public static String IS_VALID_NUMBER_KEY = "IS_VALID_NUMBER";
    public static String VALID_NUMBER_FOR_VERIFY_PAGE_KEY = "VALID_NUMBER_FOR_VERIFY_PAGE";
}
