/*
 * Sends one SOAP request to the storm server and turns the XML answer into a WeatherDetails.
 * fetchWarning builds the envelope by string concatenation, posts it, and rejects any status but
 * 200. It then hands the response stream to parse, which walks the pull events and keeps the text
 * of four known elements. An element missing from the answer leaves its zero or empty default. The
 * call blocks on network I/O.
 */
package app.weather;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the storm server (SOAP 1.1, operation szukaj_burzy) how many lightnings were reported
 * around a point.
 */
public class WeatherWarningClient {
    /**
     * Serves as the endpoint to post to, as the namespace of the operation element, and as the
     * prefix of the SOAPAction header.
     */
    private static final String ADDRESS = "https://burze.dzis.net/soap.php";
    private final String apiKey;

    public WeatherWarningClient(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * @param x      longitude, in degrees.minutes form (19.25 is 19°25')
     * @param y      latitude, in degrees.minutes form
     * @param radius search radius in km
     * @throws IOException on a network error or a SOAP fault (any answer but HTTP 200)
     */
    public WeatherDetails fetchWarning(float x, float y, int radius) throws IOException, XmlPullParserException {
        // Latitude y goes before longitude x inside the operation element. Floats print through
        // Float.toString, which ignores the locale, so 19.25f is written as "19.25" with a dot.
        String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<szukaj_burzy xmlns=\"" + ADDRESS + "\"><y>" + y + "</y><x>" + x + "</x><promien>" + radius
                + "</promien><klucz>" + apiKey + "</klucz></szukaj_burzy></soap:Body></soap:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(ADDRESS).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 needs this header; its value is the quoted action URI, made of the address
            // followed by #szukaj_burzy.
            connection.setRequestProperty("SOAPAction", "\"" + ADDRESS + "#szukaj_burzy\"");
            // The body has to be written and its stream closed before getResponseCode, which sends
            // the request and waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            // A SOAP fault comes back with a non-200 status, so this check turns it into an
            // IOException before parse ever sees the fault body.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Storm server answered HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } finally {
            // Runs on every path, including a thrown IOException or a parse failure, so the
            // connection is always released.
            connection.disconnect();
        }
    }

    private static WeatherDetails parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns the local name, such as liczba, without any prefix
        // the server puts on it.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration or the stream
        // itself.
        parser.setInput(in, null);
        int number = 0;
        double distance = 0;
        String direction = "";
        int period = 0;
        // Every start tag in the document is checked, so how deeply the values sit inside the SOAP
        // body does not matter; if a name repeats, the last value wins.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            switch (parser.getName()) {
                case "liczba":
                    // parseInt and parseDouble throw NumberFormatException on empty or non-numeric
                    // text, and that unchecked exception passes out of fetchWarning.
                    number = Integer.parseInt(parser.nextText().trim());
                    break;
                case "odleglosc":
                    distance = Double.parseDouble(parser.nextText().trim());
                    break;
                case "kierunek":
                    direction = parser.nextText().trim();
                    break;
                case "okres":
                    period = Integer.parseInt(parser.nextText().trim());
                    break;
            }
        }
        return new WeatherDetails(number, distance, direction, period);
    }
}
