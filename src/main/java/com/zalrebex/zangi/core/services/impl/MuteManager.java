/*
 * Keeps per-conversation mute settings in user storage, expires timed mutes on lookup and on a
 * repeating 2 s timer, and broadcasts each change as an intent with the mute type, conversation id
 * and end time. setConversationSettings passes a new setting to storage through existsEntry,
 * broadcasts when that returns true, and starts the timer. Each tick reads every entry through
 * refreshMute, which turns expired timed mutes back to not muted, and cancels the timer once
 * storage returns no entries. Lookups by jid strip leading symbols from the number before reading
 * storage.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;

import com.zalrebex.zangi.core.model.mute.MuteSetting;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.ConversationSettingsService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MuteManager extends BaseService implements ConversationSettingsService {

    private final String TAG = MuteManager.class.getCanonicalName();
    /**
     * Null when no timer runs; the two starters create it only when null, and resetSettings
     * cancels and nulls it.
     */
    Timer muteTimer = null;

    public static MuteManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final MuteManager INSTANCE = new MuteManager();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    private long now(){
        return System.currentTimeMillis();
    }

    /**
     * Hidden conversations are refused, and so is a null result from createFromSms.
     */
    @Override
    public boolean setConversationSettings(Conversation conversation, MuteSetting.MuteType muteType) {

        if (conversation.isHidden()) {
            return false;
        }

        MuteSetting muteSetting = MuteSetting.createFromSms(conversation, muteType, now());
        if (muteSetting == null) {
            return false;
        }

        boolean flag = getUserStorage().existsEntry(muteSetting);
        if (flag) {
            broadcastMuteChange(muteSetting, conversation.getId(), muteSetting.getItemStrId(), muteType);
        }

        // The expiry timer starts whatever storage returned.
        deleteConversationSettings(conversation);

        return flag;
    }

    @Override
    public boolean unmuteConversation(Conversation conversation) {

        if (conversation.isHidden()) {
            return false;
        }

        MuteSetting muteSetting = MuteSetting.createFromSms(conversation, MuteSetting.MuteType.NOT_MUTED, now());
        if (muteSetting == null) {
            return false;
        }

        // Written as NOT_MUTED; the timer is left running and stops on a tick that finds storage
        // empty.
        boolean flag = getUserStorage().updateConversationInfo(muteSetting);
        if (flag) {
            broadcastMuteChange(muteSetting, conversation.getId(), muteSetting.getItemStrId(), MuteSetting.MuteType.NOT_MUTED);
        }

        return flag;
    }

    /**
     * The conversation argument is not used; the first tick comes after 2 s, then one every 2 s on
     * the Timer's own thread.
     */
    @Override
    public void deleteConversationSettings(final Conversation conversation) {
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.debug(TAG, "mute timer create");
            TimerTask doAsyncTask = new TimerTask() {
                public void run() {
                    Logger.debug(TAG, "mute timer tick");
                    List<MuteSetting> mutedList = getUserStorage().getAllEntries();
                    Iterator<MuteSetting> iterator = mutedList.iterator();

                    while (iterator.hasNext()) {
                        MuteSetting muteItem = iterator.next();
                        if (muteItem != null) {
                            refreshMute(muteItem);
                        }
                    }

                    // An empty storage stops the timer; the next mute starts it again.
                    if (mutedList.size() <= 0) {
                        resetSettings();
                    }
                }
            };
            muteTimer.schedule(doAsyncTask, 2 * 1000, 2 * 1000);
        }
    }

    /**
     * Starts the same 2 s expiry timer as deleteConversationSettings if none runs.
     */
    @Override
    public void clearSettings() {
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.debug(TAG, "mute timer create");
            TimerTask doAsyncTask = new TimerTask() {
                public void run() {
                    Logger.debug(TAG, "mute timer tick");
                    List<MuteSetting> mutedList = getUserStorage().getAllEntries();
                    Iterator<MuteSetting> iterator = mutedList.iterator();

                    while (iterator.hasNext()) {
                        MuteSetting muteItem = iterator.next();
                        if (muteItem != null) {
                            refreshMute(muteItem);
                        }
                    }

                    if (mutedList.size() <= 0) {
                        resetSettings();
                    }
                }
            };
            muteTimer.schedule(doAsyncTask, 2 * 1000, 2 * 1000);
        }
    }

    @Override
    public synchronized void resetSettings() {
        if (muteTimer != null) {
            Logger.debug(TAG, "mute timer destroy");
            muteTimer.cancel();
            muteTimer = null;
        }
    }

    @Override
    public MuteSetting getConversationInfo(Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        return getMuteInfoForNumber(conversation.getJid());
    }

    /**
     * Empty input gives null; the stored entry passes through refreshMute, so an expired timed
     * mute reads as null.
     */
    public MuteSetting getMuteInfoForNumber(String number) {
        if (StringUtils.isEmpty(number)){
                return null;
        }

        String stripNumber = PhoneNumbers.stripLeadingSymbols(number);
        MuteSetting muteSetting = getUserStorage().getEntry(stripNumber);
        return refreshMute(muteSetting);
    }

    /**
     * A timed mute stays while muteTime + muteDelta > now; for example, 1,000,000 + 900,000 =
     * 1,900,000 is still muted at now 1,800,000 and expires at 1,900,000. Expired timed mutes and
     * NOT_MUTED both fall through, so they are broadcast as NOT_MUTED, written back with
     * updateConversationInfo, and give null; MUTED_FOREVER always returns the setting.
     */
    private MuteSetting refreshMute(MuteSetting muteSetting) {
        if (muteSetting == null) {
            return null;
        }

        final long muteTime = muteSetting.getMuteTime();
        final long muteDelta = muteSetting.getMuteDelta();
        final long nowTime = now();

        MuteSetting.MuteType muteTypeValue = muteSetting.getMuteType();
        switch (muteTypeValue) {
            case NOT_MUTED:
                break;
            case MUTED_8_HRS:
            case MUTED_24_HRS:
            case MUTED_60_MIN:
            case MUTED_15_MIN:
                if (muteTime + muteDelta > nowTime) {
                    return muteSetting;
                }
                break;
            case MUTED_FOREVER:
                return muteSetting;

        }

        broadcastMuteChange(muteSetting, muteSetting.getItemConvId(), muteSetting.getItemStrId(), MuteSetting.MuteType.NOT_MUTED);
        getUserStorage().updateConversationInfo(muteSetting);

        return null;
    }

    @Override
    public MuteSetting.MuteType getConversationSettings(Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        return getSettingsByJid(conversation.getJid());
    }

    /**
     * Unlike getMuteInfoForNumber, there is no expiry check: an expired timed mute still reads as
     * its stored type until refreshMute rewrites it.
     */
    @Override
    public MuteSetting.MuteType getSettingsByJid(String jid) {

        if (StringUtils.isEmpty(jid)) {
            return null;
        }

        String stripedJid = PhoneNumbers.stripLeadingSymbols(jid);
        MuteSetting muteSetting = getUserStorage().getEntry(stripedJid);
        if (muteSetting == null) {
            return null;
        }

        return muteSetting.getMuteType();
    }

    private void broadcastMuteChange(MuteSetting muteSetting, Long convId, String jid, MuteSetting.MuteType muteType) {
        Intent in = new Intent("com.simusamobi.voip.MUTE_CHANGED");
        in.putExtra("com.simusamobi.voip.MUTE_CHANGED_TYPE", muteType);
        in.putExtra("com.simusamobi.voip.MUTE_CHANGED_CONVID", convId);
        // A null setting sends 0 as the end time.
        in.putExtra("com.simusamobi.voip.MUTE_CHANGED_TILL_WHEN", muteSetting != null ? muteSetting.getMuteEndTime() : 0L);
        context.sendBroadcast(in);
    }
}
