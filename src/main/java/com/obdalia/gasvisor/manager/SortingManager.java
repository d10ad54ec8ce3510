/*
 * Builds SQLite SELECT strings that list stations (geo_object rows joined to brand and address,
 * and to fuel for the price queries). A query covers either a map rectangle or a fixed set of
 * route item ids, sorted by distance, lowest price or rating. A constructor fixes the mode and
 * sort type, and generateSelectQuery, selectWithNullPrices and selectWithoutPrices then dispatch
 * to the matching builder. The offset shared by all builders pages results in blocks of LIMIT rows
 * through updateOffset and resetOffset. Every builder appends getChangesCount and/or getAction,
 * which read the current user's email on each call, and every query except selectFavourites leaves
 * one ? placeholder for the geo group id, which the caller binds.
 */
package com.obdalia.gasvisor.manager;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.ClusterItem;

import java.util.HashSet;

public class SortingManager {
    /**
     * OFFSET_STEP equals LIMIT, so each updateOffset call moves exactly one page: after two calls
     * the offset is 100 and the next query returns rows 101 to 150.
     */
    private static final int OFFSET_STEP = 50;
    private static final int LIMIT = 50;

    /**
     * Search type: <code>By Distance = 1;
     * By Price = 2;
     * By Rating = 3;</code>
     */
    private int sortingType;

    /**
     * Shared by every builder and changed only by updateOffset and resetOffset, so a new search
     * that does not call resetOffset continues from the last page reached.
     */
    private int offset = 0;

    private LatLng current;
    /**
     * Comma-separated ids spliced into IN(...) by every route-mode builder; it stays null when the
     * area constructor is used.
     */
    private String idList;
    /**
     * min and max are set only by the area constructor and are passed to getBounds as the two
     * corners of the visible rectangle.
     */
    private LatLng min;
    private LatLng max;

    /**
     * Decides for all three public selectors whether rows are limited by IN(idList) or by
     * getBounds(min, max).
     */
    private boolean isRouteMode = false;


    /**
     * Route constructor: bounds may be empty unless sortingType is 1, where bounds[0] is the
     * position distances are measured from and its absence throws ArrayIndexOutOfBoundsException.
     */
    public SortingManager(int sortingType, HashSet<ClusterItem> geoSet, LatLng... bounds) {
        this.isRouteMode = true;
        this.sortingType = sortingType;

        idList = getGeoIdList(geoSet);

        if (sortingType == 1) this.current = bounds[0];
    }

    /**
     * Area constructor: bounds[0] and bounds[1] must always be present; bounds[2] is read only for
     * distance sorting, so type 1 needs three points.
     */
    public SortingManager(int sortingType, LatLng... bounds) {
        this.sortingType = sortingType;

        this.min = bounds[0];
        this.max = bounds[1];

        if (sortingType == 1) this.current = bounds[2];
    }

    /**
     * Leaves sortingType at 0 and every point null; selectFavourites is the only builder that
     * reads none of them.
     */
    public SortingManager() {

    }

    /**
     * Call before building the next query to fetch the following page; the offset has no upper
     * limit.
     */
    public void updateOffset() {
        offset = offset + OFFSET_STEP;
    }

    public void resetOffset() {
        offset = 0;
    }

    /**
     * Sorting types other than 1, 2 and 3 fall through both switches and yield an empty string.
     */
    public String generateSelectQuery() {
        return isRouteMode ? getSelectQueryWithRoute() : getBaseSelectQuery();
    }

    /**
     * Lists stations whose matching fuel entry has no price, the counterpart to the price sort,
     * which drops zero prices.
     */
    public String selectWithNullPrices() {
        return isRouteMode ? sortRouteStationsWithNullPrices() : selectWithNullPrice(min, max);
    }

    /**
     * Lists stations that have no fuel rows at all, so they appear in neither price query.
     */
    public String selectWithoutPrices() {
        return isRouteMode ? sortRouteStationsWithoutPrices() : selectWithoutPrices(min, max);
    }

    private String getBaseSelectQuery() {
        String query = "";
        // No default branch, so an unknown sortingType leaves query as the empty string.
        switch (sortingType) {
            case 1:
                query = selectWithDistance(min, max, current);
                break;
            case 2:
                query = selectWithPriceQuery(min, max);
                break;
            case 3:
                query = selectWithRating(min, max);
                break;
        }

        return query;
    }

