/*
 * Persists call-history entries in the recents table and reads them back as RecentCallEntry
 * objects. insertRecent maps entry fields to columns. The three read methods share the columns
 * projection and convert rows through cursorToRecent, so that mapping and insertRecent must stay
 * in step. The list queries compute their one-month window from the clock on each call. Reads
 * return an empty list or null on failure, and writes only log exceptions.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RecentDao {
	
	private static final String TAG = RecentDao.class.getSimpleName();
	
	 private Context context;


	 public RecentDao(Context context) {
	   	this.context = context;
	 }
	 
	 

     /**
      * Projection used by every query here; cursorToRecent looks each of these names up.
      */
     public final String[] columns = {"id",
                                      "startTime",
                                      "endTime",
                                      "status",
                                      "number",
                                      "e164number",
                                      "call_traffic",
                                      "call_id"
                                      };


     /**
      * Reads the cursor's current row by column name. The mapping mirrors insertRecent: status is
      * passed through CallType.fromCode to become the call type, startTime is the date, endTime
      * the duration, number the display name, e164number the text, call_traffic the last activity
      * and call_id the extra.
      */
     private RecentCallEntry cursorToRecent(Cursor c){

         RecentCallEntry recent = new RecentCallEntry();



         int index2 = c.getColumnIndex("id");
         int index3 = c.getColumnIndex("status");
         int index4 = c.getColumnIndex("startTime");
         int index5 = c.getColumnIndex("endTime");
         int index6 = c.getColumnIndex("number");
         int index7 = c.getColumnIndex("e164number");
         int index8 = c.getColumnIndex("call_traffic");
         int index9 = c.getColumnIndex("call_id");

         // Every setter below is guarded by the id column's index; each query in this class
         // supplies all the names looked up above.
         if(index2 != -1)
             recent.setEntryId(c.getLong(index2));
         if(index2 != -1)
             recent.setCallType(CallType.fromCode(c.getInt(index3)));
         if(index2 != -1)
             recent.setDate(c.getLong(index4));
         if(index2 != -1)
             recent.setDuration(c.getLong(index5));
         if(index2 != -1)
             recent.setDisplayName(c.getString(index6));
         if(index2 != -1)
             recent.setText(c.getString(index7));
         if(index2 != -1)
             recent.setLastActivity(c.getInt(index8));
         if(index2 != -1)
             recent.setExtra(c.getString(index9));
         return recent;

     }



    /**
     * The row id SQLite assigns is not copied back to the entry. Returns false for a null entry, a
     * failed insert (id -1) or any exception, such as a null call type throwing at getCode.
     */
    public boolean insertRecent(RecentCallEntry recent){

        if (recent == null) {
            return false;
        }
        boolean isInserted = false;

        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);

            ContentValues values = new ContentValues();
            values.put("status", recent.getCallType().getCode());
            values.put("startTime", recent.getDate());
            values.put("endTime", recent.getDuration());
            values.put("number", recent.getDisplayName());
            // The e164number column falls back to the display name when the text is null or empty;
            // for example, text "" with display name "+15551234" stores "+15551234".
            String number = recent.getText() == null || "".equals(recent.getText()) ? recent.getDisplayName() : recent.getText();
            values.put("e164number", number);
            values.put("call_traffic", recent.getLastActivity());
            // A null extra is stored as an empty string, so call_id is never NULL for rows written
            // here.
            values.put("call_id", recent.getExtra() != null ? recent.getExtra() : "");

            long id = db.insert(
                    "recents",
                    null,
                    values);
            if(id>0){
                isInserted = true;
            }

        }catch (Exception ex){
            Logger.error(TAG, ex.getMessage());
            isInserted = false;
        }

        return isInserted;
    }

    /**
     * Returns entries newest first whose startTime lies within the last 2629746000 ms, compared
     * against System.currentTimeMillis.
     */
    public List<RecentCallEntry> getRecentsOfLastMonth(){
        List<RecentCallEntry> recents = new ArrayList<RecentCallEntry>();
        Cursor cur = null;
        try{
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return recents;
            }
            long monthMilliseconds = 2629746000l;
            long monthSeconds = monthMilliseconds;
            // monthSeconds holds the same millisecond count, so with now = 5000000000 the cutoff
            // is 2370254000.
            long recentJustAfter = System.currentTimeMillis()-monthSeconds*1;
            // The computed long is written straight into the SQL, so the query passes no selection
            // arguments.
            String where = "startTime" + " >= "+recentJustAfter;
            String orderBy  = "startTime" + " DESC";

            cur  = db.query(
                    "recents",                             // The table to query
                    columns,                                 // The columns to return
                    where,                                  // The columns for the WHERE clause
                    null,                                  // The values for the WHERE clause
                    null,                                  // don't group the rows
                    null,                                  // don't filter by row groups
                    orderBy                                    // The sort order
            );

            if (cur == null) {
                return recents;
            }

            if(cur.moveToFirst()){

                do{
                RecentCallEntry recent = cursorToRecent(cur);
                recents.add(recent);

                } while(cur.moveToNext());

            }

        }catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        } finally{
            if (cur != null) {
                cur.close();
            }
        }
        return recents;
    }

    /**
     * Uses the same window and newest-first order as getRecentsOfLastMonth, and also keeps only
     * rows whose status equals CallType.MISSED's code.
     */
    public List<RecentCallEntry> getMissedCalls(){
        List<RecentCallEntry> recents = new ArrayList<RecentCallEntry>();
        Cursor cur = null;
        try{
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return recents;
            }
            long monthMilliseconds = 2629746000l;
            long monthSeconds = monthMilliseconds;
            long recentJustAfter = System.currentTimeMillis()-monthSeconds*1;
            String where = "("+"status" + " = "+CallType.MISSED.getCode()+" AND "+
                                "startTime" + " >= "+recentJustAfter+")";
            String orderBy  = "startTime" + " DESC";

            cur  = db.query(
                    "recents",                             // The table to query
                    columns,                                 // The columns to return
                    where,                                  // The columns for the WHERE clause
                    null,                                  // The values for the WHERE clause
                    null,                                  // don't group the rows
                    null,                                  // don't filter by row groups
                    orderBy                                    // The sort order
            );

            if (cur == null) {
                return recents;
            }

            if(cur.moveToFirst()){

                do{
                    RecentCallEntry recent = cursorToRecent(cur);
                    recents.add(recent);

                } while(cur.moveToNext());

            }

        }catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        }finally{
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return recents;
    }

    /**
     * Adds a leading '+' when missing, so "15551234" is looked up as "+15551234". A null argument
     * throws at startsWith before the try and reaches the caller. No match, a null database or a
     * failed query returns null.
     */
    public RecentCallEntry getRecentByNumber(String e164number){

        if(!e164number.startsWith("+"))
            e164number = "+"+e164number;

        RecentCallEntry recent = null;
        Cursor cur = null;
        try{

            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            String where = "e164number=?";
            if (db == null) {
                return recent;
            }
            cur  = db.query(
                    "recents",                                // The table to query
                    columns,                                  // The columns to return
                    where,                                    // The columns for the WHERE clause
                    new String[]{e164number},                 // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                      // The sort order
            );

            if (cur == null) {
                return recent;
            }

            if(cur.moveToFirst()){

                // the last matching row is returned
                do{

                    recent = cursorToRecent(cur);

                } while(cur.moveToNext());

            }

        }catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
         } finally{
            if (cur != null) {
                cur.close();
            }
        }
        return recent;
    }


    /**
     * The argument is bound against the id column, not call_id. The log line is written after the
     * delete whether or not any row matched.
     */
    public void deleteRecent(String extra){
        try{
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db == null) {
                return;
            }
            db.delete("recents", "id" + " = ?", new String[] {extra });
            Logger.error(TAG, "!!!!!Delete Recent"+extra);
        }catch (Exception ex){
            Logger.error(TAG, ex.getMessage());
        }
    }




    /**
     * Removes every row of recents; it returns nothing, so callers cannot tell whether it ran.
     */
    public void deleteAllRecents(){

        try{
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db == null) {
                return;
            }
            db.delete("recents", null, null);
        }catch (Exception ex){
            Logger.error(TAG, ex.getMessage());
        }
    }


	 
}
