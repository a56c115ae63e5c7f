/*
 * Caches one SQLiteDatabase handle for each of four roles: read and write from DatabaseHelper, and
 * read and write from CommonDbHelper (the secondary pair). Each getter opens its handle lazily on
 * first use and returns the cached one afterwards. Each handle has its own lock, so opening one
 * never waits on another. The close methods only clear the cached references, so the next getter
 * call fetches again through the helper.
 */
package com.zalrebex.zangi.core.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.CommonDbHelper;
import com.zalrebex.zangi.core.database.DatabaseHelper;

public class DatabaseProvider {

    private static SQLiteDatabase readDb;
    private static SQLiteDatabase writeDb;
    private static SQLiteDatabase secondaryReadDb;
    private static SQLiteDatabase secondaryWriteDb;

    private static final Object readLock = new Object();
    private static final Object writeLock = new Object();
    private static final Object secondaryReadLock = new Object();
    private static final Object secondaryWriteLock = new Object();

    /**
     * The first check skips the lock once a handle is cached. The second check, inside the lock,
     * stops two threads that both saw null from both opening it. The context matters only on that
     * first open; later calls ignore it.
     */
    public static SQLiteDatabase getReadDb(Context context) {
        SQLiteDatabase result;
        if (readDb == null) {
            synchronized (readLock) {
                if (readDb == null) {
                    readDb = DatabaseHelper.getInstance(context).getReadableDatabase();
                }
                result = readDb;
            }
        } else {
            result = readDb;
        }
        return result;
    }

    /**
     * Same lazy pattern as getReadDb, but takes the writable database from DatabaseHelper.
     */
    public static SQLiteDatabase getWriteDb(Context context) {
        SQLiteDatabase result;
        if (writeDb == null) {
            synchronized (writeLock) {
                if (writeDb == null) {
                    writeDb = DatabaseHelper.getInstance(context).getWritableDatabase();
                }
                result = writeDb;
            }
        } else {
            result = writeDb;
        }
        return result;
    }

    /**
     * Same pattern, taking a readable database from CommonDbHelper for the secondary read handle.
     */
    public static SQLiteDatabase getSecondaryReadDb(Context context) {
        SQLiteDatabase result;
        if (secondaryReadDb == null) {
            synchronized (secondaryReadLock) {
                if (secondaryReadDb == null) {
                    secondaryReadDb = CommonDbHelper.getInstance(context).getReadableDatabase();
                }
                result = secondaryReadDb;
            }
        } else {
            result = secondaryReadDb;
        }
        return result;
    }

    /**
     * Same pattern, taking a writable database from CommonDbHelper for the secondary write handle.
     */
    public static SQLiteDatabase getSecondaryWriteDb(Context context) {
        SQLiteDatabase result;
        if (secondaryWriteDb == null) {
            synchronized (secondaryWriteLock) {
                if (secondaryWriteDb == null) {
                    secondaryWriteDb = CommonDbHelper.getInstance(context).getWritableDatabase();
                }
                result = secondaryWriteDb;
            }
        } else {
            result = secondaryWriteDb;
        }
        return result;
    }

    /**
     * Sets both main references to null, each under its own lock, without calling close on the
     * databases; the next getReadDb or getWriteDb then fetches again from DatabaseHelper.
     */
    public static void closeMainDbs() {
        synchronized (readLock) {
            readDb = null;
        }
        synchronized (writeLock) {
            writeDb = null;
        }
    }

    /**
     * Same as closeMainDbs for the two CommonDbHelper handles.
     */
    public static void closeSecondaryDbs() {
        synchronized (secondaryReadLock) {
            secondaryReadDb = null;
        }
        synchronized (secondaryWriteLock) {
            secondaryWriteDb = null;
        }
    }
}
