/*
 * Holds the app's shared names and switches as static finals, with no instance state and no
 * methods. Every field except ALERT_DIALOG_WIDTH is a compile-time constant, so Java copies its
 * value into each class that reads it. Changing one here reaches only the callers that are
 * compiled again, and reading such a field does not load this class. ALERT_DIALOG_WIDTH is
 * computed once, when the class is first initialized, from the system display metrics. Many fields
 * are aliases of another field, so each group of names yields one value and the names can be mixed
 * freely.
 */
package com.zalrebex.zangi.core.util;

import android.content.res.Resources;

/**
 * The app's shared keys and switches: preference keys (spelled NAME + ".com.beint.zangi.core.c.b" as the code spells
 * its literal keys), intent actions and extras, and the feature flags of this build. Names that the code uses for
 * one and the same value (e.g. the missed-call count, the shared-media numbers extra) hold the same string.
 */
public final class Constants {
    /**
     * Suffix of most preference keys in this class. The resulting string is the stored key name,
     * so editing this text renames every key built from it, and values saved under the old names
     * would no longer be found.
     */
    private static final String KEY = ".com.beint.zangi.core.c.b";
    /**
     * Prefix of the intent actions and extras below. A sender and a receiver match only when the
     * full strings are equal, so both sides must use a field built from this same prefix.
     */
    private static final String APP = "com.simusamobi.voip.";

    /**
     * Never instantiated; the class only carries static values.
     */
    private Constants() {
    }

    // ---- preference keys the code also spells literally ----
    public static final String IDENTITI_CALL_NUMBER = "IDENTITI_CALL_NUMBER" + KEY;
    /**
     * Each key's text repeats the constant's name as written, then KEY. Renaming a constant is
     * harmless, but changing its string moves the stored value to a new key.
     */
    public static final String IDENTITY_USERNAME = "IDENTITY_USERNAME" + KEY;
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD" + KEY;
    public static final String IDENTITY_PHONE_NUMBER = "IDENTITY_PHONE_NUMBER" + KEY;
    public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME" + KEY;
    public static final String IDENTITY_ZIP_CODE = "IDENTITY_ZIP_CODE" + KEY;
    public static final String IDENTITY_COUNTRY_NAME = "IDENTITY_COUNTRY_NAME" + KEY;
    public static final String LAST_IDENTITY_USERNAME = "LAST_IDENTITY_USERNAME" + KEY;
    public static final String IS_DUMMY_USER = "IS_DUMMY_USER" + KEY;
    public static final String DUMMY_USER_NUMBER = "DUMMY_USER_NUMBER" + KEY;
    public static final String PHONE_UDID = "PHONE_UDID" + KEY;
    public static final String SIP_HOST = "SIP_HOST" + KEY;
    public static final String SIP_PORT = "SIP_PORT" + KEY;
    public static final String RTMP_HOST_v330 = "RTMP_HOST_v330" + KEY;
    public static final String RTMP_PORT = "RTMP_PORT" + KEY;
    /**
     * Written as one literal, without the dot that KEY begins with, so its text differs from
     * "NETWORK_XMPP" + KEY. Rewriting it with KEY would read and write a different preference.
     */
    public static final String NETWORK_XMPP = "NETWORK_XMPPcom.beint.zangi.core.c.b";
    public static final String SCREEN_WIDHT = "SCREEN_WIDHT" + KEY;
    public static final String SCREEN_HEIGHT = "SCREEN_HEIGHT" + KEY;
    /**
     * Like NETWORK_XMPP, this key and the next are one literal without KEY's leading dot; keep the
     * text as it is to reach the same stored values.
     */
    public static final String SCREEN_REAL_WIDHT = "SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b";
    public static final String SCREEN_REAL_HEIGHT = "SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b";
    public static final String STICKER_ROW_WIDHT = "STICKER_ROW_WIDHT" + KEY;
    /**
     * Also a single literal without KEY's leading dot, so it is not equal to "AUDIO_SETTINGS" +
     * KEY.
     */
    public static final String AUDIO_SETTINGS = "AUDIO_SETTINGScom.beint.zangi.core.c.b";
    /**
     * Also a single literal without KEY's leading dot; keep it verbatim to match the stored value.
     */
    public static final String CHOOSEN_COUNRTY_ZIP_CODE = "CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b";
    public static final String GENERAL_USE_FFC = "GENERAL_USE_FFC" + KEY;
    public static final String GENERAL_AEC = "GENERAL_AEC" + KEY;
    public static final String GENERAL_AUDIO_PLAY_LEVEL = "GENERAL_AUDIO_PLAY_LEVEL" + KEY;

