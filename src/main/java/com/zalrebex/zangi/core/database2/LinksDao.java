/*
 * Writes and removes link preview rows in table_links, each tied to a message id and a
 * conversation jid. toContentValues maps a LinkMessageInfo onto the table columns and stores its
 * status as a numeric code. The two targeted deletes share one lock, so within one instance they
 * run one at a time; insert and deleteAll run outside it. Unlike the deletes, insert neither
 * checks for a null database nor catches exceptions, so its failures reach the caller.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.links.LinkMessageInfo;
import com.zalrebex.zangi.core.util.Logger;

public class LinksDao {

    private final String TAG = LinksDao.class.getSimpleName();
    private Context context;

    /**
     * Guards deleteByMsgId and deleteByConvJid only.
     */
    private final Object lock = new Object();

    public final String[] columns = new String[]{
            "table_links_msg_id",
            "table_links_conv_jid",
            "table_links_uri",
            "table_links_uri_status",
            "table_links_title",
            "table_links_description",
            "table_links_image_name",
    };

    public LinksDao(Context context) {
        this.context = context;
    }


    /**
     * info, and the status it returns, must be non-null, since toContentValues calls
     * getStatus().getCode() with no check.
     */
    public void insert(LinkMessageInfo info) {
        SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
        db.insert("table_links", null, toContentValues(info));
    }

    private ContentValues toContentValues(LinkMessageInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("table_links_msg_id", info.getMessageId());
        cv.put("table_links_conv_jid", info.getConversationJid());
        cv.put("table_links_uri_status", info.getStatus().getCode());
        cv.put("table_links_uri", info.getUri());
        cv.put("table_links_title", info.getTitle());
        cv.put("table_links_description", info.getDescription());
        cv.put("table_links_image_name", info.getImageName());
        return cv;
    }

    /**
     * A null or empty id returns before any database work; the id is passed as a bound argument,
     * so every row for that message is removed.
     */
    public void deleteByMsgId(String messageId) {
        synchronized (lock) {
            if (messageId == null || messageId.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
                if (db != null) {
                    String selection = "table_links_msg_id = ?";
                    db.delete("table_links", selection, new String[]{messageId});
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Clears every link row, outside the lock.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete("table_links", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Removes every link row of one conversation, after the same null and empty check as
     * deleteByMsgId.
     */
    public void deleteByConvJid(String convJid) {
        synchronized (lock) {
            if (convJid == null || convJid.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
                if (db != null) {
                    String selection = "table_links_conv_jid = ?";
                    db.delete("table_links", selection, new String[]{convJid});
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }
}
