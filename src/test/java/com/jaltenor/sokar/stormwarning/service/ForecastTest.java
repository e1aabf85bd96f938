/*
 * Exercises SunshineWorker's sync, the two forecast notification workers and
 * EstofexXMLForecastIntentService under Robolectric, with StandInServers answering from temp files
 * named in system properties. setUp fixes the local hour and writes a city line plus 16 daily JSON
 * lines to the forecast file. sync() runs SunshineWorker on this thread, and rows() counts table
 * rows through WeatherDbHelper. runAt() moves the clock and syncs so rows match the new local day,
 * then runs a notification worker, and posted() reads its text by id. The repeated runAt calls
 * check that each worker posts only in its hour and not again after a run that counted.
 */
package com.jaltenor.sokar.stormwarning.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.impl.WorkManagerImpl;

import com.jaltenor.sokar.stormwarning.R;
import com.jaltenor.sokar.stormwarning.TestWork;
import com.jaltenor.sokar.stormwarning.data.WeatherContract;
import com.jaltenor.sokar.stormwarning.data.WeatherDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.weather.WeatherUtils;
import standin.StandInServers;

/** The daily forecast: sync, morning and evening notifications, Estofex expiry. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    /**
     * Milliseconds in one day, used to date a row one day back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance; it is the lqe input of every sync and the key in dated row
     * URIs.
     */
    private final String location = WeatherUtils.getSavedLocation(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private WorkManagerImpl workManager;
    private Path file;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        workManager = TestWork.init(app);
        // The local hour that theAlarmSyncsFourteenDaysAndDropsPastRows syncs at; runAt moves it
        // for the other tests.
        TestWork.atLocalHour(12);
        // Day i: weather id 800 (clear) on even days, 500 (rain) on odd ones; max 20 + i, min 10 + i.
        List<String> lines = new ArrayList<>(List.of("Lodz"));
        for (int i = 0; i < 16; i++) {
            // The .4 and .6 fractions make the expected text show rounding: day 0's max 20.6
            // becomes 21° and its min 10.4 becomes 10°, and day 1 gives 22° and 11°.
            lines.add("{\"dt\":0,\"temp\":{\"day\":15,\"min\":" + (10 + i) + ".4,\"max\":" + (20 + i) + ".6},\"pressure\":1010,"
                    + "\"humidity\":80,\"weather\":[{\"id\":" + (i % 2 == 0 ? 800 : 500) + ",\"description\":\"day " + i
                    + "\"}],\"speed\":3.5,\"deg\":200}");
        }
        file = Files.createTempFile("forecast", ".txt");
        Files.write(file, lines);
        System.setProperty(StandInServers.FORECAST, file.toString());
    }

    @After
    public void tearDown() throws Exception {
        TestWork.reset();
        Files.delete(file);
    }

    private void sync(Data input) {
        // Requires success, so a failed sync stops the test here rather than at a row count.
        assertEquals(ListenableWorker.Result.success(), TestWork.worker(app, SunshineWorker.class, input).doWork());
    }

    private long rows(String table) {
        // A new helper per call, reading what the content resolver wrote.
        SQLiteDatabase db = new WeatherDbHelper(app).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void theAlarmSyncsFourteenDaysAndDropsPastRows() throws Exception {
        // The receiver only enqueues unique work named SunshineWorker; the test reads back the
        // stored input to check that the lqe extra reached it, then runs the sync itself.
        new SunshineWorker.AlarmReceiver().onReceive(app, new Intent().putExtra("lqe", location));
        WorkInfo work = workManager.getWorkInfosForUniqueWork("SunshineWorker").get().get(0);
        Data input = workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).input;
        assertEquals(location, input.getString("lqe"));

        sync(input);
        assertEquals(1, rows("location"));
        // 16 days are served but 14 rows are kept, under a single location row.
        assertEquals(14, rows("weather"));
        ContentValues yesterday = new ContentValues();
        yesterday.put("location_id", 1);
        // The date is the last path segment of the dated URI, so this row uses the same day
        // encoding as the synced rows.
        yesterday.put("date", Long.parseLong(WeatherContract.WeatherEntry
                .buildWeatherLocationWithDate(location, System.currentTimeMillis() - DAY).getLastPathSegment()));
        // Every other column gets 1 only to fill it.
        for (String column : new String[]{"weather_id", "short_desc", "min", "max", "humidity", "pressure", "wind", "degrees"}) {
            yesterday.put(column, 1);
        }
        app.getContentResolver().bulkInsert(WeatherContract.WeatherEntry.contentUri, new ContentValues[]{yesterday});
        assertEquals(15, rows("weather"));
        // A second sync ends at one location row and 14 rows again, so the past row is dropped and
        // no day is duplicated.
        sync(input);
        assertEquals(1, rows("location"));
        assertEquals(14, rows("weather"));
    }

    /** Syncs at the given local hour (rows are dated by the local day), then runs the worker. */
    private void runAt(int hour, Class<? extends Worker> worker) {
        TestWork.atLocalHour(hour);
        // The sync follows the clock change, so a row exists for the new local day.
        sync(new Data.Builder().putString("lqe", location).build());
        TestWork.worker(app, worker, Data.EMPTY).doWork();
    }

    private String posted(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // Null when nothing is posted under this id.
        return notification == null ? null : shadowOf(notification).getContentText().toString();
    }

    @Test
    public void theMorningNotificationShowsTodayOnceDuringHourSeven() {
        runAt(6, NotificationWithTodayWeatherForecastWorker.class);
        // Hour 6 posts nothing; at hour 7 today's row, day 0, shows 21° and 10°.
        assertNull(posted(3004));
        runAt(7, NotificationWithTodayWeatherForecastWorker.class);
        assertEquals(app.getString(R.string.format_notification_today_forecast, "day 0", "21°", "10°"), posted(3004));
        notifications.cancelAll();
        // After cancelAll, a second run at hour 7 posts nothing, because the first run counted.
        runAt(7, NotificationWithTodayWeatherForecastWorker.class);
        assertNull(posted(3004));
    }

    @Test
    public void theEveningNotificationShowsTomorrowOnceDuringHourNineteen() {
        runAt(18, NotificationWithTomorrowWeatherForecastWorker.class);
        // Hour 18 posts nothing; at hour 19 tomorrow's row, day 1, shows 22° and 11°.
        assertNull(posted(5004));
        runAt(19, NotificationWithTomorrowWeatherForecastWorker.class);
        assertEquals(app.getString(R.string.format_notification_tomorrow_forecast, "day 1", "22°", "11°"), posted(5004));
        notifications.cancelAll();
        runAt(19, NotificationWithTomorrowWeatherForecastWorker.class);
        assertNull(posted(5004));
    }

    @Test
    public void withoutARowNothingIsPostedButTheRunCounts() {
        TestWork.atLocalHour(7);
        // No sync ran, so there is no row to show.
        TestWork.worker(app, NotificationWithTodayWeatherForecastWorker.class, Data.EMPTY).doWork();
        assertNull(shadowOf(notifications).getNotification(3004));
        // The last-sync key is written anyway, so this empty run still counts.
        assertNotEquals(0, PreferenceManager.getDefaultSharedPreferences(app)
                .getLong("lastSyncKeyForNotificationWithTodayWeatherForecastWorker", 0));
    }

    @Test
    public void theEstofexServiceBroadcastsTheDownloadedExpiry() throws Exception {
        List<String> received = new ArrayList<>();
        // Collects the valid_to extra of each local broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("valid_to"));
            }
        }, new IntentFilter("action_parsed_forecast_valid_to"));
        EstofexXMLForecastIntentService service = Robolectric.setupService(EstofexXMLForecastIntentService.class);
        Path xml = Files.createTempFile("estofex", ".xml");
        // The service's download is answered from this file.
        System.setProperty(StandInServers.ESTOFEX, xml.toString());

        // A full document; its expiry_time value is the first expected extra.
        Files.writeString(xml, "<forecast><start_time value=\"2026-12-16 06:00\"/>"
                + "<expiry_time value=\"2026-12-17 06:00\"/><polygon><point/></polygon></forecast>");
        service.onHandleIntent(new Intent());
        // The truncated file and the deleted one together add a single empty value, so one of
        // these runs broadcasts an empty string and the other broadcasts nothing.
        Files.writeString(xml, "<forecast><expiry_time value=");
        service.onHandleIntent(new Intent());
        Files.delete(xml);
        service.onHandleIntent(new Intent());
        // Local broadcasts are delivered through the main looper, so it must idle before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2026-12-17 06:00", ""), received);
    }
}
