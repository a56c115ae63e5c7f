// Stand-in for the phone's address book (the Contacts provider, authority com.android.contacts), which Robolectric
// lacks: contacts with phone numbers in an in-memory SQLite database, answering the ContactsContract URIs the app
// queries (contacts, data, data/phones, phone_lookup and their filters). The host adds contacts as the user would in
// the phone's Contacts app (add); observers are told of each change.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import java.util.List;
import org.robolectric.Robolectric;

public class AddressBook extends ContentProvider {

    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private SQLiteDatabase db;

    /** Puts the address book in place of the system's for this run; the app then reads it through its ContentResolver. */
    public static AddressBook install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(AddressBook.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_source INTEGER, "
                + "has_phone_number INTEGER, contact_last_updated_timestamp INTEGER, photo_thumb_uri TEXT, lookup TEXT, "
                + "sort_key TEXT, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, "
                + "data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, data_version INTEGER DEFAULT 1)");
        String joined = "SELECT d._id, d.contact_id, d.raw_contact_id, d.mimetype, d.data1, d.data2, d.data3, d.data4, "
                + "d.data_version, d.data1 AS number, c.display_name, c.display_name_source, c.has_phone_number, "
                + "c.photo_thumb_uri, c.lookup, c.sort_key, c.starred, NULL AS sync1 FROM data d JOIN contacts c ON c._id = d.contact_id";
        db.execSQL("CREATE VIEW all_data AS " + joined);
        db.execSQL("CREATE VIEW phones AS " + joined + " WHERE d.mimetype = '" + PHONE + "'");
        // phone_lookup rows are contacts: _id is the contact's
        db.execSQL("CREATE VIEW lookup AS SELECT c._id, c.display_name, c.has_phone_number, c.photo_thumb_uri, c.lookup, "
                + "d.data1 AS number, d.data4 AS normalized_number FROM data d JOIN contacts c ON c._id = d.contact_id "
                + "WHERE d.mimetype = '" + PHONE + "'");
        return true;
    }

    /** A contact as the user saves it in the Contacts app: a name and its phone numbers. Returns its id. */
    public long add(String name, String... numbers) {
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("display_name_source", ContactsContract.DisplayNameSources.STRUCTURED_NAME);
        c.put("has_phone_number", numbers.length > 0 ? 1 : 0);
        c.put("contact_last_updated_timestamp", System.currentTimeMillis());
        c.put("sort_key", name);
        long id = db.insert("contacts", null, c);
        ContentValues lookup = new ContentValues();
        lookup.put("lookup", "lookup" + id);
        db.update("contacts", lookup, "_id = " + id, null);
        db.insert("data", null, row(id, NAME, name, null));
        for (String number : numbers) {
            db.insert("data", null, row(id, PHONE, number, PhoneNumberUtils.normalizeNumber(number)));
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return id;
    }

    private static ContentValues row(long contactId, String mimeType, String data1, String normalized) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("raw_contact_id", contactId);
        v.put("mimetype", mimeType);
        v.put("data1", data1);
        // The name row also gets TYPE_MOBILE in data2, whereas in the Contacts provider data2 of a
        // StructuredName row holds the given name.
        v.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        v.put("data4", normalized);
        return v;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String filter = null;
        String filterOn = null;
        if (path.get(0).equals("contacts")) {
            table = "contacts";
            if (path.size() > 2 && path.get(1).equals("filter")) {
                // Matches any substring of the display name, whereas the Contacts provider's
                // filter matches the start of name words.
                filter = "%" + path.get(2) + "%";
                filterOn = "display_name LIKE ?";
            } else if (path.size() > 1) {
                filter = path.get(1);
                filterOn = "_id = ?";
            }
        } else if (path.get(0).equals("phone_lookup")) {
            table = "lookup";
            filter = PhoneNumberUtils.normalizeNumber(path.get(1));
            filterOn = "normalized_number = ? OR number = ?";
        } else if (path.size() > 1 && path.get(1).equals("phones")) {
            table = "phones";
            if (path.size() > 3) {
                filter = "%" + path.get(3) + "%";
                filterOn = "(display_name LIKE ? OR data1 LIKE ?)";
            }
        } else {
            table = "all_data";
        }
        String where = selection;
        String[] whereArgs = args;
        if (filterOn != null) {
            int n = filterOn.split("\\?", -1).length - 1;
            where = filterOn + (selection == null ? "" : " AND (" + selection + ")");
            whereArgs = new String[n + (args == null ? 0 : args.length)];
            for (int i = 0; i < n; i++) whereArgs[i] = filter;
            if (args != null) System.arraycopy(args, 0, whereArgs, n, args.length);
        }
        Cursor cursor = db.query(table, projection, where, whereArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Always null here, whereas the Contacts provider returns the MIME type of the row or
     * directory.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Does nothing and returns null, unlike the Contacts provider, which stores the row; contacts
     * enter only through add.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, unlike the Contacts provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, unlike the Contacts provider.
        return 0;
    }
}
