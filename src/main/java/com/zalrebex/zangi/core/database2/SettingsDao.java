/*
 * Keeps string key/value pairs in the settings table. getSetting reads a value by key,
 * insertSetting adds a row, and updateSetting rewrites the value of rows that already have the
 * key. Neither write checks for an existing row, so the caller chooses between insert and update.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.util.Logger;

public class SettingsDao {
	
	private static final String TAG = SettingsDao.class.getSimpleName();
	
	 private Context context;


	 public SettingsDao(Context context) {
	   	this.context = context;
	 }



     /**
      * Projection for getSetting; only value is read back.
      */
     public final String[] columns = {"key",
            "value"
    };

	 
	/**
	 * Returns null when no row matches, when the database or cursor is null, or when the query
	 * throws. A null key is bound as the text "null".
	 */
	public String getSetting(String key){
		
		Cursor cur = null;
		String value = null;
        try{

            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            String where = "key=?";
            if (db == null) {
                return value;
            }
            cur  = db.query(
                    "settings",                                 // The table to query
                    columns,                                    // The columns to return
                    where,                                      // The columns for the WHERE clause
                    new String[]{String.valueOf(key)},          // The values for the WHERE clause
                    null,                                       // don't group the rows
                    null,                                       // don't filter by row groups
                    null                                        // The sort order
            );

            if (cur == null) {
                return value;
            }

            if(cur.moveToFirst()){
				
				// the last matching row is returned
				do{
                    value = cur.getString(cur.getColumnIndex("value"));
				} while(cur.moveToNext());

            }
        }catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        } finally{
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
		return value;
	}
	
	
	/**
	 * A key with no row updates nothing and adds nothing. This method has no try/catch, so a
	 * database exception reaches the caller.
	 */
	public void updateSetting(String key, String value){
            Logger.debug(TAG, "!!!!!update Setting key="+key+" value"+value);
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db == null) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("value", value);

            db.update("settings", values, "key=?", new String[]{String.valueOf(key)});

    }
	

    /**
     * The id returned by insert is ignored, so a failed insert goes unnoticed unless it throws,
     * and any exception is logged. Calling this twice with the same key may leave two rows, and
     * getSetting then returns the last one it reads.
     */
    public void insertSetting(String key, String value){
        Logger.debug(TAG, "!!!!!Insert setting key="+key+" value"+value);
            try{
                SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                db.insert("settings", null, values);

            }catch (Exception ex){
                Logger.error(TAG, "!!!!!Can't insert settings");
                Logger.error(TAG, ex.getMessage());
            }
    }

}
