/*
 * Keeps per-recipient delivery status for messages in t_msg_status, one row per message id and
 * user id, together with the conversation jid and a status time. insert and update write a row and
 * then send a broadcast carrying the conversation jid, the message id and a type code, 0 after an
 * insert and 1 after an update, so listeners can refresh. insert, update and findByMsgIdAndUserId
 * share one lock; listing and the deletes run outside it. Every read builds MessageStatusInfo
 * objects through fromCursor, which finds columns by name.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusDao {

    private final String TAG = MessageStatusDao.class.getSimpleName();
    private Context context;

    /**
     * Serializes insert, update and the single-row lookup within this instance, so a lookup does
     * not interleave with a write.
     */
    private final Object lock = new Object();

    public final String[] columns = new String[]{
            "t_msg_status_conv_jid",
            "t_msg_status_msg_id",
            "t_msg_status_user_id",
            "t_msg_status_msg_status",
            "t_msg_status_time"
    };

    public MessageStatusDao(Context context) {
        this.context = context;
    }

    /**
     * Both ids must be non-empty, or null is returned. The first matching row is returned, or null
     * when none matches. With no catch block, a query exception reaches the caller, while the
     * finally block still closes the cursor.
     */
    public MessageStatusInfo findByMsgIdAndUserId(String messageId, String userId) {
        synchronized (lock) {
            if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(userId)) {
                return null;
            }
            Cursor cursor = null;
            MessageStatusInfo statusInfo = null;
            try {
                SQLiteDatabase db = DatabaseProvider.getReadDb(context);
                if (db == null) {
                    return null;
                }
                String whereClause = "(t_msg_status_msg_id = ? and t_msg_status_user_id = ?)";
                cursor = db.query("t_msg_status", columns, whereClause, new String[]{messageId, userId}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    statusInfo = fromCursor(cursor);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return statusInfo;
        }
    }

    /**
     * A null messageId gives an empty list, but a missing database or cursor gives null, so
     * callers must handle both. Matching rows come back in ascending status time, the default
     * order for the orderBy column.
     */
    public List<MessageStatusInfo> listByMsgIdAndStatus(String messageId, int status) {
        List<MessageStatusInfo> statusList = new ArrayList<>();

        if (messageId != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = DatabaseProvider.getReadDb(context);
                if (db == null) {
                    return null;
                }
                // status is an int, so it is appended straight into the clause, for example status
                // 2 gives t_msg_status_msg_status = 2.
                String whereClause = "(t_msg_status_msg_id = ? and t_msg_status_msg_status = " + status + ")";
                cursor = db.query("t_msg_status", columns, whereClause, new String[]{messageId}, null, null, "t_msg_status_time");
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    do {
                        statusList.add(fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return statusList;
        }
        return statusList;
    }

    public void insert(MessageStatusInfo statusInfo) {
        synchronized (lock) {
            try {
                // A null statusInfo throws on toString here; the exception is caught and logged,
                // so nothing is written or broadcast.
                Logger.info(TAG, "__MSG_STATUS_INFO__  insert()  info = " + statusInfo.toString());
                SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
                db.insert("t_msg_status", null, toContentValues(statusInfo));

                // Type 0 tells receivers that the broadcast follows an insert.
                broadcastStatusChange(statusInfo.getConvJid(), statusInfo.getMsgId(), 0);
            } catch (Exception e) {
                Logger.error(TAG, "__MSG_STATUS_INFO__  insert()  e = " + e.toString());
            }
        }
    }

    private ContentValues toContentValues(MessageStatusInfo statusInfo) {
        ContentValues cv = new ContentValues();
        cv.put("t_msg_status_msg_id", statusInfo.getMsgId());
        cv.put("t_msg_status_conv_jid", statusInfo.getConvJid());
        cv.put("t_msg_status_user_id", statusInfo.getUserId());
        cv.put("t_msg_status_msg_status", statusInfo.getMsgStatus());
        cv.put("t_msg_status_time", statusInfo.getStatusTime());
        return cv;
    }

    /**
     * Columns are looked up by name, so projection order does not matter, but the cursor must
     * include all five columns because getColumnIndex gives -1 for a missing one.
     */
    private MessageStatusInfo fromCursor(Cursor cursor) {
        int colIdx = cursor.getColumnIndex("t_msg_status_msg_id");
        int colConv = cursor.getColumnIndex("t_msg_status_conv_jid");
        int colUser = cursor.getColumnIndex("t_msg_status_user_id");
        int colStatus = cursor.getColumnIndex("t_msg_status_msg_status");
        int colTtl = cursor.getColumnIndex("t_msg_status_time");

        String msgId = cursor.getString(colIdx);
        String conversationJid = cursor.getString(colConv);
        String userId = cursor.getString(colUser);
        int status = cursor.getInt(colStatus);
        // Despite its name, ttl holds the stored status time.
        long ttl = cursor.getLong(colTtl);
        return new MessageStatusInfo(msgId, conversationJid, userId, status, ttl);
    }

    /**
     * Matches the row by message id and user id and rewrites all five columns from info, including
     * those keys. If no row matches, nothing changes, but the type 1 broadcast is still sent.
     */
    public void update(MessageStatusInfo info) {

        synchronized (lock) {
            try {
                Logger.info(TAG, "__MSG_STATUS_INFO__  update()  info = " + info.toString());
                SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
                // String.valueOf turns a null message id or user id into the text null for the
                // bound arguments.
                db.update("t_msg_status", toContentValues(info), "t_msg_status_msg_id=? and t_msg_status_user_id=?",
                        new String[]{String.valueOf(info.getMsgId()), String.valueOf(info.getUserId())});

                broadcastStatusChange(info.getConvJid(), info.getMsgId(), 1);
            } catch (Exception e) {
                Logger.error(TAG, "__MSG_STATUS_INFO__  update()  e = " + e.toString());
            }
        }
    }

    /**
     * Runs outside the lock; the number of removed rows is only logged.
     */
    public void deleteByMsgId(String messageId) {
        if (messageId == null || messageId.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                String selection = "t_msg_status_msg_id = ?";
                int count = db.delete("t_msg_status", selection, new String[]{messageId});
                Logger.info(TAG, "__MSG_STATUS_INFO__deleteMessageStatusInfo() count = " + count);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Removes every status row of one conversation, after a null and empty check; the count is
     * logged.
     */
    public void deleteByConvJid(String convJid) {
        if (convJid == null || convJid.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                String selection = "t_msg_status_conv_jid = ?";
                int count = db.delete("t_msg_status", selection, new String[]{convJid});
                Logger.info(TAG, "__MSG_STATUS_INFO__deleteConversationMessageStatusInfo() count = " + count);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Sent through context.sendBroadcast with no target component, so any registered receiver for
     * this action gets the type, conversation jid and message id extras.
     */
    private void broadcastStatusChange(String convJid, String mId, int type) {
        Intent intent = new Intent("com.simusamobi.voip.GROUP_MSG_STATUS_CHANGE");
        intent.putExtra("com.simusamobi.voip.MSG_STATUS_TYPE", type);
        intent.putExtra("com.simusamobi.voip.c_jid", convJid);
        intent.putExtra("com.simusamobi.voip.msg_id", mId);
        context.sendBroadcast(intent);
    }

}
