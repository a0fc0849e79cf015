/*
 * Serves both endpoint families from one loopback server on a port picked at start, answering from
 * the public accounts and stations maps and a fixed table of four places.
 */
package com.ixdania.weatherconnect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the weather service's account API (checkuser, validateuser, pwssignup under
 * /api/KEY/) and the geocoding API (/maps/api/geocode/json), servers that can't be had here. It
 * serves on 127.0.0.1 from an in-memory store of accounts and stations, and geocodes a small list of
 * places that it ships.
 */
public class WeatherServiceStub implements Closeable {
    private static final Map<String, double[]> PLACES = new HashMap<>();

    static {
        PLACES.put("berlin", new double[]{52.52, 13.405});
        PLACES.put("paris", new double[]{48.8566, 2.3522});
        PLACES.put("london", new double[]{51.5074, -0.1278});
        PLACES.put("new york", new double[]{40.7128, -74.006});
    }

    /** Account passwords by email. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Each station's query as it was signed up, by station id. */
    public final Map<String, Map<String, String>> stations = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public WeatherServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::account);
        server.createContext("/maps/api/geocode/json", this::geocode);
        server.start();
    }

    /** What the address settings point at: http://127.0.0.1:PORT */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void account(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String email = query.get("email");
        String known = email == null ? null : accounts.get(email);
        if (path.endsWith("/checkuser/view.json")) {
            reply(exchange, 200, "{\"Check_User\":{\"ResponseCode\":\"" + (known != null ? "001" : "002") + "\"}}");
        } else if (path.endsWith("/validateuser/view.json")) {
            String code = known == null ? "002" : known.equals(query.get("password")) ? "004" : "003";
            reply(exchange, 200, "{\"Validate_User\":{\"ResponseCode\":\"" + code + "\"}}");
        } else if (path.endsWith("/pwssignup/view.json")) {
            String stationId = "KSTUB" + (stations.size() + 1);
            String stationPassword = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            stations.put(stationId, query);
            accounts.put(email, query.get("password"));
            reply(exchange, 200, "{\"PWS_Signup\":{\"ResponseCode\":\"200\",\"Station id\":\"" + stationId
                    + "\",\"Station password\":\"" + stationPassword
                    + "\",\"Wunderground user password\":\"" + query.get("password") + "\"}}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private void geocode(HttpExchange exchange) throws IOException {
        String address = query(exchange.getRequestURI().getRawQuery()).get("address");
        // Any address outside the four listed places gives ZERO_RESULTS here, and any key
        // parameter is ignored, whereas the public geocoding API resolves arbitrary addresses and
        // refuses requests without a valid key; a match carries only geometry.location, without
        // the formatted address and other fields the public API returns.
        double[] place = address == null ? null : PLACES.get(address.trim().toLowerCase(Locale.ROOT));
        if (place == null) {
            reply(exchange, 200, "{\"status\":\"ZERO_RESULTS\",\"results\":[]}");
        } else {
            reply(exchange, 200, "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":"
                    + place[0] + ",\"lng\":" + place[1] + "}}}]}");
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
