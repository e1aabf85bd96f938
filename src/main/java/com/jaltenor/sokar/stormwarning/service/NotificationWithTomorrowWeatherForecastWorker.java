/*
 * Posts an evening notification with tomorrow's forecast. doWork checks the local hour and the
 * last-run timestamp stored in default shared preferences, then calls notifyWeather. notifyWeather
 * queries the content provider for the saved location one day ahead and reads the first row. It
 * builds the notification, which opens StormWarningMainActivity, and posts it under the fixed id
 * 5004, so each post replaces the previous one. After the call, doWork stores the current time to
 * block a repeat that evening.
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
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jaltenor.sokar.stormwarning.R;
import com.jaltenor.sokar.stormwarning.StormWarningMainActivity;
import com.jaltenor.sokar.stormwarning.data.WeatherContract;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.weather.WeatherUtils;

/**
 * Posts one notification with tomorrow's forecast for the saved location. doWork allows this only
 * during hour 19 and at most once each evening.
 */
public class NotificationWithTomorrowWeatherForecastWorker extends Worker {
    public static final String logTag = NotificationWithTomorrowWeatherForecastWorker.class.getSimpleName();
    /**
     * Set once in the constructor and read and written only by doWork.
     */
    private SharedPreferences preferences;
    /**
     * Key in the default preferences under which doWork stores the epoch millis of its last notify
     * attempt.
     */
    private String lastSyncKey = "lastSyncKeyForNotificationWithTomorrowWeatherForecastWorker";

    /**
     * notifyWeather reads these columns by position: 0 is weather_id, 1 is max, 2 is min and 3 is
     * short_desc. Reordering this array changes which value each getter reads.
     */
    private static final String[] forecastColumns = {
            "weather_id",
            "max",
            "min",
            "short_desc"
    };

    /**
     * Posts nothing when the query returns no row, but still closes the cursor.
     */
    private void notifyWeather() {
        Log.v(logTag, "NotificationWithTomorrowWeatherForecastWorker notifyWeather()");
        Context context = getApplicationContext();
        String savedLocation = WeatherUtils.getSavedLocation(context);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before being added to the long
        // clock. A run at 19:10 therefore asks for the row at 19:10 the next day.
        long oneDayPlus = System.currentTimeMillis() + 1000 * 60 * 60 * 24;
        Uri weatherUri = WeatherContract.WeatherEntry.buildWeatherLocationWithDate(savedLocation, oneDayPlus);
        Cursor cursor = context.getContentResolver().query(weatherUri,
                forecastColumns, null, null, null);
        if (cursor.moveToFirst()) {
            Log.v(logTag, "NotificationWithTomorrowWeatherForecastWorker cursor.moveToFirst()");
            int weatherId = cursor.getInt(0);
            double high = cursor.getDouble(1);
            double low = cursor.getDouble(2);
            String desc = cursor.getString(3);
            Log.v(logTag, "NotificationWithTomorrowWeatherForecastWorker " + weatherId + " " + high + " " + low+ " " +desc);
            int iconId = WeatherUtils.getIconResource(weatherId);
            Resources resources = context.getResources();
            // Uses the large art resource for the same weather id, while getIconResource above
            // supplies the small status-bar icon.
            Bitmap weatherBitmap = BitmapFactory.decodeResource(resources, WeatherUtils.getArtResource(weatherId));
            String title = context.getString(R.string.app_name);
            String format = context.getString(R.string.format_notification_tomorrow_forecast);
            // The arguments fill the format in order: description, formatted high, then formatted
            // low.
            String message = String.format(format, desc, WeatherUtils.formatTemperature(context, high), WeatherUtils.formatTemperature(context, low));
            // Build Notification
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;
            // Channels exist only from API 26 (O). The builder below must name the same id as the
            // channel created here, or the notification has no channel to post to.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "NotificationWithTomorrowWeatherForecastWorkerChannel";
                String name = "NotificationWithTomorrowWeatherForecastWorkerChannel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                notificationManager.createNotificationChannel(mChannel);
                builder = new NotificationCompat.Builder(getApplicationContext(), "NotificationWithTomorrowWeatherForecastWorkerChannel");
            } else {
                // Before O there is no channel, so the builder is created without a channel id.
                builder = new NotificationCompat.Builder(getApplicationContext());
            }
            builder = builder.setColor(resources.getColor(R.color.sunshine_light_blue))
                    .setSmallIcon(iconId)
                    .setLargeIcon(weatherBitmap)
                    .setContentTitle(title)
                    .setContentText(message);
            // Open StormWarningMainActivity on click
            Intent resultIntent = new Intent(context, StormWarningMainActivity.class);
            // The task stack builder wraps the activity intent so that a tap launches it through a
            // pending intent built from this stack.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(  0, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);
            // Cancel notification after click
            builder.setAutoCancel(true);
            // Id allows you to update the notification later on.
            notificationManager.notify(5004, builder.build());
        }
        cursor.close();
    }

    public NotificationWithTomorrowWeatherForecastWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Uses the default preference file, so the last-run key sits beside the app settings.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.v(logTag, "NotificationWithTomorrowWeatherForecastWorker was called");
        final Calendar calendar = new GregorianCalendar();
        // The hour is 0 to 23 in the device's local time zone, so the check below passes from
        // 19:00 to 19:59.
        final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        Log.v(logTag, "hourOfDay = " + hourOfDay);
        // The default of 0 makes the one-hour check pass on the very first run.
        final long lastSync = preferences.getLong(lastSyncKey, 0);
        Log.v(logTag, "lastSyncKeyForNotificationWithTomorrowWeatherForecastWorker = " + lastSync);

        // Notify at most once a day, in the evening
        if (hourOfDay == 19 && System.currentTimeMillis() - lastSync >= 1000 * 60 * 60) {
            // Two runs in the same hour 19 are less than an hour apart, so a run at 19:50 still
            // lets a next-day run at 19:10 through.
            notifyWeather();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(lastSyncKey, System.currentTimeMillis());
            // commit writes synchronously, so the timestamp is saved before success is returned.
            // It is saved even when notifyWeather found no row. Any later run that evening is
            // still in hour 19 and less than an hour later, so it is skipped.
            editor.commit();
        }
        // Returns success whether or not a notification was posted or even attempted.
        return ListenableWorker.Result.success();
    }
}
