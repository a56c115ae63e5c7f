/*
 * Reads, adds and removes rows of the blocked_numbers table in the main database, mapping each row
 * to a ZangiBlockNumber. Every method asks DatabaseProvider for a handle on each call instead of
 * keeping one. Query methods close their cursor in a finally block, so the cursor is released even
 * when mapping throws. Write methods catch and log any exception without passing it on, so from
 * outside a failed insert or delete looks the same as a successful one.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BlockedNumberDao {



    private static final String TAG = "b";
    private Context context;

    public BlockedNumberDao(Context context) {
        this.context = context;
    }

    /**
     * Projection used by both queries; cursorToNumber looks columns up by name, so this order can
     * change without breaking the mapping.
     */
    public final String columns[] = {"id", "ext_field", "number"};

    /**
     * Maps only the cursor's current row, so the caller must already have moved the cursor onto a
     * valid row.
     */
    private ZangiBlockNumber cursorToNumber(Cursor cursor) {

        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
        int idIndex = cursor.getColumnIndex("id");
        int ext_fieldIndex = cursor.getColumnIndex("ext_field");
        int numberIndex = cursor.getColumnIndex("number");
        blockNumber.setId(cursor.getLong(idIndex));
        blockNumber.setBlockedExField(cursor.getString(ext_fieldIndex));
        blockNumber.setBlockedNumber(cursor.getString(numberIndex));
        return blockNumber;

    }

    /**
     * Returns every stored entry in the order the query yields them, and an empty table gives an
     * empty list; nothing here catches, so a query failure reaches the caller.
     */
    public List<ZangiBlockNumber> getAll() {
        List<ZangiBlockNumber> list = new ArrayList<ZangiBlockNumber>();
        Cursor cursor = null;
        try {
            String tableName = "blocked_numbers";
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            cursor = db.query(tableName, columns, null, null, null, null, null);
            return fillList(list, cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public ZangiBlockNumber getByNumber(String number) {
        // Each early return gives null without touching the database: null input, a null result
        // from digit conversion, one specific literal string, or any value that ContactsHelper
        // does not report as numeric.
        if (number == null)
            return null;
        number = ImageUtils.convertArabicDigits(number);
        if (number == null)
            return null;
        if (number.equalsIgnoreCase("sim usa VoIP"))
            return null;
        if (!ContactsHelper.isNumeric(number))
            return null;

        ZangiBlockNumber zangiBlockNumber = null;
        Cursor cursor = null;
        // The value goes unquoted into the selection; only the first matching row is mapped, and
        // no match leaves the result null.
        String selection = "(number = " + number + ")";
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            cursor = db.query("blocked_numbers", columns, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                zangiBlockNumber = cursorToNumber(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return zangiBlockNumber;
    }

    /**
     * Walks from the first row until past the last, appending each mapped row; a null or empty
     * cursor leaves the list unchanged.
     */
    private List<ZangiBlockNumber> fillList(List<ZangiBlockNumber> list, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                list.add(cursorToNumber(cursor));
                cursor.moveToNext();
            }
        }
        return list;
    }

    public void insert(ZangiBlockNumber number) {
        try {
            String tableName = "blocked_numbers";
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            db.insert(tableName, null, toContentValues(number));
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Only number and ext_field are written, so the database assigns the id column on insert.
     */
    private ContentValues toContentValues(ZangiBlockNumber number) {
        ContentValues res = new ContentValues();
        res.put("number", number.getBlockedNumber());
        res.put("ext_field", number.getBlockedExField());
        return res;
    }

    public void deleteByNumber(String number) {
        try {
            String tableName = "blocked_numbers";
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {

                // Matches with a bound argument, so the number is compared exactly as given,
                // without the digit conversion or numeric check that getByNumber applies.
                db.delete(tableName,"number = ?",new String[] {number});
                Logger.error(TAG, "!!!!!Delete Recent" + number);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Empties blocked_numbers; a null handle skips the delete without any log.
     */
    public void deleteAll() {

        try {
            String tableName = "blocked_numbers";
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete(tableName, null, null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }
}
