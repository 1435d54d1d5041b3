/*
 * SQLite-backed content provider for the per-number lookup cache: one table, location, with a
 * UNIQUE number column, which LocationUtils reads and writes through CONTENT_URI. Query, update
 * and delete ignore the URI and act on the whole table under the caller's selection, so callers
 * must narrow by number themselves. Insert uses the URI only to append the new row id.
 */
package com.peldavik.cloud.location;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The cache behind LocationUtils.CONTENT_URI. The host app writes user_mark; the library reads it.
 */
public class LocationProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the file lazily, on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate does no disk work.
        mHelper = new SQLiteOpenHelper(getContext(), "location.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because number is UNIQUE, a second insert for the same number adds nothing;
                // callers must update an existing row instead.
                db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY, number TEXT UNIQUE,"
                        + " location TEXT, user_mark TEXT, phone_type INTEGER,"
                        + " engine_type INTEGER, update_time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mHelper.getReadableDatabase().query("location", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // On a failed insert, such as a duplicate number, SQLiteDatabase.insert returns -1, and
        // that -1 is what gets appended to the URI.
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert("location", null,
                values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update("location", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete("location", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
