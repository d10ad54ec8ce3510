/*
 * Turns distance, route and place-search calls into HTTP GET requests to three JSON web services
 * and parses the answers into the app's model types. Each public method checks its points, builds
 * a Request with SimpleRequestBuilder and hands it one of the static parsers. The three
 * asynchronous calls share one executor factory, while findPlaces waits for its parsed answer.
 * Every parser goes through read, which decodes the body as UTF-8 JSON and turns any status not
 * listed for that call into a ResponseFormatException. The places key is the only instance state,
 * and only findPlaces sends it.
 */
package com.obdalia.gasvisor.api.maps.google;

import android.net.Uri;

import com.ellaza.wsc.AsyncResponse;
import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.Parser;
import com.ellaza.wsc.Request;
import com.ellaza.wsc.Response;
import com.ellaza.wsc.exception.ResponseFormatException;
import com.ellaza.wsc.exception.TransferException;
import com.ellaza.wsc.exception.WSCException;
import com.ellaza.wsc.executor.AsyncExecutorFactory;
import com.ellaza.wsc.utils.Helper;
import com.obdalia.gasvisor.api.maps.MapsApiProvider;
import com.obdalia.gasvisor.api.utils.AsyncExecutorFactoryImpl;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.model.Distance;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.model.Place;
import com.obdalia.gasvisor.model.Route;
import com.obdalia.gasvisor.model.UnitType;
import com.obdalia.gasvisor.util.JSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Google's web APIs: Distance Matrix for distances, Directions for routes, Places Autocomplete for
 * places. Answers of the asynchronous calls come on the main thread, like those of GasVisorApi.
 */
public final class GoogleMapsApiProvider implements MapsApiProvider {

	private static final String DISTANCE_MATRIX_URL = "https://maps.googleapis.com/maps/api/distancematrix/json";
	private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";
	private static final String AUTOCOMPLETE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

	/**
	 * One executor factory, shared by every asynchronous call of every instance.
	 */
	private static final AsyncExecutorFactory EXECUTOR_FACTORY = new AsyncExecutorFactoryImpl();

	/**
	 * Reads only the first row, since distanceRequest sends a single origin, and turns each
	 * element into one Distance in destination order. The list is as long as the elements array,
	 * e.g. destinations A and B with B unreachable give [distance to A, null].
	 */
	private static final Parser<List<Distance>> DISTANCES_PARSER = new Parser<List<Distance>>() {
		@Override
		public List<Distance> parse(InputStream content) throws ResponseFormatException {
			try {
				JSONObject json = read(content, "OK");
				JSONArray elements = json.getJSONArray("rows").getJSONObject(0).getJSONArray("elements");
				List<Distance> distances = new ArrayList<Distance>(elements.length());
				for (int i = 0; i < elements.length(); i++) {
					JSONObject element = elements.getJSONObject(i);
					// The numeric value is wrapped as Metric whatever units were requested, while
					// the text is kept as the service formatted it.
					JSONObject distance = element.optJSONObject("distance");
					// A point with no road to it has no distance
					distances.add("OK".equals(element.optString("status")) && distance != null
							? new Distance(distance.getDouble("value"), UnitType.Metric, distance.optString("text"))
							: null);
				}
				return distances;
			} catch (JSONException e) {
				// A missing key or a wrong type anywhere on the rows[0].elements path becomes a
				// format error, so callers see one kind of failure.
				throw new ResponseFormatException(e);
			}
		}
	};

	/**
	 * Reuses the list parser and takes the first entry: getDistance sends one destination, so this
	 * is that destination's Distance, or null when it cannot be reached.
	 */
	private static final Parser<Distance> DISTANCE_PARSER = new Parser<Distance>() {
		@Override
		public Distance parse(InputStream content) throws TransferException, ResponseFormatException {
			return DISTANCES_PARSER.parse(content).get(0);
		}
	};

	/**
	 * ZERO_RESULTS and NOT_FOUND are accepted as well as OK, so "no route" gives an empty Route
	 * instead of an error. Points and distance are filled only when the routes array has entries.
	 */
	private static final Parser<Route> ROUTE_PARSER = new Parser<Route>() {
		@Override
		public Route parse(InputStream content) throws ResponseFormatException {
			try {
				JSONObject json = read(content, "OK", "ZERO_RESULTS", "NOT_FOUND");
				Route route = new Route();
				JSONArray routes = json.optJSONArray("routes");
				if (routes != null && routes.length() > 0) {
					// Points come from JSONParser over the whole response. The distance is the
					// first leg of the first route, divided by 1000, e.g. a value of 12345 becomes
					// 12.345.
					route.setPoints(JSONParser.parseRoute(json));
					route.setDistance(routes.getJSONObject(0).getJSONArray("legs").getJSONObject(0)
							.getJSONObject("distance").getDouble("value") / 1000);
				}
				return route;
			} catch (JSONException e) {
				throw new ResponseFormatException(e);
			}
		}
	};

