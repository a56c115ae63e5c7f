/*
 * Stores media size totals for images, videos and files per conversation, keyed by jid, in the
 * t_c_size table of the main database. Reads build a ConversationSize straight from the cursor.
 * Insert writes the new row id back into the object, and update and delete find the row by that
 * id, so an object must be inserted before either can reach its row. Any exception is logged and
 * swallowed.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.util.Logger;

public class ConversationSizeDao extends AbstractDao<ConversationSize> {
    private static final String TAG = "e";

    private Context context;

    public ConversationSizeDao(Context context) {
        this.context = context;
    }

    /**
     * Projection passed to the query; the ConversationSize cursor constructor reads the row it
     * produces.
     */
    private final String columns[] = {"t_c_size_field_id", "t_c_size_jid", "t_c_images_size", "t_c_videos_size", "t_c_files_size"};

    private ConversationSize cursorToSize(Cursor cursor) {
        ConversationSize conversationSize = new ConversationSize(cursor);
        return conversationSize;
    }

    /**
     * Returns the last matching row, because the loop overwrites the result on each row. Returns
     * null when the handle or cursor is null, when nothing matches, or when the query throws.
     * String.valueOf turns a null jid into the text "null".
     */
    public ConversationSize getByJid(String jid) {

        ConversationSize conversationSize = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null)
                return null;
            String selection = "(t_c_size_jid = ?)";
            cursor = db.query("t_c_size", columns, selection, new String[]{String.valueOf(jid)}, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                do {
                    ConversationSize size = cursorToSize(cursor);
                    conversationSize = size;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();

            }

        }
        return conversationSize;
    }

    /**
     * Null input returns without writing. The id column is left out so the database assigns it;
     * db.insert returns -1 when the row cannot be added, and that value is then stored as the
     * object's id.
     */
    public void insert(ConversationSize size) {
        if (size == null)
            return;
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("t_c_size_jid", size.getJid());
            values.put("t_c_images_size", size.getImagesSize());
            values.put("t_c_videos_size", size.getVideosSize());
            values.put("t_c_files_size", size.getFilesSize());
            long insertId = db.insert("t_c_size", null, values);
            size.setId(insertId);
            Logger.debug("DB_INSERT_ID", "GROUP_INSERT_ID" + insertId);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }

    }

    /**
     * Deletes the single row whose id equals the object's id; a null object or a null handle does
     * nothing.
     */
    public void delete(ConversationSize size) {
        if (size == null)
            return;
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete("t_c_size", "t_c_size_field_id = '" + size.getId() + "'", null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete("t_c_size", null, null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Overwrites all five columns of the row matched by id with the object's current values, id
     * included, so the stored totals are replaced rather than added to. A null size throws inside
     * the try and is only logged.
     */
    public void update(ConversationSize size, boolean incrementSize) {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("t_c_size_field_id", size.getId());
            values.put("t_c_size_jid", size.getJid());
            values.put("t_c_images_size", size.getImagesSize());
            values.put("t_c_videos_size", size.getVideosSize());
            values.put("t_c_files_size", size.getFilesSize());

            String clause = "t_c_size_field_id='" + size.getId() + "'";
            db.update("t_c_size", values, clause, null);
        } catch (Exception e) {

            Logger.error(TAG, e.getMessage());

        }
    }
}
