/*
 * Answers for the gallery in Robolectric tests. uriOf builds a content URI whose path is a file
 * path, and query returns that path in the media DATA column, where the scanner reads the picked
 * image's location. Writes change nothing.
 */
package com.renvovia.plugins.barcodescanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The gallery's side of a pick: content://picked/PATH answers PATH in the DATA column. */
public class PickedImageProvider extends ContentProvider {
    public static final String AUTHORITY = "picked";

    public static Uri uriOf(String path) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(path).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Projection, selection and sort are ignored, and every query gives exactly one row.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[] {uri.getPath()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
