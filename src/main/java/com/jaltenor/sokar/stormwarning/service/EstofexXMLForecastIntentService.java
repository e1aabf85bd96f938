/*
 * Downloads the Estofex forecast XML in a background IntentService and broadcasts its expiry time
 * locally. onHandleIntent opens an HTTP GET, reads the whole body into a string line by line, and
 * passes it to parseValidTo. parseValidTo positions a pull parser on the root element and hands it
 * to readExpiryTime, which walks the root's children, reads the value attribute of expiry_time and
 * skips other elements through skipSubTree. The result goes out as the "valid_to" extra of an
 * "action_parsed_forecast_valid_to" broadcast through LocalBroadcastManager.
 */
package com.jaltenor.sokar.stormwarning.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * IntentService which downloads the Estofex XML forecast
 * and parses it to get the expiry time, which is broadcast locally.
 */
public class EstofexXMLForecastIntentService extends IntentService {

    // Debugging tag for the application
    private static final String TAG = EstofexXMLForecastIntentService.class.getSimpleName();

    /**
     * Returns "" when reading or parsing throws, and null when the parse succeeds but no
     * expiry_time element is found before the loop ends, so listeners must handle both.
     */
    private String parseValidTo(String incomingXML) {

        InputStream inputStream = null;

        try {
            inputStream = new ByteArrayInputStream(incomingXML.getBytes("ISO-8859-1"));
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            // nextTag moves past the prolog to the first start tag, which readExpiryTime requires
            // to be "forecast"; any other root throws XmlPullParserException.
            parser.nextTag();

            return readExpiryTime(parser);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "Error in parsing estofex XML");
        return "";
    }

    private String readExpiryTime(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "forecast");
        String expireTimeString = null;


        // The loop ends at the first END_TAG it meets. After expiry_time is read, without
        // skipping, the next END_TAG is that element's own, so later siblings are never visited.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            Log.v(TAG, "name in readExpiryTime = " + name);
            if (name.equals("expiry_time")) {
                expireTimeString = parser.getAttributeValue(null, "value");
                Log.v(TAG, "expireTimeString in readExpiryTime = " + expireTimeString);
            } else {
                skipSubTree(parser);
            }
        }
        return expireTimeString;
    }

    /**
     * Counts nesting to consume an element and everything inside it. Example for a with child b:
     * start at a gives depth 1, start of b gives 2, end of b gives 1, end of a gives 0 and stops,
     * leaving the parser on a's end tag.
     */
    private void skipSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;

        while (depth != 0) {

            switch (parser.next()) {

                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }

        }

    }


    public EstofexXMLForecastIntentService() {
        super("EstofexXMLForecastIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        String xmlOutput = null;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // Unfortunately we cant send intent if it is null
        if (intent != null) {

            try {
                // Construct the URL for the Forecast query
                URL url = new URL("http://www.estofex.org/cgi-bin/polygon/showforecast.cgi?xml=yes");

                // Create the request to estofex.org, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                // This check only logs; a null stream would still reach the reader below and be
                // caught by the general catch.
                if (inputStream == null) {
                    Log.v(TAG, "Empty answer from estofex.org");
                }
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                String lineSeparator = "\n";
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line gets a newline back, since readLine strips line terminators.
                    buffer.append(line + lineSeparator);
                }

                if (buffer.length() == 0) {
                    Log.v(TAG, "Empty answer from estofex.org");
                }

                xmlOutput = buffer.toString();

                Log.v(TAG, "XML from estofex.org " + xmlOutput);

                /**
                 * Broadcast the parsed forecast expiry time
                 */
                Intent localIntent = new Intent("action_parsed_forecast_valid_to");
                localIntent.putExtra("valid_to", parseValidTo(xmlOutput));
                broadcastManager.sendBroadcast(localIntent);


            } catch (Exception e) {
                // Any failure, from connecting through parsing, is only logged, and no broadcast
                // is sent.
                Log.e("EstofexMapFragment", "Error ", e);
            } finally {
                // The finally block runs on success and failure, so the connection is released and
                // the reader closed in both cases.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "Error in closing bufferedReader");
                    }
                }
            }
        }
    }


}
