/*
 * Checks three start-up rules: the downloaded archive is unpacked and its rows are imported into
 * the app database, a second start reuses what is stored, and a refused device token is renewed.
 * Each test first sets up the device for country "ua" at Host.LAT and Host.LNG. The two later
 * tests reach the map through Flows.startToMap. They then read the app database through the
 * DBHelper singleton or call DownloadApi directly.
 */
package com.obdalia.gasvisor;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obdalia.gasvisor.api.request.DownloadApi;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.manager.DatabaseManager;
import com.obdalia.gasvisor.manager.FileManager;
import com.obdalia.gasvisor.util.DecompressZip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /** The .db entry becomes geoObjects.db, a/b/c entries become b_c marker files, shorter paths are skipped. */
    @Test
    public void unzipKeepsTheDatabaseAndFlattensMarkersThenImportCopiesTheRows() throws Exception {
        // Builds a one-station source database with DatabaseManager's own schema, so the import
        // reads the same tables it writes. Brand 7 and address 3 are referenced by geo_object 11,
        // which owns the single fuel row.
        Context ctx = Host.app();
        File source = new File(ctx.getCacheDir(), "source.db");
        SQLiteDatabase src = SQLiteDatabase.openOrCreateDatabase(source, null);
        DatabaseManager.createTables(src);
        src.execSQL("INSERT INTO brand (id, brand_key, name, image) VALUES (7, 'okko', 'OKKO', 'okko.png')");
        src.execSQL("INSERT INTO address (id, street, city, region, country) VALUES (3, 'Main 1', 'Kalush', 'IF', 'UA')");
        src.execSQL("INSERT INTO geo_object (id, geo_object_key, id_brand, name, is_trusted, id_address, latitude, longitude)"
                + " VALUES (11, 'k11', 7, 'OKKO 1', 1, 3, 49.0, 24.3)");
        src.execSQL("INSERT INTO fuel (price, name, id_geoObject, is_trusted, tag) VALUES (51.9, 'A-95', 11, 1, 'fuel:octane_95')");
        src.close();
        // The three entries cover three cases: a database one folder deep, an image two folders
        // deep, and a top-level file that must be dropped. putNextEntry closes the entry before
        // it, so only the last one needs closeEntry.
        try (ZipOutputStream zip = new ZipOutputStream(ctx.openFileOutput("geoObjects.zip", Context.MODE_PRIVATE))) {
            zip.putNextEntry(new ZipEntry("data/geoObjects.db"));
            zip.write(Files.readAllBytes(source.toPath()));
            zip.putNextEntry(new ZipEntry("x/marker/okko.png"));
            zip.write(new byte[]{1, 2, 3});
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write(new byte[]{4});
            zip.closeEntry();
        }

        // After unpacking, the archive must be gone and readme.txt must not have been extracted
        // into the files directory.
        new DecompressZip(ctx).unzip();
        assertFalse(FileManager.getZipFile(ctx).exists());
        assertTrue(FileManager.getDatabaseFile(ctx).exists());
        assertTrue(FileManager.getMarker(ctx, "okko").exists());
        assertFalse(new File(ctx.getFilesDir(), "readme.txt").exists());

        // The joins follow the source's ids (brand 7, address 3, station 11), so one matching row
        // shows that all four tables were copied with their keys intact. is_filter was not given
        // in the source insert, yet the imported station must read 1.
        new DatabaseManager().importData(ctx, true);
        SQLiteDatabase db = DBHelper.getInstance(ctx).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT s.name, b.name, a.city, f.price, s.is_filter FROM geo_object s"
                + " JOIN brand b ON b.id = s.id_brand JOIN address a ON a.id = s.id_address"
                + " JOIN fuel f ON f.id_geoObject = s.id WHERE s.geo_object_key = 'k11'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("OKKO 1", c.getString(0));
            assertEquals("OKKO", c.getString(1));
            assertEquals("Kalush", c.getString(2));
            assertEquals(51.9, c.getDouble(3), 0);
            assertEquals(1, c.getInt(4));
        }
    }

    /** Once the database is there, a new start goes to the map without downloading it again. */
    @Test
    public void secondStartDoesNotDownloadAgain() throws Exception {
        // Host.newProcess is called between the two starts. After the second start and 500 ms more
        // of run time, info and device_registration must still hold one row each.
        Flows.startToMap();
        Host.newProcess();
        Flows.startToMap();
        Host.run(500);
        SQLiteDatabase db = DBHelper.getInstance(Host.app()).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "info"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "device_registration"));
    }

    /** The server refuses a stale device token; the app registers a fresh one and repeats the call. */
    @Test
    public void staleDeviceTokenIsRefreshed() throws Exception {
        Flows.startToMap();
        AuthorizationService auth = new AuthorizationService(Host.app());
        // The stored token is overwritten with "stale" before the countries request. A list of 3
        // countries and a changed stored token show that the call succeeded after a fresh token
        // was registered.
        auth.updateAccessToken("stale");
        assertEquals(3, DownloadApi.getCountriesList(Host.app()).size());
        assertNotEquals("stale", auth.getAccessToken());
    }
}
