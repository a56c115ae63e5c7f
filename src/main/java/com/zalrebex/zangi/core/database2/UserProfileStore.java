/*
 * Stores contact profiles in the user_profile SQLite table, keyed by a numeric id column that
 * lookups match against a number string. Writes turn a Profile into column values, and reads turn
 * each cursor row back into a Profile through readProfile, which finds its columns by name in
 * PROFILE_COLUMNS. Each data method gets the database from DatabaseProvider on every call and
 * closes its own cursor, and the public methods log failures instead of throwing, so callers see
 * null, zero or no change.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserProfileStore {

    private final String SORT_ORDER = "id ASC";
    private final String TAG = UserProfileStore.class.getSimpleName();

    /**
     * readProfile looks up every column it reads by name, so each one must stay in this
     * projection.
     */
    public final String[] PROFILE_COLUMNS = new String[] { "id",
            "first_name",
            "last_name",
            "photo_hash",
            "profile_state",
            "cont_extid" };

    private Context context;

    public UserProfileStore(Context context) {
        this.context = context;
    }

    private Profile readProfile(Cursor c) {
        int i = c.getColumnIndex("id");
        int j = c.getColumnIndex("first_name");
        int k = c.getColumnIndex("last_name");
        int l = c.getColumnIndex("photo_hash");
        int m = c.getColumnIndex("profile_state");
        int n = c.getColumnIndex("cont_extid");

        // The id column is read as text to build the profile, and cont_extid is read as a long.
        Profile profile = new Profile(c.getString(i));
        profile.setFirstName(c.getString(j));
        profile.setLastName(c.getString(k));
        profile.setImg(c.getString(l));
        profile.setState(c.getInt(m));
        profile.setContExtId(c.getLong(n));

        return profile;
    }

    /**
     * An id that is not a valid long makes Long.valueOf throw, and that is only logged; a rejected
     * insert returns -1, which is ignored.
     */
    public void insertProfile(Profile profile, String id) {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = profileToValues(profile, id);
            db.insert("user_profile", null, values);
        } catch (Exception e) {
            Logger.error(TAG,"PROF_ILE " +e.getMessage());
        }
    }

    private ContentValues profileToValues(Profile p, String id) {
        ContentValues values = new ContentValues();
        values.put("id", Long.valueOf(id));
        values.put("first_name", p.getFirstName());
        values.put("last_name", p.getLastName());
        values.put("photo_hash", p.getImg());
        values.put("profile_state", p.getState());
        values.put("cont_extid", p.getContExtId());
        return values;
    }

    /**
     * Overwrites every column except id on the row whose id equals the bound argument; if no row
     * matches, nothing changes and nothing is reported.
     */
    public void updateProfile(Profile p, String id) {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("first_name", p.getFirstName());
            values.put("last_name", p.getLastName());
            values.put("photo_hash", p.getImg());
            values.put("profile_state", p.getState());
            values.put("cont_extid", p.getContExtId());

            String where = "id=?";

            db.update("user_profile", values, where, new String[] { String.valueOf(id) });

        } catch (Exception e) {
            Logger.error(TAG,"PROF_ILE "+e.getMessage());
        }
    }

    /**
     * The phone goes through PhoneNumbers.stripLeadingSymbols and then needs an exact id match.
     * Returns null when the database is unavailable, nothing matches or the query throws.
     */
    public Profile getProfile(String phone) {
        String str = PhoneNumbers.stripLeadingSymbols(phone);
        String where = "(id = ?)";
        Cursor cursor = null;
        Profile p = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return null;
            }

            cursor = db.query("user_profile", PROFILE_COLUMNS, where, new String[] { String.valueOf(str) }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    p = readProfile(cursor);
            } else {
                return null;
            }
        } catch (Exception e) {
           Logger.error(TAG,e.getMessage());
            return p;
        } finally {
            if (cursor != null  && !cursor.isClosed())
                cursor.close();
        }
        return p;
    }

    /**
     * Returns the number of rows removed, or 0 when none matched, the database is null or the
     * delete throws.
     */
    public int deleteProfile(String id) {
        int i = 0;
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            String where = "(id = ?)";
            if (db != null) {
                i = db.delete("user_profile", where, new String[] { String.valueOf(id) });
            }
        } catch (Exception e) {
            Logger.error(TAG,"PROF_ILE "+e.getMessage());
        }

        return i;
    }

    /**
     * Returns null, not an empty list, when the table is empty, the database is null or the query
     * fails.
     */
    public List<Profile> getAllProfiles() {
        Cursor cursor = null;
        List<Profile> list = null;

        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return null;
            }
            cursor = db.query("user_profile", PROFILE_COLUMNS, null, null, null, null, null);
            list = readProfileList(cursor);
        } catch (Exception e) {
            Logger.error(TAG,"filed to get all profiles"+e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Prefix search: input Jo becomes Jo% and matches John Smith through the first_name || ' ' ||
     * last_name concatenation or through first_name, and with filter set, 374 also matches ids
     * starting with 374. A % or _ in the input acts as a LIKE wildcard. Returns null when nothing
     * matches or on error.
     */
    public Map<Long, Profile> searchProfiles(String input, boolean filter) {
        Cursor cursor = null;
        Map<Long, Profile> list = null;

        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return null;
            }
            String where = null;
            String pattern = input + "%";
            String[] whereArgs = null;
            if (filter) {
                where = "(first_name|| ' ' ||last_name like ?  or id like ?  or first_name like ?  or last_name like ? )";
                whereArgs = new String[] { pattern, pattern, pattern, pattern };
            }else {
                where = "(first_name|| ' ' ||last_name like ?  or first_name like ?  or last_name like ? )";
                whereArgs = new String[] { pattern, pattern, pattern };
            }
            cursor = db.query("user_profile", PROFILE_COLUMNS, where, whereArgs, null, null, null);
            list = readProfileMap(cursor);
            return list;
        } catch (Exception e) {
           Logger.error(TAG,"filed to get all profiles by extId"+e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Exact id match on the raw input, without the stripping that getProfile applies; returns null
     * on no match as well.
     */
    public List<Profile> searchProfileByNumber(String input) {
        Cursor cursor = null;
        List<Profile> list = null;

        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return null;
            }
            String where = "(id = ? )";
            cursor = db.query("user_profile", PROFILE_COLUMNS, where, new String[] { String.valueOf(input) }, null, null, null);
            list = readProfileList(cursor);
        } catch (Exception e) {
            Logger.error(TAG, "searchProfileByNumber _number = " + input + " Exception = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows.
     */
    private List<Profile> readProfileList(Cursor c) {
        List<Profile> list = null;
        if (c != null && c.moveToFirst()) {
            list = new ArrayList<Profile>();
            while (!c.isAfterLast()) {
                Profile p = readProfile(c);
                list.add(p);
                c.moveToNext();
            }
        }
        return list;
    }


    /**
     * A TreeMap keyed by cont_extid returns results in ascending extid order, and rows sharing an
     * extid collapse to the last one read.
     */
    private Map<Long, Profile> readProfileMap(Cursor c) {
        Map<Long, Profile> list = null;
        if (c != null && c.moveToFirst()) {
            list = new TreeMap<Long, Profile>();
            while (!c.isAfterLast()) {
                Profile p = readProfile(c);
                list.put(p.getContExtId(), p);
                c.moveToNext();
            }
        }
        return list;
    }

}
