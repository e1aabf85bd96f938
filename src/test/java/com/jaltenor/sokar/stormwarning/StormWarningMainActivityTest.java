/*
 * Robolectric tests of the main screen: which page each menu item shows, the toasts from load
 * errors and expiry broadcasts, the settings keys, the legend and region items, and the jobs and
 * alarm a start schedules. start builds the activity through setup and then idles the main looper
 * so the asynchronous fragment commit lands; click does the same after a menu selection. shown and
 * shownAddress read the container's fragment and the address its view last loaded.
 */
package com.jaltenor.sokar.stormwarning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.jaltenor.sokar.stormwarning.service.EstofexXMLForecastIntentService;
import com.jaltenor.sokar.stormwarning.service.SunshineWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class StormWarningMainActivityTest {
    /**
     * Kept so that helpers and tests can reach the current activity and drive its lifecycle, such
     * as recreate or destroy.
     */
    private ActivityController<StormWarningMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        // Set up with the application before any activity is built and reset after each test, so
        // scheduled work does not carry over between tests.
        TestWork.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestWork.reset();
    }

    private StormWarningMainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(StormWarningMainActivity.class, intent).setup();
        // Half a second of idling lets the queued fragment transaction and the view's first load
        // run before anything is asserted.
        idle(Duration.ofMillis(500));
        return controller.get();
    }

    private static void idle(Duration duration) {
        // Runs the tasks posted to the main looper up to the given delay and moves Robolectric's
        // clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String shownAddress() {
        // Expects the shown fragment's root view to be a WebView, so it only suits the map and
        // page screens, not settings.
        return shadowOf((WebView) shown().getView()).getLastLoadedUrl();
    }

    private void click(int itemId) {
        // Delivers the item as a menu selection on the activity and then idles so any fragment
        // swap completes.
        shadowOf(controller.get()).clickMenuItem(itemId);
        idle(Duration.ofMillis(500));
    }

    @Test
    public void startShowsThePolandMapAndTheMenuReachesEachScreen() {
        StormWarningMainActivity activity = start(null);
        assertEquals("https://burze.dzis.net/burze.gif", shownAddress());
        Menu menu = new RoboMenu(activity);
        // onCreatePanelMenu fills the menu the way the framework would, with any items the shown
        // fragment adds.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int id : new int[]{R.id.action_map_legend, R.id.ALL, R.id.SE, R.id.action_poland_map, R.id.action_germany_map,
                R.id.action_poland_warnings, R.id.action_estofex_map, R.id.action_settings}) {
            assertNotNull(menu.findItem(id));
        }

        click(R.id.action_germany_map);
        assertEquals("https://burze.dzis.net/sturm_deutschland.gif", shownAddress());
        click(R.id.action_estofex_map);
        assertEquals("https://www.estofex.org/", shownAddress());
        assertTrue(((WebView) shown().getView()).getSettings().getJavaScriptEnabled());
        // Opening the Estofex screen starts a service; getNextStartedService returns the first
        // start recorded, which must be EstofexXMLForecastIntentService.
        assertEquals(EstofexXMLForecastIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        click(R.id.action_poland_map);
        assertEquals("https://burze.dzis.net/burze.gif", shownAddress());
    }

    @Test
    public void warningsPageLoadsAndALoadErrorToasts() {
        StormWarningMainActivity activity = start(null);
        click(R.id.action_poland_warnings);
        assertEquals("https://meteo.imgw.pl/", shownAddress());
        WebView webView = (WebView) shown().getView();
        // Calls the page's client directly, as though the load had failed.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://meteo.imgw.pl/");
        assertEquals(activity.getString(R.string.loading_page_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsHoldEveryKeyTheWorkersReadWithTheCodeDefaults() {
        start(null);
        click(R.id.action_settings);
        StormWarningMainActivity.SettingsFragment settings = (StormWarningMainActivity.SettingsFragment) shown();
        for (String key : new String[]{"pref_enable_storm_warning", "pref_storm_warning_checking_interval",
                "pref_storm_warning_checking_radius", "pref_use_hardware_location_services", "pref_use_fixed_location",
                "pref_location_latitude", "pref_location_longitude", "pref_enable_sound_notify", "pref_choose_ringtone",
                "pref_enable_vibration_notify", "pref_vibration_notify_length", "pref_play_sound_notification_and_vibrate_once",
                "pref_play_sound_notification_and_vibrate_only_when_thunderstorm_becomes_more_severe",
                "pref_disable_notify_in_selected_hours", "pref_disable_notify_from_hour", "pref_disable_notify_to_hour"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Showing the settings writes each preference's declared default, so this checks that the
        // declared interval default equals the 300000 that scheduleBackgroundWork falls back to.
        assertEquals("300000", PreferenceManager.getDefaultSharedPreferences(controller.get())
                .getString("pref_storm_warning_checking_interval", null));
    }

    @Test
    public void legendTogglesAndComesBackAfterRecreation() {
        start(null);
        click(R.id.action_map_legend);
        assertTrue(StormMapFragment.legendSnackbar.isShown());
        // recreate destroys and rebuilds the activity and its fragments, and the legend has to be
        // showing again afterwards.
        controller.recreate();
        idle(Duration.ofMillis(500));
        assertTrue(StormMapFragment.legendSnackbar.isShown());
        click(R.id.action_map_legend);
        // The longer idle gives the snackbar's hide animation time to finish before isShown is
        // read.
        idle(Duration.ofSeconds(1));
        assertFalse(StormMapFragment.legendSnackbar.isShown());
    }

    @Test
    public void regionItemsSwitchWithinTheCurrentMapGroup() {
        start(null);
        click(R.id.NW);
        // A region item works within the current map group: NW on the Poland map loads
        // burze_polska_nw.gif, while Center and ALL on the Germany map load
        // sturm_deutschland_c.gif and sturm_deutschland.gif.
        assertEquals("https://burze.dzis.net/burze_polska_nw.gif", shownAddress());
        click(R.id.action_germany_map);
        click(R.id.Center);
        assertEquals("https://burze.dzis.net/sturm_deutschland_c.gif", shownAddress());
        click(R.id.ALL);
        assertEquals("https://burze.dzis.net/sturm_deutschland.gif", shownAddress());
        assertTrue(((StormMapFragment) shown()).getHasZoomMenu());
    }

    /** Detaches the shown map, shows the other one, then attaches the first again: it reloads its own page. */
    private void recreateShownAfter(Fragment other) {
        // Captures the fragment and its address before the swap, so the reattached view is
        // compared with its own page and not with the other map's.
        Fragment first = shown();
        String address = shownAddress();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // commitNow runs each transaction at once: detach tears down the first view, add builds
        // the other one, and the following attach rebuilds the first view.
        fragments.beginTransaction().detach(first).add(R.id.container, other).commitNow();
        fragments.beginTransaction().remove(other).attach(first).commitNow();
        assertEquals(address, shownAddress());
    }

    @Test
    public void aMapViewRecreatedAfterAnotherMapWasCreatedKeepsItsOwnPage() {
        start(null);
        // A Germany map created in between must not leave its page in the reattached Poland view;
        // the NW click then shows that region switching still follows the Poland group.
        recreateShownAfter(StormMapFragment.newInstance("https://burze.dzis.net/sturm_deutschland.gif", true));
        click(R.id.NW);
        assertEquals("https://burze.dzis.net/burze_polska_nw.gif", shownAddress());
        click(R.id.action_estofex_map);
        // The same check for the Estofex screen, with a second Estofex fragment on another page in
        // between.
        recreateShownAfter(EstofexMapFragment.newInstance("https://www.estofex.org/cgi-bin/polygon/showforecast.cgi"));
    }

    @Test
    public void parsedForecastExpiryIsShownAndAnEmptyOneIsNot() {
        StormWarningMainActivity activity = start(null);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // LocalBroadcastManager delivers on the main looper, so the receiver only runs during the
        // idle below.
        broadcasts.sendBroadcast(new Intent("action_parsed_forecast_valid_to").putExtra("valid_to", "2026-12-17 06:00"));
        idle(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.estofex_forecast_valid_to, "2026-12-17 06:00"), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts so the count below sees only what the empty expiry produces.
        ShadowToast.reset();
        broadcasts.sendBroadcast(new Intent("action_parsed_forecast_valid_to").putExtra("valid_to", ""));
        idle(Duration.ofMillis(100));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void startSchedulesEachBackgroundJobOnceAndTheForecastAlarm() throws Exception {
        start(null);
        // Destroying the first activity and starting a second runs scheduleBackgroundWork twice;
        // each unique name must still list one work item.
        controller.pause().stop().destroy();
        StormWarningMainActivity activity = start(null);
        WorkManager workManager = WorkManager.getInstance(activity);
        for (String name : new String[]{"AskForStormWarningWorker", "AskForLocationWorker",
                "NotificationWithTodayWeatherForecastWorker", "NotificationWithTomorrowWeatherForecastWorker"}) {
            assertEquals(name, 1, workManager.getWorkInfosForUniqueWork(name).get().size());
        }
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Unwraps the PendingIntent of the next scheduled alarm to check its target receiver and
        // its location extra.
        Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SunshineWorker.AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        // With no location preferences set, the extra is the comma-joined fallback values from
        // getSavedLocation.
        assertEquals("51.7732033,19.4105533", alarm.getStringExtra("lqe"));
    }
}
