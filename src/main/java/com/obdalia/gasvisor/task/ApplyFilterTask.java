/*
 * Marks fuel stations in the local SQLite database as matching the user's brand, fuel and service
 * filters, as an AsyncTask. Construction already does work on the calling thread: it reads the
 * fuel station group id, records which filter lists are non-empty, and calls updateFilters, which
 * hands comma-separated id lists to FiltersService unless InfoService reports an update in
 * progress. On execute, an optional progress dialog is shown and applyFilters runs in the
 * background. applyFilters sets is_filter to 1 on geo_object rows chosen by a WHERE clause built
 * from the active filters. onPostExecute can then refresh the tabs list and the map station
 * search, passing the dialog on.
 */
package com.obdalia.gasvisor.task;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.model.FilterItem;
import com.obdalia.gasvisor.util.FragmentExtended;

import java.util.ArrayList;
import java.util.List;

public class ApplyFilterTask extends AsyncTask<Void, Void, Void>{
    private Context context;
    private String idGeoGroup;
    /**
     * Kept as the string "1" because it is bound to the is_filter placeholders in the subqueries,
     * and selection arguments are strings.
     */
    private String isFilter = String.valueOf(1);
    private List<FilterItem> brandFilter;
    private List<FilterItem> fuelFilter;
    private List<FilterItem> serviceFilter;
    private boolean isBrandFilter;
    private boolean isServiceFilter;
    private boolean isFuelFiler;

    /**
     * Both flags default to true and only the brand-only constructor changes them, so the varargs
     * constructor always shows the dialog and refreshes the UI.
     */
    private boolean showDialog = true;
    private boolean postExecute = true;
    /**
     * Stays null when showDialog is false, and is still passed to searchStationsForVisibleRegion
     * in that case.
     */
    ProgressDialog progressDialog;

    /**
     * Constructor for updating the brand filter only
     */
    public ApplyFilterTask(Context context, boolean showDialog, boolean postExecute, List<FilterItem> brand) {
        this.context = context;
        this.showDialog = showDialog;
        this.postExecute = postExecute;
        // Looked up on the constructing thread; it is bound as an argument in both the brand and
        // service subqueries.
        idGeoGroup = String.valueOf(new GeoObjectService(context).getFuelStationGroup());

        brandFilter = brand;
        fuelFilter = new ArrayList<>();
        serviceFilter = new ArrayList<>();
        // brand must be non-null here, or size() throws. Fuel and service are fresh empty lists,
        // so this constructor can only ever build the brand clause.
        isBrandFilter = brandFilter.size() > 0;
        isServiceFilter = serviceFilter.size() > 0;
        isFuelFiler = fuelFilter.size() > 0;

        // Runs inside the constructor, so the filter tables are written before execute is called.
        updateFilters();
    }

    /**
     * Constructor for updating all filters
     * @param context context
     * @param params list of FilterItems [ 0 ] - Brand
     *               [ 1 ] - Fuel
     *               [ 2 ] - Service
     */
    public ApplyFilterTask(Context context, List<FilterItem>... params) {
        // params must hold at least three lists in the order brand, fuel, service; fewer throws
        // ArrayIndexOutOfBoundsException, and a null list throws on size().
        this.context = context;
        idGeoGroup = String.valueOf(new GeoObjectService(context).getFuelStationGroup());

        brandFilter = params[0];
        fuelFilter = params[1];
        serviceFilter = params[2];
        isBrandFilter = brandFilter.size() > 0;
        isServiceFilter = serviceFilter.size() > 0;
        isFuelFiler = fuelFilter.size() > 0;

        updateFilters();
    }

