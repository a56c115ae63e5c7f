package com.zalrebex.zangi.core.database2;

import android.database.Cursor;

public abstract class AbstractDao<T> {

    /** Reads one row into a model object; daos that map rows override it. */
    public T fromCursor(Cursor cursor) {
        // Default mapping returns null; callers must handle a null row.
        return null;
    }
}
