/*
 * Backs the shared key/value content URI with a private SharedPreferences file named share_data.
 * Insert writes one pair and returns the content URI with the key appended. A query takes its key
 * from the URI's last path segment and returns a key/value cursor that has one row if the key is
 * stored and none otherwise. The provider holds no fields, and update, delete and getType change
 * nothing.
 */
package com.obledex.rummy.sharedData;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.obledex.rummy.sharedData.SharedDataContract.SharedDataEntry;

/** Serves SharedDataContract: insert stores a key/value pair, a query of content_uri/key returns its value. */
public class SharedDataProvider extends ContentProvider {

    /**
     * Reopened on every call instead of cached, so insert and query always work on the same named
     * preferences file.
     */
    private SharedPreferences store() {
        return getContext().getSharedPreferences("share_data", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key = values.getAsString(SharedDataEntry.COLUMN_KEY);
        // apply writes to disk in the background but updates the in-memory map at once, so a query
        // straight after insert already sees the value.
        store().edit().putString(key, values.getAsString(SharedDataEntry.COLUMN_VALUE)).apply();
        return Uri.withAppendedPath(SharedDataEntry.CONTENT_URI, key);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{SharedDataEntry.COLUMN_KEY, SharedDataEntry.COLUMN_VALUE});
        // The key comes from the path, not from selection, so content_uri/psAppID looks up
        // "psAppID" and the selection arguments are ignored.
        String key = uri.getLastPathSegment();
        if (store().contains(key)) {
            cursor.addRow(new Object[]{key, store().getString(key, null)});
        }
        // An unknown key gives an empty cursor rather than null, so callers must check
        // moveToFirst.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