    @Override
    protected void onPreExecute() {
        if(showDialog) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.apply_filters), true);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        applyFilters();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(postExecute) {
            // The tab list is refreshed only when the top fragment is a TabsFragment; the map
            // search below runs either way.
            FragmentExtended f = ContextWrapper.getLastFragment();
            if (f instanceof TabsFragment)
                ((TabsFragment) f).getController().filter();

            MapFragment.getMapFragment().getController().searchStationsForVisibleRegion(false, progressDialog);
        }
    }


    /**
     * Applying previously updated filters to the stations
     */
    public void applyFilters() {
        // Only ever sets the flag to 1, so rows not matched keep whatever is_filter value they
        // already had.
        ContentValues cv = new ContentValues();
        cv.put("is_filter", 1);

        // The arguments must follow the placeholder order in whereString: brand adds group then
        // flag, fuel adds flag, service adds group then flag.
        ArrayList<String> where2Values = new ArrayList<>();
        StringBuilder whereString = new StringBuilder();

        // Example: with brand and service active, the clause is "id IN (...) AND geo_hash IN
        // (...)" with arguments [group, "1", group, "1"].
        if (isBrandFilter) {
            // search stations with specified brands
            whereString.append("id").append(" IN ").append(" (SELECT ")
                    .append("s.").append("id").append(" FROM ")
                    .append("geo_object").append(" s,")
                    .append("brand").append(" b ")
                    .append(" WHERE s.").append("id_geo_group").append(" =? ")
                    .append(" AND s.").append("id_brand").append(" == b.").append("id")
                    .append(" AND b.").append("is_filter").append(" =?) ");

            where2Values.add(idGeoGroup);
            where2Values.add(isFilter);
        }

        // The joining AND is needed only when the brand clause was already written.
        if (isFuelFiler) {
            // add fuel types to query
            if (isBrandFilter)
                whereString.append(" AND ");

            // Unlike the brand and service subqueries, this one is not restricted to the fuel
            // station group.
            whereString.append("id").append(" IN").append("(").append(" SELECT ")
                    .append("f.").append("id_geoObject").append(" FROM ")
                    .append("fuel").append(" f, ")
                    .append("fuel_group").append(" fg ")
                    .append(" WHERE f.").append("id_fuel_group")
                    .append(" == fg.").append("id")
                    .append(" AND fg.").append("is_filter").append(" =?")
                    .append(")");

            where2Values.add(isFilter);
        }

        if (isServiceFilter) {
            // add services ids to query
            if (isBrandFilter || isFuelFiler)
                whereString.append(" AND ");

            // Selects the geo_hash of objects in groups other than the fuel station group whose
            // group is flagged, so a station matches when it shares a geo_hash with such an
            // object.
            whereString.append("geo_hash").append(" IN (").append(" SELECT ")
                    .append("s.").append("geo_hash").append(" FROM ")
                    .append("geo_object").append(" s, ")
                    .append("geo_group").append(" g ")
                    .append(" WHERE g.").append("id").append(" !=? ")
                    .append(" AND g.").append("id")
                    .append(" == s.").append("id_geo_group")
                    .append(" AND g.").append("is_filter").append(" =?) ");

            where2Values.add(idGeoGroup);
            where2Values.add(isFilter);
        }

        // update the database
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        // With no active filter the clause and argument array are both empty, and SQLiteDatabase
        // then updates every geo_object row.
        database.update("geo_object",
                cv,
                whereString.toString(),
                where2Values.toArray(new String[where2Values.size()]));

        // add the flag displaying stations without fuel
        boolean addEmptyStations = context.getSharedPreferences("GasVisor", 0).getBoolean("show_no_fuel", false);
        // Only when fuel is the sole active filter and the "show_no_fuel" preference is on are
        // stations of the group with no fuel rows also flagged.
        if (addEmptyStations && isFuelFiler && !isBrandFilter && !isServiceFilter) {
            database.update("geo_object",
                    cv,
                    "id IN " +
                            "( SELECT g.id" +
                            " FROM geo_object g " +
                            " WHERE g.id_geo_group =? AND " +
                            "(SELECT count(*) " +
                            " FROM fuel f " +
                            " WHERE f.id_geoObject == g.id)<1)",
                    new String[]{idGeoGroup});
        }
    }

    private void updateFilters() {
        // While an update runs the filter tables are left alone and a toast is shown, but the
        // active flags are already set, so applyFilters still runs on execute.
        if (!new InfoService(context).isUpdating()) {
            String brandList;
            String serviceList;
            String fuelList;

            // Brand keys come back quoted, while fuel and service ids are bare numbers.
            brandList = buildBrandIdList();
            serviceList = getServicesId();
            fuelList = getFuelGroupsId();

            FiltersService filtersService = new FiltersService(context);
            filtersService.updateItemsNotInFilter(brandList, fuelList, serviceList);
            filtersService.updateItemsInFilter(brandList, fuelList, serviceList);

        } else Toast.makeText(context, context.getString(R.string.update_alert), Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: keys k1 and k2 give ", 'k1', 'k2'", and substring(1) leaves " 'k1', 'k2'" with a
     * leading space. A null or empty list gives "".
     */
    private String buildBrandIdList() {
        StringBuilder builder = new StringBuilder();

        if (brandFilter != null)
            for (FilterItem item : brandFilter) {
                builder.append(", '").append(item.getBrandKey()).append("'");
            }

        return builder.toString().length() > 0 ? builder.toString().substring(1) : "";
    }

    /**
     * Example: ids 3 and 7 give ", 3, 7", and substring(2) leaves "3, 7". A null or empty list
     * gives "".
     */
    private String getFuelGroupsId() {
        StringBuilder builder = new StringBuilder();
        if (fuelFilter != null)
            for (FilterItem item : fuelFilter) {
                builder.append(", ").append(item.getId());
            }

        return builder.toString().length() > 0 ? builder.toString().substring(2) : "";
    }

    /**
     * Same joining as getFuelGroupsId: ids 3 and 7 become "3, 7".
     */
    private String getServicesId() {
        StringBuilder builder = new StringBuilder();
        if (serviceFilter != null)
            for (FilterItem item : serviceFilter) {
                builder.append(", ").append(item.getId());
            }

        return builder.toString().length() > 0 ? builder.toString().substring(2) : "";
    }
}
