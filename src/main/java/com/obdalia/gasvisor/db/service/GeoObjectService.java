/*
 * Coordinates how geo objects are stored across the address, brand, geo-object, fuel, comment and
 * favourites DAOs. insert and update first write the address, then make sure the brand is known,
 * then write the geo-object row with the brand id looked up by its key, and last handle the filter
 * or fuel rows. getById rebuilds an object from the DAO's builder plus its fuel list and services.
 * The filter screen's brand list puts enabled brands ahead of those seen in the visible map
 * region. Favourites and saved places go through FavouritesDao, keyed by user id, and each call
 * opens its own DAOs.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.AddressDao;
import com.obdalia.gasvisor.db.dao.BrandDao;
import com.obdalia.gasvisor.db.dao.CommentDao;
import com.obdalia.gasvisor.db.dao.FavouritesDao;
import com.obdalia.gasvisor.db.dao.FuelDao;
import com.obdalia.gasvisor.db.dao.GeoObjectDao;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.model.Country;
import com.obdalia.gasvisor.model.FilterItem;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.ListItem;
import com.obdalia.gasvisor.model.Place;

import java.util.ArrayList;

public class GeoObjectService extends ServiceOpenDB {

    public GeoObjectService(Context context) {
        super(context);
    }

    public long insert(GeoObject geo, boolean isFilteredStation) {
        // The address is written first so that its id can be stored on the geo-object row inserted
        // below.
        long addressId = updateAddress(geo);

        BrandService brandService = new BrandService(getContext());
        // A brand that is not yet stored is inserted before getBrandId looks it up by key, so the
        // lookup can find it. The model's brand id is set to the insert result, cast to int.
        if (geo.getBrand() != null && !brandService.exists(geo.getBrand())) {
            int brandId = (int) brandService.insert(geo.getBrand());
            geo.getBrand().setId(brandId);
        }

        GeoObjectDao geoObjectDao = new GeoObjectDao(getWritableDatabase());
        long resultId = geoObjectDao.insert(geo, addressId,
                new BrandDao(getReadableDatabase()).getBrandId(geo.getBrandKey()),
                isFilteredStation);

        // The filter step runs only when asked, on the id that the insert returned.
        if (isFilteredStation) {
            geoObjectDao.applyFilter(getContext(), (int) resultId);
        }

        return resultId;
    }

    /**
     * Removes the geo-object row, then its fuel and comment rows. Those two are keyed by the
     * object's key, not its numeric id.
     */
    public void delete(GeoObject item) {
        new GeoObjectDao(getWritableDatabase()).delete(item);
        new FuelDao(getWritableDatabase()).deleteAllFor(item.getKey());
        new CommentDao(getWritableDatabase()).delete(item.getKey());
    }

    public long getIdOf(GeoObject object) {
        return new GeoObjectDao(getReadableDatabase()).getIdOf(object.getKey());
    }

    public ClusterItem getByPosition(LatLng position) {
        return new GeoObjectDao(getReadableDatabase()).getByPosition(position);
    }

    /**
     * Resolves the key to an id, then reuses getById, so the result also carries its fuel list and
     * services.
     */
    public GeoObject getByKey(String key) {
        return getById(new GeoObjectDao(getReadableDatabase()).getIdOf(key));
    }

    /**
     * Returns null when the DAO returns no builder for id. Otherwise the builder gets the object's
     * fuel list and the services at its location before build.
     */
    public GeoObject getById(int id) {
        GeoObject geoObject = null;
        GeoObject.Builder builder = new GeoObjectDao(getReadableDatabase()).getById(id);
        if (builder != null) {
            builder.items(new FuelService(getContext()).getGeoObjectFuelList(id));
            builder.services(new GeoObjectDao(getReadableDatabase()).getGeoServices(builder.location()));
            geoObject = builder.build();
        }
        return geoObject;
    }

    public ListItem getAsListItem(String key) {
        return new GeoObjectDao(getReadableDatabase()).getAsListItem(key);
    }

    public int getStationsCount(VisibleRegion visibleRegion) {
        return new GeoObjectDao(getReadableDatabase()).getStationsCount(visibleRegion);
    }

    /**
     * The list starts with every enabled brand from getFiltered. It then appends brands whose
     * is_filter is not 1 and that have at least one geo object matching the bounds condition. Each
     * part is grouped by brand_key and ordered by name.
     */
    public ArrayList<FilterItem> getBrandsList(VisibleRegion visibleRegion) {
        ArrayList<FilterItem> list = getFiltered();
        Cursor cursor;
        try {
            // Reading visibleRegion.latLngBounds throws NullPointerException when the region or
            // its bounds is null, and that exception switches to the query below, which has no
            // bounds.
            LatLng southwest = new LatLng(visibleRegion.latLngBounds.southwest.latitude, visibleRegion.latLngBounds.southwest.longitude);
            LatLng northeast = new LatLng(visibleRegion.latLngBounds.northeast.latitude, visibleRegion.latLngBounds.northeast.longitude);
            // The text from SortingManager.getBounds is joined into the WHERE clause right after
            // "b.id" and before " AND", so it has to supply its own leading connector. Only the
            // is_filter value is a bound parameter.
            cursor = getReadableDatabase().rawQuery("SELECT  DISTINCT b.name, b.image, b.id, b.brand_key, b.is_filter " +
                    "FROM brand b, geo_object s " +
                    " WHERE s.id_brand == " + "b.id" + SortingManager.getBounds(southwest, northeast) + " AND b.is_filter !=? " +
                    "GROUP BY b.brand_key ORDER BY b.name", new String[]{String.valueOf(1)});
        } catch (NullPointerException e) {
            // No usable visible region: query without the bounds restriction
            e.printStackTrace();
            cursor = getReadableDatabase().rawQuery("SELECT  DISTINCT b.name, b.image, b.id, b.brand_key, b.is_filter " +
                    "FROM brand b, geo_object s " +
                    " WHERE s.id_brand == b.id AND b.is_filter !=? " +
                    "GROUP BY b.brand_key ORDER BY b.name", new String[]{String.valueOf(1)});
        }

        String name, image, key;
        boolean isFilter;
        int id;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                image = cursor.getString(cursor.getColumnIndex("image"));
                key = cursor.getString(cursor.getColumnIndex("brand_key"));
                isFilter = (cursor.getInt(cursor.getColumnIndex("is_filter")) == 1);
                // These rows go after the enabled brands that getFiltered already put in the list.
                list.add(new FilterItem(id, key, image, name, isFilter));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Enabled brands only, one row per brand_key, ordered by name; getBrandsList places these
     * first.
     */
    private ArrayList<FilterItem> getFiltered() {
        ArrayList<FilterItem> checked = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT  DISTINCT b.name, b.image, b.id, b.brand_key, b.is_filter " +
                "FROM brand b  WHERE  b.is_filter =? " +
                "GROUP BY b.brand_key ORDER BY b.name", new String[]{String.valueOf(1)});
        String name, image, key;
        boolean isFilter;
        int id;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                image = cursor.getString(cursor.getColumnIndex("image"));
                key = cursor.getString(cursor.getColumnIndex("brand_key"));
                isFilter = (cursor.getInt(cursor.getColumnIndex("is_filter")) == 1);
                checked.add(new FilterItem(id, key, image, name, isFilter));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return checked;
    }

    /**
     * Writes the place only when FavouritesDao finds none saved at that position for this user.
     * True means a place was written; false means one was already there.
     */
    public boolean savePlace(Place place, long userId) {
        FavouritesDao favouritesDao = new FavouritesDao(getWritableDatabase());
        if (!favouritesDao.isPlaceSaved(place.getPosition(), userId)) {
            favouritesDao.savePlace(place, userId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the DAO's insert result as given, with no existence check, unlike savePlace.
     */
    public long setFavourite(int stationId, long userId) {
        return new FavouritesDao(getWritableDatabase()).insert(stationId, userId);
    }

    public boolean isFavourite(int stationId, long userId) {
        return new FavouritesDao(getReadableDatabase()).isFavourite(stationId, userId);
    }

    public long removePlace(Place place, long userId) {
        return new FavouritesDao(getWritableDatabase()).removePlace(place, userId);
    }

    public long removeFromFavourites(int stationId, long userId) {
        return new FavouritesDao(getWritableDatabase()).removeStation(stationId, userId);
    }

    public ArrayList<ListItem> getFavouritesStations(String tag) {
        return new GeoObjectDao(getReadableDatabase()).selectFavourites(tag);
    }

    public ArrayList<Place> getMyPlaces(long userId) {
        return new FavouritesDao(getReadableDatabase()).getMyPlaces(userId);
    }

    /**
     * Returns false only when the brand lookup gives -2, and in that case nothing is written.
     * Every other path returns true, including deletion and the case where nothing changed.
     */
    public boolean update(GeoObject geoObject, boolean updateDate, boolean changed, boolean filter) {
        GeoObjectDao geoObjectDao = new GeoObjectDao(getWritableDatabase());

        // Deletion also removes the object's fuel and comment rows through delete. The brand is
        // removed as well when it is flagged deleted itself.
        if (geoObject.isDeleted()) {
            delete(geoObject);
            if (geoObject.getBrand() != null && geoObject.getBrand().isDeleted()) {
                new BrandService(getContext()).delete(geoObject.getBrand());
            }
        } else if (changed || geoObjectDao.isChanged(geoObject)) {
            int brandId = new BrandDao(getReadableDatabase()).getBrandId(geoObject.getBrandKey());
            if (brandId == -2) {
                return false;
            }
            long addressId = updateAddress(geoObject);

            // Update is tried first, and only when it reports false is the row inserted, with
            // filter as the insert's filter flag. Fuel rows are updated in both cases.
            if (!geoObjectDao.update(geoObject, updateDate)) {
                geoObjectDao.insert(geoObject, addressId, brandId, filter);
            }
            new FuelDao(getWritableDatabase()).update(geoObject);
        }
        return true;
    }

    /**
     * Starts from the address's own id, or -1 when there is no address. It tries to update the
     * address stored under the geo object's key, and only when that reports false does it insert.
     * A negative insert result falls back to the address's own id. For example, a failed update
     * followed by an insert returning 57 gives 57, while an insert returning -1 gives
     * getAddress().getAddressId().
     */
    private long updateAddress(GeoObject geoObject) {
        long addressId = -1L;
        if (geoObject.getAddress() != null) {
            addressId = geoObject.getAddress().getAddressId();
        }
        if (!new AddressDao(getWritableDatabase()).update(geoObject.getKey(), geoObject.getAddress())) {
            addressId = new AddressDao(getWritableDatabase()).insert(geoObject.getAddress());
            if (addressId < 0) {
                addressId = geoObject.getAddress().getAddressId();
            }
        }
        return addressId;
    }

    public ArrayList<Country> getOfflineCountries() {
        // Returns an empty list without a query when DBHelper reports no database file. Otherwise
        // it reads through the DBHelper instance for ContextWrapper's activity, not through this
        // service's own getReadableDatabase.
        return DBHelper.isDatabaseFile() ? new AddressDao(DBHelper.getInstance(ContextWrapper.getActivity()).getReadableDatabase()).getOfflineCountries() : new ArrayList<>();
    }

    public ArrayList<Country> getAllSavedCountries() {
        return DBHelper.isDatabaseFile() ? new AddressDao(DBHelper.getInstance(ContextWrapper.getActivity()).getReadableDatabase()).getAllSavedCountries() : new ArrayList<>();
    }

    public int getFuelStationGroup() {
        return new GeoObjectDao(getReadableDatabase()).getFuelStationGroup();
    }

    public ArrayList<ListItem> select(int type, String tag) {
        return new GeoObjectDao(getReadableDatabase()).select(type, tag);
    }

    public ArrayList<ListItem> selectWithoutPrice(String tag) {
        return new GeoObjectDao(getReadableDatabase()).selectWithoutPrice(tag);
    }

    public void approveIfError(int confirmedId, Approval approval, boolean approve) {
        new GeoObjectDao(getWritableDatabase()).approveIfError(confirmedId, approval, approve);
    }

    public String getCountryCode() {
        return new AddressDao(getReadableDatabase()).getCountryCode();
    }

    public boolean isAvailableOffline(String country) {
        return new AddressDao(getReadableDatabase()).isAvailableOffline(country);
    }
}
