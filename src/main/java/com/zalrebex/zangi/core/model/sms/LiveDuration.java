/*
 * Tracks when a message's limited lifetime started and removes messages whose lifetime has run
 * out. checkLiveDurationTimes gathers the LiveDuration of each incoming message from the storage
 * service. It then compares each one against the LIVE_DURATION_SETTINGS period from the config
 * service and deletes the message by msgId once no time remains. A FOREVER setting of -1 skips
 * every check. Instances come either from a cursor row or from a start time and message id.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveDuration implements HasType, Serializable, Comparable<LiveDuration> {
    private static final String TAG = "LiveDuration";

    private long id;
    private String msgId;
    private long startTime;

    /**
     * Returns startTime; the accessors call the same field liveDurationTime.
     */
    public long getLiveDurationTime() {
        return startTime;
    }

    public LiveDuration(long liveDurationTime, String msgId) {
        this.startTime = liveDurationTime;
        this.msgId = msgId;
    }

    public void setLiveDurationTime(long liveDurationTime) {
        this.startTime = liveDurationTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Reads columns by name, so the cursor must expose message_live_duration_id,
     * message_live_duration_time and message_live_duration_msg_id. The local msgId holds a column
     * index, not the id string.
     */
    public LiveDuration(Cursor c) {
        int indexId = c.getColumnIndex("message_live_duration_id");
        int liveDurationTimeIndex = c.getColumnIndex("message_live_duration_time");
        int msgId = c.getColumnIndex("message_live_duration_msg_id");
        setId(c.getLong(indexId));
        setLiveDurationTime(c.getLong(liveDurationTimeIndex));
        setMsgId(c.getString(msgId));
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    private static void checkLiveDurationTime(LiveDuration liveDuration) {

        // The default is FOREVER's -1, so a missing setting behaves like FOREVER and returns
        // before any deletion. The Long field unboxes for the == test.
        long duration = ZangiEngine.getInstance().getConfigService().getLong("LIVE_DURATION_SETTINGS", LiveDurationPeriod.FOREVER.seconds);
        if (duration == LiveDurationPeriod.FOREVER.seconds) {
            return;
        }
        Logger.debug(TAG, "liveDuration: " + liveDuration.getLiveDurationTime());

        // Deletes when the remaining time is 0 or less, so a message exactly at its limit is
        // removed.
        long endTime = getLiveDurationEndTimeInterval(liveDuration, duration);
        if (endTime <= 0) {
            deleteLiveDuration(liveDuration);
        }
    }

    private static void deleteLiveDuration(LiveDuration liveDuration) {
        Logger.debug(TAG, "deleteLiveDuration");
        // Deletes through the storage service using the msgId this record carries.
        ZangiEngine.getInstance().getStorageService().removeMessageById(liveDuration.getMsgId());
    }

    /**
     * Takes the current time in seconds and subtracts the start time; wrapping both in Date and
     * reading getTime back leaves them unchanged. For example, with duration 259200, start 1000
     * and now 261200, diff is 260200 and the result is 259200 - 260200 = -1000, so the message is
     * deleted. Because of Math.abs, a start time in the future also counts its distance.
     */
    private static long getLiveDurationEndTimeInterval(LiveDuration liveDuration, long duration) {
        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long liveDurationTime = liveDuration.getLiveDurationTime();
        Date currentDate = new Date(currentTime);
        Date liveDurationDate = new Date(liveDurationTime);
        long diff = currentDate.getTime() - liveDurationDate.getTime();

        return duration - Math.abs(diff);
    }

    /**
     * Returns early when no incoming message carries a LiveDuration. Otherwise it checks each
     * record in list order, so several expired messages are deleted one by one in the same pass.
     */
    public static void checkLiveDurationTimes() {
        List<LiveDuration> liveDurations = getLiveDurationList();
        Logger.debug(TAG, "checkLiveDurationTimes /size: " + liveDurations.size());

        if (liveDurations.size() == 0) {
            return;
        }
        for (LiveDuration liveDuration : liveDurations) {
            checkLiveDurationTime(liveDuration);
        }
    }

    /**
     * Loads all incoming messages and keeps each non-null getLiveDuration value. Messages without
     * one are skipped, so the result can be shorter than the message list, or empty.
     */
    private static List<LiveDuration> getLiveDurationList() {
        List<ZangiMessage> allFilesConversations = ZangiEngine.getInstance().getStorageService().getIncomingMessages();
        Logger.debug(TAG,  "message.getLiveDuration()   allFilesConversations: " + allFilesConversations.size());
        List<LiveDuration> list = new ArrayList<LiveDuration>();
        for (ZangiMessage message : allFilesConversations) {
            if (message.getLiveDuration() != null) {
                list.add(message.getLiveDuration());
            }

        }
        return list;
    }

    @Override
    public String toString() {
        return "LiveDuration {  id = '" + msgId + "'  msgId = '" + msgId + "', liveDurationTime = '" + startTime + "}";
    }

    @Override
    public int compareTo(LiveDuration another) {
        return 0;
    }

    @Override
    public ContactType getType() {
        return null;
    }

    /**
     * Periods in seconds: 259200 is 3 × 86400, 604800 is 7 × 86400 and 2592000 is 30 × 86400.
     * FOREVER's -1 is the value that turns deletion off.
     */
    public enum LiveDurationPeriod {

        THREE_DAY (259200L),
        ONE_WEEK (604800L),
        ONE_MONTH (2592000L),
        FOREVER(-1L);

        private LiveDurationPeriod(Long seconds) {
            this.seconds = seconds;
        }

        public Long seconds;
    }
}
