/*
 * Reads, inserts and updates rows of the users table, mapping each row to a ContactAddress whose
 * address, label and type hold the three columns in the order of the columns array. Reads use the
 * provider's read handle and writes use its write handle. Each method synchronizes on the DAO
 * instance.
 */
package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrebex.zangi.core.database2.DatabaseProvider;
import com.zalrebex.zangi.core.model.address.ContactAddress;

/**
 * The signed-in identities, kept in the common database's users table:
 * the address is the user id, the label its password, the type whether the password was generated.
 */
public class IdentityDao {

    private static final String TABLE = "users";
    private static final String[] columns = {"user_id", "user_password", "is_generated_password"};
    private final Context context;

    public IdentityDao(Context context) {
        this.context = context;
    }

    public synchronized ContactAddress getByAddress(String address) {
        Cursor cursor = DatabaseProvider.getSecondaryReadDb(context)
                .query(TABLE, columns, "user_id=?", new String[]{address}, null, null, null);
        try {
            // If no row has this id the result is null; only the first matching row is read.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContactAddress item = new ContactAddress();
            item.setAddress(cursor.getString(0));
            item.setLabel(cursor.getString(1));
            item.setType(cursor.getInt(2));
            return item;
        } finally {
            // The cursor is closed even on the early return.
            cursor.close();
        }
    }

    public synchronized void insert(ContactAddress item) {
        DatabaseProvider.getSecondaryWriteDb(context).insert(TABLE, null, values(item));
    }

    public synchronized void update(ContactAddress item) {
        // Rows are matched by user id, so an id with no row changes nothing.
        DatabaseProvider.getSecondaryWriteDb(context)
                .update(TABLE, values(item), "user_id=?", new String[]{item.getAddress()});
    }

    private static ContentValues values(ContactAddress item) {
        ContentValues values = new ContentValues();
        values.put("user_id", item.getAddress());
        values.put("user_password", item.getLabel());
        values.put("is_generated_password", item.getType());
        return values;
    }
}
