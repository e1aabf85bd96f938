package com.jaltenor.sokar.stormwarning.data;

import android.net.Uri;
import android.text.format.Time;

/** Addresses of the weather content provider: stored locations and their daily forecast rows. */
public final class WeatherContract {
    public static final String CONTENT_AUTHORITY = "com.jaltenor.sokar.stormwarning";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private WeatherContract() {
    }

    /**
     * The start of the day that holds the given time, computed the way SunshineWorker dates its
     * rows (Julian day with the current offset, back to milliseconds with setJulianDay).
     */
    static long normalizeDate(long date) {
        Time time = new Time();
        time.setToNow();
        int julianDay = Time.getJulianDay(date, time.gmtoff);
        return new Time().setJulianDay(julianDay);
    }

    public static final class LocationEntry {
        public static final Uri contentUri = BASE_CONTENT_URI.buildUpon().appendPath("location").build();
    }

    public static final class WeatherEntry {
        public static final Uri contentUri = BASE_CONTENT_URI.buildUpon().appendPath("weather").build();

        /** …/weather/{location setting}/{start of the day holding date}. */
        public static Uri buildWeatherLocationWithDate(String locationSetting, long date) {
            return contentUri.buildUpon().appendPath(locationSetting)
                    .appendPath(Long.toString(normalizeDate(date))).build();
        }
    }
}
