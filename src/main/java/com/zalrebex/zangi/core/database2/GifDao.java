/*
 * Reads and writes GIF rows through the database handles DatabaseProvider hands out, matching rows
 * by the gif_id column. getGifs, getGif and getGifById all go through query, which sorts by
 * gif_time descending and builds a GifModel from each row. insert and update take their columns
 * from values. With no database handle, reads return an empty list and writes do nothing.
 * Exceptions are logged rather than thrown, so a caller cannot tell a failed write from a
 * successful one.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.GifModel;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;

/** The saved (recently used) GIFs, in gif_Table, newest first. */
public class GifDao {
    private static final String TAG = GifDao.class.getSimpleName();
    private static final String TABLE = "gif_Table";
    private final Context context;

    public GifDao(Context context) {
        this.context = context;
    }

    public ArrayList<GifModel> getGifs() {
        // A null selection and null arguments match every row, so this returns the whole table in
        // gif_time order.
        return query(null, null);
    }

    public GifModel getGif(String id) {
        // The id is a bound argument, not spliced into the SQL; if several rows share it, query's
        // descending sort puts the latest gif_time first.
        ArrayList<GifModel> list = query("gif_id = ?", new String[]{id});
        // An empty result yields null, including when there is no database or the query failed.
        return list.isEmpty() ? null : list.get(0);
    }

    public GifModel getGifById(String id) {
        return getGif(id);
    }

    public void insert(GifModel gif) {
        SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
        if (db == null) return;
        try {
            // The returned row id is ignored; SQLiteDatabase.insert returns -1 on failure instead
            // of throwing, so that case is not logged.
            db.insert(TABLE, null, values(gif));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void update(GifModel gif, boolean insertIfMissing) {
        SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
        if (db == null) return;
        try {
            // update returns how many rows changed; 0 means no row had this gif_id, and only then,
            // when asked, is a new row inserted.
            int n = db.update(TABLE, values(gif), "gif_id = ?", new String[]{gif.getGifId()});
            if (n == 0 && insertIfMissing) db.insert(TABLE, null, values(gif));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteGif(String id) {
        SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
        if (db == null) return;
        try {
            // Removes every row carrying this gif_id.
            db.delete(TABLE, "gif_id = ?", new String[]{id});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * One column mapping for both insert and update, so a column added here reaches both; gif_id
     * is included, so an update rewrites the key with the same value.
     */
    private ContentValues values(GifModel gif) {
        ContentValues v = new ContentValues();
        v.put("gif_id", gif.getGifId());
        v.put("gif_path", gif.getPath());
        v.put("gif_thumb_path", gif.getThumbPath());
        v.put("gif_time", gif.getTime());
        v.put("gif_width", gif.getWidth());
        v.put("gif_height", gif.getHeight());
        return v;
    }

    private ArrayList<GifModel> query(String where, String[] args) {
        ArrayList<GifModel> list = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getReadDb(context);
        if (db == null) return list;
        Cursor cur = null;
        try {
            // Null columns select every column for the GifModel(Cursor) constructor.
            cur = db.query(TABLE, null, where, args, null, null, "gif_time DESC");
            while (cur.moveToNext()) list.add(new GifModel(cur));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            // The cursor is closed on both the normal and the failed path; rows read before a
            // failure stay in the returned list.
            if (cur != null) cur.close();
        }
        return list;
    }
}
