/*
 * Maps content URIs to SQL on the database that WeatherDbHelper opens. The static UriMatcher turns
 * a URI into one of three codes, and each operation acts on that code. An operation throws
 * UnsupportedOperationException for any code it does not serve, except bulkInsert, which hands
 * other URIs to the default. Each write notifies the URI it was given after the change, and update
 * is refused for every URI.
 */
package com.jaltenor.sokar.stormwarning.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves WeatherContract's addresses: locations (query, insert) and forecast rows (bulk insert,
 * delete, and the row of one location setting and day, joined with its location).
 */
public class WeatherProvider extends ContentProvider {
    private static final int WEATHER = 100;
    private static final int WEATHER_WITH_LOCATION_AND_DATE = 101;
    private static final int LOCATION = 300;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, "weather", WEATHER);
        // * matches one segment of any text, the location setting, and # matches digits only, the
        // day's start in milliseconds, so a date with a minus sign does not match.
        uriMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, "weather/*/#", WEATHER_WITH_LOCATION_AND_DATE);
        uriMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, "location", LOCATION);
    }

    /**
     * Set in onCreate, which the system calls before any query or write reaches the provider.
     */
    private WeatherDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new WeatherDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case WEATHER_WITH_LOCATION_AND_DATE:
                // Path segments 1 and 2 are bound as the location setting and the date. For this
                // URI any selection and selectionArgs the caller passes are ignored. The date must
                // equal the stored value exactly, which is why buildWeatherLocationWithDate
                // normalizes it to the start of the day.
                return db.query("weather INNER JOIN location ON weather.location_id = location._id", projection,
                        "location.location_setting = ? AND weather.date = ?",
                        new String[]{uri.getPathSegments().get(1), uri.getPathSegments().get(2)}, null, null, sortOrder);
            case LOCATION:
                return db.query("location", projection, selection, selectionArgs, null, null, sortOrder);
            // The plain weather URI cannot be queried; it only accepts bulk inserts and deletes.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != LOCATION) throw new UnsupportedOperationException("Unknown uri: " + uri);
        // insert returns the new row id, or -1 when the row is refused, for example for a
        // location_setting that already exists; the id is appended to the returned URI in either
        // case.
        long id = dbHelper.getWritableDatabase().insert("location", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(WeatherContract.LocationEntry.contentUri, id);
    }

    /** Weather rows in one transaction. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // For other URIs ContentProvider's default calls insert once per value, and insert accepts
        // only the location URI.
        if (uriMatcher.match(uri) != WEATHER) return super.bulkInsert(uri, values);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int inserted = 0;
        // One transaction makes the batch a single commit: if an exception escapes before
        // setTransactionSuccessful, none of the rows are kept.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // A refused row is skipped and not counted while the rest still commit. Under the
                // table's ON CONFLICT REPLACE rule, a repeated day and location replaces the old
                // row and counts as inserted.
                if (db.insert("weather", null, value) != -1) inserted++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are notified only after endTransaction, once the rows are committed.
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != WEATHER) throw new UnsupportedOperationException("Unknown uri: " + uri);
        // A null selection deletes every weather row; the return value is the number of rows
        // removed.
        int deleted = dbHelper.getWritableDatabase().delete("weather", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
}
