/*
 * Gathers static helpers that the app's screens share: country detection and storage, conversion
 * between metres or feet and kilometres or miles, price formatting and three-band price colouring,
 * relative-time text, dialogs, filling station detail views, activity navigation and a bitmap file
 * cache. The country code flows from the background geocoder task into private preferences through
 * setCountryCode and back out through getCountryCode, which falls back to the network country.
 * Price colouring runs first, with setFuelInfoPriceColors or setGasStationDataPriceColors storing
 * a colour on each FuelInfo, and getItemBitmap later reads that stored colour to pick a map
 * marker. saveBitmap and findBitmap choose their folder by the same test, so a file written by one
 * is read by the other, and prepareCacheDir creates or empties the external folder they use.
 */
package com.obdalia.gasvisor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.FuelSettings;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.app.Settings;
import com.obdalia.gasvisor.model.FuelInfo;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.screens.StationInfoActivity;
import com.obdalia.gasvisor.view.SortingMode;
import com.obdalia.gasvisor.view.StoringContext;
import com.obdalia.gasvisor.view.adapters.GasStationItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and shared constants; the lint suppression covers the default-locale
 * toLowerCase and String.format calls below.
 */
@SuppressLint("DefaultLocale")
public final class Helper {
    
    /**
     * Application singleton read once at class initialisation; preferences, system services,
     * settings and favourites are all reached through it.
     */
    private final static GasVisorApp APP = GasVisorApp.getInstance();
    
    /**
     * Preference file and key shared by the country getter and setter; both must name the same
     * pair or a stored code is not found.
     */
    private static final String countryPrefs = "country_prefs";
    private static final String countryKey = "country";
    
    private static final double KM_TO_MI_CONVERSION_FACTOR = 1.609344;
    /**
     * Metres per kilometre; divides metric distances in convertToKmOrMl.
     */
    private static final double M_TO_KM_CONVERSION_FACTOR = 1000.0;
    /**
     * Metres per foot; convertUnits multiplies or divides by it depending on the branch.
     */
    private static final double M_TO_FT_CONVERSION_FACTOR = 0.3048;
    /**
     * Feet per mile; divides imperial distances in convertToKmOrMl.
     */
    private static final double FT_TO_MI_CONVERSION_FACTOR = 5280.0;
    
    /**
     * Intent extra key carried by both gotoSearchResultActivity and gotoStationInfoActivity.
     */
    public static final String SECOND_PAGE = "second_page_key";
    
    /**
     * Picks a splash drawable from the lower-cased country code; only "ua" and "ru" have one, and
     * -1 tells the caller there is no splash to show.
     */
    public final static int getSpalashScreenId() {
        String countryCode = getCountryCode();
        if (countryCode.equals("ua")) {
        	return R.drawable.splash_ua;
        } else if (countryCode.equals("ru")){
        	return R.drawable.splash_ru;
        } else {
        	return -1;
        }
    }
    
    /**
     * A stored code wins; the telephony network country is used only when nothing is stored or the
     * stored value is empty.
     */
    public final static String getCountryCode() {
        SharedPreferences prefs = APP.getSharedPreferences(countryPrefs, Activity.MODE_PRIVATE);
        String countryCode = "";
        if (prefs.contains(countryKey)) {
            countryCode = prefs.getString(countryKey, "");
        }
        // Covers both a missing key and an empty stored value; the network value is not written
        // back, so the next call asks telephony again.
        if (countryCode.equals("")) {
            TelephonyManager tm = (TelephonyManager) APP.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getNetworkCountryIso();
        }
        // Lower-casing matters because codes stored through the geocoder path arrive as ISO codes
        // such as "UA", while getSpalashScreenId compares against "ua" and "ru".
        countryCode = countryCode.toLowerCase();
        return countryCode;
    }
    
