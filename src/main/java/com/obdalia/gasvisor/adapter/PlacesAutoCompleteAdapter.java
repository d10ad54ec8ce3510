/*
 * Supplies city-name suggestions to an autocomplete text field by querying the Places autocomplete
 * web service. The Filter built in getFilter runs performFiltering off the UI thread. There,
 * getAutocomplete fetches the raw JSON and getPlacesList turns its predictions into description
 * strings. publishResults then swaps that list into resultList on the UI thread and tells the view
 * to refresh. getCount and getItem read only resultList, so the adapter reports zero items until a
 * filter pass publishes a list.
 */
package com.obdalia.gasvisor.adapter;

import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.response.ResponseHelper;
import com.obdalia.gasvisor.core.ContextWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Replaced wholesale by publishResults rather than changed in place. It stays null until a
     * filter pass returns a non-null list, and getCount treats null as empty.
     */
    private List<String> resultList;

    public PlacesAutoCompleteAdapter(int textViewResourceId) {
        // The parent context is ContextWrapper's current activity, so that activity must exist
        // when the adapter is built.
        super(ContextWrapper.getActivity(), textViewResourceId);
    }

    @Override
    public int getCount() {
        return this.resultList != null ? resultList.size() : 0;
    }

    @Override
    public String getItem(int index) {
        String result = null;
        try {
            // An out-of-range index is caught below and yields null instead of throwing; for
            // example, index 5 on a three-item list returns null.
            return resultList.get(index);
        }catch (IndexOutOfBoundsException ex){
            ex.printStackTrace();
        }
        return result;

    }
    @Override
    public Filter getFilter() {
        Filter filter = null;
        try {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        try {
                            // Retrieve the autocomplete results.
                            if(constraint.length() > 3) {
                                // Only inputs of four or more characters reach the network. For
                                // "Rom" the results stay empty with count 0, so publishResults
                                // keeps the old resultList and invalidates the list.
                                String placesAutocompleteResult = getAutocomplete(constraint.toString());
                                // The list is built here, off the UI thread; publishResults
                                // replaces the shared field.
                                List<String> places = getPlacesList(placesAutocompleteResult);

                                // Assign the data to the FilterResults
                                filterResults.values = places;
                                filterResults.count = places.size();
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            // Any failure in the request or parsing still publishes an empty,
                            // non-null list, so the previous suggestions are cleared rather than
                            // kept.
                            List<String> empty = new ArrayList<>();
                            filterResults.values = empty;
                            filterResults.count = empty.size();
                        }

                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    try {
                        if (results != null && results.values != null) {
                            // The cast holds because performFiltering only ever stores
                            // List<String> values.
                            resultList = (List<String>) results.values;
                        }
                        // A non-empty result with live text redraws the rows; a zero count or
                        // cleared text invalidates the list instead.
                        if (results != null && results.count > 0 && constraint != null) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } catch (IllegalStateException | NullPointerException e) {
            e.printStackTrace();
        }
        return filter;
    }

    /**
     * Returns autocomplete place by query.
     * @param input is query for search.
     * @return JSON response, or null on failure
     */
    public static String getAutocomplete(String input) {
        // Declared outside the try so the finally block can disconnect after a successful return
        // as well as after a failure.
        HttpURLConnection conn = null;
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=");
            // The query is URL-encoded as UTF-8 so spaces and non-ASCII city names survive in the
            // query string; for example, "San José" becomes San+Jos%C3%A9.
            buffer.append(URLEncoder.encode(input, "utf8"));
            buffer.append("&key=").
                    append(ContextWrapper.getActivity().getString(R.string.BROWSER_KEY));
            // The language of the device's default locale asks the service for suggestions in the
            // user's language.
            buffer.append("&language=").
                    append(Locale.getDefault().getLanguage());
            // The (cities) type limits predictions to city-level places.
            buffer.append("&types=");
            buffer.append("(cities)");
            buffer.append("&sensor=false");
            URL url = new URL(buffer.toString());
            conn = (HttpURLConnection) url.openConnection();
            String jsonResults = ResponseHelper.getResponse(conn);

            // The body is returned unparsed; getPlacesList does the JSON work.
            return jsonResults;

        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only after an IOException or NullPointerException, so callers get null on
        // failure.
        return null;
    }

    private List<String> getPlacesList(String jsonResult) {
        // Starts empty so a JSONException before the predictions array is read still returns an
        // empty list.
        List<String> resultList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            JSONArray predsJsonArray = jsonObject.getJSONArray("predictions");
            // Presized to the prediction count. If a later entry has no description, the entries
            // added so far are returned.
            resultList = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                // Each prediction contributes only its description text, which becomes a
                // suggestion row.
                resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultList;
    }
}
