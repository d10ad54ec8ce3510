// Stand-in for the GasVisor app's own HTTP server (the real one can't be had); test use only.
// Builds what GET download/<CODE> sends: a zip holding the country's SQLite file (exactly the
// tables and columns manager/DatabaseManager.importData reads) and one marker PNG per brand as
// "markers/marker/<brand key>.png" (util/DecompressZip flattens it to "marker_<brand key>.png",
// the name manager/FileManager.getMarker reads). Also draws the small PNGs the server hands out.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class CountryFile {

    private static final String[] SCHEMA = {
            "CREATE TABLE brand (id integer primary key, brand_key varchar(108), name varchar(64), image varchar(32))",
            "CREATE TABLE fuel (id integer primary key autoincrement, price double, name varchar(64), id_geoObject integer,"
                    + " is_trusted integer, tag varchar(32), id_fuel_group integer, update_date integer, is_filter integer)",
            "CREATE TABLE address (id integer primary key, street varchar(216), city varchar(108), region varchar(108),"
                    + " country varchar(32))",
            "CREATE TABLE geoObject_phone (id integer primary key autoincrement, id_geoObject integer, phone varchar(32))",
            "CREATE TABLE geo_object (id integer primary key, geo_object_key varchar(64), id_brand integer, name varchar(64),"
                    + " is_trusted integer, update_date integer, rating double, id_address integer, latitude double,"
                    + " longitude double, geo_hash varchar(32), tag varchar(32), id_geo_group integer, approval_id varchar(64),"
                    + " action varchar(64), created_by varchar(64), approved_by varchar(224), rejected_by varchar(224))",
            "CREATE TABLE fuel_group (id integer primary key, name varchar(64), is_filter integer)",
            "CREATE TABLE geo_group (id integer primary key, name varchar(64), image varchar(32), is_filter integer)"};

    private CountryFile() {
    }

    static byte[] zip(Store store, String country) throws Exception {
        Map<String, Store.Brand> used = new LinkedHashMap<>();
        used.put("nobrand", store.brands.get("nobrand"));
        Path db = Files.createTempFile("standin-" + country, ".db");
        try {
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
                c.setAutoCommit(false);
                try (Statement st = c.createStatement()) {
                    for (String sql : SCHEMA) st.executeUpdate(sql);
                }
                PreparedStatement go = c.prepareStatement("INSERT INTO geo_object VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                PreparedStatement ad = c.prepareStatement("INSERT INTO address VALUES (?,?,?,?,?)");
                PreparedStatement ph = c.prepareStatement("INSERT INTO geoObject_phone (id_geoObject, phone) VALUES (?,?)");
                PreparedStatement fu = c.prepareStatement("INSERT INTO fuel (price, name, id_geoObject, is_trusted, tag,"
                        + " id_fuel_group, update_date, is_filter) VALUES (?,?,?,?,?,?,?,0)");
                for (Store.Station s : store.stations.values()) {
                    if (s.deleted || !s.country.equals(country)) continue;
                    used.put(s.brand.key, s.brand);
                    Store.Approval a = s.pending;
                    boolean trusted = s.trusted && a == null;
                    geoObject(go, s.id, s.key, s, s.name, trusted, s.rating, Store.FUEL_STATION, 1);
                    go.setString(14, a == null ? "" : a.id);
                    go.setString(15, a == null ? "" : a.action);
                    go.setString(16, a == null ? "" : a.createdBy);
                    go.setString(17, a == null ? "" : String.join(",", a.approvedBy));
                    go.setString(18, a == null ? "" : String.join(",", a.rejectedBy));
                    go.addBatch();
                    // services: rows of a non-fuel group at the station's exact position and geo_hash
                    for (Store.Service sv : s.services) {
                        geoObject(go, sv.id, "svc-" + sv.id, s, Store.serviceName(sv.code), true, 0, sv.code,
                                Store.groupId(sv.code));
                        for (int i = 14; i <= 18; i++) go.setString(i, "");
                        go.addBatch();
                    }
                    ad.setInt(1, s.addressId);
                    ad.setString(2, s.street);
                    ad.setString(3, s.city);
                    ad.setString(4, s.region);
                    ad.setString(5, s.country);
                    ad.addBatch();
                    if (s.phone != null) {
                        ph.setInt(1, s.id);
                        ph.setString(2, s.phone);
                        ph.addBatch();
                    }
                    for (Store.Fuel f : s.fuels) {
                        Store.Approval p = f.pending;
                        fu.setDouble(1, p != null && p.price != null ? p.price : f.price);
                        fu.setString(2, f.name);
                        fu.setInt(3, s.id);
                        fu.setInt(4, f.trusted && p == null ? 1 : -1);
                        fu.setString(5, f.tag);
                        fu.setInt(6, Store.fuelGroupId(f.tag));
                        fu.setLong(7, f.updated);
                        fu.addBatch();
                    }
                }
                go.executeBatch();
                ad.executeBatch();
                ph.executeBatch();
                fu.executeBatch();
                PreparedStatement br = c.prepareStatement("INSERT INTO brand VALUES (?,?,?,?)");
                for (Store.Brand b : used.values()) {
                    br.setInt(1, b.id);
                    br.setString(2, b.key);
                    br.setString(3, b.name);
                    br.setString(4, b.image);
                    br.addBatch();
                }
                br.executeBatch();
                PreparedStatement fg = c.prepareStatement("INSERT INTO fuel_group VALUES (?,?,0)");
                for (String tag : Store.FUEL_TAGS) {
                    fg.setInt(1, Store.fuelGroupId(tag));
                    fg.setString(2, tag);
                    fg.addBatch();
                }
                fg.executeBatch();
                PreparedStatement gg = c.prepareStatement("INSERT INTO geo_group VALUES (?,?,?,0)");
                gg.setInt(1, 1);
                gg.setString(2, Store.FUEL_STATION);
                gg.setString(3, Store.groupImage(Store.FUEL_STATION));
                gg.addBatch();
                for (String code : Store.SERVICE_CODES) {
                    gg.setInt(1, Store.groupId(code));
                    gg.setString(2, code);
                    gg.setString(3, Store.groupImage(code));
                    gg.addBatch();
                }
                gg.executeBatch();
                c.commit();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("geoObjects.db"));
                zip.write(Files.readAllBytes(db));
                zip.closeEntry();
                for (Store.Brand b : used.values()) {
                    zip.putNextEntry(new ZipEntry("markers/marker/" + b.key + ".png"));
                    zip.write(marker(b.color));
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } finally {
            Files.deleteIfExists(db);
        }
    }

    private static void geoObject(PreparedStatement go, int id, String key, Store.Station s, String name,
                                  boolean trusted, double rating, String tag, int group) throws Exception {
        go.setInt(1, id);
        go.setString(2, key);
        go.setInt(3, s.brand.id);
        go.setString(4, name);
        go.setInt(5, trusted ? 1 : 0);
        go.setLong(6, s.modified);
        go.setDouble(7, rating);
        go.setInt(8, s.addressId);
        go.setDouble(9, s.lat);
        go.setDouble(10, s.lon);
        go.setString(11, s.geoHash);
        go.setString(12, tag);
        go.setInt(13, group);
    }

    // ------------------------------------------------------------------ images

    static byte[] png(int w, int h, Consumer<Graphics2D> painter) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            painter.accept(g);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A map pin in the brand colour. */
    static byte[] marker(int color) {
        return png(48, 64, g -> {
            g.setColor(new Color(color));
            g.fillPolygon(new Polygon(new int[]{8, 40, 24}, new int[]{36, 36, 63}, 3));
            g.fillOval(2, 2, 44, 44);
            g.setColor(Color.WHITE);
            g.fillOval(14, 14, 20, 20);
        });
    }

    /** A brand logo or service icon: a solid disc in the given colour. */
    static byte[] logo(int color, int size) {
        return png(size, size, g -> {
            g.setColor(new Color(color));
            g.fillOval(0, 0, size - 1, size - 1);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(size / 12f));
            g.drawOval(size / 4, size / 4, size / 2, size / 2);
        });
    }

    /** The Facebook preview: brand colour with one white box per rating point (of five). */
    static byte[] ratingCard(int color, double rating) {
        long full = Math.round(Math.max(0, Math.min(5, rating)));
        return png(100, 100, g -> {
            g.setColor(new Color(color));
            g.fillRect(0, 0, 100, 100);
            for (int i = 0; i < 5; i++) {
                g.setColor(i < full ? Color.WHITE : new Color(255, 255, 255, 70));
                g.fillRect(6 + i * 19, 76, 13, 13);
            }
        });
    }
}
