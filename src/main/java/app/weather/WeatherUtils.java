package app.weather;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.jaltenor.sokar.stormwarning.R;

import java.util.Locale;

/**
 * Coordinate conversions for the storm server, the saved forecast location, forecast icons and
 * temperature text.
 */
public final class WeatherUtils {

    // Drawables per forecast condition, in the order of condition(): storm, drizzle, rain, snow,
    // fog, clear, light clouds, clouds.
    private static final int[] ICONS = {R.drawable.ic_storm, R.drawable.ic_light_rain, R.drawable.ic_rain,
            R.drawable.ic_snow, R.drawable.ic_fog, R.drawable.ic_clear, R.drawable.ic_light_clouds, R.drawable.ic_cloudy};
    private static final int[] ART = {R.drawable.art_storm, R.drawable.art_light_rain, R.drawable.art_rain,
            R.drawable.art_snow, R.drawable.art_fog, R.drawable.art_clear, R.drawable.art_light_clouds, R.drawable.art_clouds};

    private WeatherUtils() {
    }

    /** Decimal degrees to degrees + minutes/100: 51.77 (51°46.2') gives 51.462. */
    public static double coordinateToMinutes(double coordinate) {
        int degrees = (int) coordinate;
        return degrees + (coordinate - degrees) * 60 / 100;
    }

    /** The location setting that forecast rows are stored under: "latitude,longitude". */
    public static String getSavedLocation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("pref_location_latitude", "51.7732033") + ","
                + preferences.getString("pref_location_longitude", "19.4105533");
    }

    public static int getIconResource(int weatherId) {
        return ICONS[condition(weatherId)];
    }

    public static int getArtResource(int weatherId) {
        return ART[condition(weatherId)];
    }

    /** Forecast condition id (2xx storm, 3xx drizzle, 5xx rain, 6xx snow, 7xx fog, 800 clear, 80x clouds). */
    private static int condition(int weatherId) {
        if (weatherId >= 200 && weatherId < 300) return 0;
        if (weatherId >= 300 && weatherId < 400) return 1;
        if (weatherId == 511) return 3; // freezing rain
        if (weatherId >= 500 && weatherId < 600) return 2;
        if (weatherId >= 600 && weatherId < 700) return 3;
        if (weatherId >= 700 && weatherId < 800) return 4;
        if (weatherId == 800) return 5;
        if (weatherId == 801) return 6;
        return 7;
    }

    /** Whole degrees, e.g. "21°". */
    public static String formatTemperature(Context context, double temperature) {
        return context.getString(R.string.format_temperature, Math.round(temperature));
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
