package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (stubs/) for the outside servers that the app calls, on one loopback HTTP server, by
 * path, each answering from the files that the run names in system properties:
 * <ul>
 * <li>/soap.php, the storm server (SOAP szukaj_burzy): counts the strikes of the file
 * {@value #STRIKES} (one a line: latitude, longitude in decimal degrees, minutes ago) that lie
 * within promien km of the asked point and within the time window {@value #WINDOW} (minutes,
 * default 15); answers the nearest one's distance (km) and 8-point compass direction, and the
 * window as okres. An empty key gets a SOAP fault (HTTP 500).</li>
 * <li>/data/2.5/forecast/daily, the forecast server: the file {@value #FORECAST} holds the city
 * name on its first line, then one day's JSON object a line; answers the first cnt days with the
 * asked lat/lon as the city's coord. No APPID gets HTTP 401.</li>
 * <li>/cgi-bin/polygon/showforecast.cgi, the Estofex server: the XML file {@value #ESTOFEX}
 * (HTTP 404 when it is missing).</li>
 * </ul>
 * start() also routes the app's fixed addresses here: every https URL opened in this JVM, and
 * plain http through a proxy setting (the loopback itself is never proxied).
 */
public final class StandInServers {
    public static final String STRIKES = "standin.strikes";
    public static final String WINDOW = "standin.window";
    public static final String FORECAST = "standin.forecast";
    public static final String ESTOFEX = "standin.estofex";
    private static HttpServer server;

    private StandInServers() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/soap.php", StandInServers::storm);
            server.createContext("/data/2.5/forecast/daily", StandInServers::forecast);
            server.createContext("/cgi-bin/polygon/showforecast.cgi", StandInServers::estofex);
            server.start();
        }
        routeTo(server.getAddress().getPort());
    }

    /**
     * URL.setURLStreamHandlerFactory may be called once per JVM, while Robolectric loads this
     * class once per sandbox, so the flag and the port live in system properties.
     */
    private static void routeTo(int port) {
        System.setProperty("standin.port", Integer.toString(port));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        synchronized (URL.class) {
            if (System.getProperty("standin.routed") != null) return;
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("standin.port"), u.getFile()).openConnection();
                }
            });
            System.setProperty("standin.routed", "true");
        }
    }

    private static void storm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = element(body, "klucz");
        if (key.isEmpty()) {
            reply(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>No API key</faultstring></soap:Fault>"));
            return;
        }
        double latitude = fromMinutes(Double.parseDouble(element(body, "y")));
        double longitude = fromMinutes(Double.parseDouble(element(body, "x")));
        int radius = Integer.parseInt(element(body, "promien"));
        int window = Integer.getInteger(WINDOW, 15);
        int count = 0;
        double nearest = Double.MAX_VALUE;
        String direction = "";
        for (String line : Files.readAllLines(Path.of(System.getProperty(STRIKES)))) {
            String[] fields = line.trim().split("[,\\s]+");
            if (fields.length < 3) continue;
            double lat = Double.parseDouble(fields[0]);
            double lon = Double.parseDouble(fields[1]);
            double distance = distanceKm(latitude, longitude, lat, lon);
            if (distance > radius || Integer.parseInt(fields[2]) > window) continue;
            count++;
            if (distance < nearest) {
                nearest = distance;
                direction = compass(latitude, longitude, lat, lon);
            }
        }
        reply(exchange, 200, envelope("<ns1:szukaj_burzyResponse xmlns:ns1=\"https://burze.dzis.net/soap.php\"><return>"
                + "<liczba>" + count + "</liczba><odleglosc>" + (count == 0 ? 0 : Math.round(nearest * 10) / 10.0)
                + "</odleglosc><kierunek>" + direction + "</kierunek><okres>" + window + "</okres>"
                + "</return></ns1:szukaj_burzyResponse>"));
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Degrees.minutes (51.462 is 51°46.2') to decimal degrees. */
    private static double fromMinutes(double value) {
        int degrees = (int) value;
        return degrees + (value - degrees) * 100 / 60;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Initial great-circle bearing from the first point to the second, as N, NE, E, … NW. */
    private static String compass(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dLon = Math.toRadians(lon2 - lon1);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon)));
        return new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[(int) Math.round((bearing + 360) / 45) % 8];
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope "
                + "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + content
                + "</soap:Body></soap:Envelope>";
    }

    private static void forecast(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (query.getOrDefault("APPID", "").isEmpty()) {
            reply(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
            return;
        }
        List<String> lines = Files.readAllLines(Path.of(System.getProperty(FORECAST)));
        List<String> days = lines.subList(1, Math.min(lines.size(), 1 + Integer.parseInt(query.get("cnt"))));
        reply(exchange, 200, "{\"city\":{\"name\":\"" + lines.get(0) + "\",\"coord\":{\"lat\":" + query.get("lat")
                + ",\"lon\":" + query.get("lon") + "}},\"cnt\":" + days.size() + ",\"list\":["
                + String.join(",", days) + "]}");
    }

    private static void estofex(HttpExchange exchange) throws IOException {
        String file = System.getProperty(ESTOFEX);
        if (file == null || !Files.exists(Path.of(file))) {
            reply(exchange, 404, "Not found");
        } else {
            reply(exchange, 200, Files.readString(Path.of(file)));
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
