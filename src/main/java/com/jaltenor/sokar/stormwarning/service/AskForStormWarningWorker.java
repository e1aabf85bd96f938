/*
 * Runs as a WorkManager task that checks for reported lightning near the user and raises a storm
 * warning notification. doWork loads the default and location preferences and does nothing when
 * the current hour falls in the user's quiet window. Otherwise it asks WeatherWarningClient for a
 * warning around the fixed coordinates from settings, the coordinates kept in
 * locationSharedPreferences, or both in that order. A non-null result goes to processWarning,
 * which notifies only when at least one lightning was counted and then stores the warning through
 * AskForLocationWorker so the next run can compare against it. showNotification builds the text,
 * channel, sound, vibration and tap intent, and sets FLAG_ONLY_ALERT_ONCE when the warning is
 * repeated or not more severe; if the main activity is in the foreground it also posts a toast.
 */
package com.jaltenor.sokar.stormwarning.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jaltenor.sokar.stormwarning.R;
import com.jaltenor.sokar.stormwarning.StormWarningMainActivity;

import app.weather.WeatherDetails;
import app.weather.WeatherUtils;
import app.weather.WeatherWarningClient;

import java.io.IOException;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Worker that checks for reported lightnings near the user's location
 * and shows a storm warning notification.
 */
public class AskForStormWarningWorker extends Worker {
    public static final String TAG = AskForStormWarningWorker.class.getSimpleName();
    /**
     * Client used by both fetch paths in doWork; it is created with the worker, so each run gets a
     * new one.
     */
    WeatherWarningClient weatherClient = new WeatherWarningClient("YOUR_API_KEY");
    /**
     * Both preference fields stay null until doWork assigns them, so every helper below must only
     * be called from inside doWork.
     */
    private SharedPreferences preferences = null;
    private SharedPreferences locationPreferences = null;
    /**
     * Keys into locationSharedPreferences under which the last known coordinates are stored as
     * floats.
     */
    private String latitudeKey = "latitudeKey";
    private String longitudeKey = "longitudeKey";

