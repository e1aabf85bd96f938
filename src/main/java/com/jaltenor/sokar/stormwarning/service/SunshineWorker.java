package com.jaltenor.sokar.stormwarning.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.text.format.Time;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jaltenor.sokar.stormwarning.data.WeatherContract;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.weather.WeatherUtils;

/**
 * Fetches a daily forecast over HTTP and stores it through the content provider. It also removes
 * rows dated before today.
 */
public class SunshineWorker extends Worker {

    private final String logTag = SunshineWorker.class.getSimpleName();
    private SharedPreferences defaultPreferences = null;
    private SharedPreferences locationPreferences = null;
    private String latitudeKey = "latitudeKey";
    private String longitudeKey = "longitudeKey";
    public WorkerParameters workerParameters;

    /**
     * Rows get their dates from their position, not from the JSON: element i is today's Julian day
     * plus i. A JSONException is logged here and passed on to doWork.
     */
    private void parseAndStoreForecast(final String forecastJsonStr, String locationSetting)
            throws JSONException {
        try {
            // Now we have a String representing the complete forecast in JSON Format.
            final JSONObject forecastJson = new JSONObject(forecastJsonStr);
            final JSONArray weatherArray = forecastJson.getJSONArray("list");

            final JSONObject cityJson = forecastJson.getJSONObject("city");
            final String cityName = cityJson.getString("name");
            final JSONObject coordJSON = cityJson.getJSONObject("coord");
            final double cityLatitude = coordJSON.getDouble("lat");
            final double cityLongitude = coordJSON.getDouble("lon");

            // The location row is looked up or created before any weather row is built, so every
            // row carries a valid location_id. The lookup key is the location setting.
            final long locationID = getOrInsertLocationId(locationSetting, cityName, cityLatitude, cityLongitude);
            // Insert Weather info into database
            final Vector<ContentValues> cVVector = new Vector<ContentValues>(weatherArray.length());

            Time dayTime = new Time();
            dayTime.setToNow();

            // we start at today
            int dateTime = Time.getJulianDay(System.currentTimeMillis(), dayTime.gmtoff);

            // now we work exclusively in UTC
            dayTime = new Time();

            // All rows are built before bulkInsert runs. A missing field in any element throws out
            // of the loop, so nothing from that response is stored.
            for(int i = 0; i < weatherArray.length(); ++i) {
                // With the 14 elements requested, the dates run from today to today + 13.
                final long dateTimeForPrediction = dayTime.setJulianDay(dateTime + i);

                // Setup data arrays from JSON
                final JSONObject dayForecast = weatherArray.getJSONObject(i);
                final double pressure = dayForecast.getDouble("pressure");
                final int humidity = dayForecast.getInt("humidity");
                final double windSpeed = dayForecast.getDouble("speed");
                final double degrees = dayForecast.getDouble("deg");
                // Each day has an array for weather properties. There is always 1 element.
                // In this we get very first description.
                final JSONArray weatherDesc = dayForecast.getJSONArray("weather");
                // Only the first entry of "weather" is used. An empty array throws and drops the
                // whole batch.
                final JSONObject weatherDescForecast = weatherDesc.getJSONObject(0);
                final String weatherShortDesc = weatherDescForecast.getString("description");
                final int weatherId = weatherDescForecast.getInt("id");

                final JSONObject temperature = dayForecast.getJSONObject("temp");
                final double maxTemperature = temperature.getDouble("max");
                final double minTemperature = temperature.getDouble("min");

                final ContentValues weatherValues = new ContentValues();
                weatherValues.put("location_id", locationID);
                weatherValues.put("date", dateTimeForPrediction);
                weatherValues.put("humidity", humidity);
                weatherValues.put("pressure", pressure);
                weatherValues.put("wind", windSpeed);
                weatherValues.put("degrees", degrees);
                weatherValues.put("max", maxTemperature);
                weatherValues.put("min", minTemperature);
                weatherValues.put("short_desc", weatherShortDesc);
                weatherValues.put("weather_id", weatherId);
                cVVector.add(weatherValues);
            }

            // add to database using the content resolver
            if (cVVector.size() > 0) {
                // Pruning runs only after a non-empty insert, so an empty list leaves existing
                // rows in place.
                ContentValues[] contentValues = new ContentValues[cVVector.size()];
                cVVector.toArray(contentValues);
                // The delete after the insert removes rows dated yesterday or earlier. Rows from
                // today onward are kept.
                getApplicationContext().getContentResolver().bulkInsert(WeatherContract.WeatherEntry.contentUri, contentValues);
                // delete old data so we don't build up an endless history
                getApplicationContext().getContentResolver().delete(WeatherContract.WeatherEntry.contentUri,
                        "date <= ?",
                        new String[]{Long.toString(dayTime.setJulianDay(dateTime - 1))});
            }

            Log.d(logTag, "Sunshine Service Complete. " + cVVector.size() + " Inserted");

        } catch (JSONException e) {
            Log.e(logTag, e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * An existing row matched on location_setting is reused as it is. On a match, the city name
     * and coordinates passed in are not written.
     */
    long getOrInsertLocationId(final String locationSetting, final String cityName,
                               final double cityLatitude, final double cityLongitude) {
        final long locationID;
        final ContentResolver contentResolver = getApplicationContext().getContentResolver();

        final Cursor cursor = contentResolver.query(WeatherContract.LocationEntry.contentUri, new String[]{"_id"}, "location_setting = ?", new String[]{locationSetting}, null);

        if (cursor.moveToFirst()) {
            int locationIndex = cursor.getColumnIndex("_id");
            locationID = cursor.getLong(locationIndex);
        } else {
            // Now that the content provider is set up, inserting rows of data is pretty simple.
            // First create a ContentValues object to hold the data you want to insert.
            ContentValues locationContentValues = new ContentValues();

            // Then add the data, along with the corresponding name of the data type,
            // so the content provider knows what kind of value is being inserted.
            locationContentValues.put("city_name", cityName);
            locationContentValues.put("location_setting", locationSetting);
            locationContentValues.put("coord_lat", cityLatitude);
            locationContentValues.put("coord_long", cityLongitude);

            final Uri insertedUri = getApplicationContext().getContentResolver().insert(
                    WeatherContract.LocationEntry.contentUri,
                    locationContentValues
            );

            // The new id is parsed from the last path segment of the URI that insert returns.
            locationID = ContentUris.parseId(insertedUri);
        }
        cursor.close();
        return locationID;
    }

    /**
     * A value of 0 also means "nothing saved", and doWork relies on that.
     */
    public float getSavedLatitude() {
        return locationPreferences.getFloat(latitudeKey, 0);
    }

    public float getSavedLongitude() {
        return locationPreferences.getFloat(longitudeKey, 0);
    }

    /**
     * Preferences are not loaded in the constructor. getSavedLatitude and getSavedLongitude only
     * work after doWork has set locationPreferences.
     */
    public SunshineWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        workerParameters = workerParams;
    }

    @Override
    public ListenableWorker.Result doWork() {

        // These two need to be declared outside the try/catch
        // so that they can be closed in the finally block.
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        // Will contain the raw JSON response as a string.
        String forecastJsonStr = null;

        try {
            // Relaxes StrictMode for this thread before the network call below.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            Log.v(logTag, "SunshineJobService was called");

            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            locationPreferences = getApplicationContext().getSharedPreferences("locationSharedPreferences", Context.MODE_PRIVATE);

            // This is the same "lqe" key that AlarmReceiver puts into the input data. Work
            // enqueued without it yields null here.
            String locationSetting = workerParameters.getInputData().getString("lqe");
            String latitude = defaultPreferences.getString("pref_location_latitude", "51.7732033");
            String longitude = defaultPreferences.getString("pref_location_longitude", "19.4105533");
            final boolean usingFixedLocation = defaultPreferences.getBoolean("pref_use_fixed_location", false);
            if (usingFixedLocation) {
                latitude = defaultPreferences.getString("pref_location_latitude", "51.7732033");
                longitude = defaultPreferences.getString("pref_location_longitude", "19.4105533");
            }
            final boolean usingHardwareLocation = defaultPreferences.getBoolean("pref_use_hardware_location_services", true);
            // Saved hardware coordinates override the preference strings unless both are 0, so a
            // real 0,0 position is treated as unset. The float values are widened to double before
            // formatting and may show extra digits.
            if (usingHardwareLocation) {
                if (getSavedLatitude() != 0 || getSavedLongitude() != 0) {
                    latitude = Double.toString(getSavedLatitude());
                    longitude = Double.toString(getSavedLongitude());
                }
            }

            final String DaysAPIBaseUrl = "https://api.openweathermap.org/data/2.5/forecast/daily?";
            final String LATITUDE_KEY = "lat";
            final String LONGITUDE_KEY = "lon";
            final String MODE_KEY = "mode";
            final String UNITS_KEY = "units";
            final String COUNT_KEY = "cnt";
            final String LANG_KEY = "lang";
            final String APPID_KEY = "APPID";
            // A cnt of 14 asks for 14 daily elements, and each becomes one stored row.
            final Uri preparedUri = Uri.parse(DaysAPIBaseUrl).buildUpon()
                    .appendQueryParameter(LATITUDE_KEY, latitude)
                    .appendQueryParameter(LONGITUDE_KEY, longitude)
                    .appendQueryParameter(MODE_KEY, "json")
                    .appendQueryParameter(UNITS_KEY, "metric")
                    .appendQueryParameter(COUNT_KEY, Integer.toString(14))
                    .appendQueryParameter(LANG_KEY, WeatherUtils.getSystemLanguage())
                    .appendQueryParameter(APPID_KEY, "YOUR_OPENWEATHERMAP_APP_ID")
                    .build();
            final URL url = new URL(preparedUri.toString());
            // Query parameters are left out so the app id does not end up in the log
            Log.v(logTag, "Url to send = " + url.getProtocol() + "://" + url.getHost() + url.getPath());

            // Create the request, and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Read the input stream into a String
            InputStream inputStream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                // Nothing to do.
                return ListenableWorker.Result.success();
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                // But it does make debugging a *lot* easier if you print out the completed
                // buffer for debugging.
                buffer.append(line + "\n");
            }

            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return ListenableWorker.Result.success();
            }
            forecastJsonStr = buffer.toString();
            parseAndStoreForecast(forecastJsonStr, locationSetting);

        } catch (IOException e) {
            Log.e(logTag, "Error ", e);
            // If the code didn't successfully get the weather data, there's no point in attempting
            // to parse it. WorkManager runs it again later.
            return ListenableWorker.Result.retry();
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage(), e);
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        } finally {
            // The connection and reader are released whether the fetch succeeded, returned early
            // or failed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(logTag, "Error closing stream", e);
                }
            }
        }
        return ListenableWorker.Result.success();
    }

    /**
     * Turns the broadcast into work for SunshineWorker and forwards the "lqe" extra as its input
     * data.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String locationSetting = intent.getStringExtra("lqe");
            Data inputData = new Data.Builder()
                    .putString("lqe", locationSetting)
                    .build();

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest uploadWorkRequest =
                    new OneTimeWorkRequest.Builder(SunshineWorker.class)
                            .setInputData(inputData)
                            .setInitialDelay(1, TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .build();
            // The fixed name "SunshineWorker" ties every request from this receiver to one unique
            // work entry, enqueued with REPLACE.
            WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork("SunshineWorker", ExistingWorkPolicy.REPLACE, uploadWorkRequest);

        }

    }
}
