/*
 * Tests of the legacy station API parser and of the station storage, both fed from the same JSON
 * body. The parser test checks how each of the two key sets maps to GasStation fields, the
 * defaults for absent keys and lists, and the pairing of edit URLs to stations by id. The storage
 * test writes parsed stations to a GasStationStorage, reads them back by id, then replaces the set
 * and removes the rest, so it also relies on the parser's output.
 */
package com.obdalia.gasvisor.api;

import com.obdalia.gasvisor.db.GasStationStorage;
import com.obdalia.gasvisor.model.GasStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The older version's classes, which nothing from the app's start reaches: the legacy FuelGuide
 * API's station parser and the station storage of its favourites and widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class OldVersionTest {

    /** Two stations under the API's two sets of key names; only the second has edit URLs. A station may leave out its lists. */
    private static final String BODY = ("{'stations':["
            + "{'id':'7','name':'OKKO 7','address':{'address':'Main st 1','zipcode':'76000','state':'IF','country':'UA','city':'Ivano-Frankivsk'},"
            + "'location':{'latitude':48.92,'longitude':24.71},'logoUrl':'http://img/7.png','etailer':{'etailerName':'OKKO','logoPath':'http://img/okko.png'},"
            + "'fuelInfoList':[{'priceValue':52.5,'priceCalour':-16711936,'currency':'UAH','fuelType':{'id':'95','name':'A-95'},'updated':1700000000000},"
            + "{'priceValue':49.9,'currency':'UAH','fuelType':{'id':'dp','name':'DP'},'updated':1700000001000}],"
            + "'phoneNumber':'+380 1','email':'okko@x','gasStationServices':[{'name':'Cafe','imageUrl':'http://img/cafe.png'}],'rating':5},"
            + "{'id':'8','name':'WOG 8','address':{'address':'Side st 2','city':'Kalush'},'location':{'latitude':49.0,'longitude':24.4},"
            + "'imagePath':'http://img/8.png','brand':'WOG','fuels':[],'phone':'+380 2','services':[]}],"
            + "'editUrls':[{'id':'8','priceUrl':'http://edit/price/8','stationUrl':'http://edit/station/8'}]}").replace('\'', '"');

    private static List<GasStation> parse() throws Exception {
        return parse(BODY);
    }

    /**
     * The body is encoded as UTF-8 into a stream, since the parser reads an InputStream.
     */
    private static List<GasStation> parse(String body) throws Exception {
        return new GasStationsParser().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void stationsParserReadsBothKeySetsAndPairsEditUrlsById() throws Exception {
        List<GasStation> stations = parse();
        assertEquals(2, stations.size());
        // Stations come back in the order of the stations array.
        GasStation okko = stations.get(0), wog = stations.get(1);
        assertEquals("Main st 1", okko.getAddress().getAddress());
        assertEquals("76000", okko.getAddress().getZipcode());
        assertEquals("IF", okko.getAddress().getState());
        assertEquals(24.71, okko.getLocation().getLongitude(), 1e-5);
        // In the first key set the brand and its logo come from the etailer object; in the second
        // they come from brand and imagePath.
        assertEquals("OKKO", okko.getBrand());
        assertEquals("http://img/okko.png", okko.getBrandLogoUrl());
        assertEquals(2, okko.getFuelInfoList().size());
        assertEquals("dp", okko.getFuelInfoList().get(1).getFuelType().getId());
        // updated is read as epoch milliseconds into a Date, so getTime returns the same number.
        assertEquals(1700000001000L, okko.getFuelInfoList().get(1).getUpdated().getTime());
        assertEquals(-16711936, okko.getFuelInfoList().get(0).getPriceColor());
        assertEquals("Cafe", okko.getGasStationServices().get(0).getName());
        // Station 7 has no editUrls entry and is not editable; station 8 has one with its id and
        // is.
        assertFalse(okko.isFuelEditable());
        assertEquals("http://img/8.png", wog.getLogoUrl());
        assertEquals("+380 2", wog.getPhoneNumber());
        // The second station has no email key; the parser gives an empty string, not null.
        assertEquals("", wog.getEmail());
        assertEquals("http://edit/station/8", wog.getEditStatinUrl());
        assertTrue(wog.isFuelEditable());

        // A station with neither list still gets empty lists, not null.
        GasStation bare = parse("{\"stations\":[{\"id\":\"9\",\"name\":\"No lists 9\"}],\"editUrls\":[]}").get(0);
        assertTrue(bare.getFuelInfoList().isEmpty());
        assertTrue(bare.getGasStationServices().isEmpty());
    }

    @Test
    public void stationStorageKeepsStationsInOrderAndReplacesThem() throws Exception {
        List<GasStation> stations = parse();
        // Storage is named OLD_TEST in the application context and starts empty.
        GasStationStorage storage = new GasStationStorage(RuntimeEnvironment.getApplication(), "OLD_TEST");
        assertTrue(storage.isEmpty());
        storage.add(stations.get(1));
        storage.add(stations.get(0));
        // Ids are kept in insertion order, 8 before 7, not sorted.
        assertEquals(Arrays.asList("8", "7"), storage.getGasStationIds());

        GasStation okko = storage.getGasStation("7");
        assertEquals("76000", okko.getAddress().getZipcode());
        assertEquals("Ivano-Frankivsk", okko.getAddress().getCity());
        assertEquals("IF", okko.getAddress().getState());
        assertEquals("UA", okko.getAddress().getCountry());
        assertEquals(48.92, okko.getLocation().getLatitude(), 1e-5);
        assertEquals("+380 1", okko.getPhoneNumber());
        assertEquals("okko@x", okko.getEmail());
        assertEquals(2, okko.getFuelInfoList().size());
        assertEquals(49.9, okko.getFuelInfoList().get(1).getPriceValue(), 1e-9);
        assertEquals("A-95", okko.getFuelInfoList().get(0).getFuelType().getName());
        assertEquals("http://img/cafe.png", okko.getGasStationServices().get(0).getImageUrl());
        // Edit URLs paired by the parser survive the round trip through storage.
        assertEquals("http://edit/price/8", storage.getGasStation("8").getEditFuelsUrl());

        // update replaces the whole set: station 8, absent from the new list, is dropped and then
        // reads back as null.
        storage.update(stations.subList(0, 1));
        assertEquals(Arrays.asList("7"), storage.getGasStationIds());
        assertEquals(2, storage.getGasStation("7").getFuelInfoList().size());
        assertNull(storage.getGasStation("8"));
        storage.remove("7");
        assertTrue(storage.isEmpty());
    }
}
