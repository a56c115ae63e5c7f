package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.mute.MuteSetting;
import com.zalrebex.zangi.core.model.sms.Conversation;

/**
 * Contract for per-conversation mute settings: reading the MuteType by JID or by conversation,
 * setting or unmuting it, reading the full MuteSetting, and deleting, clearing or resetting
 * settings.
 */
public interface ConversationSettingsService extends ServiceState {
    MuteSetting.MuteType getSettingsByJid(String destination);

    boolean setConversationSettings(Conversation conversation, MuteSetting.MuteType newValue);

    boolean unmuteConversation(Conversation conversation);

    MuteSetting getConversationInfo(Conversation conversation);

    void deleteConversationSettings(Conversation c);

    void clearSettings();

    MuteSetting.MuteType getConversationSettings(Conversation conversation);

    void resetSettings();
}
