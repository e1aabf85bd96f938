/*
 * Runs AskForStormWarningWorker and AskForLocationWorker directly under Robolectric, with
 * StandInServers answering from a temp file of strike lines whose path goes in a system property.
 * Each test writes strike lines, calls check() to run one doWork() on this thread and reads back
 * notification id 1. It then asserts on that notification's text, its alert-once flag, the toast,
 * or the activity its tap opens. setUp must run first: it starts the servers, installs TestWork's
 * synchronous WorkManager, switches the settings to the fixed location and clears the last
 * warning, so no test inherits another's.
 */
package com.jaltenor.sokar.stormwarning.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.android.material.R;
import com.jaltenor.sokar.stormwarning.StormWarningMainActivity;
import com.jaltenor.sokar.stormwarning.TestWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import app.weather.WeatherWarningClient;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class AskForStormWarningWorkerTest {
    // The fixed location's defaults: 51.77, 19.41.
    private static final String NEAR = "51.80 19.50 5";
    /**
     * NEARER is 0.01° south and 0.01° east of the fixed point. FAR lies about 1.59° of longitude
     * east, roughly 109 km at this latitude, which is outside the 50 km radius in the expected
     * text.
     */
    private static final String NEARER = "51.76 19.42 2";
    private static final String FAR = "51.77 21.00 1";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;
    /**
     * Tests rewrite this file between checks and expect the next check to see the new lines;
     * tearDown deletes it.
     */
    private Path strikes;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        TestWork.init(app);
        strikes = Files.createTempFile("strikes", ".txt");
        System.setProperty(StandInServers.STRIKES, strikes.toString());
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the worker reads these values at once; the last test
        // reverses both.
        preferences.edit().putBoolean("pref_use_fixed_location", true)
                .putBoolean("pref_use_hardware_location_services", false).commit();
        // Without this, a warning kept from an earlier test would change whether the first check
        // here alerts once.
        AskForLocationWorker.setLastWarning(null);
    }

    @After
    public void tearDown() throws Exception {
        // Closes the in-memory work database and drops the instance, so the next test's init
        // starts fresh.
        TestWork.reset();
        Files.delete(strikes);
    }

    private void strikes(String... lines) throws Exception {
        // Replaces the whole file on each call rather than appending.
        Files.write(strikes, Arrays.asList(lines));
    }

    /** One check as WorkManager runs it; the storm notification it left, if any. */
    private Notification check(AskForStormWarningWorker worker) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears everything first, so the id 1 read back can only come from this run; null then
        // means this check posted nothing.
        notifications.cancelAll();
        // doWork must report success even when nothing is posted, including after a fault answer.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        // Runs what the worker queued on the main looper, such as the toast, before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(1);
    }

    private Notification check() {
        // A fresh worker with empty input for each check, built as WorkManager builds one.
        return check(TestWork.worker(app, AskForStormWarningWorker.class, Data.EMPTY));
    }

    private static boolean alertsOnce(Notification notification) {
        // With this flag set, an update to the notification no longer sounds or vibrates.
        return (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0;
    }

    @Test
    public void strikesNearTheFixedLocationPostTheWarningAndFarOnesDoNot() throws Exception {
        strikes(NEAR, NEARER, FAR);
        Notification notification = check();
        // Two strikes count; NEAR is about 7 km off. The nearest, NEARER, is 1.11 km south and
        // 0.69 km east: sqrt(1.11² + 0.69²) ≈ 1.3 km, toward SE.
        assertEquals("There have been reported 2 lightnings in 50km radius from you in the last 15 minutes. "
                        + "Distance to the nearest: 1.3km. Direction to the nearest reported lightning: SE.",
                shadowOf(notification).getContentText().toString());
        strikes(FAR);
        // FAR alone is outside the radius, so no notification remains.
        assertNull(check());
    }

    @Test
    public void theNotificationTapShowsTheWarningInTheActivity() throws Exception {
        strikes(NEAR);
        Notification notification = check();
        ActivityController<StormWarningMainActivity> controller = Robolectric.buildActivity(StormWarningMainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // Gives the activity half a second to show the warning in its snackbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = controller.get().findViewById(R.id.snackbar_text);
        assertEquals(shadowOf(notification).getContentText().toString(), text.getText().toString());
        // Lets the remaining main-looper work run out before tearDown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void quietHoursHoldTheWarningOnlyInsideTheirWindow() throws Exception {
        strikes(NEAR);
        preferences.edit().putBoolean("pref_disable_notify_in_selected_hours", true)
                .putString("pref_disable_notify_from_hour", "7").putString("pref_disable_notify_to_hour", "9").commit();
        // In a 7 to 9 window, hour 8 is held, but hour 9 posts, so the end hour lies outside the
        // window.
        TestWork.atLocalHour(8);
        assertNull(check());
        TestWork.atLocalHour(9);
        assertNotNull(check());
        // With both hours removed, the test expects both 23 and 5 to be held.
        preferences.edit().remove("pref_disable_notify_from_hour").remove("pref_disable_notify_to_hour").commit();
        TestWork.atLocalHour(23);
        assertNull(check());
        TestWork.atLocalHour(5);
        assertNull(check());
        // A window from 5 to 5 holds nothing, so hour 5 posts again.
        preferences.edit().putString("pref_disable_notify_from_hour", "5").putString("pref_disable_notify_to_hour", "5").commit();
        assertNotNull(check());
    }

    @Test
    public void aRepeatedOrLessSevereWarningAlertsOnlyOnce() throws Exception {
        strikes(NEAR);
        assertFalse(alertsOnce(check()));
        strikes(NEAR, NEARER);
        // Two strikes and a nearer one are more severe, so this check alerts as well.
        assertFalse(alertsOnce(check()));
        strikes(NEAR);
        // Falling back to NEAR alone is less severe and only updates silently.
        assertTrue(alertsOnce(check()));
        preferences.edit().putBoolean("pref_play_sound_notification_and_vibrate_only_when_thunderstorm_becomes_more_severe", false).commit();
        // With the setting off, an unchanged warning still stays silent, while the change back to
        // two strikes alerts.
        assertTrue(alertsOnce(check()));
        strikes(NEAR, NEARER);
        assertFalse(alertsOnce(check()));
        preferences.edit().putBoolean("pref_play_sound_notification_and_vibrate_once", true).commit();
        // With play-once on, a third strike 1.1 km north of the fixed point is more severe, yet it
        // stays silent.
        strikes(NEAR, NEARER, "51.78 19.41 1");
        assertTrue(alertsOnce(check()));
    }

    @Test
    public void aToastRepeatsTheWarningOnlyWhileTheActivityIsInFront() throws Exception {
        ActivityController<StormWarningMainActivity> controller = Robolectric.buildActivity(StormWarningMainActivity.class).setup();
        strikes(NEAR);
        ShadowToast.reset();
        Notification notification = check();
        // While the activity is in front, the toast repeats the notification text.
        assertEquals(shadowOf(notification).getContentText().toString(), ShadowToast.getTextOfLatestToast());
        controller.pause();
        ShadowToast.reset();
        // After pause, a check posting the same warning shows no toast.
        check();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aFaultAnswerPostsNothingAndTheCheckStillSucceeds() throws Exception {
        strikes(NEAR);
        AskForStormWarningWorker worker = TestWork.worker(app, AskForStormWarningWorker.class, Data.EMPTY);
        // Swaps the worker's client before doWork; the test expects this client's fault answer to
        // leave no notification while the check still succeeds.
        worker.weatherClient = new WeatherWarningClient("");
        assertNull(check(worker));
    }

    @Test
    public void aSavedDeviceLocationIsUsedByTheHardwareLocationCheck() throws Exception {
        // Hardware location only, so the strike check must use the saved device fix rather than
        // 51.77, 19.41.
        preferences.edit().putBoolean("pref_use_fixed_location", false).putBoolean("pref_use_hardware_location_services", true).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.11);
        location.setLongitude(17.03);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        SharedPreferences saved = app.getSharedPreferences("locationSharedPreferences", Context.MODE_PRIVATE);

        TestWork.worker(app, AskForLocationWorker.class, Data.EMPTY).doWork();
        // Without ACCESS_FINE_LOCATION granted, the worker saves no location.
        assertFalse(saved.contains("latitudeKey"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestWork.worker(app, AskForLocationWorker.class, Data.EMPTY).doWork();
        // The fix is stored as floats, hence the 1e-4 tolerance.
        assertEquals(51.11f, saved.getFloat("latitudeKey", 0), 1e-4);
        assertEquals(17.03f, saved.getFloat("longitudeKey", 0), 1e-4);
        // The first strike is 0.01° north and east of the fix: 1.11 km and 0.70 km, about 1.3 km.
        // NEAR is nearly 190 km away, so only one strike counts.
        strikes("51.12 17.04 3", NEAR);
        String text = shadowOf(check()).getContentText().toString();
        assertTrue(text, text.contains(" 1 lightnings") && text.contains("nearest: 1.3km"));
    }
}
