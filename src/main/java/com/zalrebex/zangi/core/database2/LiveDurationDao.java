/*
 * Reads and writes rows of message_live_duration, each pairing a message id with a live duration
 * time. The class extends AbstractDao and supplies fromCursor, which, like findById, builds a
 * LiveDuration from the current cursor row through that class's cursor constructor. Exceptions are
 * logged under the tag and not rethrown.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.util.Logger;

public class LiveDurationDao extends AbstractDao<LiveDuration> {
    private static final String TAG = "l";

    private Context context;

    /**
     * Projection for findById; LiveDuration(Cursor) reads the row built from these columns.
     */
    public final String[] columns = new String[]{
            "message_live_duration_id",
            "message_live_duration_msg_id",
            "message_live_duration_time",
    };

    public LiveDurationDao(Context context) {
        this.context = context;
    }


    /**
     * Returns null when the database is unavailable, no row has this id, or the query throws.
     */
    public LiveDuration findById(long id) {
        LiveDuration duration = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null)
                return null;

            String whereClause = "message_live_duration_id='" + id
                    + "'";
            cursor = db.query("message_live_duration", columns,
                    whereClause, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // the last matching row wins
                    do {
                        duration = cursorToDuration(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return duration;
    }


    @Override
    public LiveDuration fromCursor(Cursor cursor) {
        return cursorToDuration(cursor);
    }

    /**
     * Only the time and message id are written; the database assigns the row id, and the value
     * insert returns (-1 when the row is not written) is set on info.
     */
    public void insert(LiveDuration info) {
        if (info == null)
            return;

        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("message_live_duration_time", info.getLiveDurationTime());
            cv.put("message_live_duration_msg_id", info.getMsgId());
            long id = db.insert("message_live_duration", null, cv);
            info.setId(id);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    private LiveDuration cursorToDuration(Cursor cursor) {
        return new LiveDuration(cursor);
    }

}
