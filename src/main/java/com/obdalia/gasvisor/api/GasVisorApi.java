/*
 * Client for the station service. The constructor derives one endpoint URL per action by appending
 * the action file name to apiUrl. Each request method builds its request with
 * Request.SimpleRequestBuilder and runs it asynchronously through the shared executor factory. The
 * matching parser turns the body into the value passed to the callback, and the three station
 * queries share one parser because their responses have the same envelope. Login state is a
 * UserInfo kept in memory and exported or restored as a "name:token" string.
 */
package com.obdalia.gasvisor.api;

import android.net.Uri;
import android.util.Log;

import com.obdalia.gasvisor.api.utils.ApiRequestImpl;
import com.obdalia.gasvisor.api.utils.AsyncExecutorFactoryImpl;
import com.obdalia.gasvisor.api.utils.Helper;
import com.obdalia.gasvisor.app.ServerSettings;
import com.obdalia.gasvisor.model.FuelCategory;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.Location;
import com.ellaza.wsc.AsyncResponse;
import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.Request;
import com.ellaza.wsc.executor.AsyncExecutorFactory;

import java.util.List;
import java.util.Locale;

public class GasVisorApi
{
	static final String LOGS_TAG = "FuelGuideApiLog";

	private static final AsyncExecutorFactory EXECUTOR_FACTORY = new AsyncExecutorFactoryImpl();
	private static final String PARAM_LANG = "lang";
	private static final String PARAM_RADIUS = "radius";
	private static final String PARAM_LATITUDE = "latitude";
	private static final String PARAM_LONGITUDE = "longitude";
	private static final String PARAM_ID = "stations_id";

	private static final String ACTION_FIND_GAS_STATIONS = "stationsWithin.json";
	private static final String ACTION_FIND_GAS_STATIONS_ON_PATH = "stationsOnPath.json";
	private static final String ACTION_GET_GAS_STATION = "getStationsById.json";
	private static final String ACTION_GET_FUEL_CATEGORY_LIST = "allCategories.json";
	private static final String ACTION_GET_DEFAULT_SETTINGS = "getDefaultSetting.json";

	/**
	 * The parsers keep no fields and build an ObjectMapper per call, so a single instance of each
	 * is shared by all requests.
	 */
	private static final GasStationsParser GAS_STATIONS_PARSER = new GasStationsParser();
	private static final FuelCategoryParser FUEL_CATEGORIES_PARSER = new FuelCategoryParser();
	private static final ServerSettingsParser SERVER_SETTINGS_PARSER = new ServerSettingsParser();

	private final String mFindGasStationsRequestUrl;
	private final String mFindGasStationsOnPathRequestUrl;
	private final String mGetGasStationRequestUrl;
	private final String mGetFuelCategoryList;
	private final String mGetDefaultSettingsRequestUrl;

	/**
	 * Null means logged out; it becomes non-null only when the constructor restores a login state
	 * string, and logout clears it.
	 */
	private UserInfo mUserInfo;

	public GasVisorApi(String apiUrl)
	{
		this(apiUrl, null);
	}

	public GasVisorApi(String apiUrl, String loginState)
	{
		// No separator is inserted, so apiUrl must already end with one for the action name to
		// form a valid path.
		mFindGasStationsRequestUrl = apiUrl  + ACTION_FIND_GAS_STATIONS;
		mFindGasStationsOnPathRequestUrl = apiUrl + ACTION_FIND_GAS_STATIONS_ON_PATH;
		mGetGasStationRequestUrl = apiUrl + ACTION_GET_GAS_STATION;
		mGetFuelCategoryList = apiUrl + ACTION_GET_FUEL_CATEGORY_LIST;
		mGetDefaultSettingsRequestUrl = apiUrl + ACTION_GET_DEFAULT_SETTINGS;

		// A malformed state string makes deserialize throw IllegalArgumentException, so
		// construction fails rather than starting logged out.
		if (loginState != null)
			mUserInfo = UserInfo.deserialize(loginState);
	}

	public boolean isLoggedIn()
	{
		return mUserInfo != null;
	}
	
	public AsyncResponse<LoginResult> login(String username, String password)
	{
		throw new IllegalStateException("Not Implemented yet");
	}

	public void logout()
	{
		mUserInfo = null;
	}

