/*
 * Robolectric tests that check the app's local SQLite store and its JSON parsers directly. The
 * first test runs the app's start up to the map and only then opens the database, counts its
 * tables and writes a location and a date through InfoService before reading them back. The second
 * test feeds literal JSON strings to JSONParser and checks the models it builds, including inputs
 * that must give empty lists rather than errors.
 */
package com.obdalia.gasvisor;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.model.Brand;
import com.obdalia.gasvisor.model.Country;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.util.JSONParser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /** A new database gets the whole schema; the info row keeps the last location and update date. */
    @Test
    public void databaseCreatesItsTablesAndReadsBackWhatItWrites() throws Exception {
        // Host.device is called with a country code and a coordinate pair before any flow starts,
        // as every test in these files does first.
        Host.device("ua", Host.LAT, Host.LNG);
        Flows.startToMap();
        SQLiteDatabase db = DBHelper.getInstance(Host.app()).getReadableDatabase();
        // SQLite adds sqlite_sequence for AUTOINCREMENT tables and Android adds android_metadata
        // to each helper database, so excluding both leaves only the app's own tables; adding or
        // dropping a table changes the 17.
        assertEquals(17, DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null));
        InfoService info = new InfoService(Host.app());
        // "gps" is only the provider name; only latitude and longitude are stored and read back.
        Location fix = new Location("gps");
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        info.setLastLocation(fix);
        info.setLastDate(1234567L);
        // A delta of 0 demands that the stored doubles come back exactly, through an object with
        // latitude and longitude fields rather than a Location.
        assertEquals(50.45, info.getLastLocation().latitude, 0);
        assertEquals(30.52, info.getLastLocation().longitude, 0);
        assertEquals(1234567L, info.getLastDate());
    }

    /** The parsers read the server's shapes; a body without the expected keys gives an empty list. */
    @Test
    public void parsersReadWhatTheyAreGiven() throws Exception {
        // The list's toString prints only the codes, so "[UA, PL]" also checks that the order
        // follows the array.
        List<Country> countries = JSONParser.parseCountries(new JSONArray("[{\"code\":\"UA\",\"count\":36},{\"code\":\"PL\",\"count\":16}]"));
        assertEquals("[UA, PL]", countries.toString());
        assertEquals(36, countries.get(0).getCount());

        // The items sit under _embedded.geoObjects with a page block beside them; geoObjectId
        // becomes the key and brandId the brand key.
        List<GeoObject> objects = JSONParser.parseGeoObjects("{\"_embedded\":{\"geoObjects\":[{\"geoObjectId\":\"k1\","
                + "\"name\":\"OKKO\",\"brandId\":\"okko\",\"deleted\":true,\"lastModifiedDate\":99}]},\"page\":{\"totalPages\":1}}");
        assertEquals(1, objects.size());
        assertEquals("k1", objects.get(0).getKey());
        assertEquals("okko", objects.get(0).getBrandKey());
        assertTrue(objects.get(0).isDeleted());

        List<Brand> brands = JSONParser.parseBrandsArray("[{\"brandId\":\"okko\",\"name\":\"OKKO\"}]");
        assertEquals("OKKO", brands.get(0).getName());
        // A page block with no _embedded list gives an empty list, and so does text that is not
        // JSON at all.
        assertTrue(JSONParser.parseBrands("{\"page\":{}}").isEmpty());
        assertTrue(JSONParser.parseGeoObjects("not json").isEmpty());
    }
}
