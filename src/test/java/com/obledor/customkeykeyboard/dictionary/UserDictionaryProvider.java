/*
 * Backs content URIs with one in-memory SQLite table whose columns follow the user dictionary's
 * word fields. Queries, inserts and deletes all act on that one table whatever the URI, and
 * inserts and deletes then notify observers of the URI they were called with, so code watching
 * that URI sees each change.
 */
package com.obledor.customkeykeyboard.dictionary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test stand-in for Android's user dictionary provider, which Robolectric does not have: one
 * table of its word columns, which tells its observers when a word is added or deleted.
 */
public class UserDictionaryProvider extends ContentProvider {
    /**
     * Created in onCreate; each provider instance owns its own in-memory database, so its words
     * last only as long as the instance.
     */
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // _id is the row id that insert returns and appends to the URI.
        mDb.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER,"
                + " locale TEXT, appid TEXT, shortcut TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI does not select rows; projection, selection and sort apply to the whole table.
        return mDb.query("words", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long id = mDb.insert("words", null, values);
        // Sent after every insert, including one whose id comes back as -1.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int rows = mDb.delete("words", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