    // ---- other preference keys ----
    public static final String syncDoneKey = "SYNC_DONE" + KEY;
    public static final String syncingKey = "SYNCING" + KEY;
    public static final String syncStateKey = "SYNC_STATE" + KEY;
    /**
     * Preference key for the last sync time. It is distinct from LAST_SYNC_TIME_KEY below, which
     * is a plain request field name with no KEY suffix, so the two must not be swapped.
     */
    public static final String lastSyncTimeKey = "LAST_SYNC_TIME" + KEY;
    public static final String switchToLeftKey = "SWITCH_TO_LEFT" + KEY;
    public static final String quickChatEnableKey = "QUICK_CHAT_ENABLE" + KEY;
    /**
     * Has no Wi-Fi or cellular part. DataSaver reads one of the next two keys, picked by whether
     * the active network is Wi-Fi, and defaults to false when the key is unset.
     */
    public static final String lowBandwidthModeUri = "LOW_BANDWIDTH_MODE" + KEY;
    public static final String lowBandwidthModeWifiUri = "LOW_BANDWIDTH_MODE_WIFI" + KEY;
    public static final String lowBandwidthModeCellularUri = "LOW_BANDWIDTH_MODE_CELLULAR" + KEY;
    public static final String voipBlockingUri = "VOIP_BLOCKING" + KEY;
    public static final String languageCodeAction = "LANGUAGE_CODE" + KEY;
    public static final String isLanguageChangeAction = "IS_LANGUAGE_CHANGE" + KEY;
    /**
     * Named as an extra but built with KEY like the preference keys. The suffix in a field's name
     * does not change its value; only the expression does.
     */
    public static final String currencyCodeValueExtra = "CURRENCY_CODE_VALUE" + KEY;
    public static final String referralCodeExtra = "REFERRAL_CODE" + KEY;
    public static final String MISSED_CALL_COUNT = "MISSED_CALL_COUNT" + KEY;
    /**
     * This name and the next two hold the same String as MISSED_CALL_COUNT, so a count written
     * through any of them is read back through all four.
     */
    public static final String MISSED_CALLS_COUNT = MISSED_CALL_COUNT;
    public static final String missedCallsCountKey = MISSED_CALL_COUNT;
    public static final String missedCallCountKey = MISSED_CALL_COUNT;
    public static final String numpadAction = "NUMPAD_OPEN" + KEY;
    public static final String showStatusIconKey = "SHOW_STATUS_ICON" + KEY;
    public static final String keyboardHeightKey = "KEYBOARD_HEIGHT" + KEY;
    public static final String lastTabIndexKey = "LAST_TAB_INDEX" + KEY;
    public static final String firstLoginSuccessKey = "FIRST_LOGIN_SUCCESS" + KEY;
    public static final String joinPushKey = "JOIN_PUSH" + KEY;
    /**
     * Not a key but the default of the join-push setting; isNotifyWhoJoins below copies it.
     */
    public static final boolean joinPushDefault = true;
    public static final String chatSettingsSoundKey = "CHAT_SETTINGS_SOUND" + KEY;
    public static final String currentJidFromQuickChatExtra = "CURRENT_JID_FROM_QUICK_CHAT" + KEY;
    public static final String bucketRedownloadShownKey = "BUCKET_REDOWNLOAD_SHOWN" + KEY;
    public static final String stickersGroupIdExtra = "STICKERS_GROUP_ID" + KEY;
    public static final String stickerCountryCodeExtra = "STICKER_COUNTRY_CODE" + KEY;
    public static final String stickerShareAvailableAction = "STICKER_SHARE_AVAILABLE" + KEY;
    public static final String stickerInviteAvailableAction = "STICKER_INVITE_AVAILABLE" + KEY;
    public static final String shareFacebookStickerEnabled = "SHARE_FACEBOOK_STICKER_ENABLED" + KEY;
    public static final String inviteGetFreeStickerEnabled = "INVITE_GET_FREE_STICKER_ENABLED" + KEY;
    public static final String facebookShareCompleteForStickerAction = "FACEBOOK_SHARE_COMPLETE_FOR_STICKER" + KEY;
    public static final String rateShareInviteScreenStateKey = "RATE_SHARE_INVITE_SCREEN_STATE" + KEY;
    public static final String rateShareInviteLastTimeKey = "RATE_SHARE_INVITE_LAST_TIME" + KEY;
    public static final String currentCountryExtra = "CURRENT_COUNTRY" + KEY;
    /** Name of the preferences file (and the key in it) that keep the sticker-pack map. */
    public static final String hashMapFromPrefKey = "STICKER_HASH_MAP_PREFS" + KEY;
    /**
     * The key inside the preferences file named by hashMapFromPrefKey; both carry KEY, so both
     * change if KEY does.
     */
    public static final String hashMapInPrefKey = "STICKER_HASH_MAP" + KEY;
    /** Name of the preferences file (and the flag in it) that keep whether a call streams video. */
    public static final String callVideoAction = "CALL_VIDEO" + KEY;
    public static final String callVideoExtra = "CALL_VIDEO_ENABLED" + KEY;

