/*
 * Looks up country records (id, iso, title and numeric code) in the countries table of the
 * secondary database from DatabaseProvider. Single-value lookups go through queryByColumn and
 * return the first match or null. List lookups share fillList. Every row is mapped by
 * cursorToCountry, which reads columns by position.
 */
package com.zalrebex.zangi.core.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.country.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryDao {

    private static final String TAG = "f";
    private Context context;
    /**
     * Order matters: cursorToCountry reads index 0 as id, 1 as iso, 2 as title and 3 as code.
     */
    public static final String columns[] = {"id", "iso", "title", "code"};

    public CountryDao(Context context) {
        this.context = context;
    }

    public synchronized Country getByIso(String iso) {
        return queryByColumn("iso", iso);
    }

    @Deprecated
    public Country getByTitle(String title) {
        title.replaceAll("'", "''");
        return queryByColumn("title", title);
    }

    /**
     * The int goes straight into the selection, so code 374 gives "code=374"; returns all matches,
     * or an empty list.
     */
    public List<Country> getByCode(int code) {
        List<Country> list = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseProvider.getSecondaryReadDb(context);
        Cursor cursor = null;
        try {
            String whereClouse = "code" + "=" + code;
            cursor = db.query("countries", columns, whereClouse, null, null, null, null);
            return fillList(list, cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Every country, sorted by title ascending.
     */
    public List<Country> getAll() {
        List<Country> list = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseProvider.getSecondaryReadDb(context);
        Cursor cursor = null;
        try {
            cursor = db.query("countries", columns, null, null, null, null, "title" + " ASC");
            return fillList(list, cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Finds countries whose title or code starts with the input. For example, "10%" contains a
     * wildcard, so '!' becomes the escape character and the text becomes "10!%", giving the
     * pattern "10!%%", which matches a literal "10%" prefix. Plain input "Ar" becomes "Ar%" with
     * no escape clause. Null input throws at contains.
     */
    public List<Country> searchByName(String countryName) {
        List<Country> list = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseProvider.getSecondaryReadDb(context);
        String selectQuery;
        String like = " like ? ";
        // wildcard characters in the input are escaped with '!'
        if (countryName.contains("%") || countryName.contains("_")) {
            like = like + " escape '!' ";
            countryName = countryName.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
        }
        String query = countryName + "%";
        // Both placeholders get the same pattern. SQLite LIKE compares code as text, so "37%"
        // matches 37, 374 and so on, and it ignores ASCII letter case by default.
        selectQuery = "select c.* from countries c  where (c." + "title" + like + " OR c." + "code" + like + ") ORDER BY c." + "title" + " ASC ;";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{query, query});
            return fillList(list, cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Expects a non-null cursor; appends each row from first to last and returns the same list.
     */
    private List<Country> fillList(List<Country> list, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                list.add(cursorToCountry(cursor));
                cursor.moveToNext();
            }
        }
        return list;
    }

    /**
     * Binds value as the only argument, and String.valueOf turns null into "null"; returns the
     * first matching row, or null.
     */
    private Country queryByColumn(String columnName, String value) {
        SQLiteDatabase db = DatabaseProvider.getSecondaryReadDb(context);
        Country country = null;
        Cursor cursor = null;
        try {
            String whereClouse = columnName + "=?";
            cursor = db.query("countries", columns, whereClouse, new String[]{String.valueOf(value)}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                country = cursorToCountry(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return country;
    }

    private Country cursorToCountry(Cursor cursor) {
        Country country = new Country();
        country.setId(cursor.getInt(0));
        country.setIso(cursor.getString(1));
        country.setTitle(cursor.getString(2));
        country.setCode(cursor.getInt(3));
        return country;
    }
}
