package com.jaltenor.sokar.stormwarning.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The forecast database: one row per location setting, one weather row per location and day. */
public class WeatherDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    public WeatherDbHelper(Context context) {
        super(context, "weather.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY, location_setting TEXT UNIQUE NOT NULL, "
                + "city_name TEXT NOT NULL, coord_lat REAL NOT NULL, coord_long REAL NOT NULL)");
        // A second sync of the same day and location replaces the row instead of adding one.
        db.execSQL("CREATE TABLE weather (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "location_id INTEGER NOT NULL REFERENCES location (_id), date INTEGER NOT NULL, "
                + "weather_id INTEGER NOT NULL, short_desc TEXT NOT NULL, min REAL NOT NULL, max REAL NOT NULL, "
                + "humidity REAL NOT NULL, pressure REAL NOT NULL, wind REAL NOT NULL, degrees REAL NOT NULL, "
                + "UNIQUE (date, location_id) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