    /** Request field of DIFF_CONTACTS: the time of the last contacts sync. */
    public static final String LAST_SYNC_TIME_KEY = "lastSyncTime";

    // ---- intent actions ----
    public static final String callScreenAction = APP + "CALL_SCREEN_ACTION";
    public static final String turnOnLocalVideoAction = APP + "TURN_ON_LOCAL_VIDEO";
    public static final String showChatInVideoCallAction = APP + "SHOW_CHAT_IN_VIDEO_CALL";
    /**
     * Alias of showChatInVideoCallAction. Both hold the same action, so a receiver registered for
     * one also gets broadcasts sent with the other.
     */
    public static final String SHOW_CHAT_IN_VIDEO_CALL = showChatInVideoCallAction;
    public static final String stickerDownloadBroadcastAction = APP + "STICKER_DOWNLOAD";
    public static final String stickerBucketReadyAction = APP + "STICKER_BUCKET_READY";
    public static final String stickerBucketPurchasedAction = APP + "STICKER_BUCKET_PURCHASED";
    public static final String stickerBucketFailedAction = APP + "STICKER_BUCKET_FAILED";
    public static final String stickerFeaturedBucketCompleteAction = APP + "STICKER_FEATURED_BUCKET_COMPLETE";
    public static final String updateRecentStickerListAction = APP + "UPDATE_RECENT_STICKER_LIST";
    public static final String addNewRecentStickerAction = APP + "ADD_NEW_RECENT_STICKER";
    public static final String countryItemClickAction = APP + "COUNTRY_ITEM_CLICK";
    public static final String callBackCallOutReceiverAction = APP + "CALL_BACK_CALL_OUT_RECEIVER";
    public static final String callBackCallOutEventAction = APP + "CALL_BACK_CALL_OUT_EVENT";