    /**
     * The distance column is the sum of squared coordinate differences, used only for ordering:
     * from current (10, 20) a station at (11, 22) scores 1*1 + 2*2 = 5.
     */
    private String selectWithDistance(LatLng min, LatLng max, LatLng current) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT s.id, s.name, b.image, a.street, a.city, a.region, s.action, s.approval_id,"
                + " s.created_by, s.approved_by, s.rejected_by, s.is_trusted, s.latitude, s.longitude");

        query.append(getChangesCount());

        // Without a current position no distance column is selected, and the ORDER BY below falls
        // back to latitude.
        if (current != null) {
            query.append(", ABS(ABS(" + current.latitude + " - s.latitude)*ABS(" + current.latitude + " - s.latitude) + "
                    + "ABS(" + current.longitude + " - longitude)*ABS(" + current.longitude + " - longitude)) AS distance");
        }

        // Implicit joins: each station is paired with its one address and brand, and only rows
        // with is_filter 1 are kept.
        query.append(" FROM geo_object s, brand b, address a " +
                " WHERE s.id_geo_group =? AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id");

        query.append(getAction());
        query.append(getBounds(min, max));

        if (current != null) {
            query.append(" ORDER BY distance, s.name");
        } else {
            query.append(" ORDER BY s.latitude, s.name");
        }

        // offset comes from updateOffset, so successive calls page through the same ordering 50
        // rows at a time.
        query.append(" LIMIT " + LIMIT + " OFFSET " + offset);

        return query.toString();
    }

    /**
     * Adds a changes_count column counting fuel rows for the station with is_trusted -1 and a
     * non-empty created_by, that is, pending changes by someone.
     */
    public static String getChangesCount() {
        StringBuilder query = new StringBuilder();

        query.append(", (SELECT count(f.is_trusted) FROM fuel f WHERE f.id_geoObject" +
                " == s.id AND f.is_trusted==-1" +
                " AND f.created_by IS NOT NULL AND f.created_by NOT LIKE('')");

        // The email is read on every call and has its quotes doubled before being placed inside
        // the LIKE literals.
        String userEmail = escapeQuotes(new UserService(ContextWrapper.getActivity()).getUserEmail());

        // When logged out, every pending change counts; when logged in, changes the user created,
        // approved or rejected are left out.
        if (userEmail != null && !userEmail.isEmpty()) {
            query.append(" AND (f.created_by NOT LIKE('%" + userEmail + "%') AND f.approved_by NOT LIKE('%" + userEmail + "%')" +
                    " AND f.rejected_by NOT LIKE('%" + userEmail + "%'))");
        }

        query.append(") AS changes_count");

        return query.toString();
    }

    /**
     * Sorts by rating highest first, with name breaking ties so paging stays stable.
     */
    private String selectWithRating(LatLng min, LatLng max) {
        return "SELECT s.id, s.name, s.action, s.approval_id" +
                ", s.created_by, s.approved_by, s.rejected_by, s.is_trusted" +
                ", s.rating, b.image, a.street, a.city, a.region" + getChangesCount() +

                " FROM geo_object s, brand b, address a " +

                " WHERE s.id_geo_group =? AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id" +

                getAction() + getBounds(min, max) +

                " ORDER BY s.rating DESC, s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }

    /**
     * Pairs each station with its cheapest non-zero price among filtered fuel groups: prices 0.0,
     * 1.59 and 1.49 give min 1.49, and that row is kept; GROUP BY s.id folds equal-priced ties
     * into one row per station.
     */
    private String selectWithPriceQuery(LatLng min, LatLng max) {
        return "SELECT s.id, s.name, s.action, s.approval_id" +
                ", s.created_by, s.approved_by, s.rejected_by, s.is_trusted" +
                ", b.image, a.street, a.city, a.region, f.tag, f.price, f.update_date" + getChangesCount() +

                " FROM geo_object s, brand b, address a , fuel f, fuel_group fg " +

                " WHERE s.id_geo_group =? AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id AND f.price != 0.0 " +
                " AND f.price ==(SELECT min(price) FROM fuel f1, fuel_group g2 WHERE f1.id_geoObject == s.id AND"
                + "  f1.id_fuel_group == g2.id AND g2.is_filter ==1 AND f1.price != 0.0)" +
                " AND f.id_geoObject == s.id AND f.id_fuel_group == fg.id AND fg.is_filter ==1" +

                getAction() + getBounds(min, max) +
                " GROUP BY s.id ORDER BY f.price, s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }

    /**
     * Keeps fuel rows with a null or zero price in a filtered fuel group, but only where the whole
     * fuel table holds exactly one row for that fuel group.
     */
    private String selectWithNullPrice(LatLng min, LatLng max) {
        return "SELECT s.id, s.name, s.action, s.approval_id" +
                ", s.created_by, s.approved_by, s.rejected_by, s.is_trusted" +
                ", b.image, a.street, a.city, a.region, f.tag, f.price, f.update_date" + getChangesCount() +
                " FROM geo_object s, brand b, address a , fuel f, fuel_group fg " +

                " WHERE s.id_geo_group =? AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id" +
                " AND ( f.price IS NULL OR f.price =0 )" +
                " AND  (SELECT count(*)  FROM fuel f1  WHERE f1.id_fuel_group == f.id_fuel_group)=1 " +
                " AND f.id_geoObject == s.id AND f.id_fuel_group == fg.id AND fg.is_filter ==1" +

                getAction() + getBounds(min, max) +

                " GROUP BY s.id ORDER BY f.price, s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }

    /**
     * The subquery count below 1 keeps only stations with no fuel row of any kind, so they sort by
     * name alone.
     */
    private String selectWithoutPrices(LatLng min, LatLng max) {
        return "SELECT s.id, s.name, s.action, s.approval_id" +
                ", s.created_by, s.approved_by, s.rejected_by, s.is_trusted" +
                ", b.image, a.street, a.city, a.region" +

                " FROM geo_object s, brand b, address a " +

                " WHERE s.id_geo_group =? AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id" +
                " AND  (SELECT count(*)  FROM fuel f  WHERE f.id_geoObject == s.id)<1" +

                getAction() + getBounds(min, max) +
                " GROUP BY s.id ORDER BY  s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }

    /**
     * Same conditions as selectWithNullPrice, with IN(idList) in place of the rectangle bounds.
     */
    private String sortRouteStationsWithNullPrices() {
        return "SELECT s.id, s.name, s.action, s.approval_id" +
                ", s.created_by, s.approved_by, s.rejected_by, s.is_trusted" +
                ", b.image, a.street, a.city, a.region, f.tag, f.price, f.update_date" +
                getChangesCount() +

                " FROM geo_object s, brand b, address a , fuel f, fuel_group fg " +

                " WHERE s.id_geo_group =? AND s.id IN(" + idList + ") " + " AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id" +
                " AND ( f.price IS NULL OR f.price =0 )" +
                " AND  (SELECT count(*)  FROM fuel f1  WHERE f1.id_fuel_group == f.id_fuel_group)=1 " +
                " AND f.id_geoObject == s.id AND f.id_fuel_group == fg.id AND fg.is_filter ==1" +

                getAction() + " GROUP BY s.id ORDER BY f.price ASC, s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }

    /**
     * Route form of selectWithoutPrices: idList replaces getBounds and changes_count is not
     * selected.
     */
    private String sortRouteStationsWithoutPrices() {
        return "SELECT s.id, s.name, s.action, s.approval_id" +
                ", s.created_by, s.approved_by, s.rejected_by, s.is_trusted" +
                ", b.image, a.street, a.city, a.region" +

                " FROM geo_object s, brand b, address a " +

                " WHERE s.id_geo_group =? AND s.id IN(" + idList + ") " + " AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id" +
                " AND  (SELECT count(*)  FROM fuel f  WHERE f.id_geoObject == s.id)<1 " +

                getAction() + " GROUP BY s.id ORDER BY s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }

    /**
     * Turns two corners into a WHERE fragment, splitting one axis into two ranges when min is
     * greater than max on it.
     */
    public static String getBounds(LatLng min, LatLng max) {
        StringBuilder bounds = new StringBuilder();

        // Longitude wraps when min.longitude is not below max.longitude: min 170 and max -170 give
        // 170..180 OR -180..-170.
        if (min.longitude >= max.longitude &&
                min.latitude < max.latitude) {

            bounds.append(" AND (s.latitude >=" + min.latitude + " AND s.latitude <=" + max.latitude + " AND ((s.longitude >=" + min.longitude + " AND s.longitude <=180)" +
                    " OR (s.longitude >=-180 " + " AND s.longitude <=" + max.longitude + ")))");
        } else if (min.latitude > max.latitude && min.longitude < max.longitude) {

            // Latitude-wrapping case: latitude is split into min..180 and -180..max, while
            // longitude is a plain range.
            bounds.append(" AND ((s.latitude >=" + min.latitude + " AND s.latitude <= 180)" +
                    " OR(s.latitude >=-180 " + " AND s.latitude <=" + max.latitude + ")" +
                    " AND s.longitude >=" + min.longitude + " AND s.longitude <=" + max.longitude + ")");

        } else if (min.longitude < max.longitude &&
                min.latitude < max.latitude) {

            // Ordinary rectangle with both axes increasing from min to max.
            bounds.append(" AND (s.latitude >=" + min.latitude + " AND s.latitude <=" + max.latitude + " AND s.longitude >=" + min.longitude + " AND s.longitude <=" + max.longitude + ")");
        }

        // Any other pairing, such as equal latitudes or both axes inverted, leaves the fragment
        // empty, so no area filter is applied.
        return bounds.toString();
    }

    /**
     * Relies on HashSet.toString, which yields "[a, b]"; stripping the brackets leaves each item's
     * toString joined by ", ", and an empty set gives an empty string.
     */
    private String getGeoIdList(HashSet<ClusterItem> geoSet) {
        String list = geoSet.toString();
        list = list.replace("[", "");
        list = list.replace("]", "");

        return list;
    }

    private String getSelectQueryWithRoute() {
        String query = "";
        // Mirrors getBaseSelectQuery, with unknown sort types giving an empty string.
        switch (sortingType) {
            case 1:
                query = sortRouteStationsByDistance(current);
                break;
            case 2:
                query = sortRouteStationsByPrice();
                break;
            case 3:
                query = sortRouteStationsByRating();
                break;
        }

        return query;
    }

    /**
     * Same cheapest-price pairing as selectWithPriceQuery, restricted to route ids instead of a
     * rectangle.
     */
    private String sortRouteStationsByPrice() {
        return "SELECT s.id, s.name, s.action, s.approval_id" +
                ", s.created_by, s.approved_by, s.rejected_by, s.is_trusted" +
                ", b.image, a.street, a.city, a.region, f.tag, f.price, f.update_date" + getChangesCount() +

                " FROM geo_object s, brand b, address a , fuel f, fuel_group fg " +

                " WHERE s.id_geo_group =? AND s.id IN(" + idList + ") " + " AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id AND f.price != 0.0 " +
                " AND f.price ==(SELECT min(price) FROM fuel f1, fuel_group g2 WHERE f1.id_geoObject == s.id AND"
                + "  f1.id_fuel_group == g2.id AND g2.is_filter ==1 AND f1.price != 0.0)" +
                " AND f.id_geoObject == s.id AND f.id_fuel_group == fg.id AND fg.is_filter ==1" +

                getAction() + " GROUP BY s.id ORDER BY f.price ASC, s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }

    /**
     * Rating sort over route ids; no fuel join, so stations without prices are included.
     */
    private String sortRouteStationsByRating() {
        return "SELECT s.id, s.name, s.action, s.approval_id" +
                ", s.created_by, s.approved_by, s.rejected_by, s.is_trusted" +
                ", b.image, a.street, a.city, a.region, s.rating" + getChangesCount() +
                " FROM geo_object s, brand b, address a " +

                " WHERE s.id_geo_group =? AND s.id IN(" + idList + ") " + " AND s.is_filter ==1" +
                " AND s.id_address == a.id AND s.id_brand == b.id" +

                getAction() + " ORDER BY s.rating DESC, s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }


    /**
     * Distance sort over route ids, using the same squared-difference score as selectWithDistance.
     */
    private String sortRouteStationsByDistance(LatLng current) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT s.id, s.name, b.image, a.street"
                + ", a.city, a.region, s.action, s.approval_id"
                + ", s.created_by, s.approved_by, s.rejected_by"
                + ", s.is_trusted, s.latitude, s.longitude");

        query.append(getChangesCount());

        if (current != null) {
            query.append(", ABS(ABS(" + current.latitude + " - s.latitude)*ABS(" + current.latitude
                    + " - s.latitude) + " + "ABS(" + current.longitude + " - longitude"
                    + ")*ABS(" + current.longitude + " - longitude)) AS distance");
        }

        // getAction comes right after the geo group test here; its fragment is fully parenthesized
        // and joined by AND, so its position does not change the result.
        query.append(" FROM geo_object s, brand b, address a " +
                " WHERE s.id_geo_group =?" + getAction() + " AND s.id" +
                " IN(" + idList + ") " + " AND s.is_filter ==1"
                + " AND s.id_address == a.id AND s.id_brand == b.id");

        if (current != null) {
            query.append(" ORDER BY distance, s.name");
        } else {
            query.append(" ORDER BY s.latitude, s.name");
        }

        query.append(" LIMIT " + LIMIT + " OFFSET " + offset);

        return query.toString();
    }

    /**
     * Lists the user's stations saved as 'station' favourites; the user id is embedded directly,
     * so unlike the other queries there is no ? to bind.
     */
    public String selectFavourites(int userId) {
        return "SELECT s.id, s.name, b.image, a.street, a.city, a.region" + getChangesCount() +
                " FROM geo_object s, brand b, favourites f, address a " +

                " WHERE f.geo_object_key == s.id AND s.id_address == a.id" +
                " AND s.id_brand == b.id" +
                " AND f.user_id ==" + userId + " AND f.type LIKE('station')" + getAction() +
                " ORDER BY s.name LIMIT " + LIMIT + " OFFSET " + offset;
    }

    /**
     * Builds a filter that hides stations with a pending change the user has already acted on,
     * keeping rows with no action.
     */
    public static String getAction() {
        StringBuilder action = new StringBuilder();

        String userEmail = escapeQuotes(new UserService(ContextWrapper.getActivity()).getUserEmail());

        boolean isLoggedIn = userEmail != null && !userEmail.isEmpty();

        // A null or empty action means no pending change, so the station is always shown.
        action.append(" AND ((s.action IS NULL OR s.action LIKE(''))");

        action.append(" OR ");
        // Removal requests stay visible unless the logged-in user created or approved them; when
        // logged out every removal row passes.
        action.append(" (s. action LIKE('" + Action.remove + "')");
        if (isLoggedIn) {
            action.append(" AND (s.created_by NOT LIKE('%" + userEmail + "%')");
            action.append(" AND s.approved_by NOT LIKE('%" + userEmail + "%'))");
        }
        action.append(")");

        action.append(" OR ");
        // Addition requests stay visible unless the logged-in user rejected them.
        action.append("(s.action LIKE('" + Action.add + "')");
        if (isLoggedIn) {
            action.append(" AND s.rejected_by NOT LIKE('%" + userEmail + "%')");
        }
        action.append("))");

        return action.toString();
    }

    /**
     * Returns a select-list fragment that overrides is_trusted to '1' for the user's own view of
     * changes they backed.
     */
    public static String getCondition() {
        StringBuilder condition = new StringBuilder();

        String userEmail = escapeQuotes(new UserService(ContextWrapper.getActivity()).getUserEmail());

        boolean isLoggedIn = userEmail != null && !userEmail.isEmpty();

        // Logged out, the stored is_trusted column is returned unchanged.
        if (isLoggedIn) {

            // An addition the user created or approved counts as trusted for that user.
            condition.append(", CASE WHEN s.action IS NOT NULL");
            condition.append(" AND s. action LIKE('" + Action.add + "')");
            condition.append(" AND (s.created_by LIKE('%" + userEmail + "%')");
            condition.append(" OR s.approved_by LIKE('%" + userEmail + "%'))");
            condition.append(" THEN '1' ");

            // A removal the user rejected likewise counts as trusted for that user.
            condition.append(" WHEN s.action IS NOT NULL");
            condition.append(" AND s. action LIKE('" + Action.remove + "')");
            condition.append(" AND s.rejected_by LIKE('%" + userEmail + "%')");
            condition.append(" THEN '1' ");

            condition.append(" ELSE s.is_trusted");
            condition.append(" END is_trusted");

        } else {
            condition.append(", s.is_trusted");
        }

        return condition.toString();
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
