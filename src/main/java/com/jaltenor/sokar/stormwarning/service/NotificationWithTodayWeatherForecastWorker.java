/*
 * Shows a daily notification with today's forecast, read from the app's weather content provider.
 * The constructor loads the default preferences. doWork lets notifyWeather run only during hour 7
 * and only when at least an hour has passed since the stored last-shown time, then records the
 * current time. notifyWeather queries the row for the saved location and the current time, formats
 * the description and temperatures, and posts notification 3004 on its own channel, opening the
 * main activity when tapped.
 */
package com.jaltenor.sokar.stormwarning.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jaltenor.sokar.stormwarning.R;
import com.jaltenor.sokar.stormwarning.StormWarningMainActivity;
import com.jaltenor.sokar.stormwarning.data.WeatherContract;

import app.weather.WeatherUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Worker that shows a notification with today's weather forecast once a day at 7 o'clock.
 */
public class NotificationWithTodayWeatherForecastWorker extends Worker {

    // Debugging tag for the application
    public static final String TAG = NotificationWithTodayWeatherForecastWorker.class.getSimpleName();

    private SharedPreferences preferences;
    /**
     * The preference key holding the time in milliseconds when the forecast notification was last
     * handled; 0 means never.
     */
    private String lastSyncKey = "lastSyncKeyForNotificationWithTodayWeatherForecastWorker";

    // Specify the columns we need.
    private static final String[] FORECAST_COLUMNS = {
            "weather_id",
            "max",
            "min",
            "short_desc"
    };

    // These indices are tied to FORECAST_COLUMNS.
    private static final int INDEX_WEATHER_ID = 0;
    /**
     * Positions into FORECAST_COLUMNS; reordering that array without changing these would read the
     * wrong values.
     */
    private static final int INDEX_MAX_TEMP = 1;
    private static final int INDEX_MIN_TEMP = 2;
    private static final int INDEX_SHORT_DESC = 3;


    private void notifyWeather() {

        Log.v(TAG, "NotificationWithTodayWeatherForecastWorker notifyWeather()");

        Context context = getApplicationContext();

        String locationQuery = WeatherUtils.getSavedLocation(context);

        // The URI combines the saved location with the current time, so the provider returns the
        // entry for today at that location.
        Uri weatherUri = WeatherContract.WeatherEntry.buildWeatherLocationWithDate(locationQuery, System.currentTimeMillis());

        Cursor cursor = context.getContentResolver().query(
                weatherUri,
                FORECAST_COLUMNS,
                null,
                null,
                null
        );

        // When the cursor has no row, no notification is posted, but the cursor is still closed
        // below.
        if (cursor.moveToFirst()) {

            Log.v(TAG, "NotificationWithTodayWeatherForecastWorker cursor.moveToFirst()");

            int weatherId = cursor.getInt(INDEX_WEATHER_ID);
            double high = cursor.getDouble(INDEX_MAX_TEMP);
            double low = cursor.getDouble(INDEX_MIN_TEMP);
            String description = cursor.getString(INDEX_SHORT_DESC);

            Log.v(TAG, "NotificationWithTodayWeatherForecastWorker " + weatherId + " " + high + " " + low + " " + description);

            // The weather id chooses both the small status-bar icon and the larger artwork decoded
            // into a bitmap.
            int iconId = WeatherUtils.getIconResource(weatherId);
            Resources resources = context.getResources();
            int artResourceId = WeatherUtils.getArtResource(weatherId);
            Bitmap largeIcon = BitmapFactory.decodeResource(resources, artResourceId);
            String title = context.getString(R.string.app_name);

            // The format string gets three arguments in order: description, then high and low
            // formatted by WeatherUtils.formatTemperature.
            String contentText = String.format(context.getString(R.string.format_notification_today_forecast),
                    description,
                    WeatherUtils.formatTemperature(context, high),
                    WeatherUtils.formatTemperature(context, low));

            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder;



            // Since Android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "NotificationWithTodayWeatherForecastWorkerChannel";
                String channelName = "NotificationWithTodayWeatherForecastWorkerChannel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                mNotificationManager.createNotificationChannel(notificationChannel);

                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);

            } else {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            }
            notificationBuilder.setColor(resources.getColor(R.color.sunshine_light_blue))
                    .setSmallIcon(iconId)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(contentText);

            // Define the notification behavior
            Intent resultIntent = new Intent(context, StormWarningMainActivity.class);
            // Configure notification
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_IMMUTABLE; the intent carries no extras, so nothing needs
            // updating.
            notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE));
            // Auto-cancel removes the notification when the user taps it.
            notificationBuilder.setAutoCancel(true);
            // Issue the notification
            mNotificationManager.notify(3004, notificationBuilder.build());
        }
        cursor.close();
    }


    public NotificationWithTodayWeatherForecastWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
        // Preferences are loaded once per worker instance; doWork relies on this field being set.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public Worker.Result doWork() {

        Log.v(TAG, "NotificationWithTodayWeatherForecastWorker was called");

        Calendar calendar = new GregorianCalendar();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        Log.v(TAG, "hourOfDay = " + hourOfDay);
        long lastSync = preferences.getLong(lastSyncKey, 0);
        Log.v(TAG, "lastSyncKeyForNotificationWithTodayWeatherForecastWorker = " + lastSync);

        // Runs only during hour 7, and at least 3600000 ms (1 h) after the last one was shown. Two
        // runs in the same hour 7 are less than an hour apart, so each day shows it once, whatever
        // the minute of the day before.
        if (hourOfDay == 7 && (System.currentTimeMillis() - lastSync) >= 3600000) {
            // show notification if there is no last sync or it is from an earlier day.
            notifyWeather();

            //refreshing last sync
            SharedPreferences.Editor editor = preferences.edit();
            // The time is stored even when notifyWeather found no row, so a missing forecast is
            // not retried within the next hour.
            editor.putLong(lastSyncKey, System.currentTimeMillis());
            // commit writes synchronously, so the time is on disk before the worker reports
            // success.
            editor.commit();
        }

        return Worker.Result.success();

    }
}
