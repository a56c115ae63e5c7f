/*
 * Maps ZangiMessageInfo objects to and from rows of message_info using the database handles
 * DatabaseProvider hands out. findById and any caller holding a cursor read through fromCursor,
 * while insert and update write through values. values leaves messageInfo_id out, so insert takes
 * the id that db.insert returns and an update never rewrites it. update finds the row by database
 * id when the info has one (0 or more) and by message id otherwise, and can fall back to insert.
 * Failures are logged and turn into null or a no-op.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.util.Logger;

/** Rows of message_info: per-message layout facts (links, smileys, widths). */
public class MessageInfoStore {
    private static final String TAG = MessageInfoStore.class.getSimpleName();
    private static final String TABLE = "message_info";
    private final Context context;

    public MessageInfoStore(Context context) {
        this.context = context;
    }

    public ZangiMessageInfo findById(long id) {
        SQLiteDatabase db = DatabaseProvider.getReadDb(context);
        if (db == null) return null;
        // try-with-resources closes the cursor on every path, including the exception path.
        try (Cursor c = db.query(TABLE, null, "messageInfo_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            // Only the first matching row is read; no row gives null.
            return c.moveToFirst() ? fromCursor(c) : null;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }

    /** Reads the message_info columns of the cursor's current row (missing columns stay unknown). */
    public ZangiMessageInfo fromCursor(Cursor c) {
        ZangiMessageInfo info = new ZangiMessageInfo();
        int i = c.getColumnIndex("messageInfo_id");
        // getColumnIndex returns -1 for a column the cursor lacks, so a cursor without some of
        // these columns leaves those fields unset; the id is also skipped when its column is NULL.
        if (i >= 0 && !c.isNull(i)) info.setId(c.getLong(i));
        i = c.getColumnIndex("zangiMessage_id");
        if (i >= 0) info.setMsgId(c.getString(i));
        i = c.getColumnIndex("zangiMessageInfo_hasLink");
        if (i >= 0) info.setHasLink(c.getInt(i));
        i = c.getColumnIndex("zangiMessageInfo_hasSmile");
        if (i >= 0) info.setHasSmile(c.getInt(i));
        i = c.getColumnIndex("zangiMessageInfo_width");
        if (i >= 0) info.setWidth(c.getFloat(i));
        // This column name starts with lowercase zangimessageInfo, unlike the others; values
        // writes the same spelling, so the two must change together.
        i = c.getColumnIndex("zangimessageInfo_lWidth");
        if (i >= 0) info.setlWidth(c.getFloat(i));
        return info;
    }

    private ContentValues values(ZangiMessageInfo info) {
        ContentValues v = new ContentValues();
        v.put("zangiMessage_id", info.getMsgId());
        v.put("zangiMessageInfo_hasLink", info.getHasLink());
        v.put("zangiMessageInfo_hasSmile", info.getHasSmile());
        v.put("zangiMessageInfo_width", info.getWidth());
        v.put("zangimessageInfo_lWidth", info.getlWidth());
        return v;
    }

    /** Stores a new row and gives the info its id. */
    public void insert(ZangiMessageInfo info) {
        SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
        if (db == null || info == null) return;
        try {
            // db.insert returns -1 on failure, and that -1 becomes the id, so a later update
            // treats the info as having no id and matches it by message id.
            info.setId(db.insert(TABLE, null, values(info)));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /** Updates the row of info (by id, else by message id); inserts it when missing and insertIfMissing. */
    public void update(ZangiMessageInfo info, boolean insertIfMissing) {
        SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
        if (db == null || info == null) return;
        try {
            // Example: an info with id 7 updates the row where messageInfo_id = 7; one with id -1
            // updates the rows whose zangiMessage_id equals its message id.
            int n = info.getId() >= 0
                    ? db.update(TABLE, values(info), "messageInfo_id = ?", new String[]{String.valueOf(info.getId())})
                    : db.update(TABLE, values(info), "zangiMessage_id = ?", new String[]{String.valueOf(info.getMsgId())});
            // Goes through insert so the new row id is set on info, and later updates then match
            // by id.
            if (n == 0 && insertIfMissing) insert(info);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
