/*
 * Exposes the app's default SharedPreferences to other processes as a key/value store through the
 * ContentProvider query and update calls. A query passes keys as the projection and matching type
 * names ("Integer", "String", "Long") in selectionArgs, and gets back a one-column cursor with one
 * row per key. An update passes the key as selection, with the value and its type name in
 * selectionArgs[0] and [1]. insert, delete and getType return null or 0 and store nothing.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

/**
 * StateProvider save settings for other application.
 */
public class StateProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.velnenor.androidapp.cameraaddon.areffect.stateprovider");

    private static final String[] COLUMNS = {"value"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] keys, String selection,
                        String[] selectionArgs, String sortOrder) {

        // A null projection yields a null cursor rather than an empty one.
        if (keys == null) {
            return null;
        }

        MatrixCursor cursor = new MatrixCursor(COLUMNS);

        // selectionArgs must be at least as long as keys. For example, keys {"a","b"} with args
        // {"Integer","Long"} give two rows: an int, then a long. A key never stored comes back as
        // 0, "" or 0L.
        for (int i = 0; i < keys.length; i++) {
            cursor.addRow(new Object[] {getValue(keys[i], selectionArgs[i])});
        }

        return cursor;
    }

    private Object getValue(String name, String type) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An unknown type name yields a null cell, while a null type throws, because a String
        // switch dereferences its argument.
        switch (type) {
            case "Integer":
                return sharedPref.getInt(name, 0);

            case "String":
                return sharedPref.getString(name, "");

            case "Long":
                return sharedPref.getLong(name, 0L);

            default:
                break;
        }

        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Non-string values travel as decimal text and are parsed as a long. An Integer is then
        // narrowed with an int cast, so "4294967297" is stored as 1.
        if (selectionArgs[1].equals("String")) {
            setStringValue(selection, selectionArgs[0]);
        }  else {
            setValue(selection, Long.parseLong(selectionArgs[0]), selectionArgs[1]);
        }

        // Always reports zero rows changed, whatever was written.
        return 0;
    }

    private void setStringValue(String name, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPref.edit().putString(name, value).apply();
    }

    private void setValue(String name, long value, String type) {
        // Type names other than Integer and Long are dropped without storing anything.
        if (type.equals("Integer")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            sharedPref.edit().putInt(name, (int)value).apply();

        } else if (type.equals("Long")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            sharedPref.edit().putLong(name, value).apply();
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