    /**
     * Stores the code as given, without lower-casing; commit blocks until the preference file is
     * written.
     */
    public final static void setCountryCode(String code) {
        SharedPreferences prefs = APP.getSharedPreferences(countryPrefs, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(countryKey, code);
        editor.commit();
    }

    /**
     * Resolves the country of a location in the background and stores it; the instance initialiser
     * calls execute, so constructing the task starts it and this method returns at once. Callers
     * get no result; later getCountryCode calls see the new value once onPostExecute has run.
     */
    public final static void getCountryCode(final com.obdalia.gasvisor.model.Location location) {

        new AsyncTask<Void, Void, Address>() {
            {
                execute();
            }
            @Override
            protected Address doInBackground(Void... params) {
                Geocoder geocoder = new Geocoder(APP.getApplicationContext(), Locale.getDefault());
                try {
                    List<Address> address = null;
                    // Up to four attempts, stopping at the first non-null list; an IOException
                    // leaves the loop through the catch, and the task then returns null.
                    for (int i = 0; address == null && i <= 3; ++i) {
                        address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    }
                    
                    // An empty list counts as no answer; only the first address is used.
                    if (address != null && address.size() > 0)
                        return address.get(0);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                return null;
            }
            @Override
            protected void onPostExecute(Address res) {
                // Runs on the main thread; a failed lookup or an address without a country code
                // leaves the stored value untouched.
                if (res == null || TextUtils.isEmpty(res.getCountryCode()))
                    return;
                String countryName = res.getCountryCode();
                Log.i("new country", countryName);
                setCountryCode(countryName);
            }
        };

    }
    
    /**
     * Renames only the exact label "ДП", and only when the default language is Russian or English;
     * any other name or language is returned unchanged.
     */
    public final static String mapFuleTypeName(String name) {
        Locale current = Locale.getDefault();
        if (current.getLanguage().equals("ru")) {
            if (name.equals("ДП"))
                name = "ДТ";
        } else
        if (current.getLanguage().equals("en")) {
            if (name.equals("ДП"))
                name = "Diesel";
        }
        return name;
    }
    
    /**
     * Perpendicular distance from P to the infinite line through A and B: the cross product of AP
     * and AB divided by the length of AB. Example: A(0,0), B(4,0), P(1,3) gives |1*0 - 3*4| / 4 =
     * 3.
     */
    public static double pointToLineDistance(Point A, Point B, Point P) 
    {
       double normalLength = Math.sqrt((B.x-A.x)*(B.x-A.x)+(B.y-A.y)*(B.y-A.y));
       return Math.abs((P.x-A.x)*(B.y-A.y)-(P.y-A.y)*(B.x-A.x))/normalLength;
    }
    
    /**
     * Distance from pt to the segment p1–p2, found by projecting pt onto the segment and clamping
     * the projection to the end points; a zero-length segment reduces to the distance to p1.
     */
    public static double FindDistanceToSegment(Point pt,
            Point p1, Point p2) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        
        double distance;

        if ((dx == 0) && (dy == 0)) {
            dx = pt.x - p1.x;
            dy = pt.y - p1.y;
            distance = Math.sqrt(dx * dx + dy * dy);
        } else {
            // t is the projection of p1→pt onto p1→p2 as a fraction of the segment length; below 0
            // the nearest point is p1, above 1 it is p2. Example: p1(0,0), p2(10,0), pt(-4,3)
            // gives t = -0.4, so the distance is measured to p1 and is 5.
            float t = ((pt.x - p1.x) * dx + (pt.y - p1.y) * dy) /
                    (dx * dx + dy * dy);
            if (t < 0) {
                new Point(p1.x, p1.y);
                dx = pt.x - p1.x;
                dy = pt.y - p1.y;
            } else if (t > 1) {
                new Point(p2.x, p2.y);
                dx = pt.x - p2.x;
                dy = pt.y - p2.y;
            } else {
                // Inside the segment the nearest point is truncated to whole pixels. Example:
                // pt(5,3) against segment (0,0)–(10,0) gives t = 0.5, closest (5,0), distance 3.
                Point closest = new Point((int) (p1.x + t * dx),
                        (int) (p1.y + t * dy));
                dx = pt.x - closest.x;
                dy = pt.y - closest.y;
            }
            distance = Math.sqrt(dx * dx + dy * dy);
        }
        return distance;
    }
    
    /**
     * Only null and the zero-length string count; a whitespace-only string is not empty here.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }
    
    public static String wrapNullString(String str) {
        return (str == null ? "" : str);
    }
    
    /**
     * Decides by the device locale's country, not the stored or network country from
     * getCountryCode; US, LR and MM get Imperial, every other country Metric.
     */
    public static com.obdalia.gasvisor.model.UnitType getCurrentUnitType() {
        String countryCode = Locale.getDefault().getCountry();
        return ("US".equals(countryCode) 
                || "LR".equals(countryCode) 
                || "MM".equals(countryCode)) 
                    ? com.obdalia.gasvisor.model.UnitType.Imperial 
                    : com.obdalia.gasvisor.model.UnitType.Metric;
    }

    /**
     * Maps each unit type to its label resource; a value the switch does not handle raises
     * IllegalArgumentException.
     */
    public static String formatUnitType(Context context, com.obdalia.gasvisor.model.UnitType unitType) {
        String value;

        switch (unitType) {
            case Metric:
                value = context.getString(R.string.metric_units);
                break;
            
            case Imperial:
                value = context.getString(R.string.imperial_units);
                break;

            default:
                throw new IllegalArgumentException();
        }

        return value;
    }

    /**
     * Volume counterpart of formatUnitType, with the same exception for unhandled values.
     */
    public static String formatVolumeUnitType(Context context, com.obdalia.gasvisor.model.UnitType unitType) {
        String value;

        switch (unitType) {
            case Metric:
                value = context.getString(R.string.volume_metric_units);
                break;

            case Imperial:
                value = context.getString(R.string.volume_imperial_units);
                break;

            default:
                throw new IllegalArgumentException();
        }

        return value;
    }

    /**
     * Copies only latitude and longitude into the app's own Location type.
     */
    public static Location convertLocation(android.location.Location location) {
        return new Location(location.getLatitude(), location.getLongitude());
    }

    /**
     * Metric values are treated as metres and imperial values as feet, giving kilometres or miles
     * respectively: 1500 metric gives 1.5, and 10560 imperial gives 2.0.
     */
    public static double convertToKmOrMl(com.obdalia.gasvisor.model.UnitType originUnitType, double distanceValue) {
        double value;

        switch (originUnitType) {
            case Metric:
                value = distanceValue / M_TO_KM_CONVERSION_FACTOR;
                break;

            case Imperial:
                value = distanceValue / FT_TO_MI_CONVERSION_FACTOR;
                break;

            default:
                throw new IllegalArgumentException();
        }

        return value;
    }

    public static double convertToKmOrMl(com.obdalia.gasvisor.model.Distance distance) {
        return convertToKmOrMl(distance.getUnitType(), distance.getDistanceValue());
    }

    /**
     * The Metric branch multiplies by 0.3048 (feet to metres) and the Imperial branch divides
     * (metres to feet); convertToMeters and convertToKilometers pass Metric to turn feet into
     * metres. Example: 1000 through the Metric branch gives 304.8.
     */
    public static double convertUnits(com.obdalia.gasvisor.model.UnitType originUnitType, double distanceValue) {
        double value;

        switch (originUnitType) {
            case Metric:
                value = distanceValue * M_TO_FT_CONVERSION_FACTOR;
                break;

            case Imperial:
                value = distanceValue / M_TO_FT_CONVERSION_FACTOR;
                break;

            default:
                throw new IllegalArgumentException();
        }

        return value;
    }

    /**
     * Metric distances are already metres; imperial ones are feet turned into metres, so 1000 ft
     * gives 304.8.
     */
    public static double convertToMeters(com.obdalia.gasvisor.model.Distance distance) {
        double value;
        switch (distance.getUnitType()) {
            case Metric:
                value = distance.getDistanceValue();
                break;

            case Imperial:
                value = convertUnits(com.obdalia.gasvisor.model.UnitType.Metric, distance.getDistanceValue());
                break;

            default:
                throw new IllegalArgumentException();
        }

        return value;
    }

    /**
     * Same rule as the Distance overload, for a raw unit type and value.
     */
    public static double convertToMeters(com.obdalia.gasvisor.model.UnitType originUnitType, double distanceValue) {
        double value;

        switch (originUnitType) {
            case Metric:
                value = distanceValue;
                break;

            case Imperial:
                value = convertUnits(com.obdalia.gasvisor.model.UnitType.Metric, distanceValue);
                break;

            default:
                throw new IllegalArgumentException();
        }

        return value;
    }

    /**
     * Feet are first turned into metres, then every value is divided by 1000: 5280 imperial gives
     * 1609.344 m and then 1.609344 km.
     */
    public static double convertToKilometers(com.obdalia.gasvisor.model.UnitType originUnitType, double distanceValue) {
        if (originUnitType == com.obdalia.gasvisor.model.UnitType.Imperial)
            distanceValue = convertUnits(com.obdalia.gasvisor.model.UnitType.Metric, distanceValue);
        
        return convertToKmOrMl(com.obdalia.gasvisor.model.UnitType.Metric, distanceValue);
    }
    
    /**
     * A zero price shows a placeholder instead of an amount; otherwise the default locale's
     * currency format is used with the given ISO currency code, and Currency.getInstance throws
     * for a code it does not know.
     */
    public final static String getFormatedPrice(double price, String currency) {
        String priceText;
        if (price == 0)
            priceText = "-//-";
        else {
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setCurrency(Currency.getInstance(currency));
            priceText = nf.format(price);
        }
        
        return priceText;
    }

    /**
     * Reads the price and the currency code from the fuel record.
     */
    public final static String getFormatedPrice(FuelInfo fuelInfo) {
        return getFormatedPrice(fuelInfo.getPriceValue(), fuelInfo.getCurrencyCode());
    }

    /**
     * Reloads without attaching saved state.
     */
    public static void reloadActivity(Activity activity) {
        reloadActivity(activity, null);
    }

    /**
     * Restarts the activity with its own launch intent; when state is given it is put on that same
     * intent under "STATE" together with a RELOADING flag of true. finish comes before
     * startActivity, and the no-animation flag hides the switch.
     */
    public static void reloadActivity(Activity activity, Bundle state) {
        Intent intent = activity.getIntent();

        if (state != null) {
            intent.putExtra("RELOADING", true);
            intent.putExtra("STATE", state);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        activity.finish();
        activity.startActivity(intent);
    }
    
    /**
     * Modal alert with a single OK button that only dismisses; setCancelable(false) means back
     * cannot close it. Exceptions while building or showing are logged and swallowed.
     */
    public static void showAlert(Context context, String text) {
        try {
            new AlertDialog.Builder(context)
            .setTitle(R.string.title_alert)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void showAlert(Context context, int messageResourceID) {
        showAlert(context, context.getResources().getString(messageResourceID));
    }    
    
    /**
     * OK/Cancel variant; each listener runs for its button, and any exception while building or
     * showing is dropped without logging.
     */
    public static void showAlert(Context context, String text,
            DialogInterface.OnClickListener positiveClick,
            DialogInterface.OnClickListener negativeClick) {
        try {
            new AlertDialog.Builder(context)
                .setTitle(R.string.title_alert)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, positiveClick)
                .setNegativeButton(R.string.cancel, negativeClick).create().show();
        } catch (Exception e) {
        }
    }
    
    /**
     * Three-button variant with OK, neutral and No; as above, failures are dropped without
     * logging.
     */
    public static void showAlert(Context context, String text,
            DialogInterface.OnClickListener positiveClick,
            DialogInterface.OnClickListener neutralClick,
            DialogInterface.OnClickListener negativeClick) {
        try {
            new AlertDialog.Builder(context)
                .setTitle(R.string.title_alert)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, positiveClick)
                .setNeutralButton(R.string.neutral, neutralClick)
                .setNegativeButton(R.string.no, negativeClick).create().show();
        } catch (Exception e) {
        }
    }
    
    /**
     * Configures the caller's dialog as indeterminate and shows it; the caller owns it and must
     * dismiss it.
     */
    public static void showBusyIndicator(ProgressDialog busyIndicator, String text) {
        busyIndicator.setMessage(text);
        busyIndicator.setIndeterminate(true);
        busyIndicator.show();
    }
    
    /**
     * Same as above, with the message taken from a string resource.
     */
    public static void showBusyIndicator(ProgressDialog busyIndicator, Context context, int resId) {
        busyIndicator.setMessage(context.getResources().getString(resId));
        busyIndicator.setIndeterminate(true);
        busyIndicator.show();
    }
    
    /**
     * Sorts positive prices into three equal bands between the lowest and highest price and stores
     * a colour per band on each FuelInfo; null entries are skipped and entries with zero or
     * negative price get black.
     */
    public static void setFuelInfoPriceColors(List<FuelInfo> fuelInfoList) {
        // Only non-null entries with a positive price count toward the range.
        int MinMaxCount = 0;
        double minPrice = Double.MAX_VALUE;
        double maxPrice = Double.MIN_VALUE;
        
        for (FuelInfo fuelInfo : fuelInfoList) {
            if (fuelInfo != null && fuelInfo.getPriceValue() > 0) {
                MinMaxCount++;
                
                if (fuelInfo.getPriceValue() < minPrice)
                    minPrice = fuelInfo.getPriceValue();
                
                if (fuelInfo.getPriceValue() > maxPrice)
                    maxPrice = fuelInfo.getPriceValue();
            }
        }
        
        // With no usable price the list is left unchanged, including entries that would otherwise
        // turn black.
        if (MinMaxCount <= 0)
            return;
        
        // Thresholds sit at one and two thirds of the range. Example: prices 10, 12 and 16 give
        // thresholds 12 and 14, so 16 lands in the top band while 12 and 10, not above 12, land in
        // the bottom band. If all prices are equal, both thresholds equal that price and every
        // entry gets the bottom colour.
        double minPriceThreshold = minPrice + (maxPrice - minPrice) / 3;
        double maxPriceThreshold = minPrice + (maxPrice - minPrice) * 2 / 3;
        
        for (FuelInfo fuelInfo : fuelInfoList) {
            if (fuelInfo != null && fuelInfo.getPriceValue() > 0) {
                // The three colour constants set here are the same ones getItemBitmap compares
                // against when choosing a marker.
                if (fuelInfo.getPriceValue() > maxPriceThreshold) {
                    fuelInfo.updatePriceColor(-2091996);
                } else
                    if (fuelInfo.getPriceValue() > minPriceThreshold) {
                    fuelInfo.updatePriceColor(-3328);
                } else {
                    fuelInfo.updatePriceColor(-15757822);
                }
            } else
                if (fuelInfo != null){
                fuelInfo.updatePriceColor(Color.BLACK);
            }
        }
    }

    /**
     * Uses caller-supplied thresholds: a price at or below the lower one is green, strictly
     * between them yellow, at or above the upper one red, and a null fuel is black. Unlike the
     * list methods, a zero price counts as green here.
     */
    public final static int getItemColor(FuelInfo favoriteFuel, double minPriceThreshold, double maxPriceThreshold) {
        if (favoriteFuel != null) {
            double price = favoriteFuel.getPriceValue();
            if (price <= minPriceThreshold) {
                return Color.GREEN;
            }
            if (price > minPriceThreshold && price < maxPriceThreshold)
                return Color.YELLOW;
            else if (price >= maxPriceThreshold)
                return Color.RED;
        } 
        
        return Color.BLACK;
    }

    /**
     * Same banding as setFuelInfoPriceColors, but the range is taken only from each item's
     * favourite fuel, and only that fuel is recoloured.
     */
    public static void setGasStationDataPriceColors(List<? extends GasStationItem> gasStationDataList) {
        int MinMaxCount = 0;
        double minPrice = Double.MAX_VALUE;
        double maxPrice = Double.MIN_VALUE;
        
        for (GasStationItem gasStationData : gasStationDataList) {
            FuelInfo fuelInfo = gasStationData.getFavoriteFuel();
            if (fuelInfo != null && fuelInfo.getPriceValue() > 0) {
                MinMaxCount++;
                
                if (fuelInfo.getPriceValue() < minPrice)
                    minPrice = fuelInfo.getPriceValue();
                
                if (fuelInfo.getPriceValue() > maxPrice)
                    maxPrice = fuelInfo.getPriceValue();
            }
        }
        
        if (MinMaxCount <= 0)
            return;
        
        double minPriceThreshold = minPrice + (maxPrice - minPrice) / 3;
        double maxPriceThreshold = minPrice + (maxPrice - minPrice) * 2 / 3;
        
        for (GasStationItem gasStationData : gasStationDataList) {
            FuelInfo fuelInfo = gasStationData.getFavoriteFuel();
            if (fuelInfo != null && fuelInfo.getPriceValue() > 0) {
                if (fuelInfo.getPriceValue() > maxPriceThreshold) {
                    fuelInfo.updatePriceColor(-2091996);
                } else
                    if (fuelInfo.getPriceValue() > minPriceThreshold) {
                    fuelInfo.updatePriceColor(-3328);
                } else {
                    fuelInfo.updatePriceColor(-15757822);
                }
            } else
                if (fuelInfo != null){
                fuelInfo.updatePriceColor(Color.BLACK);
            }
        }
    }

    /**
     * Colours each station's fuels against that station's own price range, not across stations.
     */
    public static void setGasStationPriceColors(List<GasStation> gasStationList) {
        for (GasStation gasStation : gasStationList) {
            setFuelInfoPriceColors(gasStation.getFuelInfoList());
        }
    }
    
    /**
     * Euclidean distance between two colours in RGB space, ignoring alpha; it runs from 0 up to
     * about 441 for black against white.
     */
    private static double getColorDifference(int lColor, int rColor) {
        return Math.sqrt(Math.pow(Color.green(lColor) - Color.green(rColor), 2) 
                + Math.pow(Color.red(lColor) - Color.red(rColor), 2) 
                + Math.pow(Color.blue(lColor) - Color.blue(rColor), 2));
    }

    /**
     * Chooses a map marker: in price sorting, with server settings present and a positive
     * favourite price, the stored price colour is matched to a band colour within a distance of
     * 100 to pick green, yellow or red; otherwise the gray marker is used.
     */
    public static Bitmap getItemBitmap(Context context, GasStationItem gasStationData, Settings settings, SortingMode sortingMode, int markerSize) {
       Bitmap bitmap;
        
        if (sortingMode == SortingMode.PRICE && settings.getServerSettings() != null
                && gasStationData.getFavoriteFuel() != null && gasStationData.getFavoriteFuel().getPriceValue() > 0) {
            int resId;
            
            // This check relies on one of the price-colouring methods having run first; a colour
            // far from both lower-band constants, black included, falls through to red.
            if (getColorDifference(gasStationData.getFavoriteFuel().getPriceColor(), -15757822) < 100)
                resId = R.drawable.patrol_green;
            else {
                if (getColorDifference(gasStationData.getFavoriteFuel().getPriceColor(), -3328) < 100)
                    resId = R.drawable.patrol_yellow;
                else
                    resId = R.drawable.patrol_red;
            }
            
            // A StoringContext caches shrunk bitmaps by resource id, so all markers of one colour
            // share a single bitmap; the key ignores markerSize, so a cached bitmap keeps the size
            // of the call that made it.
            if (context instanceof StoringContext) {
                StoringContext storingContext = (StoringContext)context;
                
                String key = Integer.toString(resId);
                
                if (storingContext.contains(key))
                    bitmap = (Bitmap) storingContext.getObject(key);
                else {
                    bitmap = com.obdalia.gasvisor.image.Helper.shrinkBitmap(
                            context,
                            resId,
                            markerSize,
                            markerSize
                            );
                    storingContext.storeObject(Integer.toString(resId), bitmap);
                }
            } else {
                bitmap = com.obdalia.gasvisor.image.Helper.shrinkBitmap(
                        context,
                        resId,
                        markerSize,
                        markerSize
                        );
            }
        } else {
            // The gray marker is shrunk anew on each call, without the cache.
            bitmap = com.obdalia.gasvisor.image.Helper.shrinkBitmap(
                    context,
                    R.drawable.patrol_gray,
                    markerSize,
                    markerSize
                    );
        }
        
        return bitmap;
    }
    
    /**
     * Treats milliseconds as elapsed time, not a timestamp, and picks a relative phrase by range;
     * negative values mean the event has not happened yet.
     */
    public static String formatDate(Context context, long milliseconds) {
        String dateString;
        
        if (milliseconds < 0)
        {
            dateString = context.getString(R.string.text_not_yet);
        }
        else if (milliseconds < DateUtils.MINUTE_IN_MILLIS)
        {
            // Example: 1500 ms gives 1 by integer division and so the one-second text; 0 ms gives
            // "0" followed by the seconds text.
            if (milliseconds / DateUtils.SECOND_IN_MILLIS == 1)
                dateString = context.getString(R.string.text_one_second_ago);
            else
                dateString = milliseconds / DateUtils.SECOND_IN_MILLIS + context.getString(R.string.text_seconds_ago);
        }
        else if (milliseconds < 2 * DateUtils.MINUTE_IN_MILLIS)
        {
            dateString = context.getString(R.string.text_a_minute_ago);
        }
        else if (milliseconds < 45 * DateUtils.MINUTE_IN_MILLIS)
        {
            // Whole minutes by integer division: 44 min 59 s gives 44.
            dateString = milliseconds / DateUtils.MINUTE_IN_MILLIS + context.getString(R.string.text_minutes_ago);
        }
        else if (milliseconds < 90 * DateUtils.MINUTE_IN_MILLIS)
        {
            // From 45 to under 90 minutes counts as one hour.
            dateString = context.getString(R.string.text_an_hour_ago);
        }
        else if (milliseconds < DateUtils.DAY_IN_MILLIS)
        {
            // From 90 minutes to under a day, whole hours: 3 h 40 min gives 3, and exactly 90
            // minutes gives 1 through this branch.
            dateString = milliseconds / DateUtils.HOUR_IN_MILLIS + context.getString(R.string.text_hours_ago);
        }
        else if (milliseconds < 2 * DateUtils.DAY_IN_MILLIS)
        {
            dateString = context.getString(R.string.text_yesterday);
        }
        else if (milliseconds < 30 * DateUtils.DAY_IN_MILLIS)
        {
            // From 2 to 29 days, shown as whole days.
            dateString = milliseconds / DateUtils.DAY_IN_MILLIS + context.getString(R.string.text_days_ago);
        }
        else if (milliseconds < 360 * DateUtils.DAY_IN_MILLIS)
        {
            // Whole days divided by 30 and floored: 75 days gives 2 months, while 30 to 59 days
            // give 1 and use the single-month text.
            int months = (int)Math.floor((double)(milliseconds / DateUtils.DAY_IN_MILLIS) / 30d);
            if (months <= 1) 
                dateString = context.getString(R.string.text_one_month_ago);
            else 
                dateString = months + context.getString(R.string.text_months_ago);
        } 
        else  
        {
            // From 360 days on, whole days divided by 365: 400 days gives 1 and the one-year text,
            // 800 days gives 2.
            int years = (int)Math.floor((double)(milliseconds / DateUtils.DAY_IN_MILLIS) / 365d);
            if (years <= 1) 
                dateString = context.getString(R.string.text_one_year_ago);
            else 
                dateString = years + context.getString(R.string.text_years_ago);
        }
        
        return dateString;
    }
    
    /**
     * Joins the parts with single spaces, trims the result and wraps it in an anchor, so
     * Html.fromHtml returns text styled as a link; in fillStationInfo the click is routed by the
     * listener set on the view. A null part appears as "null" through string concatenation.
     */
    public final static Spanned wrapInLink(String... params) {
        String result = "";
        
        for (String param : params) {
            result = result + param + " ";
        }
        
        String linkText = "<a href=\"" + "\">" + result.trim() + "</a>";
        return android.text.Html.fromHtml(linkText); 
    }

    /**
     * Hands the URI to whichever activity handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException if none does.
     */
    public static final void openEditLink(Activity activity, String link) {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
          activity.startActivity(browserIntent);
    }
    
    /**
     * Fills the station header views of the current layout; each view is looked up and skipped if
     * absent, so layouts that show only some of the fields work. In StationInfoActivity the
     * address lines become links whose clicks go to the activity itself, which must implement
     * View.OnClickListener or the cast fails.
     */
    public static final void fillStationInfo(Activity activity, GasStationItem data) {
        com.obdalia.gasvisor.model.Address address = data.getGasStation().getAddress();
        
        ImageView logotitle = (ImageView)activity.findViewById(R.id.station_logo);
        ImageView logostar = (ImageView)activity.findViewById(R.id.logo_start);
        TextView station_name = (TextView)activity.findViewById(R.id.station_name);
        TextView station_address = (TextView)activity.findViewById(R.id.station_address);
        TextView station_district = (TextView)activity.findViewById(R.id.station_district);
        TextView phone = (TextView)activity.findViewById(R.id.state_phone);
        TextView email = (TextView)activity.findViewById(R.id.station_email);
        
        if (logotitle != null)
            logotitle.setImageDrawable(data.getDrawable());
        if (station_name != null)
            station_name.setText(data.getGasStation().getName());
        if (station_address != null) 
        {
            if (activity instanceof StationInfoActivity) {
                station_address.setText(wrapInLink(address.getAddress()));
                station_address.setClickable(true);
                station_address.setOnClickListener((View.OnClickListener) activity);
            } else
                station_address.setText(address.getAddress());
        }
        if (station_district != null) 
        {
            if (activity instanceof StationInfoActivity){
                station_district.setText(wrapInLink(address.getCity(), address.getCountry(), address.getZipcode()));
                station_district.setClickable(true);
                station_district.setOnClickListener((View.OnClickListener) activity);
            } else
                station_district.setText(address.getCity() + " " + address.getCountry() + " " + address.getZipcode());
        }
        // Field titles come from resources and are prefixed directly to the value.
        if (phone != null)
            phone.setText(activity.getString(R.string.title_phone) + data.getGasStation().getPhoneNumber());           
        if (email != null)
            email.setText(activity.getString(R.string.title_email) + data.getGasStation().getEmail());
        // The star is visible only for stations in the favourites settings; INVISIBLE keeps its
        // layout space.
        if (logostar != null) {
            logostar.setVisibility((APP.getFavoriteGasStationSettings().contains(data.getGasStation())) ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    /**
     * Refreshes only the favourite star, leaving the other fields as fillStationInfo set them.
     */
    public static final void updateStationInfo(Activity activity, GasStationItem data) {
        ImageView logostar = (ImageView)activity.findViewById(R.id.logo_start);
        if (logostar != null) {
            logostar.setVisibility((APP.getFavoriteGasStationSettings().contains(data.getGasStation())) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Half the current search radius in metres, truncated to a whole number: a metric radius of
     * 1500 gives 750, and an imperial radius of 1000 feet gives 304.8 / 2, truncated to 152.
     */
    public static float getMinUpdateDistance(Settings settings) {
        com.obdalia.gasvisor.model.Distance distance = new com.obdalia.gasvisor.model.Distance(settings.getCurrentRadius(), settings.getUnitType(), null);
        return (int) (Helper.convertToMeters(distance) / 2);
    }

    /**
     * Time for the given speed to cover getMinUpdateDistance, scaled by 1000; a speed of 0 returns
     * 0 instead of dividing. Example: 750 at speed 15 gives 50000.
     */
    public static float getMinUpdateTime(Settings settings, float speed) {
        float result = 0;
        if (speed != 0) {
            float distance = getMinUpdateDistance(settings);
            result = distance * 1000 / speed;
        }
        return result;
    }
    
    /**
     * Treats the argument as dp and returns the pixel value for the display density, truncated: 10
     * at density 2.0 gives 20.
     */
    public static final int toDips(int pixels, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, context.getResources().getDisplayMetrics());
    }
    
    /**
     * GeoPoint stores degrees times one million as ints; dividing by 1E6 restores degrees.
     */
    public final static com.obdalia.gasvisor.model.Location toLocation(GeoPoint geoPoint) {
        return new com.obdalia.gasvisor.model.Location(geoPoint.getLatitudeE6() * 1d / 1E6d, geoPoint.getLongitudeE6() * 1d / 1E6d);
    }
    
    public final static GeoPoint toGeoPoint(com.obdalia.gasvisor.model.Location location) {
        // Multiplying by 1E6 and casting truncates toward zero, so digits beyond the sixth decimal
        // are lost: 50.4501239 becomes 50450123.
        return new GeoPoint((int)(location.getLatitude() * 1E6d), (int)(location.getLongitude() * 1E6d));
    }
    
    /**
     * Android's distanceBetween writes the distance in metres into the first array slot, which is
     * returned widened to double.
     */
    public final static double distanceBetween(com.obdalia.gasvisor.model.Location fromLocation, com.obdalia.gasvisor.model.Location toLocation) {
        float[] toDestResults = new float[1];
        android.location.Location.distanceBetween(
                fromLocation.getLatitude(), fromLocation.getLongitude(), 
                toLocation.getLatitude(), toLocation.getLongitude(), 
                toDestResults
                );
        return toDestResults[0];
    }
    
    /**
     * A path is requested only when both locations exist and are less than 1,000,000 metres apart.
     */
    public final static boolean isPathRetrivable(com.obdalia.gasvisor.model.Location lastLocation, com.obdalia.gasvisor.model.Location stationLocation) {
        return (stationLocation != null && lastLocation != null && distanceBetween(lastLocation, stationLocation) < 1000000);
    }

    /**
     * Writes the bitmap as PNG to fileName.png; the external thumbnails folder is used when
     * external storage exists and more than 10 MB is free there, otherwise the app's internal
     * cache. findBitmap applies the same test, so it looks where this method wrote.
     */
    public final static void saveBitmap(Context context, String fileName, Bitmap bitmap, boolean delete) {
        File cacheDir = context.getCacheDir();
        if (Environment.getExternalStorageDirectory().exists() && FreeMemoryExternal() > 10)
            cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + cachePath);
        
        // An existing file is overwritten; FileOutputStream creates the file itself, so a failed
        // createNewFile is only logged.
        File bitmapFile = new File(cacheDir, fileName + ".png");
        if(!bitmapFile.exists()) {
            try {
                bitmapFile.createNewFile();
            } catch (IOException err) {
                err.printStackTrace();
            }
        }
        
        Log.e("cache", bitmapFile.getAbsolutePath());
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(bitmapFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null)
                    fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // With delete set, a leftover fileName.tmp in the same folder is removed whether or
            // not writing succeeded, since this runs in finally.
            if (delete) {
                File tmpFile = new File(cacheDir, fileName + ".tmp");
                if (tmpFile.exists())
                    tmpFile.delete();
           }
        }
    }

    /**
     * Thumbnails folder relative to the external storage root, shared by saveBitmap, findBitmap
     * and prepareCacheDir.
     */
    private static final String cachePath = "/Android/data/com.obdalia.gasvisor/thumbnails/";
    /**
     * Returns the decoded fileName.png from the folder saveBitmap would choose, or null when the
     * file is absent or cannot be decoded; with delete set, an undecodable file is removed so it
     * is not tried again.
     */
    public final static Bitmap findBitmap(Context context, String fileName, boolean delete) {
        Bitmap bitmap = null;
        File cacheDir = context.getCacheDir();
        if (Environment.getExternalStorageDirectory().exists() && FreeMemoryExternal() > 10)
            cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + cachePath);
        
        File bitmapFile = new File(cacheDir, fileName + ".png");
        if(bitmapFile.exists()) {
            bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
            if (bitmap == null && delete)
                bitmapFile.delete();
        }
        
        return bitmap;
    }
    
    /**
     * Parcel.readTypedList fills the list it is given, so a fresh ArrayList is passed in and
     * returned.
     */
    public static <T> List<T> readList(Parcel in, Parcelable.Creator<T> creator) {
        List<T> list = new ArrayList<T>();
        in.readTypedList(list, creator);
        return list;
    }
    
    /**
     * The app's unit type decides whether defaultDistance is metres or feet; the kilometre value
     * is truncated, not rounded, to one decimal: 5280 imperial gives 1.609344 and then 1.6.
     */
    public static double getRadius(int defaultDistance) {
        Settings settings = APP.getSettings();
        double km =  Helper.convertToKilometers(settings.getUnitType(), defaultDistance);
        km = ((int)(km * 10)) / 10d;
        return km;
    }
    
    /**
     * Same truncation, but in kilometres or miles by unit type and returned as text; String.format
     * uses the default locale, so the decimal mark may be a comma. Example: 1500 metric gives
     * "1.5".
     */
    public static String getFormatedRadius(int defaultDistance) {
        Settings settings = APP.getSettings();
        double distance =  Helper.convertToKmOrMl(settings.getUnitType(), defaultDistance);
        distance = ((int)(distance * 10)) / 10d;
        return String.format("%.1f", distance);
    }
    
    /**
     * Starts the search result screen for a result with request code 314, passing the station, the
     * current location and the second-page flag as extras.
     */
    public static void gotoSearchResultActivity(Activity context, GasStationItem gasStationData, boolean isSecondPage, Location lastLocation) {
        context.startActivityForResult(
                    APP.createSearchResultActivityIntent(context)
                    .putExtra(
                            "FOUND_GAS_STATION", 
                            gasStationData
                            )
                    .putExtra("CURRENT_LOCATION", lastLocation)
                    .putExtra(SECOND_PAGE, isSecondPage)
                    , 314
                    );
    }
    
    /**
     * Opens the station detail screen without waiting for a result.
     */
    public static void gotoStationInfoActivity(Context context, GasStationItem gasStationData, boolean isSecondPage) {
        context.startActivity(new Intent(context, StationInfoActivity.class)
                .putExtra(
                        "GAS_STATION_DATA", 
                        gasStationData
                        )
                .putExtra(SECOND_PAGE, isSecondPage));
    }
    
    /**
     * Returns null when no fuel entry is selected; otherwise the selected entry's fuel category
     * picks the cheaper fuel from the list.
     */
    private static FuelInfo getFavoriteFuel(List<FuelInfo> fuelInfoList, FuelSettings fuelSettings) {
        if (fuelSettings.getSelectedEntryIndex() == -1)
            return null;
        
        FuelSettings.Entry curEntry = fuelSettings.getEntryList().get(fuelSettings.getSelectedEntryIndex());
        return curEntry.getFuelCategory().getCheaper(fuelInfoList);
    }
    
    /**
     * Keeps the given favourite while it still belongs to the selected category; when it does not,
     * or none was given, it is recomputed from the list, and no selection clears it.
     */
    public static FuelInfo getFavoriteFuel(FuelInfo favoriteFuel, List<FuelInfo> fuelInfoList) {
        FuelSettings fuelSettings = APP.getSettings().getFuelSettings();
        
        if (fuelSettings.getSelectedEntryIndex() == -1)
            favoriteFuel = null;
        else {
            FuelSettings.Entry curEntry = fuelSettings.getEntryList().get(fuelSettings.getSelectedEntryIndex());
            if (favoriteFuel == null || !curEntry.getFuelCategory().hasFuelType(favoriteFuel.getFuelType()))
                favoriteFuel = getFavoriteFuel(fuelInfoList, fuelSettings);
        }
        
        return favoriteFuel;
    }
    
    /**
     * Free space on the data partition in whole MB.
     */
    public final static long FreeMemoryInternal() {
        return freeMemory(Environment.getDataDirectory().getAbsolutePath());
    }
    
    /**
     * Free space on external storage in whole MB; saveBitmap and findBitmap compare it against 10,
     * prepareCacheDir against 50.
     */
    public final static long FreeMemoryExternal() {
        return freeMemory(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
    
    /**
     * The block count is cast to long before multiplying so large partitions do not overflow int;
     * integer division by 1048576 drops partial megabytes.
     */
    private final static long freeMemory(String path) {
        StatFs statFs = new StatFs(path);
        long Free = (long)statFs.getAvailableBlocks() * statFs.getBlockSize();
        return Free / 1048576;
    }
    
    private final static long usedMemory(String path) {
        StatFs statFs = new StatFs(path);
        long Total = (long)(statFs.getBlockCount()-statFs.getAvailableBlocks()) * statFs.getBlockSize();
        return Total / 1048576;
    }
    
    public final static long getCacheSize() {
        // A quarter of the free internal space as counted by FreeMemoryInternal, in bytes, capped at
        // 10*1024*1024.
        long cacheSize = FreeMemoryInternal() * 1048576 / 4;
        // Example: 20 MB free gives 5,242,880 bytes, while 100 MB free would give 26,214,400 and
        // is capped.
        return (cacheSize > 10 * 1024 * 1024) ? 10 * 1024 * 1024 : cacheSize; 
    }
    
    /**
     * Internal cache directory of the application context, as an absolute path.
     */
    public final static String getCacheDir() {
        Context context = GasVisorApp.getInstance().getApplicationContext();
        return context.getCacheDir().getAbsolutePath();
    }
    
    /**
     * Builds a key from a URL's numeric id and two-letter image type: "...?id=123&imageType=ab"
     * gives "123ab". Without an id match the input is returned unchanged; without a type match
     * only the digits are returned.
     */
    public static String getUrlId(String urlString) {
        Matcher matches = Pattern.compile("id=[0-9]{1,5}").matcher(urlString);
        Matcher matcheType = Pattern.compile("imageType=[a-z]{2}").matcher(urlString);
        String type = "";
        if (matcheType.find()) {
            String temp = matcheType.group();
            // Ten is the length of "imageType=", so the substring keeps the two letters after it.
            if (temp.length() > 10)
                type = temp.substring(10, temp.length());
        }
        
        if (matches.find()) {
            String temp = matches.group();
            // Three is the length of "id=", leaving the one to five digits after it.
            if (temp.length() > 3)
                urlString = temp.substring(3, temp.length()) + type ;
        }
        return urlString;
    }
    
    /**
     * Creates the external thumbnails folder when it is missing; when it exists and external free
     * space is below 50 MB, each file directly inside it is deleted. Any exception is logged and
     * ignored.
     */
    public final static void prepareCacheDir() {
        try {
            File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + cachePath);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            } else {
                if (Helper.FreeMemoryExternal() < 50) {
                    for (File file : cacheDir.listFiles()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Full name of the current resource configuration's locale, such as "English (United States)",
     * rendered in the default locale's language.
     */
    public final static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.getDisplayName();
    }
}