	/**
	 * Call only while isLoggedIn() is true, since mUserInfo is dereferenced; the string can be
	 * passed back to the two-argument constructor.
	 */
	public String getLoginState()
	{
		return mUserInfo.serialize();
	}
	
	public AsyncResponse<List<GasStation>> findGasStations(double radius, double latitude, double longitude, AsyncResponseCallback<List<GasStation>> callback)
	{
		Log.e("radius", "" + radius);

		// Values go out in Double.toString form before URI encoding, so 0.5 is sent as "0.5" and
		// 0.0001 as "1.0E-4". Lang is the default locale's toString, such as en_US.
		return new Request.SimpleRequestBuilder()
				.setBaseUrl(mFindGasStationsRequestUrl)
				.setParam(PARAM_RADIUS, Uri.encode(Double.toString(radius)))
				.setParam(PARAM_LATITUDE, Uri.encode(Double.toString(latitude)))
				.setParam(PARAM_LONGITUDE, Uri.encode(Double.toString(longitude)))
				.setParam(PARAM_LANG, Locale.getDefault().toString())
				.getRequest(ApiRequestImpl.class)
				.executeAsync(GAS_STATIONS_PARSER, callback, EXECUTOR_FACTORY);
	}
	
	public AsyncResponse<List<GasStation>> findGasStationsOnPath(List<Location> path, AsyncResponseCallback<List<GasStation>> callback)
	{
		// The path travels in the body as JSON from Helper.toJSON with media type
		// application/json; the other calls send only parameters.
		return new Request.SimpleRequestBuilder()
				.setMethod(1)
				.setMediaType("application/json")
				.setBaseUrl(mFindGasStationsOnPathRequestUrl)
				.setParam(PARAM_LANG, Locale.getDefault().toString())
				.setBody(Helper.toJSON(path))
				.getRequest(ApiRequestImpl.class)
				.executeAsync(GAS_STATIONS_PARSER, callback, EXECUTOR_FACTORY);
	}
	
	public AsyncResponse<List<GasStation>> getGasStation(String ids, AsyncResponseCallback<List<GasStation>> callback)
	{
		return new Request.SimpleRequestBuilder()
				.setBaseUrl(mGetGasStationRequestUrl)
				.setParam(PARAM_ID, Uri.encode(ids))
				.setParam(PARAM_LANG, Locale.getDefault().toString())
				.getRequest(ApiRequestImpl.class)
				.executeAsync(GAS_STATIONS_PARSER, callback, EXECUTOR_FACTORY);
	}

	public AsyncResponse<List<FuelCategory>> getFuelCategories(AsyncResponseCallback<List<FuelCategory>> callback)
	{
		// The only call that sends no lang parameter.
		return new Request.SimpleRequestBuilder()
				.setBaseUrl(mGetFuelCategoryList)
				.getRequest(ApiRequestImpl.class)
				.executeAsync(FUEL_CATEGORIES_PARSER, callback, EXECUTOR_FACTORY);
	}

	public AsyncResponse<ServerSettings> getDefaultSettings(AsyncResponseCallback<ServerSettings> callback)
	{
		return new Request.SimpleRequestBuilder()
				.setBaseUrl(mGetDefaultSettingsRequestUrl)
				.setParam(PARAM_LANG, Locale.getDefault().toString())
				.getRequest(ApiRequestImpl.class)
				.executeAsync(SERVER_SETTINGS_PARSER, callback, EXECUTOR_FACTORY);
	}

	private static final class UserInfo
	{
		String mUserName;
		String mUserToken;

		UserInfo(String userName, String userToken)
		{
			mUserName = userName;
			mUserToken = userToken;
		}

		String serialize()
		{
			return String.format("%s:%s", mUserName, mUserToken);
		}

		static UserInfo deserialize(String source)
		{
			// The limit of 2 splits at the first colon only, so "user:ab:cd" gives name "user" and
			// token "ab:cd". A string with no colon, or with an empty side such as ":tok", is
			// rejected.
			final String[] split= source.split(":", 2);
			if (split.length != 2 || com.obdalia.gasvisor.utils.Helper.isNullOrEmpty(split[0])
					|| com.obdalia.gasvisor.utils.Helper.isNullOrEmpty(split[1]))
				throw new IllegalArgumentException();
			return new UserInfo(split[0], split[1]);
		}
	}
	
}
