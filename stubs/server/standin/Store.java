// Stand-in for the GasVisor app's own HTTP server (the real one can't be had); test use only.
// This file holds the server's in-memory state: seed data, users, devices, tokens, comments,
// approvals, and the JSON shapes the app's Gson models read (field names = JSON keys).
//
// Approval rule: an edit by a trusted user is applied at once. An edit by an ordinary user waits
// until one trusted user approves it (applied) or rejects it (dropped); votes of ordinary users
// are recorded in approvedBy/rejectedBy but decide nothing. Nobody may vote on their own edit. A trusted
// user's edit of a fuel whose change waits rejects that change (the moderator's counter-proposal).
// Ban rule: the seeded account banned@gasvisor.example is banned until 30 days after the server
// started; a banned user gets 403 {"banEndDate":ms} on comments, edits and votes.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Store {

    static final String NO_BRAND = "Без бренда";
    static final String FUEL_STATION = "FUEL STATION";
    /** fuel_group ids are 1.. in this order, the same in every country file. */
    static final String[] FUEL_TAGS = {"fuel:diesel", "fuel:lpg", "fuel:octane_80", "fuel:octane_92",
            "fuel:octane_95", "fuel:octane_98", "fuel:octane_100", "fuel:cng", "fuel:electricity"};
    /** geo_group id 1 is FUEL STATION, then 2.. in this order (codes of manager/TagManager). */
    static final String[] SERVICE_CODES = {"ATM", "CARD", "SF_FILLING", "FILL_JERRY_CAN", "MARKET", "24_7",
            "MOTEL", "WI-FI", "LAUNDRY", "WC_D", "CW_TRUCK", "SHOWER", "DIESEL_HSP", "COFFEE_MAKER", "CAR_SERVICE",
            "CAFE", "PARKING", "ACCEPT_CARDS", "CLEANING", "CW_PORTAL", "PHONE", "WC", "CW_HAND", "TYRE", "SHOP",
            "AIR", "OIL"};
    static final String[] COUNTRIES = {"UA", "PL", "MD"};
    /** country, local name, English name, region, lat, lon, seeded stations, radius km. */
    static final Object[][] CITIES = {
            {"UA", "Івано-Франківськ", "Ivano-Frankivsk", "Івано-Франківська обл.", 48.9226, 24.7111, 30, 5.0},
            {"UA", "Калуш", "Kalush", "Івано-Франківська обл.", 49.0116, 24.3731, 2, 2.0},
            {"UA", "Надвірна", "Nadvirna", "Івано-Франківська обл.", 48.6345, 24.5774, 2, 2.0},
            {"UA", "Коломия", "Kolomyia", "Івано-Франківська обл.", 48.5305, 25.0401, 2, 2.0},
            {"UA", "Львів", "Lviv", "Львівська обл.", 49.8397, 24.0297, 0, 0.0},
            {"UA", "Київ", "Kyiv", "Київ", 50.4501, 30.5234, 0, 0.0},
            {"PL", "Kraków", "Krakow", "małopolskie", 50.0614, 19.9366, 14, 6.0},
            {"PL", "Wieliczka", "Wieliczka", "małopolskie", 49.9871, 20.0647, 2, 1.5},
            {"PL", "Warszawa", "Warsaw", "mazowieckie", 52.2297, 21.0122, 0, 0.0},
            {"MD", "Chișinău", "Chisinau", "Chișinău", 47.0105, 28.8638, 3, 3.0}};
    static final String[] COUNTRY_NAMES = {"Україна", "Ukraine", "Polska", "Poland", "Moldova", "Moldova"};

    static final class Brand {
        int id; String key, name, image; int color; long modified; boolean deleted;
    }
    static final class Fuel {
        String itemId, name, tag; double price; long updated; boolean trusted; Approval pending;
    }
    static final class Service {
        int id; String code;
    }
    static final class Station {
        int id, addressId; String key, name, street, city, region, country, phone, email, geoHash;
        double lat, lon, rating; Brand brand; boolean trusted = true, deleted; long modified; Approval pending;
        final List<Fuel> fuels = new ArrayList<>();
        final List<Service> services = new ArrayList<>();
    }
    static final class Approval {
        String id, action, createdBy; Station station; Fuel fuel; Double price; boolean applyToBrand, decided;
        final Set<String> approvedBy = new LinkedHashSet<>(), rejectedBy = new LinkedHashSet<>();
    }
    static final class User {
        String email, salt, hash, firstName, lastName, photo, rank, deviceId; boolean confirmed, trusted; long banEnd;
    }
    static final class Token {
        String subject; boolean device; long expires;
    }
    static final class Comment {
        String key, content, fullname, author; double rating; long date; boolean fb;
    }

    final String baseUrl;
    final long started = System.currentTimeMillis();
    final Map<String, Brand> brands = new LinkedHashMap<>();
    final Map<String, Station> stations = new LinkedHashMap<>();
    final Map<String, Approval> approvals = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String[]> devices = new HashMap<>();          // deviceId -> {securityKey, cloud token}
    final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<String, Object[]> confirmations = new HashMap<>(), resets = new HashMap<>(); // token -> {email, expiry}
    final List<Comment> comments = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom secure = new SecureRandom();
    private int nextId;
    private long lastTime;

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        seed();
    }

    // ------------------------------------------------------------------ seed

    /** Made-up data; ids come from one counter, so they are unique across countries and stable. */
    void seed() {
        brands.clear(); stations.clear(); approvals.clear(); users.clear(); devices.clear();
        accessTokens.clear(); refreshTokens.clear(); confirmations.clear(); resets.clear();
        comments.clear(); uploads.clear();
        nextId = 1;
        long day = 86_400_000L;
        Random r = new Random(20170501);
        Object[][] brandSeed = {{"karpaty", "Karpaty Oil", 0xD32F2F}, {"prut", "Prut Petrol", 0x1976D2},
                {"bystrytsia", "Bystrytsia", 0x388E3C}, {"halych", "Halych Fuel", 0xF57C00},
                {"wisla", "Wisła Paliwa", 0x7B1FA2}, {"tatry", "Tatry Petrol", 0x0097A7},
                {"codru", "Codru Petrol", 0x5D4037}, {"nobrand", NO_BRAND, 0x757575}};
        for (Object[] b : brandSeed) {
            Brand brand = new Brand();
            brand.id = nextId++;
            brand.key = (String) b[0];
            brand.name = (String) b[1];
            brand.image = brand.key + ".png";
            brand.color = (Integer) b[2];
            brand.modified = started - 60 * day;
            brands.put(brand.key, brand);
        }
        Map<String, String[]> brandsOf = Map.of("UA", new String[]{"karpaty", "prut", "bystrytsia", "halych", "nobrand"},
                "PL", new String[]{"wisla", "tatry", "nobrand"}, "MD", new String[]{"codru", "nobrand"});
        Map<String, String[]> streets = Map.of(
                "UA", new String[]{"вул. Галицька", "вул. Вовчинецька", "вул. Хриплинська", "вул. Тисменицька",
                        "вул. Коновальця", "вул. Незалежності", "вул. Івасюка", "вул. Довга", "вул. Мазепи",
                        "вул. Бельведерська", "вул. Симоненка", "вул. Європейська"},
                "PL", new String[]{"ul. Zakopiańska", "ul. Wielicka", "al. Pokoju", "ul. Opolska", "ul. Kamieńskiego",
                        "ul. Nowohucka", "ul. Balicka", "ul. Igołomska"},
                "MD", new String[]{"str. Calea Orheiului", "bd. Dacia", "str. Muncești"});
        Map<String, String[]> ownNames = Map.of("UA", new String[]{"АЗС Вежа", "АЗС Рута", "АЗС Смерека", "АЗС Говерла"},
                "PL", new String[]{"Stacja Zator", "Stacja Orzeł"}, "MD", new String[]{"Benzinăria Nord"});
        Map<String, Object[][]> fuelSeed = Map.of(
                "UA", new Object[][]{{"А-95", "fuel:octane_95", 55.99}, {"ДП", "fuel:diesel", 54.29},
                        {"А-92", "fuel:octane_92", 52.49}, {"А-95 Преміум", "fuel:octane_95", 58.49},
                        {"Газ", "fuel:lpg", 30.99}, {"А-98", "fuel:octane_98", 62.90}},
                "PL", new Object[][]{{"PB95", "fuel:octane_95", 6.29}, {"ON", "fuel:diesel", 6.45},
                        {"PB98", "fuel:octane_98", 6.99}, {"LPG", "fuel:lpg", 3.09}, {"ON Premium", "fuel:diesel", 6.79}},
                "MD", new Object[][]{{"Benzină 95", "fuel:octane_95", 25.80}, {"Motorină", "fuel:diesel", 22.55},
                        {"GPL", "fuel:lpg", 12.90}});
        String[] servicePool = {"ATM", "CAFE", "SHOP", "WC", "AIR", "CW_HAND", "PARKING", "WI-FI", "24_7",
                "CAR_SERVICE", "ACCEPT_CARDS", "TYRE", "COFFEE_MAKER"};
        int item = 1, own = 0;
        for (Object[] c : CITIES) {
            String cc = (String) c[0];
            for (int i = 0; i < (Integer) c[6]; i++) {
                Station s = new Station();
                s.addressId = nextId++;
                s.id = nextId++;
                s.key = "gobj-" + s.id;
                double angle = r.nextDouble() * 2 * Math.PI, dist = Math.sqrt(r.nextDouble()) * (Double) c[7];
                s.lat = round6((Double) c[4] + dist / 111.2 * Math.cos(angle));
                s.lon = round6((Double) c[5] + dist / (111.2 * Math.cos(Math.toRadians((Double) c[4]))) * Math.sin(angle));
                s.geoHash = geoHash(s.lat, s.lon, 9);
                String[] bs = brandsOf.get(cc);
                s.brand = brands.get(bs[r.nextInt(bs.length)]);
                String[] own2 = ownNames.get(cc);
                s.name = s.brand.key.equals("nobrand") ? own2[own++ % own2.length] : s.brand.name;
                String[] st = streets.get(cc);
                s.street = st[r.nextInt(st.length)] + ", " + (1 + r.nextInt(180));
                s.city = (String) c[1];
                s.region = (String) c[3];
                s.country = cc;
                s.phone = (cc.equals("UA") ? "+380 342 " : cc.equals("PL") ? "+48 12 " : "+373 22 ")
                        + (100 + r.nextInt(900)) + " " + (1000 + r.nextInt(9000));
                if (!s.brand.key.equals("nobrand")) s.email = s.brand.key + "." + s.id + "@stations.example";
                s.modified = started - (2 + r.nextInt(28)) * day - r.nextInt(86_400) * 1000L;
                Object[][] fs = fuelSeed.get(cc);
                for (int f = 0; f < fs.length; f++) {
                    if (f >= 2 && r.nextInt(3) == 0) continue;
                    Fuel fuel = new Fuel();
                    fuel.itemId = "item-" + item++;
                    fuel.name = (String) fs[f][0];
                    fuel.tag = (String) fs[f][1];
                    fuel.price = Math.round((Double) fs[f][2] * (0.97 + r.nextDouble() * 0.06) * 100) / 100.0;
                    fuel.updated = s.modified - r.nextInt(72) * 3_600_000L;
                    fuel.trusted = true;
                    s.fuels.add(fuel);
                }
                if (i == 3) {
                    Fuel ev = new Fuel();
                    ev.itemId = "item-" + item++;
                    ev.name = "EV 50 kW";
                    ev.tag = "fuel:electricity";
                    ev.price = cc.equals("UA") ? 12.0 : 2.4;
                    ev.updated = s.modified;
                    ev.trusted = true;
                    s.fuels.add(ev);
                }
                for (String code : servicePool) {
                    if (r.nextInt(4) == 0) {
                        Service sv = new Service();
                        sv.id = nextId++;
                        sv.code = code;
                        s.services.add(sv);
                    }
                }
                stations.put(s.key, s);
            }
        }
        addUser("moderator@gasvisor.example", "moderator1", "Marta", "Moderatorka", true, true);
        addUser("user@gasvisor.example", "user1", "Ivan", "Petrenko", true, false);
        addUser("banned@gasvisor.example", "banned1", "Bohdan", "Banned", true, false).banEnd = started + 30 * day;
        addUser("unconfirmed@gasvisor.example", "unconfirmed1", "Olena", "Nova", false, false);
        String[][] texts = {{"Швидко заправили, чисто.", "5"}, {"Кава смачна, ціни вище середніх.", "4"},
                {"Черга на касі, але пальне добре.", "3"}, {"Good fuel, friendly staff.", "5"}};
        int n = 0;
        for (Station s : stations.values()) {
            if (n >= 6) break;
            for (int k = 0; k <= n % 2; k++) {
                String[] t = texts[(n + k) % texts.length];
                User u = users.get(k == 0 ? "user@gasvisor.example" : "moderator@gasvisor.example");
                Comment cm = new Comment();
                cm.key = s.key; cm.content = t[0]; cm.rating = Double.parseDouble(t[1]);
                cm.author = u.email; cm.fullname = u.firstName + " " + u.lastName;
                cm.date = s.modified - (k + 1) * 3_600_000L;
                comments.add(cm);
            }
            s.rating = rating(s.key);
            n++;
        }
    }

    private User addUser(String email, String password, String first, String last, boolean confirmed, boolean trusted) {
        User u = new User();
        u.email = email; u.firstName = first; u.lastName = last;
        u.rank = trusted ? "moderator" : "junior";
        u.confirmed = confirmed; u.trusted = trusted;
        setPassword(u, password);
        users.put(email.toLowerCase(), u);
        return u;
    }

    // ------------------------------------------------------------------ helpers

    /** Strictly increasing "now", so two changes never share a lastModifiedDate. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    int newId() {
        return nextId++;
    }

    String random(int bytes) {
        byte[] b = new byte[bytes];
        secure.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(User u, String password) {
        u.salt = random(8);
        u.hash = sha256(u.salt + ":" + password);
    }

    static boolean checkPassword(User u, String password) {
        return password != null && u.hash.equals(sha256(u.salt + ":" + password));
    }

    User user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    boolean banned(User u) {
        return u.banEnd > System.currentTimeMillis();
    }

    double rating(String key) {
        double sum = 0;
        int n = 0;
        for (Comment c : comments) {
            if (c.key.equals(key) && c.rating > 0) {
                sum += c.rating;
                n++;
            }
        }
        return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
    }

    static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String geoHash(double lat, double lon, int length) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] la = {-90, 90}, lo = {-180, 180};
        StringBuilder sb = new StringBuilder();
        int bit = 0, ch = 0;
        boolean even = true;
        while (sb.length() < length) {
            double[] range = even ? lo : la;
            double v = even ? lon : lat, mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                sb.append(base32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return sb.toString();
    }

    static String serviceName(String code) {
        switch (code) {
            case "CAFE": return "Cafe";
            case "SHOP": return "Shop";
            case "AIR": return "Air";
            case "CW_HAND": return "Hand car wash";
            case "PARKING": return "Parking";
            case "24_7": return "24/7";
            case "CAR_SERVICE": return "Car service";
            case "ACCEPT_CARDS": return "Cards accepted";
            case "TYRE": return "Tyre service";
            case "COFFEE_MAKER": return "Coffee";
            default: return code;
        }
    }

    static int groupId(String serviceCode) {
        return 2 + Arrays.asList(SERVICE_CODES).indexOf(serviceCode);
    }

    static int fuelGroupId(String tag) {
        int i = Arrays.asList(FUEL_TAGS).indexOf(tag);
        return i < 0 ? 0 : i + 1;
    }

    static String groupImage(String name) {
        return name.toLowerCase().replace(' ', '-') + ".png";
    }

    /** Country of the nearest known city, for a new station whose address came without one. */
    static String nearestCountry(double lat, double lon) {
        Object[] best = CITIES[0];
        for (Object[] c : CITIES) {
            if (haversine(lat, lon, (Double) c[4], (Double) c[5]) < haversine(lat, lon, (Double) best[4], (Double) best[5]))
                best = c;
        }
        return (String) best[0];
    }

    int stationCount(String country) {
        int n = 0;
        for (Station s : stations.values()) {
            if (!s.deleted && s.trusted && s.country.equals(country)) n++;
        }
        return n;
    }

    // ------------------------------------------------------------------ JSON shapes

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> brandJson(Brand b) {
        return map("sqliteId", b.id, "brandId", b.key, "name", b.name,
                "profile", map("images", List.of(map("url", b.image))), "deleted", b.deleted);
    }

    static Map<String, Object> approvalJson(Approval a) {
        return map("id", a.id, "action", a.action, "createdBy", a.createdBy,
                "approvedBy", new ArrayList<>(a.approvedBy), "rejectedBy", new ArrayList<>(a.rejectedBy));
    }

    /** A fuel as the app's Fuel model reads it; a pending edit shows its proposed price. */
    static Map<String, Object> fuelJson(Fuel f, Boolean trusted) {
        Approval a = f.pending;
        return map("itemId", f.itemId, "name", f.name,
                "price", a != null && a.price != null ? a.price : f.price,
                "updateDate", f.updated, "tags", List.of(f.tag), "isNewlyAdded", false,
                "trusted", trusted != null ? trusted : f.trusted && a == null,
                "approval", a == null ? null : approvalJson(a));
    }

    /** profile.emails always has one slot: the app reads emails[0]. */
    static Map<String, Object> stationJson(Station s, Boolean trusted) {
        List<Object> items = new ArrayList<>(), services = new ArrayList<>();
        for (Fuel f : s.fuels) items.add(fuelJson(f, null));
        for (Service sv : s.services) {
            services.add(map("name", serviceName(sv.code), "image", groupImage(sv.code), "tag", sv.code));
        }
        Map<String, Object> address = map("address1", s.street, "city", s.city, "region", s.region,
                "country", s.country, "location", map("latitude", s.lat, "longitude", s.lon), "addressId", s.addressId);
        return map("sqliteId", s.id, "geoObjectId", s.key, "name", s.name, "rating", s.rating,
                "tags", List.of(FUEL_STATION), "brandId", s.brand.key, "brand", brandJson(s.brand),
                "profile", map("address", address, "emails", List.of(s.email == null ? "" : s.email), "phones", s.phone == null ? List.of() : List.of(s.phone), "images", List.of()),
                "items", items, "services", services, "deleted", s.deleted, "lastModifiedDate", s.modified,
                "trusted", trusted != null ? trusted : s.trusted && s.pending == null,
                "approval", s.pending == null ? null : approvalJson(s.pending));
    }

    /** Approval at the top level plus the object it is about (server.md §5-6). */
    Map<String, Object> approvalWithObject(Approval a) {
        Map<String, Object> m = approvalJson(a);
        m.put("object", a.fuel != null ? fuelJson(a.fuel, a.decided ? Boolean.TRUE : null)
                : stationJson(a.station, null));
        return m;
    }

    static Map<String, Object> personJson(User u) {
        return map("username", u.email, "firstName", u.firstName, "lastName", u.lastName, "rank", u.rank,
                "personProfile", map("images", u.photo == null || u.photo.isEmpty() ? List.of() : List.of(map("url", u.photo))));
    }

    static Map<String, Object> commentJson(Comment c) {
        return map("content", c.content, "geoObjectId", c.key, "rating", c.rating, "date", c.date,
                "fullname", c.fullname, "postedOnFacebook", c.fb);
    }

    // ------------------------------------------------------------------ approvals

    Approval newApproval(String action, String createdBy, Station s, Fuel f) {
        Approval a = new Approval();
        a.id = random(12);
        a.action = action;
        a.createdBy = createdBy;
        a.station = s;
        a.fuel = f;
        approvals.put(a.id, a);
        return a;
    }

    /** Applies (approve) or drops (reject) a pending change; the station gets a new lastModifiedDate. */
    void decide(Approval a, boolean approve) {
        a.decided = true;
        Station s = a.station;
        long t = now();
        if (a.fuel != null) {
            Fuel f = a.fuel;
            f.pending = null;
            if (approve) {
                if (a.action.equals("remove")) {
                    s.fuels.remove(f);
                } else {
                    f.price = a.price;
                    f.updated = t;
                    f.trusted = true;
                }
                if (a.applyToBrand) applyToBrand(a, t);
            } else if (a.action.equals("add")) {
                s.fuels.remove(f);
            }
        } else {
            s.pending = null;
            if (a.action.equals("add")) {
                s.trusted = approve;
                s.deleted = !approve;
            } else if (approve) {
                s.deleted = true;
            }
        }
        s.modified = t;
    }

    /** A brand-wide price: the same fuel (name and tag) at the brand's other stations in the country. */
    private void applyToBrand(Approval a, long t) {
        if (a.station.brand.key.equals("nobrand")) return;
        for (Station o : stations.values()) {
            if (o == a.station || o.deleted || o.brand != a.station.brand || !o.country.equals(a.station.country))
                continue;
            Fuel same = null;
            for (Fuel f : o.fuels) {
                if (f.name.equalsIgnoreCase(a.fuel.name) && f.tag.equals(a.fuel.tag)) same = f;
            }
            if (a.action.equals("remove")) {
                if (same == null) continue;
                o.fuels.remove(same);
            } else if (same != null) {
                same.price = a.price;
                same.updated = t;
            } else if (a.action.equals("add")) {
                Fuel f = new Fuel();
                f.itemId = "item-" + newId();
                f.name = a.fuel.name; f.tag = a.fuel.tag; f.price = a.price; f.updated = t; f.trusted = true;
                o.fuels.add(f);
            } else {
                continue;
            }
            o.modified = t;
        }
    }
}
