/*
 * Stores per-item mute settings in the mute_items table, keyed by the string id from
 * MuteSetting.getItemStrId(). saveMute is the upsert entry point: it checks whether a row with
 * that id exists, then calls updateMute or insertMute. getMute and getAllMutes turn rows back into
 * MuteSetting objects through its cursor constructor, and deleteMute removes rows by the same id.
 * Failures are logged and reported as false, null or an empty list, never thrown.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.mute.MuteSetting;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MuteDao {
	
	 private static final String TAG = MuteDao.class.getSimpleName();

	 /**
	  * Passed to DatabaseProvider on each call to get a readable or writable database; the DAO
	  * keeps no database handle of its own.
	  */
	 private Context context;


	 public MuteDao(Context context) {
	   	this.context = context;
	 }



     /**
      * Projection for getMute, getAllMutes and the lookup in saveMute; the cursor given to
      * MuteSetting(Cursor) carries only these columns.
      */
     public final String[] columns = { "mute_id",
                                       "mute_item_strid",
                                       "mute_item_convid",
                                       "mute_item_znumid",
                                       "mute_type",
                                       "mute_time",
                                       "mute_delta"
                                      };


    /**
     * Returns true once the lookup succeeded and updateMute or insertMute was called, whatever
     * that write returned. A null database, a null cursor or any exception gives false; a null
     * mute throws at getItemStrId inside the try.
     */
    public boolean saveMute(MuteSetting mute){
        Cursor cur = null;
        boolean isInserted = false;
        try{
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return isInserted;
            }

            // Only whether a matching row exists is used; its contents are never read.
            String where = "(mute_item_strid = ?)";
            cur  = db.query(
                    "mute_items",                             // The table to query
                    columns,                                  // The columns to return
                    where,                                    // The columns for the WHERE clause
                    new String[]{String.valueOf(mute.getItemStrId())}, // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                      // The sort order
            );

            if (cur == null) {
                return isInserted;
            }
            // An existing row is overwritten by string id and a missing one is added, so callers
            // that always write through saveMute keep one row per id.
            if(cur.moveToFirst()){
                updateMute(mute);
            }else{
                insertMute(mute);
            }
            isInserted = true;

        }catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        } finally{
            if (cur != null) {
                cur.close();
            }
        }
        return isInserted;
    }


	 /**
	  * Stores the id returned by SQLiteDatabase.insert on the mute through setMuteId, including -1
	  * when the insert fails. Returns true only for a positive id; a null mute returns false
	  * before the database is opened.
	  */
	 public boolean insertMute(MuteSetting mute){

		boolean isInserted = false;
        try {
            if (mute == null) {
                return isInserted;
            }
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);

            ContentValues values = MuteSetting.toContentValues(mute);
            long mute_id = db.insert(
                    "mute_items",
                    null,
                    values);
            mute.setMuteId(mute_id);
            if(mute_id > 0){
                isInserted = true;
            }
            Logger.debug(TAG, "MUTE_INSERT id = " + mute_id);
        }catch (Exception ex){
            Logger.error(TAG, ex.getMessage());
        }

		return isInserted;
	}




	/**
	 * Rewrites every row whose mute_item_strid matches with the mute's full content values.
	 * Returns true whenever update ran without throwing, even if no row matched.
	 */
	public boolean updateMute(MuteSetting mute){
		boolean isInserted = false;
		try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = MuteSetting.toContentValues(mute);
            db.update("mute_items", values, "mute_item_strid=?", new String[]{String.valueOf(mute.getItemStrId())});
            isInserted = true;
        }catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        }

		return isInserted;
	}


    /**
     * True only if at least one row was deleted; a null mute or null string id returns false
     * without opening the database.
     */
    public boolean deleteMute(MuteSetting mute){
        boolean isDeleted = false;
        if(mute == null || mute.getItemStrId() == null){
            return isDeleted;
        }
        try{
            SQLiteDatabase  db = DatabaseProvider.getWriteDb(context);
            if (db == null) {
                return isDeleted;
            }
            String where = "mute_item_strid = ?";
            int d = db.delete("mute_items",where, new String[]{mute.getItemStrId()});
            if(d > 0){
                isDeleted = true;
            }
        }catch (Exception ex){
            Logger.error(TAG, ex.getMessage());
         }
        return isDeleted;
    }


	/**
	 * Returns null when no row matches, when the database or cursor is null, or when the query
	 * throws. A null strId is bound as the text "null".
	 */
	public MuteSetting getMute(String strId){
        MuteSetting mute = null;
        Cursor cur = null;
        try{
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return mute;
            }
            String where = "mute_item_strid=?";
            cur  = db.query(
                    "mute_items",                             // The table to query
                    columns,                                  // The columns to return
                    where,                                    // The columns for the WHERE clause
                    new String[]{String.valueOf(strId)},      // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                      // The sort order
            );

            if (cur == null) {
                return mute;
            }

            if(cur.moveToFirst()){

                // the last matching row is returned
                do{

                     mute = new MuteSetting(cur);

                } while(cur.moveToNext());

            }

        }catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        } finally{
            if (cur != null) {
                cur.close();
            }
        }
        return mute;
	}


    /**
     * Rows come back in SQLite's own order because no sort order is given. The list is never null:
     * it is empty on an empty table or a failed query, and an exception mid-loop keeps the mutes
     * already added.
     */
    public List<MuteSetting> getAllMutes(){
        List<MuteSetting> mutes = new ArrayList<MuteSetting>();
        Cursor cur = null;
        try{
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return mutes;
            }

            cur  = db.query(
                    "mute_items",                             // The table to query
                    columns,                                  // The columns to return
                    null,                                    // The columns for the WHERE clause
                    null,                                     // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                      // The sort order
            );

            if (cur == null) {
                return mutes;
            }

            if(cur.moveToFirst()){
                do{

                    MuteSetting mute = new MuteSetting(cur);
                    mutes.add(mute);

                } while(cur.moveToNext());

            }

        }catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        } finally{
            if (cur != null) {
                cur.close();
            }
        }
        return mutes;
    }


}