    /**
     * This method is to be used to disable storm warnings during certain time of day (user setting).
     *
     * @return true if warnings are disabled at the current hour
     */
    private boolean isWarningDisabledInCurrentTime() {
        Log.v(TAG, "In isWarningDisabledInCurrentTime()");
        // When the switch is off, warnings are never suppressed, whatever hours are stored.
        if (preferences.getBoolean("pref_disable_notify_in_selected_hours", false)) {
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            Log.v(TAG, "Current hour is = " + currentHour);
            // Hours are stored as strings, so a non-numeric value would throw
            // NumberFormatException here and fail the whole run.
            int fromHour = Integer.parseInt(preferences.getString("pref_disable_notify_from_hour", "22"));
            int toHour = Integer.parseInt(preferences.getString("pref_disable_notify_to_hour", "6"));
            Log.v(TAG, "User choose to disable warnings from " + fromHour + " to " + toHour);
            // The start hour is inclusive and the end hour exclusive: with 7 to 9, hour 8 is
            // suppressed and hour 9 is not. If both hours are equal, the test below can never
            // hold, so nothing is suppressed.
            if (fromHour <= toHour) { //e.g. from 7 to 9
                if (currentHour >= fromHour && currentHour < toHour) {
                    Log.v(TAG, "Do not warn because current hour is in disabled from hour to hour");
                    return true;
                }
                return false;
            } else { //e.g from 22 to 6
                // A window that wraps past midnight: with 22 to 6, hour 23 passes the first test
                // and hour 3 the second, so both are suppressed, while hour 6 fails both and
                // warns.
                if (currentHour >= fromHour || currentHour < toHour) {
                    Log.v(TAG, "Do not warn because current hour is in disabled from hour to hour");
                    return true;
                }
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Show notification, sound and vibrations accordingly to user settings.
     * Also, show a toast if current storm warning frequency and StormWarningMainActivity visible.
     *
     * @param warning the storm warning received from the server
     */
    private void processWarning(WeatherDetails warning) {
        // A warning with zero lightnings is only logged and is not saved as the last warning, so
        // the previous saved warning stays as the reference.
        if (warning.getNumber() > 0) {
            showNotification(warning);
            // Must run after showNotification, because showNotification compares the new warning
            // with the previously saved one; saving first would make every warning look unchanged.
            AskForLocationWorker.setLastWarning(warning); //save this event for comparison next time
        } else {
            Log.v(TAG, "No lightings in " + preferences.getString("pref_storm_warning_checking_radius", "50") + "km radius from your location");
        }
    }

    private void showNotification(WeatherDetails weatherDetails) {

        // One sentence built from localized fragments: count, radius from the preference (default
        // 50), period in minutes, distance and direction to the nearest lightning. The same text
        // is used for the collapsed line, the expanded style, the tap intent and the toast.
        String contentText = getApplicationContext().getString(R.string.it_has_been_reported) + " " + weatherDetails.getNumber() + " " + getApplicationContext().getString(R.string.lightnings) + " " + getApplicationContext().getString(R.string.in) +
                " " + preferences.getString("pref_storm_warning_checking_radius", "50") + getApplicationContext().getString(R.string.km_radius_from_you) + " " +
                getApplicationContext().getString(R.string.in_last) + " " + weatherDetails.getPeriod() + " " + getApplicationContext().getString(R.string.minutes) + ". " +
                getApplicationContext().getString(R.string.distance_to_nearest) + " " + weatherDetails.getDistance() + "km. " +
                getApplicationContext().getString(R.string.direction_to_the_nearest_reported_lightning) + " " + weatherDetails.getDirection() + ".";

        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder;

        // Since Android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id is harmless, so calling this
            // on every run keeps the channel present without tracking state.
            String channelId = "StormWarningChannel";
            String channelName = "StormWarningChannel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);

        } else {
            // Before Oreo there are no channels, so the builder is made without a channel id.
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        mBuilder.setSmallIcon(R.drawable.weather_lightning)
                .setContentTitle(getApplicationContext().getString(R.string.storm_warning_notyfication_title))
                .setContentText(contentText);

        //We need that two parameters:
        // 1) pref_enable_sound_notify play sound,
        // 2) pref_choose_ringtone which ringtone play.
        if (preferences.getBoolean("pref_enable_sound_notify", true)) {
            // The literal "empty" marks that no ringtone was chosen; in that case the device's
            // default notification sound is used.
            if (preferences.getString("pref_choose_ringtone", "empty").equals("empty")) {
                Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(defaultRingtoneUri);
                Log.v(TAG, "pref_choose_ringtone was empty so setSound to defaultRingtoneUri=" + defaultRingtoneUri);
            } else {
                mBuilder.setSound(Uri.parse(preferences.getString("pref_choose_ringtone", "")));
            }
        } else {
            // Turning sound off also clears the default flags, so the system adds no default
            // vibration or lights on top of the explicit settings below.
            mBuilder.setSound(null);
            mBuilder.setDefaults(0); //No default sound, vibration or lights
        }

        //We need that two parameters:
        // 1) pref_enable_vibration_notify play vibration,
        // 2) pref_vibration_notify_length vibration length.
        if (preferences.getBoolean("pref_enable_vibration_notify", true)) {
            // In an Android vibration pattern the first value is the delay and the second the on
            // time, so with the default "2000" the phone vibrates at once for 2000 ms; the
            // trailing zeros add no extra pulses.
            mBuilder.setVibrate(new long[]{0, Long.parseLong(preferences.getString("pref_vibration_notify_length", "2000")), 0, 0, 0});
        } else {
            // An all-zero pattern sets a pattern explicitly instead of leaving the system default
            // vibration in place.
            mBuilder.setVibrate(new long[]{0, 0, 0, 0, 0});
        }
        //Configure expanded layout of the notification.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The expanded style shows the whole sentence, which the single collapsed line would cut
        // off.
        bigTextStyle.bigText(contentText);
        mBuilder.setStyle(bigTextStyle);

        // Creates an Intent for the Activity with special action to show Snackbar.
        Intent notifyIntent = new Intent(getApplicationContext(), StormWarningMainActivity.class);
        // The main activity can recognize this action and read the text from the extra below to
        // show the description.
        notifyIntent.setAction("show_snackbar_with_thunderstorm_description");
        notifyIntent.putExtra("StormWarningNotification_contentText", contentText);
        // The stack builder object will contain an artificial back stack for the started Activity.
        // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(StormWarningMainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0, so tapping always opens the latest warning text.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        mBuilder.setContentIntent(resultPendingIntent);

        // The flag changes below are made on the built Notification object, after build, and
        // before notify.
        Notification myNotification = mBuilder.build();

        //Alert only once if the user wants it or the warning did not change since the last time.
        if (preferences.getBoolean("pref_play_sound_notification_and_vibrate_once", false) || weatherDetails.equals(AskForLocationWorker.getLastWarning())) {
            // FLAG_ONLY_ALERT_ONCE makes sound and vibration play only if notification 1 is not
            // already showing; an update of a visible notification stays silent.
            myNotification.flags = myNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE;
            if (preferences.getBoolean("pref_play_sound_notification_and_vibrate_once", false))
                Log.v(TAG, "pref_play_sound_notification_and_vibrate_once == true so do not play ringtone and vibrate if stormWarningNotyficationID is showing, just update time");
            else if (weatherDetails.equals(AskForLocationWorker.getLastWarning()))
                Log.v(TAG, "MyComplexTypeBurza.equals(AskForLocationJobService.LastMyComplexTypeBurza) so do not play ringtone and vibrate if stormWarningNotyficationID is showing, just update time");
        }

        // Enabled by default. With a previous warning saved, the alert is silenced unless there
        // are strictly more lightnings and the nearest is no farther. Example: previous 10 strikes
        // at 20 km; 8 at 15 km is silenced (8 <= 10), 12 at 25 km is silenced (25 > 20), 12 at 15
        // km alerts.
        if (preferences.getBoolean("pref_play_sound_notification_and_vibrate_only_when_thunderstorm_becomes_more_severe", true) &&
                (AskForLocationWorker.getLastWarning() != null) &&
                (weatherDetails.getNumber() <= AskForLocationWorker.getLastWarning().getNumber() ||
                        weatherDetails.getDistance() > AskForLocationWorker.getLastWarning().getDistance())
        ) {
            myNotification.flags = myNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE;
            Log.v(TAG, "Detected less or equal thunderbolts or thunderstorm moves further so do not play ringtone and vibrate, just update time");
        }
        // Any warning whose period equals 20 also gets the alert-once flag, whatever the other
        // settings are.
        if (weatherDetails.getPeriod() == 20)
            myNotification.flags = myNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE;

        Log.v(TAG, "mNotificationManager= " + mNotificationManager);
        Log.v(TAG, "myNotification= " + myNotification);
        // Id 1 is fixed, so each warning replaces the previous storm notification instead of
        // stacking.
        mNotificationManager.notify(1, myNotification);

        Log.v(TAG, "StormWarningMainActivity.isStormWarningManinActivityVisible() = " + StormWarningMainActivity.isInForeground());

        /**
         * If detected thunderbolts and
         * StormWarningMainActivity is in foreground show toast.
         */
        if (StormWarningMainActivity.isInForeground()) {
            // The interval preference is in milliseconds, so 300000 is five minutes. At this
            // interval or longer, a toast is shown on every warning while the activity is visible.
            if (Long.parseLong(preferences.getString("pref_storm_warning_checking_interval", "300000")) >= 300000) {
                Log.v(TAG, "pref_storm_warning_checking_interval above or equal 5 min so show Toast");
                final Context context = getApplicationContext();
                // doWork runs on a background thread without a Looper, so the toast is posted to
                // the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, contentText,
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                //If user not set update interval above 5 min then do not show toast every time this service is called
                //when FLAG_ONLY_ALERT_ONCE is set
                if ((myNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) == Notification.FLAG_ONLY_ALERT_ONCE) {
                    // With short intervals the toast follows the notification's alert-once
                    // decision, so a silenced repeat does not toast every few minutes.
                    Log.v(TAG, "Notification.FLAG_ONLY_ALERT_ONCE set and pref_storm_warning_checking_interval bellow 5 min so do not show Toast");
                } else {
                    final Context context = getApplicationContext();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, contentText,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    }

    // Positive is north, negative is south, for latitude. Positive is east, negative is west, for longitude
    public float getLatitude() {
        // 0f is returned when no coordinate was stored; doWork treats a zero latitude or longitude
        // as having no location.
        return locationPreferences.getFloat(latitudeKey, 0f);
    }

    public float getLongitude() {
        return locationPreferences.getFloat(longitudeKey, 0f);
    }


    public AskForStormWarningWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Worker.Result doWork() {
        // Allow network access on this thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Log.v(TAG, "AskForStormWarningJobService was called");

        // Loaded first because isWarningDisabledInCurrentTime and every branch below read these
        // preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //TODO Check what is better. parse coordinates to float or store them as String.
        locationPreferences =
                getApplicationContext().getSharedPreferences("locationSharedPreferences", Context.MODE_PRIVATE);

        Log.v(TAG, "!isWarningDisabledInCurrentTime() return = " + !isWarningDisabledInCurrentTime());
        Log.v(TAG, "pref_use_fixed_location = " + preferences.getBoolean("pref_use_fixed_location", false));
        Log.v(TAG, "pref_use_hardware_location_services = " + preferences.getBoolean("pref_use_hardware_location_services", true));

        if (!isWarningDisabledInCurrentTime()) {

            // Stays null if both location modes are off, the warning switch is off, the hardware
            // coordinates are zero, or every fetch throws, and then nothing is shown.
            WeatherDetails weatherDetails = null;

            // Fixed coordinates are stored as decimal-degree strings, defaulting to 51.77 and
            // 19.41, and parsed before being passed on.
            if (preferences.getBoolean("pref_use_fixed_location", false)) {
                Log.v(TAG, "User use fixed location with latitude = " + preferences.getString("pref_location_latitude", "51.77") + ", " +
                        "longitude = " + preferences.getString("pref_location_longitude", "19.41") +
                        ", storm warning checking interval = " + preferences.getString("pref_storm_warning_checking_interval", "300000") +
                        ", storm warning checking radius = " + preferences.getString("pref_storm_warning_checking_radius", "100"));
                try {

                    // Longitude is passed before latitude, each passed through
                    // WeatherUtils.coordinateToMinutes and narrowed to float, with the radius
                    // parsed from its string preference.
                    if (preferences.getBoolean("pref_enable_storm_warning", true)) {
                        //This is for fixed location from user preferences
                        weatherDetails =
                                weatherClient.fetchWarning(
                                        (float) WeatherUtils.coordinateToMinutes(Double.parseDouble(preferences.getString("pref_location_longitude", "19.41"))),
                                        (float) WeatherUtils.coordinateToMinutes(Double.parseDouble(preferences.getString("pref_location_latitude", "51.77"))),
                                        Integer.parseInt(preferences.getString("pref_storm_warning_checking_radius", "50"))
                                );

                        Log.v(TAG, "Result from server = " + weatherDetails.toString());
                    }
                } catch (IOException e) {
                    // A network or parse failure is only printed; weatherDetails keeps its earlier
                    // value and the run still reports success.
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            /**
             * User wanted to use hardware settings they set.
             */
            if (preferences.getBoolean("pref_use_hardware_location_services", true)) {

                Log.v(TAG, "Latitude in locationSharedPreferences = " + getLatitude());
                Log.v(TAG, "Longitude in locationSharedPreferences = " + getLongitude());
                // Both coordinates must be non-zero; any stored coordinate of exactly 0 counts as
                // missing and skips the fetch.
                if(getLatitude() != 0.0 && getLongitude() != 0.0) {
                    Log.v(TAG, "User use hardware_location_services with latitude = " + getLatitude() + ", " +
                            "longitude = " + getLongitude() +
                            ", storm warning checking interval = " + preferences.getString("pref_storm_warning_checking_interval", "300000") +
                            ", storm warning checking radius = " + preferences.getString("pref_storm_warning_checking_radius", "50"));
                    try {
                        // When both location modes are on, a successful fetch here replaces the
                        // result of the fixed location fetch above.
                        if (preferences.getBoolean("pref_enable_storm_warning", true)) {

                            // This one is for GPS location.
                            weatherDetails =
                                    weatherClient.fetchWarning(
                                            (float) WeatherUtils.coordinateToMinutes(getLongitude()),
                                            (float) WeatherUtils.coordinateToMinutes(getLatitude()),
                                            Integer.parseInt(preferences.getString("pref_storm_warning_checking_radius", "50"))
                                    );

                            Log.v(TAG, "Result from server = " + weatherDetails.toString());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }

                }

            }

            /*
             * Process every thunderstorm warning
             */
            if (weatherDetails != null) {
                // Only a single warning reaches processWarning: the last successful fetch of this
                // run.
                processWarning(weatherDetails);
            }
        }

        // Success is returned on every path, including failed fetches, so WorkManager never
        // retries this run.
        return Worker.Result.success();
    }

}
