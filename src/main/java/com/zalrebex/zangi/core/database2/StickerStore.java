/*
 * Persists sticker packs in four SQLite tables: bucket for packs, bucket_images for stickers,
 * bucket_box for groups, and box_images linking a group to stickers with placement data.
 * saveBucket writes stickers, then groups, then their placements, passing each insert's returned
 * row id down to the next level, and finally rewrites the bucket row. Reads are layered the other
 * way: getBoxesByBucketId loads groups, each group loads its placements, and each placement loads
 * its sticker, with one query per row at each level. Each read method and its matching to-values
 * method map the same columns by name and must stay mirror images.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.sticker.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerPlacement;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class StickerStore {
    private static final String TAG = "r";

    /**
     * readBucket looks each column up by name, so order here is free, but every name it reads must
     * be listed or getColumnIndex returns -1.
     */
    public static final String[] BUCKET_COLUMNS = new String[] { "id", "key", "title",
            "path", "downloaded",
            "fake", "show",
            "sort_id", "is_sticker_seen",
            "is_for_info" };

    public static final String[] BUCKET_IMAGES_COLUMNS = { "id",
            "bucket_id",
            "title",
            "path" };

    public static final String[] BUCKET_BOX_COLUMNS = { "id",
            "bucket_id",
            "row_count",
            "column_count" };

    /**
     * x_count and y_count hold the placement's width and height, and x_position and y_position its
     * rotation and scale, as mapped in readBoxImage and boxImageToValues.
     */
    public static final String[] BOX_IMAGES_COLUMNS = {
            "box_id",
            "image_id",
            "x_count",
            "y_count",
            "x_position",
            "y_position",
            "file_path",};


    private Context context;

    public StickerStore(Context context) {
        this.context = context;
    }

    /**
     * Rows with is_for_info 0 come before those with 1, then by sort_id. Only bucket columns are
     * filled, so stickers and groups are not loaded. Query errors reach the caller, and the
     * finally block still closes the cursor.
     */
    public List<StickerPack> getBuckets() {
        List<StickerPack> buckets = new ArrayList<StickerPack>();
        Cursor cursor = null;
        try {

            SQLiteDatabase reader = DatabaseProvider.getReadDb(context);

            cursor = reader.query("bucket", BUCKET_COLUMNS, null, null, null,
                    null, "is_for_info ASC , sort_id ASC");
            return readBuckets(buckets, cursor);

        } finally {
            if (cursor != null)
                cursor.close();
        }

    }
    /**
     * Compares the key column with the value written as a quoted literal, uses DatabaseHelper
     * instead of DatabaseProvider, skips a null handle and only logs errors. Only the bucket table
     * is touched.
     */
    public void deleteBucketByKey(final long key) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (db != null) {
                db.delete("bucket", "key = '" + key + "'",
                        null);
            }
        } catch (Exception e) {
            Logger.error(TAG,e.getMessage());
        }
    }
    /**
     * The pack's id is not among the values and the row id returned by insert is discarded.
     */
    public void insertBucket(StickerPack bucket){
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = bucketToValues(bucket);
            db.insert("bucket", null, values);
        } catch (Exception e) {
           Logger.error(TAG,e.getMessage());
        }
    }

    /**
     * Inserts the pack's stickers, groups and placements as new rows, then updates the bucket row
     * whose id equals the pack's id, so the pack must already carry an existing bucket id. An
     * exception stops the remaining writes and is only logged, and rows already written stay
     * because no transaction wraps them.
     */
    public void saveBucket(StickerPack bcuket){
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            int bucketId = bcuket.getId();

            // Images and boxes are linked to the bucket and take the row ids assigned on insert
            List<Sticker> images = bcuket.getStickers();
            // insert returns the new row id as a long, cut to int here; a failed insert returns
            // -1, which becomes the sticker's id.
            for (Sticker image: images){
                image.setStickerId(bucketId);
                ContentValues values = bucketImageToValues(image);
                image.setId(Long.valueOf(db.insert("bucket_images", null, values)).intValue());
            }

            List<StickerGroup> boxes = bcuket.getGroups();
            // Groups reuse Y as the bucket id, set before the insert, and X as their own row id,
            // set after it.
            for (StickerGroup box: boxes){
                box.setY(bucketId);
                ContentValues values = boxToValues(box);
                box.setX(Long.valueOf(db.insert("bucket_box", null, values)).intValue());
                List<StickerPlacement> _images = box.getItems();
                // For a placement whose sticker is one of the objects inserted above, getId
                // already returns its new row id, so the sticker loop must run first. Example:
                // group row 7 holding sticker row 42 gives a box_images row with box_id 7 and
                // image_id 42.
                for (StickerPlacement image: _images){
                    image.setX(box.getX());
                    image.setY(image.getSticker().getId());
                    ContentValues _values = boxImageToValues(image);
                    db.insert("box_images", null, _values);
                }
            }
            updateBucket(bcuket);
        } catch (Exception e) {
           Logger.error(TAG,e.getMessage());
        }
    }

    public void updateBucket(StickerPack bucket){
        try {
            String where = "id=" + bucket.getId();
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = bucketToValues(bucket);
            db.update("bucket", values, where, null);
        } catch (Exception e) {
           Logger.error(TAG,e.getMessage());
        }
    }

    /**
     * Returns the first row whose key matches, or null when none matches or the query fails;
     * failures are logged as warnings.
     */
    public StickerPack getBucketByKey(final int key) {
        Cursor cursor = null;
        StickerPack bucket = null;
        String where = "(key = " + key + ")";
        try {
            cursor = DatabaseProvider.getReadDb(context).query("bucket",
                    BUCKET_COLUMNS, where, null, null, null, null);
            if (cursor.moveToFirst())
                bucket = readBucket(cursor);
        } catch (Exception e) {
            Logger.warn(TAG,e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return bucket;
    }
    public Sticker getBucketImageById(final int id) {
        Cursor cursor = null;
        Sticker image = null;
        String where = "(id = " + id + ")";
        try {
            cursor = DatabaseProvider.getReadDb(context).query("bucket_images",
                    BUCKET_IMAGES_COLUMNS, where, null, null, null, null);
            if (cursor.moveToFirst())
                image = readBucketImage(cursor);
        } catch (Exception e) {
           Logger.error(TAG,e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return image;
    }

    /**
     * Each group row triggers a placement query, and each placement a sticker query, while this
     * cursor stays open. Errors in the group and placement queries reach the caller, but a failed
     * sticker lookup is logged and leaves that sticker null.
     */
    public List<StickerGroup> getBoxesByBucketId(final int key) {
        Cursor cursor = null;
        String where = "(bucket_id = " + key + ")";
        List<StickerGroup> list = new ArrayList<StickerGroup>();
        try {
            cursor = DatabaseProvider.getReadDb(context).query("bucket_box",
                    BUCKET_BOX_COLUMNS, where, null, null, null, null);
            return readBoxes(list, cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public List<StickerPlacement> getBoxImagesByBoxId(final int key) {
        List<StickerPlacement> list = new ArrayList<StickerPlacement>();
        String where = "(box_id = " + key + ")";
        Cursor cursor = null;
        try {
            cursor = DatabaseProvider.getReadDb(context).query("box_images",
                    BOX_IMAGES_COLUMNS, where, null, null, null, null);
            return readBoxImages(list, cursor);

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private List<StickerPack> readBuckets(List<StickerPack> buckets, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                buckets.add(readBucket(cursor));
                cursor.moveToNext();
            }
        }
        return buckets;
    }

    private List<StickerGroup> readBoxes(List<StickerGroup> list, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                StickerGroup box = readBox(cursor);
                // readBox put the group's row id in X, so placements are fetched by it.
                box.setItems(getBoxImagesByBoxId(box.getX()));

                list.add(box);
                cursor.moveToNext();
            }
        }
        return list;
    }

    private List<StickerPlacement> readBoxImages(List<StickerPlacement> list, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                StickerPlacement image = readBoxImage(cursor);
                // Y holds image_id, so the sticker with that row id is attached, or null if none
                // exists.
                image.setSticker(getBucketImageById(image.getY()));

                list.add(image);
                cursor.moveToNext();
            }
        }
        return list;
    }

    /**
     * Mirror of boxToValues: row_count feeds width and column_count feeds height.
     */
    private StickerGroup readBox(Cursor cursor) {
        StickerGroup box = new StickerGroup();
        box.setX(cursor.getInt(cursor.getColumnIndex("id")));
        box.setY(cursor.getInt(cursor.getColumnIndex("bucket_id")));

        box.setWidth(cursor.getInt(cursor.getColumnIndex("row_count")));
        box.setHeight(cursor.getInt(cursor.getColumnIndex("column_count")));
        return box;
    }

    private StickerPlacement readBoxImage(Cursor cursor) {
        StickerPlacement image = new StickerPlacement();
        image.setX(cursor.getInt(cursor.getColumnIndex("box_id")));
        image.setY(cursor.getInt(cursor.getColumnIndex("image_id")));

        image.setWidth(cursor.getInt(cursor.getColumnIndex("x_count")));
        image.setHeight(cursor.getInt(cursor.getColumnIndex("y_count")));
        image.setRotation(cursor.getInt(cursor.getColumnIndex("x_position")));
        image.setScale(cursor.getInt(cursor.getColumnIndex("y_position")));
        image.setPath(cursor.getString(cursor.getColumnIndex("file_path")));
        return image;
    }

    /**
     * Besides the row id, key feeds the sort order, title the name and path the title. A flag is
     * true only when stored as exactly 1, so 0, 2 or NULL read as false.
     */
    private StickerPack readBucket(Cursor cursor) {
        StickerPack bucket = new StickerPack();
        bucket.setId(cursor.getInt(cursor.getColumnIndex("id")));
        bucket.setSortOrder(cursor.getInt(cursor.getColumnIndex("key")));
        bucket.setName(cursor.getString(cursor.getColumnIndex("title")));
        bucket.setTitle(cursor.getString(cursor.getColumnIndex("path")));
        boolean bucketDownloaded = cursor.getInt(cursor.getColumnIndex("downloaded")) == 1;
        bucket.setDownloaded(bucketDownloaded);
        boolean bucketShowed = cursor.getInt(cursor.getColumnIndex("is_for_info")) == 1;
        bucket.setSelected(bucketShowed);
        boolean bucketSeen = cursor.getInt(cursor.getColumnIndex("is_sticker_seen")) == 1;
        bucket.setVisible(bucketSeen);
        boolean bucketPurchased = cursor.getInt(cursor.getColumnIndex("fake")) == 1;
        bucket.setPurchased(bucketPurchased);
        boolean bucketShowAfter = cursor.getInt(cursor.getColumnIndex("show")) == 1;
        bucket.setFavorite(bucketShowAfter);
        // sort_id is read as an int and widened to long through its decimal text, e.g. 1500
        // becomes 1500L.
        bucket.setExpireTime(Long.parseLong(String.valueOf(cursor.getInt(cursor.getColumnIndex("sort_id")))));
        return bucket;
    }

    private Sticker readBucketImage(Cursor cursor) {
        Sticker image = new Sticker();
        image.setId(cursor.getInt(cursor.getColumnIndex("id")));
        image.setStickerId(cursor.getInt(cursor.getColumnIndex("bucket_id")));
        image.setName(cursor.getString(cursor.getColumnIndex("title")));
        image.setLabel(cursor.getString(cursor.getColumnIndex("path")));
        return image;
    }

    /**
     * id is left out, so updateBucket never changes it. Flags are written as 1 or 0 for readBucket
     * to compare against 1.
     */
    private ContentValues bucketToValues(StickerPack bucket) {
        ContentValues values = new ContentValues();
        values.put("key", bucket.getSortOrder());
        values.put("title", bucket.getName());
        values.put("path", bucket.getTitle());
        int bucketDownloaded = bucket.isDownloaded()?1:0;
        values.put("downloaded", bucketDownloaded);
        values.put("is_for_info", bucket.isSelected()?1:0);
        values.put("is_sticker_seen", bucket.isVisible()?1:0);
        values.put("fake", bucket.isPurchased()?1:0);
        values.put("show", bucket.isFavorite()?1:0);
        values.put("sort_id", bucket.getExpireTime());
        return values;
    }

    private ContentValues bucketImageToValues(Sticker image) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", image.getStickerId());
        values.put("title", image.getName());
        values.put("path", image.getLabel());
        return values;
    }

    private ContentValues boxToValues(StickerGroup box) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", box.getY());
        values.put("row_count", box.getWidth());
        values.put("column_count", box.getHeight());
        return values;
    }

    private ContentValues boxImageToValues(StickerPlacement image) {
        ContentValues values = new ContentValues();
        values.put("box_id", image.getX());
        values.put("image_id", image.getY());
        values.put("x_count", image.getWidth());
        values.put("y_count", image.getHeight());
        values.put("x_position", image.getRotation());
        values.put("y_position", image.getScale());
        values.put("file_path", image.getPath());
        return values;
    }

    /**
     * The key argument is matched against the id column, not the key column, and only the seen
     * flag changes.
     */
    public void setBucketSeenByKey(final int key, final boolean isSeen) {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            int sticker_seen = isSeen?1:0;
            values.put("is_sticker_seen", sticker_seen);
            db.update("bucket", values, "id=" + key, null);
        } catch (Exception e) {
            Logger.error(TAG,"setBucketSeenByKey e = " + e.toString());
        }
    }
}
