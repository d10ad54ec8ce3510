/*
 * Reads and writes geo objects in SQLite, joining the geo_object table with the brand, address,
 * fuel, fuel_group and geo_group tables to build ClusterItem, GeoObject.Builder, ListItem and
 * Service values. Many queries are limited to the fuel-station group, whose id getFuelStationGroup
 * looks up by name on every call. Writes go through fullContentValues, which flattens a station
 * and its approval lists into columns. insert adds the address, brand and group links, while
 * update and delete match rows by geo_object_key. isChanged compares the stored update_date with
 * the station's last-modified date, and applyFilter sets is_filter on one row when that row passes
 * every enabled filter.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.Address;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.Brand;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.ListItem;
import com.obdalia.gasvisor.model.Profile;
import com.obdalia.gasvisor.model.Service;

import java.util.ArrayList;

public class GeoObjectDao {

    /**
     * The caller supplies this handle, and no method here opens or closes it; each method closes
     * only the cursors it opens.
     */
    private SQLiteDatabase sqliteDatabase;

    public GeoObjectDao(SQLiteDatabase sqLiteDatabase){
        this.sqliteDatabase = sqLiteDatabase;
    }

    /**
     * Returns null when no fuel-station row sits at exactly these coordinates; when several do,
     * each row overwrites clusterItem, so the last row read wins.
     */
    public ClusterItem getByPosition(LatLng position) {
        ClusterItem clusterItem = null;
        // The coordinates and group id are joined into the SQL as decimal text, so only stored
        // doubles that print the same way match. The literal column list has no is_trusted, so
        // that column has to come from the SortingManager.getCondition() fragment between
        // s.longitude and ", s.action".
        String sql = "SELECT  s.id, s.latitude, s.longitude"+ SortingManager.getCondition()+", s.action, b.brand_key " +
                "FROM geo_object s, " +
                "brand b  WHERE s.latitude =" + position.latitude + " AND s." +
                "longitude =" + position.longitude + " AND s.id_geo_group =" + getFuelStationGroup() +
                " AND s.id_brand == b.id";

        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[0]);
        if(cursor.moveToFirst()){
            do{
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String brandKey = cursor.getString(cursor.getColumnIndex("brand_key"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                // is_trusted is stored as an integer; only 1 reads as trusted.
                boolean isTrusted = cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1;
                String action = cursor.getString(cursor.getColumnIndex("action"));
                clusterItem = new ClusterItem(id, brandKey, isTrusted, action, new MarkerOptions().position(new LatLng(latitude, longitude)));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return clusterItem;
    }

    /**
     * Builds the columns that insert and update share; insert adds the link columns afterwards.
     */
    private ContentValues fullContentValues(GeoObject station){

        ContentValues values = new ContentValues();
        values.put("geo_object_key", station.getKey());
        values.put("name", station.getName());
        values.put("is_trusted", station.isTrusted());
        values.put("rating", station.getRating());
        values.put("latitude", station.getLocation().latitude);
        values.put("longitude", station.getLocation().longitude);
        values.put("tag", station.getTag());
        // This repeats the key put two lines above, and ContentValues keeps only the last put, so
        // the column gets 1 or 0, the integer form every reader compares with 1.
        values.put("is_trusted", station.isTrusted() ? 1 : 0);

        // Approval columns are filled only for an untrusted station that carries an approval;
        // trusted stations always get empty approval columns, even when an approval object is
        // present.
        if(!station.isTrusted() && station.getApproval() != null) {

            values.put("approval_id", station.getApproval().getId());
            values.put("action", station.getApproval().getAction().toString());
            values.put("created_by", station.getApproval().getCreatedBy());

            // The list's toString is flattened to comma-separated text, for example [a, b] becomes
            // "a, b" after the brackets go and then "a,b" after the whitespace goes; getById and
            // parse split it back on commas.
            String approvedBy = station.getApproval().getApprovedBy().toString().
                    replace("[", "").replace("]", "").
                    replaceAll("\\s","");
            values.put("approved_by", approvedBy);

            String rejectedBy = station.getApproval().getRejectedBy().toString().
                    replace("[", "").replace("]", "").
                    replaceAll("\\s","");
            values.put("rejected_by", rejectedBy);
        }else{

            // Empty strings, not nulls, are written, so an update clears earlier approval data;
            // readers split "" into a one-element array holding an empty string, because only null
            // becomes an empty array.
            values.put("approval_id", "");
            values.put("action", "");
            values.put("created_by", "");
            values.put("approved_by", "");
            values.put("rejected_by", "");
        }

        return values;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails.
     */
    public long insert(GeoObject station, long addressId, int brandId, boolean isChanged) {
        ContentValues values = fullContentValues(station);
        values.put("id_address", addressId);
        // The flag is inverted: a changed station is stored with is_filter 0, and an unchanged one
        // with 1.
        values.put("is_filter", isChanged == true? 0: 1);
        values.put("id_geo_group", getFuelStationGroup());
        values.put("id_brand", brandId);
        values.put("update_date", station.getLastModifiedDate());

        // A non-positive station id leaves the id column out of the insert.
        if (station.getId() > 0)
            values.put("id", station.getId());

        return sqliteDatabase.insert("geo_object", null, values);
    }

    /**
     * The key is matched with LIKE, so % or _ in a key act as wildcards, and ASCII letters match
     * regardless of case.
     */
    public long delete(GeoObject station) {
        int result = sqliteDatabase.delete("geo_object", "geo_object_key LIKE(?)",
                new String[]{String.valueOf(station.getKey())});

        // no row matched the key, fall back to the coordinates
        if(result == 0)
            result = sqliteDatabase.delete("geo_object", "latitude=" + station.getLocation().latitude + " AND longitude =" + station.getLocation().longitude, null);

        // Number of rows removed by whichever delete ran last; 0 if neither matched.
        return result;

    }

    /**
     * Overwrites every column from fullContentValues, but leaves id_address, id_brand,
     * id_geo_group and is_filter as they are; update_date changes only when isCheck is true.
     * Returns true when at least one row matched the key.
     */
    public boolean update(GeoObject station, boolean isCheck) {
        boolean isUpdated = false;

        ContentValues values = fullContentValues(station);

        if (isCheck)
            values.put("update_date", station.getLastModifiedDate());

        int result = sqliteDatabase.update("geo_object", values, "geo_object_key LIKE(?)",
                new String[]{String.valueOf(station.getKey())});

        if(result > 0)
            isUpdated = true;

        return isUpdated;
    }


    /**
     * Returns a builder rather than a built object, or null when no row matches. A row also needs
     * matching brand and address rows, because those tables are joined in the WHERE clause.
     */
    public GeoObject.Builder getById(int id) {

        GeoObject.Builder builder = null;

        // The phone comes from a scalar subquery, so it is null when the object has no phone row,
        // and SQLite takes the first row found when it has several.
        String sql = "SELECT  s.name, s.latitude, s.longitude, s.rating, s.geo_object_key, s.id_brand, s.tag, s.is_trusted, " +
                "s.action, s.approval_id, s.created_by, s.approved_by, s.rejected_by, (SELECT phone FROM " +
                "geoObject_phone WHERE id_geoObject =" + id + ")" +
                " AS phone, b.image, b.name AS brand_name, b.brand_key AS brand_key, a.street, a.region, a.city, a.country " +
                "FROM geo_object s, " +
                "brand b, " +
                "address a" +
                " WHERE s.id =? AND s." +
                "id_address == a.id AND " +
                "s.id_brand == b.id";


        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{String.valueOf(id)});

        if(cursor != null && cursor.moveToFirst()) {
            do {
                String key = cursor.getString(cursor.getColumnIndex("geo_object_key"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                double rating = cursor.getDouble(cursor.getColumnIndex("rating"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                String street = cursor.getString(cursor.getColumnIndex("street"));
                String region = cursor.getString(cursor.getColumnIndex("region"));
                String city = cursor.getString(cursor.getColumnIndex("city"));
                String country = cursor.getString(cursor.getColumnIndex("country"));
                boolean isTrusted = cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1 ? true : false;
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                int brandId = cursor.getInt(cursor.getColumnIndex("id_brand"));
                String brandName = cursor.getString(cursor.getColumnIndex("brand_name"));
                String brandKey = cursor.getString(cursor.getColumnIndex("brand_key"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                String action = cursor.getString(cursor.getColumnIndex("action"));
                String approvalId = cursor.getString(cursor.getColumnIndex("approval_id"));
                String createdBy = cursor.getString(cursor.getColumnIndex("created_by"));
                String approvedBy = cursor.getString(cursor.getColumnIndex("approved_by"));
                String rejectedBy = cursor.getString(cursor.getColumnIndex("rejected_by"));

                // The approval lists are split back on commas after any whitespace is removed,
                // which undoes the flattening in fullContentValues and in approveIfError.
                builder = new GeoObject.Builder().id(id)
                        .key(key)
                        .name(name)
                        .rating(rating)
                        .profile(new Profile(new Address(street, city, region, country,
                                new LatLng(latitude, longitude)), phone))
                        .tag(tag).trusted(isTrusted)
                        .approval(new Approval(action, createdBy, approvalId,
                                approvedBy != null ? approvedBy.replaceAll("\\s","").split(",") : new String[]{},
                                rejectedBy != null ? rejectedBy.replaceAll("\\s","").split(",") : new String[]{}))
                        .brand(new Brand(brandId, brandName, image, brandKey));

            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return builder;
    }

    /**
     * Looks up one fuel station by key and returns null when none matches. With the fuel filter
     * on, the fuel tables are joined, and only fuel rows whose non-zero price equals the lowest
     * price among the station's filtered fuel groups are kept. Equal minimum prices give several
     * rows, and the last one read wins.
     */
    public ListItem getAsListItem(String key) {

        ListItem listItem = null;

        boolean isSortByFuel = new FiltersDao(sqliteDatabase).isFuelFilterEnabled();

        String sql = "SELECT s.id, s.name"
                +", s.is_trusted, b."+
                "image, a.street, a.city, a.region"
                +", s.rating, s.latitude, s.longitude"
                + SortingManager.getChangesCount()
                +(isSortByFuel ? ", f.tag, f.price, f.update_date" : "")
                + " FROM geo_object s, brand b, " +
                 "address a " +
                (isSortByFuel ? ", fuel f, fuel_group fg ": "") +
                " WHERE s.id_geo_group =? AND s."+
                "geo_object_key = ? AND s." +
                "id_address == a.id AND s." +
                "id_brand == b.id" +
        (isSortByFuel ? " AND f.price != 0.0  AND f.price ==(SELECT min(price) FROM fuel f1, fuel_group g2" +
        " WHERE f1.id_geoObject == s.id AND  f1.id_fuel_group == g2.id AND g2."+
        "is_filter ==1)"+
        " AND f.id_geoObject == s.id AND" +
        " f.id_fuel_group == fg.id ORDER BY f.price"
        : "");

        // The bind values follow the order of the placeholders: the group id first, then the key.
        Cursor cursor = sqliteDatabase.rawQuery(sql,
                new String[]{String.valueOf(getFuelStationGroup()), String.valueOf(key)});

        if(cursor != null && cursor.moveToFirst()) {
            do{
                int itemId = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String logo = cursor.getString(cursor.getColumnIndex("image"));
                // Only the city is used as the address here; parse and selectFavourites fall back
                // to region and street.
                String address = cursor.getString(cursor.getColumnIndex("city"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                double rating = cursor.getDouble(cursor.getColumnIndex("rating"));
                int changesCount = cursor.getInt(cursor.getColumnIndex("changes_count"));

                boolean isTrusted = cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1;

                ListItem.Builder builder = new ListItem.Builder().id(itemId).name(name).image(logo)
                        .address(address).position(new LatLng(latitude, longitude)).rating(rating)
                        .trusted(isTrusted)
                        .changesCount(changesCount);

                // The tag, price and update_date columns exist only when the fuel join was added,
                // so they are read under the same flag.
                if(isSortByFuel) {
                    String tag = cursor.getString(cursor.getColumnIndex("tag"));
                    double price = cursor.getDouble(cursor.getColumnIndex("price"));
                    long lastUpdated= cursor.getLong(cursor.getColumnIndex("update_date"));
                    builder.fuel(new Fuel(price, tag, lastUpdated));
                }

                listItem = builder.build();
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return listItem;
    }

    /**
     * Returns 0 for a null key without querying, and also when no row matches. The key is compared
     * with = here, not LIKE, and with duplicate keys the last id read wins.
     */
    public int getIdOf(String geoObjectKey) {
        int stationId = 0;
        if (geoObjectKey != null) {
            String sql = "select id from geo_object where geo_object_key =? ";
            Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{geoObjectKey});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    stationId = cursor.getInt(cursor.getColumnIndex("id"));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return stationId;
    }

    /**
     * Lists the non-fuel-station objects at exactly the same coordinates, using each object's
     * geo_group name as its tag.
     */
    public ArrayList<Service> getGeoServices(LatLng position) {
        ArrayList<Service> list = new ArrayList<>();
        String sql = "SELECT   s.name, g.image, g.name AS tag "
                + "FROM geo_object s, geo_group g "
                + "WHERE s.latitude =? AND s.longitude =? AND s.id_geo_group !=? "
                + " AND s.id_geo_group == g.id";
        Cursor cursor = sqliteDatabase
                .rawQuery(sql, new String[]{String.valueOf(position.latitude),
                        String.valueOf(position.longitude), String.valueOf(getFuelStationGroup())});
        if(cursor != null && cursor.moveToFirst()) {
            do{
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                list.add(new Service(name, image, tag));
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return list;
    }

    /**
     * Counts fuel stations inside the visible bounds, with inclusive edges on both axes. The count
     * comes from the cursor's row count rather than COUNT(*).
     */
    public int getStationsCount(VisibleRegion region) {
        String groupId = String.valueOf(getFuelStationGroup());
        LatLng southWest = new LatLng(region.latLngBounds.southwest.latitude, region.latLngBounds.southwest.longitude);
        LatLng northEast = new LatLng(region.latLngBounds.northeast.latitude, region.latLngBounds.northeast.longitude);
        String sql = "SELECT id FROM geo_object WHERE id_geo_group=?" +
                " AND (latitude >=? "+
                " AND latitude <=? "+
                " AND longitude >=? "+
                " AND longitude <=?)";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{groupId, String.valueOf(southWest.latitude), String.valueOf(northEast.latitude), 
                String.valueOf(southWest.longitude), String.valueOf(northEast.longitude)});

        int result = cursor.getCount();
        cursor.close();

        return result;
    }

    /**
     * LIKE with no wildcard matches the name exactly, except that ASCII case is ignored. Returns 0
     * when no such group exists, and the last id read if several match. The query runs on every
     * call.
     */
    public int getFuelStationGroup() {
        String sql = "SELECT id FROM geo_group WHERE name LIKE ?";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{"FUEL STATION"});
        int groupId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                groupId = cursor.getInt(cursor.getColumnIndex("id"));
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return groupId;
    }

    /**
     * The caller's SQL must contain exactly one ? (bound to the fuel-station group id) and must
     * return the columns parse reads plus changes_count. Each mode needs extra columns: 1 needs
     * latitude and longitude, 2 needs tag, price and update_date, and 3 needs rating. Any other
     * mode adds nothing.
     */
    public ArrayList<ListItem> select(int mode, String sql) {
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{String.valueOf(getFuelStationGroup())});

        ArrayList<ListItem> listItems = new ArrayList<>();

        if(cursor.moveToFirst()) {
            do {
                ListItem.Builder listItemBuilder = parse(cursor);

                int changesCount = cursor.getInt(cursor.getColumnIndex("changes_count"));
                listItemBuilder.changesCount(changesCount);

                switch (mode){
                    case 1:
                        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        listItemBuilder.position(new LatLng(latitude, longitude));
                        break;
                    case 2:
                        String tag = cursor.getString(cursor.getColumnIndex("tag"));
                        double fuelPrice = cursor.getDouble(cursor.getColumnIndex("price"));
                        long lastUpdated= cursor.getLong(cursor.getColumnIndex("update_date"));
                        listItemBuilder.fuel(new Fuel(fuelPrice, tag, lastUpdated));
                        break;
                    case 3:
                        double rating = cursor.getDouble(cursor.getColumnIndex("rating"));
                        listItemBuilder.rating(rating);
                        break;
                }
                ListItem item = listItemBuilder.build();

                listItems.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return listItems;
    }

    /**
     * The caller's SQL takes the same single group-id placeholder and the columns parse reads.
     * changes_count and the fuel columns are not read: every item gets 0 changes and a Fuel with
     * price -1, an empty tag and time 0.
     */
    public ArrayList<ListItem> selectWithoutPrice(String sql) {
        Cursor cursor = sqliteDatabase.rawQuery(sql,  new String[]{String.valueOf(getFuelStationGroup())});

        ArrayList<ListItem> listItems = new ArrayList<>();

        if(cursor.moveToFirst()) {
            do {
                ListItem.Builder listItemBuilder = parse(cursor);

                listItemBuilder.changesCount(0);
                listItemBuilder.fuel(new Fuel(-1, "", 0));

                listItems.add(listItemBuilder.build());
            } while (cursor.moveToNext());
        }

        cursor.close();

        return listItems;
    }

    /**
     * Fills the fields that select and selectWithoutPrice share and returns the builder unbuilt,
     * so each caller can add its own fields.
     */
    private ListItem.Builder parse(Cursor cursor){
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String logo = cursor.getString(cursor.getColumnIndex("image"));
        String street = cursor.getString(cursor.getColumnIndex("street"));
        String region = cursor.getString(cursor.getColumnIndex("region"));
        String city = cursor.getString(cursor.getColumnIndex("city"));
        String action = cursor.getString(cursor.getColumnIndex("action"));
        String approvalId = cursor.getString(cursor.getColumnIndex("approval_id"));
        String createdBy = cursor.getString(cursor.getColumnIndex("created_by"));
        String approvedBy = cursor.getString(cursor.getColumnIndex("approved_by"));
        String rejectedBy = cursor.getString(cursor.getColumnIndex("rejected_by"));

        boolean isTrusted = cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1 ? true : false;

        // Falls back from city to region to street. For example, a null city with a non-null
        // region gives the region, and the result is null only when all three are null.
        String address = city != null? city : region != null ? region: street;

        ListItem.Builder itemBuilder = new ListItem.Builder().id(id).name(name).image(logo).address(address)
                .approval(new Approval(action, createdBy, approvalId,
                        approvedBy != null ? approvedBy.replaceAll("\\s","").split(",") : new String[]{},
                        rejectedBy != null ? rejectedBy.replaceAll("\\s","").split(",") : new String[]{}))
                .trusted(isTrusted);

        return itemBuilder;
    }

    /**
     * True when no row has this key, or when the stored update_date differs from the station's
     * last-modified date; false only when they are equal. The result feeds the isChanged argument
     * of insert. With several LIKE matches, the last row read decides.
     */
    public boolean isChanged(GeoObject station) {
        boolean isChanged = true;

        if (exists(station)) {
            String sql = "SELECT update_date FROM geo_object WHERE geo_object_key LIKE(?)";
            Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{String.valueOf(station.getKey())});

            if(cursor.moveToFirst()) {
                do {
                    long lastUpdated = cursor.getLong(cursor.getColumnIndex("update_date"));
                    isChanged = (lastUpdated != station.getLastModifiedDate()) ? true : false;
                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        return isChanged;
    }

    /**
     * Uses the same LIKE key match as isChanged and delete, so the checks agree on which rows
     * count.
     */
    private boolean exists(GeoObject station) {
        boolean exists = false;

        String sql = "SELECT id FROM geo_object WHERE geo_object_key LIKE(?)";

        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{String.valueOf(station.getKey())});
        if(cursor.getCount() > 0)
            exists = true;

        cursor.close();

        return exists;
    }

    /**
     * Runs the caller's SQL with no bind arguments; it must return id, name, image, street,
     * region, city and changes_count. Approval, trust, position and fuel are left unset.
     */
    public ArrayList<ListItem> selectFavourites(String sql) {

        Cursor cursor = sqliteDatabase.rawQuery(sql,  null);

        ArrayList<ListItem> listItems = new ArrayList<>();

        if(cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String logo = cursor.getString(cursor.getColumnIndex("image"));
                String street = cursor.getString(cursor.getColumnIndex("street"));
                String region = cursor.getString(cursor.getColumnIndex("region"));
                String city = cursor.getString(cursor.getColumnIndex("city"));
                int changesCount = cursor.getInt(cursor.getColumnIndex("changes_count"));
                String address = city != null? city : region != null ? region: street;

                listItems.add( new ListItem.Builder().id(id).name(name).image(logo).address(address).changesCount(changesCount).build());
            } while (cursor.moveToNext());
        }

        cursor.close();

        return listItems;
    }

    /**
     * Writes only one list column, chosen by isApproved. Unlike fullContentValues, it keeps the
     * whitespace, so [a, b] is stored as "a, b"; readers remove whitespace before splitting, so
     * both forms read back alike. The count of updated rows is discarded.
     */
    public void approveIfError(long id, Approval approval, boolean isApproved){
        ContentValues cv = new ContentValues();

        if(isApproved){
            String approvedBy = approval.getApprovedBy()
                    .toString()
                    .replace("[", "")
                    .replace("]", "");
            cv.put("approved_by", approvedBy);
        }else{
            String rejectedBy = approval.getRejectedBy()
                    .toString()
                    .replace("[", "")
                    .replace("]", "");
            cv.put("rejected_by", rejectedBy);
        }

        sqliteDatabase.update("geo_object", cv, "id =?", new String[]{String.valueOf(id)});
    }

    /**
     * Sets is_filter to 1 on the row with this id only if it passes every enabled filter: a
     * filtered brand, at least one fuel in a filtered fuel group, and a geo_hash shared with a
     * non-fuel object in a filtered group. With no filter enabled, the WHERE clause is just the
     * id, so the row is always marked. Nothing here sets is_filter back to 0.
     */
    public void applyFilter(Context context, int id) {
        ContentValues cv = new ContentValues();
        cv.put("is_filter", 1);
        boolean isBrandFilterEnabled = new FiltersDao(sqliteDatabase).isBrandFilterEnabled();
        boolean isFuelFilterEnabled = new FiltersDao(sqliteDatabase).isFuelFilterEnabled();
        boolean isServiceFilterEnabled = new FiltersDao(sqliteDatabase).isServiceFilterEnabled();
        StringBuilder whereBuilder = new StringBuilder();
        String brandTable = "brand";
        String fuelTable = "fuel";
        String groupTable = "geo_group";
        String stationTable = "geo_object";
        whereBuilder.append("id="+id);

        if(isBrandFilterEnabled)
            whereBuilder.append(" AND id_brand " +
                    " IN (SELECT b.id " +
                    "FROM "+brandTable +" b  WHERE b.is_filter =1)");

        if(isFuelFilterEnabled)
            whereBuilder.append(" AND id " +
                    " IN( SELECT f.id_geoObject FROM "+fuelTable+" f, " +
                    "fuel_group fg " +
                    " WHERE f.id_fuel_group == fg.id " +
                    "AND fg.is_filter =1)");

        // Services are tied to the station by matching geo_hash here, while getGeoServices matches
        // them by exact coordinates.
        if(isServiceFilterEnabled)
            whereBuilder.append(" AND geo_hash " +
                    " IN ( SELECT s.geo_hash FROM "+stationTable+" s, "+groupTable
                    +" g " +
                    " WHERE g.id !="+getFuelStationGroup() +
                    " AND g.id == s.id_geo_group " +
                    "AND g.is_filter ="+1+")");

        sqliteDatabase.update("geo_object", cv, whereBuilder.toString(), new String[]{});

        // The preference defaults to false when it has never been written.
        boolean isShowNoFuelChecked = context.getSharedPreferences("GasVisor", Context.MODE_PRIVATE).getBoolean("show_no_fuel", false);
        // This second update is not limited to id: when only the fuel filter is enabled and the
        // preference is on, every fuel-station row with no fuel rows at all is marked.
        if(isShowNoFuelChecked && isFuelFilterEnabled && !isBrandFilterEnabled && !isServiceFilterEnabled)
            sqliteDatabase.update("geo_object", cv,
                    "id IN ( " +
                    "SELECT g.id " +
                    "FROM "+stationTable+" g  WHERE g."
                    +"id_geo_group =? AND " +
                    "(SELECT count(*)  FROM " +fuelTable+" f " +
                    " WHERE f.id_geoObject == g.id)<1)",
                    new String[]{String.valueOf(getFuelStationGroup())});
    }
}
