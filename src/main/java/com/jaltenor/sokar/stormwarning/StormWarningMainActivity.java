/*
 * Hosts one fragment container whose content the options menu swaps, starting with the Poland
 * storm map. Only on a fresh start does onCreate ask for location and notification permissions,
 * schedule the periodic workers and the daily forecast alarm, and show the notification text when
 * the storm warning notification launched it. A local broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, turns forecast expiry messages into toasts. A static flag that is
 * true between onResume and onPause tells other code whether the screen is visible.
 */
package com.jaltenor.sokar.stormwarning;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.jaltenor.sokar.stormwarning.service.AskForLocationWorker;
import com.jaltenor.sokar.stormwarning.service.AskForStormWarningWorker;
import com.jaltenor.sokar.stormwarning.service.NotificationWithTodayWeatherForecastWorker;
import com.jaltenor.sokar.stormwarning.service.NotificationWithTomorrowWeatherForecastWorker;
import com.jaltenor.sokar.stormwarning.service.SunshineWorker;

import java.util.concurrent.TimeUnit;

import app.weather.WeatherUtils;

/**
 * The app's one screen: the container shows a storm map, the warnings page, the Estofex map or
 * the settings, picked from the options menu. It also schedules the background checks.
 */
public class StormWarningMainActivity extends AppCompatActivity implements StormMapFragment.OnFragmentInteractionListener,
        PolandWarningsFragment.OnFragmentInteractionListener, EstofexMapFragment.OnFragmentInteractionListener {
    /**
     * Static, so it is readable without a reference to the activity; it holds whatever the
     * instance that last resumed or paused set.
     */
    private static boolean inForeground;

    // Shows the Estofex forecast's expiry that EstofexXMLForecastIntentService parsed.
    private final BroadcastReceiver forecastValidToReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String validTo = intent.getStringExtra("valid_to");
            // A missing or empty extra shows nothing.
            if (validTo != null && !validTo.isEmpty()) {
                Toast.makeText(context, getString(R.string.estofex_forecast_valid_to, validTo), Toast.LENGTH_LONG).show();
            }
        }
    };

    public static boolean isInForeground() {
        return inForeground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storm_warning_main);
        // Registered until onDestroy rather than onPause, so expiry toasts still appear while the
        // activity is paused but alive.
        LocalBroadcastManager.getInstance(this).registerReceiver(forecastValidToReceiver,
                new IntentFilter("action_parsed_forecast_valid_to"));
        // On recreation the fragment manager restores the shown fragment itself, and the
        // permission prompt, scheduling and snackbar are not repeated.
        if (savedInstanceState == null) {
            showInContainer(StormMapFragment.newInstance("https://burze.dzis.net/burze.gif", true));
            // AskForLocationWorker checks the location permission itself on every run, so a denial
            // only means no location is saved.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);
            // Runs on every fresh start; the REPLACE policy in schedule swaps the existing
            // periodic jobs instead of adding more.
            scheduleBackgroundWork();
            // Tap on the storm warning notification.
            if ("show_snackbar_with_thunderstorm_description".equals(getIntent().getAction())) {
                Snackbar.make(findViewById(R.id.container), getIntent().getStringExtra("StormWarningNotification_contentText"),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(forecastValidToReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.storm_warning_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each item builds a new fragment and replace drops the old one, so switching back to a
        // screen starts it fresh.
        if (id == R.id.action_poland_map) {
            showInContainer(StormMapFragment.newInstance("https://burze.dzis.net/burze.gif", true));
        } else if (id == R.id.action_germany_map) {
            showInContainer(StormMapFragment.newInstance("https://burze.dzis.net/sturm_deutschland.gif", true));
        } else if (id == R.id.action_poland_warnings) {
            showInContainer(PolandWarningsFragment.newInstance("https://meteo.imgw.pl/", null));
        } else if (id == R.id.action_estofex_map) {
            showInContainer(EstofexMapFragment.newInstance("https://www.estofex.org/"));
        } else if (id == R.id.action_settings) {
            showInContainer(new SettingsFragment());
        } else {
            // Any other item, such as the legend and region entries the map screen offers, goes to
            // the superclass instead of being claimed here.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showInContainer(Fragment fragment) {
        // commit is asynchronous, so the new fragment appears on a later main-loop pass, not when
        // this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Storm and location checks at the user's interval (WorkManager's minimum applies), the
     * forecast notifications hourly (they pick their hour themselves), the forecast sync daily.
     * Unique names keep restarts from stacking them.
     */
    private void scheduleBackgroundWork() {
        // The preference holds milliseconds as a string. The default 300000 is 5 minutes, which
        // WorkManager raises to its 15-minute minimum for periodic work.
        long interval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_storm_warning_checking_interval", "300000"));
        schedule(AskForStormWarningWorker.class, interval, TimeUnit.MILLISECONDS);
        schedule(AskForLocationWorker.class, interval, TimeUnit.MILLISECONDS);
        schedule(NotificationWithTodayWeatherForecastWorker.class, 1, TimeUnit.HOURS);
        schedule(NotificationWithTomorrowWeatherForecastWorker.class, 1, TimeUnit.HOURS);

        // The extra holds the location setting as it is read right now; a later change only
        // reaches the alarm when this code runs again and FLAG_UPDATE_CURRENT rewrites the extra.
        Intent alarmIntent = new Intent(this, SunshineWorker.AlarmReceiver.class)
                .putExtra("lqe", WeatherUtils.getSavedLocation(this));
        // The same request code and target make every start reuse one PendingIntent, so the
        // repeating alarm is replaced rather than duplicated. Android 12 and later require
        // FLAG_IMMUTABLE or FLAG_MUTABLE. The RTC alarm does not wake the device; its first run is
        // due now and later runs come about a day apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void schedule(Class<? extends ListenableWorker> worker, long interval, TimeUnit unit) {
        // The worker's simple class name is its unique work name, so each worker class has one
        // periodic job. REPLACE cancels the current one and enqueues the new request, which
        // restarts its period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(worker.getSimpleName(), ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(worker, interval, unit).build());
    }

    /** The settings that the workers read. */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // This resource declares the keys that are read elsewhere with getString fallbacks,
            // such as pref_storm_warning_checking_interval above.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