    // ---- intent and bundle extras ----
    public static final String zangiActionExtra = APP + "ZANGI_ACTION";
    public static final String unreadMsgAction = APP + "UNREAD_MSG";
    public static final String updateViewAfterDownloadAction = APP + "UPDATE_VIEW_AFTER_DOWNLOAD";
    public static final String downloadedBucketIdExtra = APP + "DOWNLOADED_BUCKET_ID";
    public static final String purchasedBucketIdExtra = APP + "PURCHASED_BUCKET_ID";
    public static final String sharingStickerIdExtra = APP + "SHARING_STICKER_ID";
    public static final String afterCountryItemClickAction = APP + "AFTER_COUNTRY_ITEM_CLICK";
    public static final String userIndividualBackgroundAction = APP + "CHAT_BACKGROUND";
    /**
     * Alias: the background action and this extra are one string.
     */
    public static final String CHAT_BACKGROUND_EXTRA = userIndividualBackgroundAction;
    public static final String userPhoneNumberForMediaExtra = APP + "SHARED_MEDIA_NUMBERS";
    /**
     * This name and the next two hold the same string as userPhoneNumberForMediaExtra, so an
     * intent filled under any of them can be read under any other. Putting two different values
     * under two of these names keeps only the last.
     */
    public static final String SHARED_MEDIA_NUMBERS = userPhoneNumberForMediaExtra;
    public static final String SHARED_MEDIA_EXTRA = userPhoneNumberForMediaExtra;
    public static final String CONVERSATION_JIDS = userPhoneNumberForMediaExtra;
    public static final String isFromSharedMediaExtra = APP + "IS_FROM_SHARED_MEDIA";
    public static final String zangiFileMessagesArrayExtra = APP + "ZANGI_FILE_MESSAGES";
    public static final String pagerAdapterPositionKey = APP + "PAGER_ADAPTER_POSITION";
    public static final String forwardMessageObjectExtra = APP + "FORWARD_MESSAGE_OBJECT";
    public static final String forwardMessageObjectsExtra = APP + "FORWARD_MESSAGE_OBJECTS";
    public static final String forwardMessageObjectIdsListExtra = APP + "FORWARD_MESSAGE_OBJECT_IDS";
    public static final String forwardMessageTitleExtra = APP + "FORWARD_MESSAGE_TITLE";
    public static final String missedCallDisplayNumberExtra = APP + "MISSED_CALL_DISPLAY_NUMBER";
    public static final String missedCallAliasNumberExtra = APP + "MISSED_CALL_ALIAS_NUMBER";
    public static final String invitationGiftCodeKey = APP + "INVITATION_GIFT_CODE";
    public static final String invitationGiftMessageIdKey = APP + "INVITATION_GIFT_MESSAGE_ID";
    public static final String minInvitationCountKey = APP + "MIN_INVITATION_COUNT";

    // ---- numbers ----
    /** Width of the app's alert dialogs: 85% of the screen's shorter side. */
    public static final int ALERT_DIALOG_WIDTH = (int) (0.85f * Math.min(
            Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels));
    /** Id (and sort order) of the built-in sticker pack that ships in the assets. */
    public static final int DEFAULT_STICKER_PACK_ID = -1;
    /** Request code of the gallery's video picker. */
    public static final int videoRequestCode = 1920;
    /** Public key of the Play billing account; there is none here (billing is a stand-in that answers unpaid). */
    public static final String billingPublicKey = "";
    public static final String keyPartC = billingPublicKey;

