/*
 * Saves the freshest cached fix from the enabled location providers without asking for a new one.
 * doWork returns success whether or not it saved anything, so a missing permission or the lack of
 * any cached fix leaves the stored coordinates as they were. A static field, reached through its
 * accessors, holds one WeatherDetails shared within the process.
 */
package com.jaltenor.sokar.stormwarning.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.weather.WeatherDetails;

/**
 * Worker that saves the device's newest last-known location (decimal degrees) in the preferences
 * file locationSharedPreferences, where AskForStormWarningWorker and SunshineWorker read it.
 * It also keeps the last storm warning for AskForStormWarningWorker's comparison.
 */
public class AskForLocationWorker extends Worker {
    public static final String TAG = AskForLocationWorker.class.getSimpleName();
    /**
     * Kept in memory only, so it lasts as long as the process and is null again after a restart.
     */
    private static WeatherDetails lastWarning;

    public AskForLocationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void setLastWarning(WeatherDetails weatherDetails) {
        lastWarning = weatherDetails;
    }

    public static WeatherDetails getLastWarning() {
        return lastWarning;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Either permission is enough; the save is skipped only when both are denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "No location permission, nothing saved");
            // Success rather than failure or retry, so WorkManager just waits for the next period.
            return Result.success();
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // getProviders(true) lists only enabled providers, and getLastKnownLocation returns a
        // cached fix that may be old or null.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // The fix with the largest time wins whatever its provider: a fix timed 1000 ms after
            // another replaces it.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            Log.v(TAG, "Saving location " + newest.getLatitude() + ", " + newest.getLongitude());
            // Floats keep about seven significant digits, so 51.7732033 is saved as about
            // 51.77320; apply writes in the background.
            context.getSharedPreferences("locationSharedPreferences", Context.MODE_PRIVATE).edit()
                    .putFloat("latitudeKey", (float) newest.getLatitude())
                    .putFloat("longitudeKey", (float) newest.getLongitude())
                    .apply();
        }
        return Result.success();
    }
}