	/**
	 * ZERO_RESULTS gives an empty list. Each prediction's description fills both text arguments of
	 * Place, with -1 and null for the others.
	 */
	private static final Parser<List<Place>> PLACES_PARSER = new Parser<List<Place>>() {
		@Override
		public List<Place> parse(InputStream content) throws ResponseFormatException {
			try {
				JSONArray predictions = read(content, "OK", "ZERO_RESULTS").getJSONArray("predictions");
				List<Place> places = new ArrayList<Place>(predictions.length());
				for (int i = 0; i < predictions.length(); i++) {
					String description = predictions.getJSONObject(i).getString("description");
					places.add(new Place(-1, description, description, null));
				}
				return places;
			} catch (JSONException e) {
				throw new ResponseFormatException(e);
			}
		}
	};

	/**
	 * Sent only by findPlaces; distance and route requests carry no key.
	 */
	private final String mPlacesApiKey;

	public GoogleMapsApiProvider(String placesApiKey) {
		mPlacesApiKey = placesApiKey;
	}

	/**
	 * The body as JSON, when its status is one of the given ones.
	 */
	private static JSONObject read(InputStream content, String... statuses) throws JSONException, ResponseFormatException {
		// Reads the whole stream into memory before parsing; Helper leaves the stream open.
		JSONObject json = new JSONObject(Helper.readAsString(content, Charset.forName("UTF-8")));
		// optString gives "" when the status is absent, which matches no listed status and so
		// fails.
		String status = json.optString("status");
		for (String ok : statuses) {
			if (ok.equals(status)) {
				return json;
			}
		}
		// The message is the rejected status text, or empty when the body had none.
		throw new ResponseFormatException(WSCException.RESPONSE_FORMAT_ERROR_CODE, status);
	}

	/**
	 * Throws IllegalArgumentException, with no message, at the first null. It runs before any
	 * request is built, so nothing is sent.
	 */
	private static void check(Location... points) {
		for (Location point : points) {
			if (point == null) {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Points are turned into text by the app's own Helper and then URI-encoded. Units follow the
	 * user's setting, read from the app singleton at call time, and language follows the device's
	 * default locale.
	 */
	private static Request distanceRequest(Location from, List<Location> to) {
		return new Request.SimpleRequestBuilder()
				.setBaseUrl(DISTANCE_MATRIX_URL)
				.setParam("origins", Uri.encode(com.obdalia.gasvisor.api.utils.Helper.toString(from)))
				.setParam("destinations", Uri.encode(com.obdalia.gasvisor.api.utils.Helper.toString(to)))
				.setParam("mode", "driving")
				.setParam("units", com.obdalia.gasvisor.api.utils.Helper.toString(GasVisorApp.getInstance().getSettings().getUnitType()))
				.setParam("language", Locale.getDefault().getLanguage())
				.setParam("sensor", "false")
				.getRequest();
	}

	@Override
	public AsyncResponse<Distance> getDistance(Location from, Location to, AsyncResponseCallback<Distance> callback) {
		check(from, to);
		return distanceRequest(from, Collections.singletonList(to)).executeAsync(DISTANCE_PARSER, callback, EXECUTOR_FACTORY);
	}

	@Override
	public AsyncResponse<List<Distance>> getDistances(Location from, List<Location> to, AsyncResponseCallback<List<Distance>> callback) {
		// to.size() runs before its elements are checked, so a null list throws
		// NullPointerException rather than IllegalArgumentException.
		check(from);
		// Copies the list into an array so every element passes through check; an empty list
		// passes.
		check(to.toArray(new Location[to.size()]));
		return distanceRequest(from, to).executeAsync(DISTANCES_PARSER, callback, EXECUTOR_FACTORY);
	}

	@Override
	public AsyncResponse<Route> getRoute(Location from, Location to, AsyncResponseCallback<Route> callback) {
		check(from, to);
		// Uses the singular origin and destination keys and sends no units, since ROUTE_PARSER
		// reads only the numeric distance value.
		return new Request.SimpleRequestBuilder()
				.setBaseUrl(DIRECTIONS_URL)
				.setParam("origin", Uri.encode(com.obdalia.gasvisor.api.utils.Helper.toString(from)))
				.setParam("destination", Uri.encode(com.obdalia.gasvisor.api.utils.Helper.toString(to)))
				.setParam("mode", "driving")
				.setParam("language", Locale.getDefault().getLanguage())
				.setParam("sensor", "false")
				.getRequest()
				.executeAsync(ROUTE_PARSER, callback, EXECUTOR_FACTORY);
	}

	@Override
	public Response<List<Place>> findPlaces(String text) {
		// Runs with execute rather than executeAsync, so it needs no callback or executor and
		// returns the parsed Response directly.
		return new Request.SimpleRequestBuilder()
				.setBaseUrl(AUTOCOMPLETE_URL)
				.setParam("input", Uri.encode(text))
				.setParam("key", Uri.encode(mPlacesApiKey))
				.setParam("language", Locale.getDefault().getLanguage())
				.setParam("sensor", "false")
				.getRequest()
				.execute(PLACES_PARSER);
	}
}
