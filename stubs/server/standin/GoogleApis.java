// Stand-in for Google's web APIs as the GasVisor app calls them (maps.googleapis.com is pointed at
// this process by the test JVM's hosts file); test use only. Places Autocomplete matches the input
// against the cities the stand-in knows; Directions draws a gently bent driving line between the
// two points, sampled about every 50 m as a road's step polylines are and sent with Google's
// polyline encoding, in steps of about a kilometre; distances
// come from the points (haversine), durations from 60 km/h. Distance Matrix gives, from each origin
// to each destination, the length of the line Directions would draw first.
package standin;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.Store.map;

final class GoogleApis {

    private static final double SPEED = 60 / 3.6; // m/s

    private GoogleApis() {
    }

    static AppServer.Res handle(AppServer.Req r) {
        switch (r.path) {
            case "/maps/api/place/autocomplete/json":
                return autocomplete(r);
            case "/maps/api/directions/json":
                return directions(r);
            case "/maps/api/distancematrix/json":
                return distanceMatrix(r);
            default:
                return AppServer.json(404, map("status", "NOT_FOUND", "error_message", "unknown API " + r.path));
        }
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static boolean local(Object[] city, String language) {
        String lang = language == null ? "" : language.toLowerCase(Locale.ROOT);
        switch ((String) city[0]) {
            case "UA": return lang.startsWith("uk") || lang.startsWith("ru");
            case "PL": return lang.startsWith("pl");
            default: return lang.startsWith("ro");
        }
    }

    private static String countryName(Object[] city, boolean local) {
        int i = java.util.Arrays.asList(Store.COUNTRIES).indexOf(city[0]);
        return Store.COUNTRY_NAMES[i * 2 + (local ? 0 : 1)];
    }

    private static AppServer.Res autocomplete(AppServer.Req r) {
        String input = r.param("input");
        if (input == null || input.trim().isEmpty()) {
            return AppServer.json(200, map("predictions", List.of(), "status", "INVALID_REQUEST"));
        }
        String q = fold(input.trim());
        List<Object> predictions = new ArrayList<>();
        // Google ranks predictions from its own place data, but here only Store.CITIES is
        // searched, in array order and without ranking, so the first five matches win even when a
        // later city fits the input better.
        for (int i = 0; i < Store.CITIES.length && predictions.size() < 5; i++) {
            Object[] c = Store.CITIES[i];
            // The language parameter only chooses between a city's local and English name and
            // country name, whereas Google localizes its text into the requested language.
            boolean local = local(c, r.param("language"));
            String name = (String) (local ? c[1] : c[2]), country = countryName(c, local);
            boolean match = false;
            for (Object n : new Object[]{c[1], c[2], c[1] + ", " + countryName(c, true), c[2] + ", " + countryName(c, false)}) {
                String f = fold((String) n);
                match |= f.startsWith(q) || f.contains(" " + q) || f.contains("-" + q);
            }
            if (match) {
                // Unlike Google's opaque place IDs, place_id here is just the city's index in
                // Store.CITIES, and no matched_substrings are sent.
                predictions.add(map("description", name + ", " + country, "place_id", "standin-place-" + i,
                        "types", List.of("locality", "political", "geocode"),
                        "structured_formatting", map("main_text", name, "secondary_text", country),
                        "terms", List.of(map("offset", 0, "value", name), map("offset", name.length() + 2, "value", country))));
            }
        }
        return AppServer.json(200, map("predictions", predictions, "status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /** "lat,lng", or the name of a known city. */
    private static double[] point(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            if (p.length == 2) return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            // a place name
        }
        String q = fold(p[0].trim());
        for (Object[] c : Store.CITIES) {
            // Google geocodes any address, but here only "lat,lng" or the exact name of a known
            // city (case- and accent-folded) resolves, and anything else gives null.
            if (fold((String) c[1]).equals(q) || fold((String) c[2]).equals(q)) return new double[]{(Double) c[4], (Double) c[5]};
        }
        return null;
    }

    private static AppServer.Res directions(AppServer.Req r) {
        double[] o = point(r.param("origin")), d = point(r.param("destination"));
        // Directions reads only origin, destination and alternatives, so mode, waypoints, avoid,
        // units and departure_time have no effect.
        if (r.param("origin") == null || r.param("destination") == null) {
            return AppServer.json(200, map("routes", List.of(), "status", "INVALID_REQUEST"));
        }
        if (o == null || d == null || Math.abs(o[0]) > 90 || Math.abs(d[0]) > 90) {
            // geocoded_waypoints stays empty here, while Google lists one entry per waypoint with
            // its geocoder status.
            return AppServer.json(200, map("geocoded_waypoints", List.of(), "routes", List.of(), "status", "NOT_FOUND"));
        }
        List<Object> routes = new ArrayList<>();
        routes.add(route(o, d, 0.15, r.param("origin"), r.param("destination")));
        // Google may offer several alternatives; this gives at most two, and the second only when
        // the straight-line distance exceeds 2 km.
        if ("true".equals(r.param("alternatives")) && Store.haversine(o[0], o[1], d[0], d[1]) > 2000) {
            routes.add(route(o, d, -0.25, r.param("origin"), r.param("destination")));
        }
        return AppServer.json(200, map("geocoded_waypoints", List.of(), "routes", routes, "status", "OK"));
    }

    /** Origins and destinations are lists of points or place names separated by '|'. */
    private static AppServer.Res distanceMatrix(AppServer.Req r) {
        if (r.param("origins") == null || r.param("destinations") == null) {
            return AppServer.json(200, map("rows", List.of(), "status", "INVALID_REQUEST"));
        }
        String[] origins = r.param("origins").split("\\|"), destinations = r.param("destinations").split("\\|");
        List<Object> rows = new ArrayList<>();
        for (String from : origins) {
            List<Object> elements = new ArrayList<>();
            for (String to : destinations) {
                double[] o = point(from), d = point(to);
                if (o == null || d == null || Math.abs(o[0]) > 90 || Math.abs(d[0]) > 90) {
                    elements.add(map("status", "NOT_FOUND"));
                    continue;
                }
                double m = length(curve(o, d, 0.15));
                Map<String, Object> distance = distance(m);
                // Only the distance text follows imperial units here, and Directions ignores units
                // altogether.
                if ("imperial".equals(r.param("units"))) {
                    distance = map("value", distance.get("value"), "text", String.format(Locale.ROOT, "%.1f mi", m / 1609.344));
                }
                elements.add(map("distance", distance, "duration", duration(m / SPEED), "status", "OK"));
            }
            rows.add(map("elements", elements));
        }
        // The request strings are echoed back as they are, not as Google's formatted addresses.
        return AppServer.json(200, map("origin_addresses", List.of(origins), "destination_addresses", List.of(destinations),
                "rows", rows, "status", "OK"));
    }

    /** A quadratic curve from o to d whose middle is pushed sideways by bend x the distance. */
    private static List<double[]> curve(double[] o, double[] d, double bend) {
        double k = Math.cos(Math.toRadians((o[0] + d[0]) / 2));
        double dx = (d[1] - o[1]) * k, dy = d[0] - o[0];
        double[] ctl = {(o[0] + d[0]) / 2 + dx * bend, (o[1] + d[1]) / 2 - dy * bend / k};
        int n = Math.max(1, (int) Math.ceil(Store.haversine(o[0], o[1], d[0], d[1]) / 50));
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n, a = (1 - t) * (1 - t), b = 2 * t * (1 - t), c = t * t;
            pts.add(new double[]{Math.round((a * o[0] + b * ctl[0] + c * d[0]) * 1e5) / 1e5,
                    Math.round((a * o[1] + b * ctl[1] + c * d[1]) * 1e5) / 1e5});
        }
        return pts;
    }

    private static Map<String, Object> route(double[] o, double[] d, double bend, String from, String to) {
        List<double[]> pts = curve(o, d, bend);
        List<Object> steps = new ArrayList<>();
        double total = 0;
        for (int from0 = 0; from0 < pts.size() - 1; from0 += 20) {
            List<double[]> part = pts.subList(from0, Math.min(from0 + 21, pts.size()));
            double len = length(part);
            total += len;
            double[] s = part.get(0), e = part.get(part.size() - 1);
            // Each step starts after the previous one's 20 samples rather than at a turn, and it
            // carries only a "Head <direction>" instruction with no maneuver field.
            steps.add(map("travel_mode", "DRIVING", "html_instructions", "Head <b>" + heading(s, e) + "</b>",
                    "start_location", latLng(s), "end_location", latLng(e), "distance", distance(len),
                    "duration", duration(len / SPEED), "polyline", map("points", encode(part))));
        }
        double[] ne = {Math.max(o[0], d[0]), Math.max(o[1], d[1])}, sw = {Math.min(o[0], d[0]), Math.min(o[1], d[1])};
        for (double[] p : pts) {
            ne = new double[]{Math.max(ne[0], p[0]), Math.max(ne[1], p[1])};
            sw = new double[]{Math.min(sw[0], p[0]), Math.min(sw[1], p[1])};
        }
        Map<String, Object> leg = map("distance", distance(total), "duration", duration(total / SPEED),
                "start_address", from, "end_address", to, "start_location", latLng(o), "end_location", latLng(d),
                "steps", steps, "via_waypoint", List.of());
        return map("summary", bend > 0 ? "Stand-in main road" : "Stand-in side road", "legs", List.of(leg),
                "overview_polyline", map("points", encode(pts)),
                "bounds", map("northeast", latLng(ne), "southwest", latLng(sw)),
                "copyrights", "Map data: GasVisor stand-in", "warnings", List.of(), "waypoint_order", List.of());
    }

    private static double length(List<double[]> pts) {
        double m = 0;
        for (int i = 1; i < pts.size(); i++) {
            m += Store.haversine(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        }
        return m;
    }

    private static String heading(double[] s, double[] e) {
        double deg = Math.toDegrees(Math.atan2((e[1] - s[1]) * Math.cos(Math.toRadians(s[0])), e[0] - s[0]));
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round((deg + 360) % 360 / 45) % 8];
    }

    private static Map<String, Object> latLng(double[] p) {
        return map("lat", p[0], "lng", p[1]);
    }

    private static Map<String, Object> distance(double m) {
        long v = Math.round(m);
        return map("value", v, "text", v < 1000 ? v + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000));
    }

    private static Map<String, Object> duration(double s) {
        long v = Math.round(s), min = Math.max(1, Math.round(s / 60));
        String text = min < 60 ? min + (min == 1 ? " min" : " mins")
                : min / 60 + (min / 60 == 1 ? " hour " : " hours ") + min % 60 + (min % 60 == 1 ? " min" : " mins");
        return map("value", v, "text", text);
    }

    /** Google's encoded polyline: per point the lat/lng deltas in 1e-5 degrees, 5-bit chunks + 63. */
    static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