    // ---- feature flags of this build ----
    public static final boolean stickersEnabled = true;
    /**
     * Compile-time boolean constants: javac leaves out the body of an if that tests a constant
     * false flag directly, so turning a flag off can remove that code from the build.
     */
    public static final boolean gifEnabled = true;
    public static final boolean recentEnabled = true;
    public static final boolean isStickerMarketEnabled = true;
    public static final boolean balanceOnlyPurchase = true;
    public static final boolean inAppBillingEnabled = true;
    /**
     * videoCallEnabled is the source of VIDEO_CALL_ENABLED, optionE and isVideoEnabled. Setting it
     * to false makes all four false after a rebuild.
     */
    public static final boolean videoCallEnabled = true;
    public static final boolean VIDEO_CALL_ENABLED = videoCallEnabled;
    public static final boolean optionE = videoCallEnabled;
    public static final boolean isVideoEnabled = videoCallEnabled;
    /**
     * callOutEnabled feeds isCallOutEnabled and optionG the same way.
     */
    public static final boolean callOutEnabled = true;
    public static final boolean isCallOutEnabled = callOutEnabled;
    public static final boolean optionG = callOutEnabled;
    public static final boolean callBackEnabled = true;
    public static final boolean isCallBackEnabled = callBackEnabled;
    public static final boolean ratesEnabled = true;
    /**
     * ratesInfoEnabled feeds isRatesInfo and isRatesInfoActivity. ratesEnabled above is a separate
     * switch and does not follow it.
     */
    public static final boolean ratesInfoEnabled = true;
    public static final boolean isRatesInfo = ratesInfoEnabled;
    public static final boolean isRatesInfoActivity = ratesInfoEnabled;
    public static final boolean freeMinutesEnabled = true;
    /**
     * Copies freeMinutesEnabled; change the source to flip both.
     */
    public static final boolean isMyFreeMinutesEnabled = freeMinutesEnabled;
    public static final boolean aboutCreditEnabled = true;
    public static final boolean promoCodeEnabled = true;
    public static final boolean isPromoCode = promoCodeEnabled;
    public static final boolean facebookShareEnabled = true;
    public static final boolean isFb = facebookShareEnabled;
    /**
     * optionD is the source of isGetFreeStickers, and optionW below is the source of
     * isAskForInvite. Change the source, not the alias, to flip both.
     */
    public static final boolean optionD = true;
    public static final boolean isGetFreeStickers = optionD;
    public static final boolean optionW = true;
    public static final boolean isAskForInvite = optionW;
    /**
     * One of only two false flags in this section, the other being isPasswordEnableInRegistration.
     */
    public static final boolean autoVerifyEnabled = false;
    public static final boolean isAudioPin = true;
    public static final boolean loadOptionsOnStart = true;
    public static final boolean canDeleteReferral = true;
    public static final boolean isCallHistoryOn = true;
    public static final boolean isGettingStartedEnabled = true;
    public static final boolean isPasswordEnableInRegistration = false;
    /**
     * Follows joinPushDefault, the preference default, rather than a flag of its own, so changing
     * that default changes this too.
     */
    public static final boolean isNotifyWhoJoins = joinPushDefault;
    public static final boolean sendRequestByZangiPath = true;
    public static final boolean SHOW_BALANCE = true;
    public static final boolean BUY_CREDIT_ENABLED = true;
    public static final boolean SHOW_BALANCE_LAYOUT = true;
    public static final boolean SHOW_PERSONAL_LAYOUT = true;
    /**
     * Follows isStickerMarketEnabled, so the store entry is on exactly when the sticker market is.
     */
    public static final boolean SHOW_STICKERS_STORE = isStickerMarketEnabled;
    public static final boolean SHOW_WEB_DESK = true;
    public static final boolean SHOW_WHY_ZANGI = true;
    /**
     * isWhyAppEnabled, isCallForwardingEnabled, isLanguage and isLowBandwidthEnabled each copy the
     * SHOW_ flag just above them. Change the SHOW_ flag, not the copy.
     */
    public static final boolean isWhyAppEnabled = SHOW_WHY_ZANGI;
    public static final boolean SHOW_ABOUT = true;
    public static final boolean SHOW_CALL_FORWARDING = true;
    public static final boolean isCallForwardingEnabled = SHOW_CALL_FORWARDING;
    public static final boolean SHOW_CHANGE_LANGUAGE = true;
    public static final boolean isLanguage = SHOW_CHANGE_LANGUAGE;
    public static final boolean SHOW_LOW_BANDWIDTH = true;
    public static final boolean isLowBandwidthEnabled = SHOW_LOW_BANDWIDTH;
}
