/*
 * Stand-in server for the outside services the weather app calls. It replaces, on 127.0.0.1 only:
 *  - the weather proxy weatherapi.example/api.php (Dark Sky forecast and time machine, Google reverse
 *    geocoding and address search, ipfind key issue), with the app's encoded param/reply protocol;
 *  - ipfind.co/me (location by IP), gsp1.apple.com/pep/gcc (country code),
 *  - apps.example/moreapp.php (more-apps store path) and the radar.example map page.
 * The app reaches it when the system property weather.server names its base URL (UrlBuilder.rewrite).
 * Every reply is computed from its request: a plain deterministic weather model, the standard solar and
 * lunar formulas and a small table of real cities. Nothing is canned.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** A real city: name, state/region, country, ISO code, position and IANA time zone. */
    public static final class City {
        public final String name, region, country, code, zone;
        public final double lat, lng;

        City(String name, String region, String country, String code, double lat, double lng, String zone) {
            this.name = name; this.region = region; this.country = country; this.code = code;
            this.lat = lat; this.lng = lng; this.zone = zone;
        }
    }

    static final City[] CITIES = {
            new City("New York", "New York", "United States", "US", 40.7128, -74.0060, "America/New_York"),
            new City("Los Angeles", "California", "United States", "US", 34.0522, -118.2437, "America/Los_Angeles"),
            new City("Chicago", "Illinois", "United States", "US", 41.8781, -87.6298, "America/Chicago"),
            new City("Denver", "Colorado", "United States", "US", 39.7392, -104.9903, "America/Denver"),
            new City("Anchorage", "Alaska", "United States", "US", 61.2181, -149.9003, "America/Anchorage"),
            new City("Honolulu", "Hawaii", "United States", "US", 21.3069, -157.8583, "Pacific/Honolulu"),
            new City("Toronto", "Ontario", "Canada", "CA", 43.6532, -79.3832, "America/Toronto"),
            new City("Vancouver", "British Columbia", "Canada", "CA", 49.2827, -123.1207, "America/Vancouver"),
            new City("Mexico City", "Ciudad de M\u00e9xico", "Mexico", "MX", 19.4326, -99.1332, "America/Mexico_City"),
            new City("S\u00e3o Paulo", "S\u00e3o Paulo", "Brazil", "BR", -23.5505, -46.6333, "America/Sao_Paulo"),
            new City("Buenos Aires", "Buenos Aires", "Argentina", "AR", -34.6037, -58.3816, "America/Argentina/Buenos_Aires"),
            new City("Lima", "Lima", "Peru", "PE", -12.0464, -77.0428, "America/Lima"),
            new City("Reykjavik", "Capital Region", "Iceland", "IS", 64.1466, -21.9426, "Atlantic/Reykjavik"),
            new City("London", "England", "United Kingdom", "GB", 51.5074, -0.1278, "Europe/London"),
            new City("Paris", "\u00cele-de-France", "France", "FR", 48.8566, 2.3522, "Europe/Paris"),
            new City("Berlin", "Berlin", "Germany", "DE", 52.5200, 13.4050, "Europe/Berlin"),
            new City("Madrid", "Community of Madrid", "Spain", "ES", 40.4168, -3.7038, "Europe/Madrid"),
            new City("Rome", "Lazio", "Italy", "IT", 41.9028, 12.4964, "Europe/Rome"),
            new City("Moscow", "Moscow", "Russia", "RU", 55.7558, 37.6173, "Europe/Moscow"),
            new City("Istanbul", "Istanbul", "Turkey", "TR", 41.0082, 28.9784, "Europe/Istanbul"),
            new City("Cairo", "Cairo Governorate", "Egypt", "EG", 30.0444, 31.2357, "Africa/Cairo"),
            new City("Lagos", "Lagos", "Nigeria", "NG", 6.5244, 3.3792, "Africa/Lagos"),
            new City("Nairobi", "Nairobi County", "Kenya", "KE", -1.2921, 36.8219, "Africa/Nairobi"),
            new City("Johannesburg", "Gauteng", "South Africa", "ZA", -26.2041, 28.0473, "Africa/Johannesburg"),
            new City("Dubai", "Dubai", "United Arab Emirates", "AE", 25.2048, 55.2708, "Asia/Dubai"),
            new City("Mumbai", "Maharashtra", "India", "IN", 19.0760, 72.8777, "Asia/Kolkata"),
            new City("New Delhi", "Delhi", "India", "IN", 28.6139, 77.2090, "Asia/Kolkata"),
            new City("Bangkok", "Bangkok", "Thailand", "TH", 13.7563, 100.5018, "Asia/Bangkok"),
            new City("Hanoi", "Hanoi", "Vietnam", "VN", 21.0278, 105.8342, "Asia/Ho_Chi_Minh"),
            new City("Singapore", "Singapore", "Singapore", "SG", 1.3521, 103.8198, "Asia/Singapore"),
            new City("Jakarta", "Jakarta", "Indonesia", "ID", -6.2088, 106.8456, "Asia/Jakarta"),
            new City("Beijing", "Beijing", "China", "CN", 39.9042, 116.4074, "Asia/Shanghai"),
            new City("Shanghai", "Shanghai", "China", "CN", 31.2304, 121.4737, "Asia/Shanghai"),
            new City("Seoul", "Seoul", "South Korea", "KR", 37.5665, 126.9780, "Asia/Seoul"),
            new City("Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503, "Asia/Tokyo"),
            new City("Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093, "Australia/Sydney"),
            new City("Auckland", "Auckland", "New Zealand", "NZ", -36.8485, 174.7633, "Pacific/Auckland"),
    };

    static final String[] RADAR_LAYERS = {"wind", "rain", "temp", "clouds", "rh", "pressure", "waves", "currents"};
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson HTML_SAFE_JSON = new Gson();

    private final HttpServer http;
    private final ExecutorService pool;
    private final long startNanos = System.nanoTime();
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    private volatile Clock clock = Clock.systemUTC();
    // Configured position of this machine: lat, lng, city, region, country, country code, zone.
    private volatile double posLat, posLng;
    private volatile String posCity, posRegion, posCountry, posCode, posZone;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        setPosition("New York");
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** e.g. "http://127.0.0.1:41234" — the value for the weather.server system property. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Sets the position the IP lookup (/me) and /pep/gcc report; region and zone come from the nearest table city. */
    public void setPosition(double lat, double lng, String city, String country, String countryCode) {
        City near = nearest(lat, lng);
        posLat = lat; posLng = lng; posCity = city; posCountry = country; posCode = countryCode;
        posRegion = distanceKm(lat, lng, near.lat, near.lng) <= 300 ? near.region : city;
        posZone = zoneFor(lat, lng).getId();
    }

    /** Sets the position to a city of the table by name (case-insensitive). */
    public void setPosition(String tableCity) {
        for (City c : CITIES) {
            if (c.name.equalsIgnoreCase(tableCity)) {
                setPosition(c.lat, c.lng, c.name, c.country, c.code);
                posRegion = c.region;
                posZone = c.zone;
                return;
            }
        }
        throw new IllegalArgumentException("No such city in the table: " + tableCity);
    }

    /** Clock giving "now" for forecasts (tests may fix it); defaults to the system clock. */
    public void setClock(Clock clock) { this.clock = clock; }

    /** True when the ipfind key was issued by this server (type 1). */
    public boolean isIssuedKey(String key) { return key != null && issuedKeys.contains(key); }

    /** Same form as AppUtils.encode: URL-safe Base64 of the UTF-8 bytes, no padding, no wraps. */
    public static String encode(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Inverse of encode; tolerates padding and surrounding white space; null when invalid. */
    public static String decode(String s) {
        if (s == null) return null;
        String t = s.trim();
        while (t.endsWith("=")) t = t.substring(0, t.length() - 1);
        if (t.isEmpty()) return null;
        try {
            return new String(Base64.getUrlDecoder().decode(t), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) s.setPosition(args[1]);
        System.out.println(s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int code; final String type; final String body;
        Reply(int code, String type, String body) { this.code = code; this.type = type; this.body = body; }
    }

    private static Reply text(int code, String body) { return new Reply(code, "text/plain; charset=utf-8", body); }
    private static Reply json(int code, String body) { return new Reply(code, "application/json; charset=utf-8", body); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                r = text(405, "Only GET is served");
            } else if (path.equals("/api.php")) {
                r = api(q.get("param"));
            } else if (path.equals("/me")) {
                r = ipLookup(q.get("auth"), ex.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.equals("/pep/gcc")) {
                // The country code comes from the configured position and not from the requester's
                // address, which the real service uses for its lookup.
                r = text(200, posCode);
            } else if (path.equals("/moreapp.php")) {
                r = moreApps(q.get("app_id"));
            } else if (path.endsWith("/radarWeather.php")) {
                r = radarPage(q);
            } else {
                r = text(404, "Not found: " + path);
            }
        } catch (IllegalArgumentException e) {
            r = text(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            r = text(500, "Server error: " + e);
        }
        byte[] bytes = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.code, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    /** Splits a query string into decoded name/value pairs (first occurrence wins). */
    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---------------------------------------------------------------- proxy (api.php)

    private Reply api(String param) {
        String decoded = decode(param);
        if (decoded == null) throw new IllegalArgumentException("param is missing or not URL-safe Base64");
        int ri = decoded.startsWith("request=") ? 0 : decoded.indexOf("&request=") + 1;
        if (ri <= 0 && !decoded.startsWith("request=")) throw new IllegalArgumentException("no request= in param");
        Map<String, String> head = query(decoded.substring(0, ri));
        String upstream = decoded.substring(ri + "request=".length());
        if (!"1".equals(head.get("version"))) throw new IllegalArgumentException("version must be 1");
        String type = String.valueOf(head.get("type"));
        String body;
        switch (type) {
            case "2": case "8": body = forecast(upstream, false); break;
            case "5": case "9": body = forecast(upstream, true); break;
            case "6": body = reverseGeocode(upstream); break;
            case "7": body = searchAddress(upstream); break;
            case "4":
                if (upstream.contains("latlng=")) body = reverseGeocode(upstream);
                else if (upstream.contains("address=")) body = searchAddress(upstream);
                else throw new IllegalArgumentException("type 4 needs latlng= or address=");
                break;
            case "1": body = issueKey(head.get("app_id")); break;
            default: throw new IllegalArgumentException("unknown type " + type);
        }
        return text(200, encode(body));
    }

    private static Map<String, String> upstreamQuery(String upstream) {
        int qi = upstream.indexOf('?');
        return qi < 0 ? new HashMap<>() : query(upstream.substring(qi + 1));
    }

    private String issueKey(String appId) {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("app_id is missing");
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest((appId + "|" + startNanos).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("ipf");
            for (int i = 0; i < 12; i++) key.append(String.format("%02x", h[i]));
            issuedKeys.add(key.toString());
            return key.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- ipfind, more apps, radar

    private Reply ipLookup(String auth, String remoteIp) {
        if (!isIssuedKey(auth)) {
            JsonObject err = new JsonObject();
            err.addProperty("code", 401);
            err.addProperty("error", auth == null || auth.isEmpty() ? "Missing auth key" : "Invalid auth key");
            return json(401, JSON.toJson(err));
        }
        // The reply describes the configured position whatever remoteIp is, and only ip_address
        // echoes the caller. The real ipfind service geolocates the requesting IP.
        JsonObject o = new JsonObject();
        o.addProperty("ip_address", remoteIp);
        o.addProperty("country", posCountry);
        o.addProperty("country_code", posCode);
        o.addProperty("city", posCity);
        o.addProperty("region", posRegion);
        o.addProperty("latitude", posLat);
        o.addProperty("longitude", posLng);
        o.addProperty("timezone", posZone);
        return json(200, JSON.toJson(o));
    }

    private static Reply moreApps(String appId) {
        if (appId == null || appId.trim().isEmpty()) throw new IllegalArgumentException("app_id is missing");
        String[] parts = appId.trim().split("\\.");
        // Publisher part: the segment after the reverse-domain prefix (com.<publisher>.…).
        String publisher = parts.length > 1 ? parts[1] : parts[0];
        String name = publisher.isEmpty() ? "Apps" : Character.toUpperCase(publisher.charAt(0)) + publisher.substring(1);
        JsonObject o = new JsonObject();
        o.addProperty("moreapp", "developer?id=" + name + "+Apps");
        return json(200, JSON.toJson(o));
    }

    private static Reply radarPage(Map<String, String> q) {
        double lat = number(q.get("lat"), "lat", -90, 90), lng = number(q.get("lng"), "lng", -180, 180);
        List<String> layers = new ArrayList<>();
        for (String k : String.valueOf(q.getOrDefault("overlay", "")).split(",")) {
            String key = k.trim().toLowerCase(Locale.ROOT);
            if (List.of(RADAR_LAYERS).contains(key) && !layers.contains(key)) layers.add(key);
        }
        String unit = "";
        for (String p : new String[]{"metric", "metricWind", "metricPressure", "metricClouds", "metricRain", "metricWaves"}) {
            if (q.containsKey(p)) unit = p + "=" + q.get(p);
        }
        JsonObject page = new JsonObject();
        page.addProperty("lat", lat);
        page.addProperty("lng", lng);
        page.addProperty("overlay", layers.isEmpty() ? "" : layers.get(0));
        page.addProperty("unit", unit);
        page.addProperty("app", q.getOrDefault("application_id", ""));
        JsonArray all = new JsonArray();
        for (String k : RADAR_LAYERS) all.add(k);
        page.add("all", all);
        JsonArray reported = new JsonArray();
        for (String k : layers) {
            JsonObject l = new JsonObject();
            l.addProperty("name", k);
            reported.add(l);
        }
        JsonObject report = new JsonObject();
        report.add("layouts", reported);
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>Radar (stand-in)</title>"
                + "<style>body{margin:0;font-family:sans-serif;background:#0b2a4a;color:#fff}div{padding:16px}</style>"
                + "</head><body><div><h3>Radar map (stand-in page, no map renderer)</h3>"
                + "<p id=\"pos\"></p><p id=\"ov\"></p><p id=\"unit\"></p></div>\n<script>\n"
                + "var Q = " + HTML_SAFE_JSON.toJson(page) + ";\n"
                + "var REPORT = " + HTML_SAFE_JSON.toJson(HTML_SAFE_JSON.toJson(report)) + ";\n"
                + "var W = {state: {overlay: Q.overlay, center: [Q.lat, Q.lng]}, overlays: {},\n"
                + "  store: {set: function (k, v) { W.state[k] = v; show(); }},\n"
                + "  maps: {setView: function (c) { W.state.center = c; show(); }}};\n"
                + "Q.all.forEach(function (k) { W.overlays[k] = {metric: null,"
                + " setMetric: function (u) { this.metric = u; show(); }}; });\n"
                + "function show() {\n"
                + "  document.getElementById('pos').textContent = 'Position: ' + W.state.center[0] + ', ' + W.state.center[1];\n"
                + "  var o = W.state.overlay, m = o && W.overlays[o] ? W.overlays[o].metric : null;\n"
                + "  document.getElementById('ov').textContent = 'Layer: ' + (o || 'none');\n"
                + "  document.getElementById('unit').textContent = 'Unit: ' + (m || Q.unit || 'default');\n"
                + "}\nshow();\n"
                + "if (window.Android && window.Android.returnAndroid) { window.Android.returnAndroid(REPORT); }\n"
                + "</script></body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", html);
    }

    // ---------------------------------------------------------------- geocoding

    private static double number(String s, String what, double min, double max) {
        try {
            double v = Double.parseDouble(s.trim());
            if (v >= min && v <= max) return v;
        } catch (RuntimeException ignored) {
        }
        throw new IllegalArgumentException(what + " is missing or out of range: " + s);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static City nearest(double lat, double lng) {
        City best = CITIES[0];
        for (City c : CITIES) {
            if (distanceKm(lat, lng, c.lat, c.lng) < distanceKm(lat, lng, best.lat, best.lng)) best = c;
        }
        return best;
    }

    /** Nearest city's zone when within 1500 km, otherwise the whole-hour zone of the longitude. */
    static ZoneId zoneFor(double lat, double lng) {
        City c = nearest(lat, lng);
        // Real zone boundaries are not used. A point within 1500 km of a table city takes that
        // city's zone even across a border, so a point near Lisbon gets Europe/Madrid, one hour
        // ahead of Portugal. Any farther point gets a fixed Etc zone with no daylight saving,
        // whose sign is inverted by POSIX convention: lng 135 rounds to h = 9 and gives Etc/GMT-9,
        // which is UTC+9. Dark Sky reports the real IANA zone of the spot.
        if (distanceKm(lat, lng, c.lat, c.lng) <= 1500) return ZoneId.of(c.zone);
        long h = Math.round(lng / 15.0);
        return ZoneId.of(h == 0 ? "Etc/GMT" : "Etc/GMT" + (h > 0 ? "-" : "+") + Math.abs(h));
    }

    /**
     * Always answers with the single nearest table city, however far away it is, and with status
     * OK. Google's reverse geocoding returns several results down to street level and ZERO_RESULTS
     * where there is no address, such as open sea.
     */
    private static String reverseGeocode(String upstream) {
        String latlng = upstreamQuery(upstream).get("latlng");
        if (latlng == null || latlng.split(",").length != 2) throw new IllegalArgumentException("latlng is missing");
        String[] p = latlng.split(",");
        City c = nearest(number(p[0], "lat", -90, 90), number(p[1], "lng", -180, 180));
        return geocodeReply(List.of(c));
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Only table cities can be found. The text before the first comma must be a prefix of a city
     * name or contained in it, with prefix matches listed first. The rest, if any, must appear in
     * the region or country or equal the code, all compared without accents or case. For "paris,
     * fr", the rest "fr" is found in "ile-de-france", giving Paris, and "sao paulo" finds São
     * Paulo. An empty name gives ZERO_RESULTS, whereas Google geocodes any address.
     */
    private static String searchAddress(String upstream) {
        String address = upstreamQuery(upstream).get("address");
        if (address == null) throw new IllegalArgumentException("address is missing");
        String[] parts = fold(address).split(",", 2);
        String name = parts[0].trim(), rest = parts.length > 1 ? parts[1].trim() : "";
        List<City> prefix = new ArrayList<>(), contains = new ArrayList<>();
        if (!name.isEmpty()) {
            for (City c : CITIES) {
                String n = fold(c.name);
                boolean where = rest.isEmpty() || fold(c.region).contains(rest) || fold(c.country).contains(rest)
                        || fold(c.code).equals(rest);
                if (!where) continue;
                if (n.startsWith(name)) prefix.add(c);
                else if (n.contains(name)) contains.add(c);
            }
        }
        prefix.addAll(contains);
        return geocodeReply(prefix);
    }

    /**
     * Each result holds only a locality, a region and a country component plus the city's
     * coordinates. Repeated names are dropped from formatted_address, so Singapore gives just
     * "Singapore". Google results also carry a place_id, and their geometry carries location_type
     * and a viewport; none of these appear here.
     */
    private static String geocodeReply(List<City> cities) {
        JsonArray results = new JsonArray();
        for (City c : cities) {
            JsonObject r = new JsonObject();
            List<String> names = new ArrayList<>();
            for (String n : new String[]{c.name, c.region, c.country}) if (!names.contains(n)) names.add(n);
            r.addProperty("formatted_address", String.join(", ", names));
            JsonArray comps = new JsonArray();
            comps.add(component(c.name, c.name, "locality"));
            comps.add(component(c.region, c.region, "administrative_area_level_1"));
            comps.add(component(c.country, c.code, "country"));
            r.add("address_components", comps);
            JsonObject loc = new JsonObject();
            loc.addProperty("lat", c.lat);
            loc.addProperty("lng", c.lng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", loc);
            r.add("geometry", geometry);
            JsonArray types = new JsonArray();
            types.add("locality");
            types.add("political");
            r.add("types", types);
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", cities.isEmpty() ? "ZERO_RESULTS" : "OK");
        return JSON.toJson(o);
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        o.add("types", types);
        return o;
    }

    // ---------------------------------------------------------------- weather (Dark Sky shape)

    /** Parses .../forecast/KEY/lat,lng[,time][?lang=..] and builds the forecast or time-machine reply. */
    private String forecast(String upstream, boolean timeMachine) {
        int fi = upstream.indexOf("/forecast/");
        if (fi < 0) throw new IllegalArgumentException("not a forecast request");
        String path = upstream.substring(fi + "/forecast/".length());
        int qi = path.indexOf('?');
        // The query part is dropped, including lang, units, exclude and extend. Summaries
        // therefore stay in English, values stay in US units and every block is returned, whereas
        // Dark Sky honours these options.
        if (qi >= 0) path = path.substring(0, qi);
        String[] seg = path.split("/");
        // Any non-empty key is accepted; Dark Sky rejects an unknown key with an error status.
        if (seg.length != 2 || seg[0].isEmpty()) throw new IllegalArgumentException("expected KEY/lat,lng");
        String[] c = seg[1].split(",");
        if (c.length != (timeMachine ? 3 : 2)) throw new IllegalArgumentException("bad coordinates " + seg[1]);
        double lat = number(c[0], "lat", -90, 90), lng = number(c[1], "lng", -180, 180);
        long time;
        if (timeMachine) {
            try {
                // Only epoch seconds are read; Dark Sky's time machine also accepts a local
                // date-time string in ISO form.
                time = Long.parseLong(c[2].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad time " + c[2]);
            }
        } else {
            time = clock.instant().getEpochSecond();
        }
        return JSON.toJson(new Model(lat, lng).report(time, timeMachine));
    }

    /** Deterministic weather of one place: latitude, season, hour of day and smooth noise seeded by lat/lng. */
    static final class Model {
        final double lat, lng;
        final long seed;
        final ZoneId zone;
        final Map<LocalDate, double[]> suns = new HashMap<>();

        Model(double lat, double lng) {
            this.lat = lat; this.lng = lng;
            this.seed = Math.round(lat * 100) * 1_000_003L + Math.round(lng * 100);
            this.zone = zoneFor(lat, lng);
        }

        static double hash(long x) {
            x += 0x9E3779B97F4A7C15L;
            x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
            x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
            x ^= x >>> 31;
            return (x >>> 11) * 0x1.0p-53;
        }

        double place(int salt) { return hash(seed * 31 + salt); }

        /** Noise in 0..1 varying smoothly over time, with knots every periodHours. */
        double smooth(long t, double periodHours, int salt) {
            double k = t / 3600.0 / periodHours;
            long k0 = (long) Math.floor(k);
            double f = (1 - Math.cos(Math.PI * (k - k0))) / 2;
            double a = hash(seed * 131 + k0 * 1_000_033L + salt), b = hash(seed * 131 + (k0 + 1) * 1_000_033L + salt);
            return a + (b - a) * f;
        }

        /** {sunrise s, sunset s, solar declination deg} of a local date (sunrise equation). */
        double[] sun(LocalDate d) {
            return suns.computeIfAbsent(d, day -> {
                double n = day.toEpochDay() - 10957;
                double jStar = n - lng / 360.0;
                double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360);
                double eq = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
                double lambda = Math.toRadians((Math.toDegrees(m) + eq + 180 + 102.9372) % 360);
                double transit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
                double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.44));
                double decl = Math.asin(sinDecl), phi = Math.toRadians(lat);
                double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDecl) / (Math.cos(phi) * Math.cos(decl));
                // When the sun neither rises nor sets, w is pinned to 0 or 180. A value of 0 puts
                // sunrise and sunset both at solar noon, and 180 puts them half a day either side
                // of it. On such days Dark Sky leaves sunriseTime and sunsetTime out instead.
                double w = cosW >= 1 ? 0 : cosW <= -1 ? 180 : Math.toDegrees(Math.acos(cosW));
                return new double[]{Math.round((transit - w / 360 - 2440587.5) * 86400),
                        Math.round((transit + w / 360 - 2440587.5) * 86400), Math.toDegrees(decl)};
            });
        }

        static double moonPhase(long t) {
            double cycles = (t - 947182440L) / 86400.0 / 29.53059;
            return r2(cycles - Math.floor(cycles));
        }

        static double r2(double v) { return Math.round(v * 100) / 100.0; }
        static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

        /** One data point (currently / hourly) at epoch second t. */
        JsonObject sample(long t) {
            ZonedDateTime local = Instant.ofEpochSecond(t).atZone(zone);
            double[] sun = sun(local.toLocalDate());
            double hour = local.getHour() + local.getMinute() / 60.0;
            double season = Math.cos(2 * Math.PI * (local.getDayOfYear() - 197) / 365.25) * (lat < 0 ? -1 : 1);
            double absLat = Math.abs(lat);
            double cloud = clamp(smooth(t, 20, 2) * 1.25 - 0.12, 0, 1);
            double tempC = 27 - 0.4 * absLat + Math.min(0.25 * absLat, 14) * season + (place(1) - 0.5) * 4
                    + (smooth(t, 36, 1) - 0.5) * 8
                    + (4 + 3 * place(2)) * (1 - 0.5 * cloud) * Math.sin(2 * Math.PI * (hour - 9) / 24);
            double tempF = tempC * 9 / 5 + 32;
            double s3 = smooth(t, 10, 3);
            double wind = 1 + 22 * s3 * s3 + 3 * place(4);
            int bearing = (int) ((360 * smooth(t, 30, 4) + 360 * place(5)) % 360);
            double wet = smooth(t, 8, 5);
            double prob = cloud > 0.6 ? clamp((cloud - 0.6) / 0.4 * (0.4 + 0.6 * wet), 0, 1) : 0;
            double intensity = prob > 0.35 ? 0.2 * (prob - 0.35) * (0.5 + wet) : 0;
            String type = tempF <= 32 ? "snow" : tempF <= 36 ? "sleet" : "rain";
            double humidity = clamp(0.3 + 0.5 * cloud + 0.15 * prob + 0.15 * place(6)
                    - 0.1 * Math.sin(2 * Math.PI * (hour - 9) / 24), 0.05, 1);
            double g = Math.log(humidity) + 17.62 * tempC / (243.12 + tempC);
            double dewF = 243.12 * g / (17.62 - g) * 9 / 5 + 32;
            boolean day = t >= sun[0] && t < sun[1];
            double uvMax = 12.5 * Math.pow(Math.max(0, Math.cos(Math.toRadians(lat - sun[2]))), 2.5);
            double uv = day && sun[1] > sun[0] ? uvMax * Math.sin(Math.PI * (t - sun[0]) / (sun[1] - sun[0])) * (1 - 0.6 * cloud) : 0;
            boolean fog = humidity > 0.9 && wind < 5 && intensity < 0.005;

            String icon, summary;
            if (intensity >= 0.005) {
                icon = type;
                String cap = Character.toUpperCase(type.charAt(0)) + type.substring(1);
                summary = intensity < 0.03 ? "Light " + cap : intensity < 0.1 ? cap : "Heavy " + cap;
            } else if (fog) {
                icon = "fog"; summary = "Foggy";
            } else if (wind >= 20) {
                icon = "wind"; summary = cloud >= 0.75 ? "Windy and Overcast" : "Windy";
            } else if (cloud >= 0.75) {
                icon = "cloudy"; summary = cloud >= 0.9 ? "Overcast" : "Mostly Cloudy";
            } else if (cloud >= 0.35) {
                icon = day ? "partly-cloudy-day" : "partly-cloudy-night"; summary = "Partly Cloudy";
            } else {
                icon = day ? "clear-day" : "clear-night"; summary = "Clear";
            }
            double apparent = tempF;
            if (tempF <= 50 && wind > 3) {
                double v = Math.pow(wind, 0.16);
                apparent = 35.74 + 0.6215 * tempF - 35.75 * v + 0.4275 * tempF * v;
            } else if (tempF >= 80) {
                double rh = humidity * 100;
                apparent = -42.379 + 2.04901523 * tempF + 10.14333127 * rh - 0.22475541 * tempF * rh
                        - 0.00683783 * tempF * tempF - 0.05481717 * rh * rh + 0.00122874 * tempF * tempF * rh
                        + 0.00085282 * tempF * rh * rh - 0.00000199 * tempF * tempF * rh * rh;
            }
            JsonObject o = new JsonObject();
            o.addProperty("time", t);
            o.addProperty("summary", summary);
            o.addProperty("icon", icon);
            o.addProperty("precipIntensity", Math.round(intensity * 10000) / 10000.0);
            o.addProperty("precipProbability", r2(prob));
            // precipType is always present, even when the intensity is zero (the daily point does
            // the same); Dark Sky omits it when precipIntensity is zero.
            o.addProperty("precipType", type);
            o.addProperty("temperature", r2(tempF));
            o.addProperty("apparentTemperature", r2(apparent));
            o.addProperty("dewPoint", r2(dewF));
            o.addProperty("humidity", r2(humidity));
            o.addProperty("pressure", Math.round((1022 - 18 * cloud + 4 * (place(7) - 0.5) - 0.15 * wind) * 10) / 10.0);
            o.addProperty("windSpeed", r2(wind));
            o.addProperty("windBearing", bearing);
            o.addProperty("cloudCover", r2(cloud));
            o.addProperty("uvIndex", Math.round(uv));
            o.addProperty("visibility", fog ? 0.6 : r2(10 - 6 * prob));
            o.addProperty("ozone", Math.round((270 + 70 * place(8) + 25 * Math.sin(2 * Math.PI * local.getDayOfYear() / 365.25)) * 10) / 10.0);
            return o;
        }

        private static double num(JsonObject o, String k) { return o.get(k).getAsDouble(); }

        /** One daily data point: aggregates the 24 hours of the local day starting at midnight. */
        JsonObject day(LocalDate d) {
            long start = d.atStartOfDay(zone).toEpochSecond(), end = d.plusDays(1).atStartOfDay(zone).toEpochSecond();
            double[] sun = sun(d);
            List<JsonObject> hours = new ArrayList<>();
            for (long t = start; t < end; t += 3600) hours.add(sample(t));
            JsonObject max = hours.get(0), min = hours.get(0), amax = max, amin = min, wettest = max, uvTop = max;
            Double high = null, low = null;
            double sums[] = new double[8], maxProb = 0;
            int windy = 0, foggy = 0, wetHours = 0;
            String[] keys = {"dewPoint", "humidity", "pressure", "windSpeed", "cloudCover", "ozone", "visibility", "precipIntensity"};
            for (JsonObject h : hours) {
                double temp = num(h, "temperature");
                long t = h.get("time").getAsLong();
                if (temp > num(max, "temperature")) max = h;
                if (temp < num(min, "temperature")) min = h;
                if (num(h, "apparentTemperature") > num(amax, "apparentTemperature")) amax = h;
                if (num(h, "apparentTemperature") < num(amin, "apparentTemperature")) amin = h;
                if (num(h, "precipIntensity") > num(wettest, "precipIntensity")) wettest = h;
                if (num(h, "uvIndex") > num(uvTop, "uvIndex")) uvTop = h;
                boolean daylight = t >= sun[0] && t < sun[1];
                // temperatureLow here is the lowest non-daylight reading of the same calendar day,
                // before sunrise or after sunset. Dark Sky's overnight low runs from that evening
                // into the next morning.
                if (daylight) high = high == null ? temp : Math.max(high, temp);
                else low = low == null ? temp : Math.min(low, temp);
                maxProb = Math.max(maxProb, num(h, "precipProbability"));
                String icon = h.get("icon").getAsString();
                if (icon.equals("wind") && daylight) windy++;
                if (icon.equals("fog")) foggy++;
                if (num(h, "precipIntensity") >= 0.005) wetHours++;
                for (int i = 0; i < keys.length; i++) sums[i] += num(h, keys[i]);
            }
            int n = hours.size();
            double cloud = sums[4] / n;
            String icon, summary;
            if (wetHours > 0) {
                icon = wettest.get("precipType").getAsString();
                int at = Instant.ofEpochSecond(wettest.get("time").getAsLong()).atZone(zone).getHour();
                String when = wetHours >= 12 ? "throughout the day" : at < 6 ? "overnight" : at < 12 ? "in the morning"
                        : at < 18 ? "in the afternoon" : "in the evening";
                summary = wettest.get("summary").getAsString() + " " + when + ".";
                summary = summary.charAt(0) + summary.substring(1).toLowerCase(Locale.ROOT);
            } else if (windy >= 4) {
                icon = "wind"; summary = "Windy throughout the day.";
            } else if (foggy >= 4) {
                icon = "fog"; summary = "Foggy in the morning.";
            } else if (cloud >= 0.75) {
                icon = "cloudy"; summary = (cloud >= 0.9 ? "Overcast" : "Mostly cloudy") + " throughout the day.";
            } else if (cloud >= 0.35) {
                icon = "partly-cloudy-day"; summary = "Partly cloudy throughout the day.";
            } else {
                icon = "clear-day"; summary = "Clear throughout the day.";
            }
            // The daily point has none of Dark Sky's time fields, such as temperatureHighTime,
            // uvIndexTime and precipIntensityMaxTime, and it also lacks precipIntensityMax and
            // windGust.
            JsonObject o = new JsonObject();
            o.addProperty("time", start);
            o.addProperty("summary", summary);
            o.addProperty("icon", icon);
            o.addProperty("sunriseTime", (long) sun[0]);
            o.addProperty("sunsetTime", (long) sun[1]);
            o.addProperty("moonPhase", moonPhase(start + 43200));
            o.addProperty("precipIntensity", Math.round(sums[7] / n * 10000) / 10000.0);
            o.addProperty("precipProbability", r2(maxProb));
            o.addProperty("precipType", wettest.get("precipType").getAsString());
            o.addProperty("temperatureHigh", high == null ? num(max, "temperature") : high);
            o.addProperty("temperatureLow", low == null ? num(min, "temperature") : low);
            o.addProperty("temperatureMax", num(max, "temperature"));
            o.addProperty("temperatureMin", num(min, "temperature"));
            o.addProperty("apparentTemperatureMax", num(amax, "apparentTemperature"));
            o.addProperty("apparentTemperatureMin", num(amin, "apparentTemperature"));
            o.addProperty("dewPoint", r2(sums[0] / n));
            o.addProperty("humidity", r2(sums[1] / n));
            o.addProperty("pressure", Math.round(sums[2] / n * 10) / 10.0);
            o.addProperty("windSpeed", r2(sums[3] / n));
            o.addProperty("windBearing", hours.get(n / 2).get("windBearing").getAsInt());
            o.addProperty("cloudCover", r2(cloud));
            o.addProperty("uvIndex", uvTop.get("uvIndex").getAsLong());
            o.addProperty("visibility", r2(sums[6] / n));
            o.addProperty("ozone", Math.round(sums[5] / n * 10) / 10.0);
            return o;
        }

        static String mostFrequentIcon(List<JsonObject> points) {
            Map<String, Integer> count = new LinkedHashMap<>();
            for (JsonObject p : points) count.merge(p.get("icon").getAsString(), 1, Integer::sum);
            return count.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        }

        /** Forecast (now, 48 hours, 8 days) or time machine (that time, that day's hours, that day). */
        JsonObject report(long time, boolean timeMachine) {
            ZonedDateTime at = Instant.ofEpochSecond(time).atZone(zone);
            LocalDate today = at.toLocalDate();
            List<JsonObject> hours = new ArrayList<>(), days = new ArrayList<>();
            if (timeMachine) {
                long end = today.plusDays(1).atStartOfDay(zone).toEpochSecond();
                for (long t = today.atStartOfDay(zone).toEpochSecond(); t < end; t += 3600) hours.add(sample(t));
                days.add(day(today));
            } else {
                long first = at.truncatedTo(ChronoUnit.HOURS).toEpochSecond();
                for (int i = 0; i < 48; i++) hours.add(sample(first + i * 3600L));
                for (int i = 0; i < 8; i++) days.add(day(today.plusDays(i)));
            }
            // The reply never has a minutely block or alerts, both of which Dark Sky can include.
            JsonObject o = new JsonObject();
            o.addProperty("latitude", lat);
            o.addProperty("longitude", lng);
            o.addProperty("timezone", zone.getId());
            int offsetSec = zone.getRules().getOffset(Instant.ofEpochSecond(time)).getTotalSeconds();
            if (offsetSec % 3600 == 0) o.addProperty("offset", offsetSec / 3600);
            else o.addProperty("offset", offsetSec / 3600.0);
            o.add("currently", sample(time));

            String hourlySummary;
            if (timeMachine) {
                hourlySummary = days.get(0).get("summary").getAsString();
            } else {
                String s0 = hours.get(0).get("summary").getAsString();
                int change = 1;
                while (change < hours.size() && hours.get(change).get("summary").getAsString().equals(s0)) change++;
                if (change >= hours.size()) {
                    hourlySummary = s0 + " for the next two days.";
                } else {
                    String when = Instant.ofEpochSecond(hours.get(change).get("time").getAsLong()).atZone(zone)
                            .format(java.time.format.DateTimeFormatter.ofPattern("h a", Locale.US));
                    hourlySummary = s0 + " until " + when + ", then " + hours.get(change).get("summary").getAsString()
                            .toLowerCase(Locale.ROOT) + ".";
                }
            }
            o.add("hourly", block(hourlySummary, mostFrequentIcon(hours), hours));

            JsonObject hottest = days.get(0);
            List<String> wetDays = new ArrayList<>();
            for (JsonObject d : days) {
                if (d.get("temperatureMax").getAsDouble() > hottest.get("temperatureMax").getAsDouble()) hottest = d;
                String icon = d.get("icon").getAsString();
                if (icon.equals("rain") || icon.equals("snow") || icon.equals("sleet")) wetDays.add(dayName(d));
            }
            String peak = "high temperatures peaking at " + Math.round(hottest.get("temperatureMax").getAsDouble())
                    + "\u00b0F on " + dayName(hottest) + ".";
            String dailySummary = timeMachine ? days.get(0).get("summary").getAsString()
                    : wetDays.isEmpty() ? "No precipitation throughout the week, with " + peak
                    : "Precipitation on " + String.join(", ", wetDays) + ", with " + peak;
            o.add("daily", block(dailySummary, mostFrequentIcon(days), days));

            JsonObject flags = new JsonObject();
            JsonArray sources = new JsonArray();
            sources.add("stand-in-model");
            flags.add("sources", sources);
            flags.addProperty("units", "us");
            o.add("flags", flags);
            return o;
        }

        private String dayName(JsonObject day) {
            DayOfWeek w = Instant.ofEpochSecond(day.get("time").getAsLong()).atZone(zone).getDayOfWeek();
            return w.getDisplayName(TextStyle.FULL, Locale.US);
        }

        private static JsonObject block(String summary, String icon, List<JsonObject> data) {
            JsonObject b = new JsonObject();
            b.addProperty("summary", summary);
            b.addProperty("icon", icon);
            JsonArray arr = new JsonArray();
            for (JsonObject d : data) arr.add(d);
            b.add("data", arr);
            return b;
        }
    }
}
