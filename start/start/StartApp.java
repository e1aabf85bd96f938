package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.jaltenor.sokar.stormwarning.R;
import com.jaltenor.sokar.stormwarning.StormWarningMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.StandInServers;

/**
 * The README's start command: launches the app's launcher activity under Robolectric (the phone
 * here), with the stand-in servers of stubs/ answering the app's fixed addresses, and prints what
 * the screen shows and the notifications that the background checks post. The storm server is
 * given three reported strikes, two of them near the app's default fixed location (Lodz), and
 * the fixed location is switched on in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Path strikes = Files.createTempFile("strikes", ".txt");
        Files.write(strikes, List.of("51.80 19.50 5", "51.76 19.42 2", "52.40 16.90 1"));
        System.setProperty(StandInServers.STRIKES, strikes.toString());
        StandInServers.start();

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_use_fixed_location", true).commit();
        StormWarningMainActivity activity = Robolectric.buildActivity(StormWarningMainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The periodic checks run on WorkManager's own threads: wait up to 10 s for the first one.
        for (int i = 0; i < 100 && notifications.getActiveNotifications().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " showing "
                + shadowOf((WebView) shown.getView()).getLastLoadedUrl());
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + shadowOf(notification).getContentTitle() + ": "
                    + shadowOf(notification).getContentText());
        }
        Files.delete(strikes);
    }
}
