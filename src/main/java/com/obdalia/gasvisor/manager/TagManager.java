/*
 * Turns raw tag keys stored with stations into localized display strings from the app's string
 * resources. getFuelTags maps a whole list through getFuelTag, keeping order and length.
 * getFuelTag passes unknown keys through unchanged, while getServiceTag turns unknown keys into an
 * empty string.
 */
package com.obdalia.gasvisor.manager;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;

import java.util.ArrayList;

public class TagManager {

    /**
     * Returns a new list the same size and order as tags, leaving the input list unchanged; each
     * element goes through getFuelTag, so a null element throws NullPointerException.
     */
    public static ArrayList<String> getFuelTags(ArrayList<String> tags) {
        ArrayList<String> customTags = new ArrayList<>();

        for (String tag : tags) {
            customTags.add(getFuelTag(tag));
        }

        return customTags;
    }

    /**
     * Maps a fuel key to its resource text, so "fuel:diesel" becomes the R.string.diesel text,
     * while an unlisted key such as "fuel:hydrogen" is returned exactly as given.
     */
    public static String getFuelTag(String customTag) {
        // A switch on a null String throws NullPointerException, so callers must not pass null.
        switch (customTag){
            case "fuel:diesel":
                customTag = ContextWrapper.getString(R.string.diesel);
                break;
            case "fuel:lpg":
                customTag = ContextWrapper.getString(R.string.lpg);
                break;
            case "fuel:octane_100":
                customTag = ContextWrapper.getString(R.string.a_100);
                break;
            case "fuel:octane_92":
                customTag = ContextWrapper.getString(R.string.a_92);
                break;
            case "fuel:octane_95":
                customTag = ContextWrapper.getString(R.string.a_95);
                break;
            case "fuel:octane_80":
                customTag = ContextWrapper.getString(R.string.a_80);
                break;
            case "fuel:octane_98":
                customTag = ContextWrapper.getString(R.string.a_98);
                break;
            case "fuel:cng":
                customTag = ContextWrapper.getString(R.string.cng);
                break;
            case "fuel:electricity":
                customTag = ContextWrapper.getString(R.string.electricity);
                break;
        }

        return customTag;
    }

    /**
     * Maps a service key to its resource text; unlike getFuelTag, an unknown key yields an empty
     * string, so callers receive "" rather than the raw key.
     */
    public static String getServiceTag(String customTag) {
        switch (customTag) {
            case "ATM":
                customTag = ContextWrapper.getString(R.string.ATM);
                break;
            case "CARD":
                customTag = ContextWrapper.getString(R.string.CARD);
                break;
            case "SF_FILLING":
                customTag = ContextWrapper.getString(R.string.SF_FILLING);
                break;
            case "FILL_JERRY_CAN":
                customTag = ContextWrapper.getString(R.string.FILL_JERRY_CAN);
                break;
            case "MARKET":
                customTag = ContextWrapper.getString(R.string.MARKET);
                break;
            case "24_7":
                // Java identifiers cannot start with a digit, so the "24_7" key uses a resource
                // named SERVICE_24_7.
                customTag = ContextWrapper.getString(R.string.SERVICE_24_7);
                break;
            case "MOTEL":
                customTag = ContextWrapper.getString(R.string.MOTEL);
                break;
            case "WI-FI":
                // A hyphen is not allowed in a resource identifier, so "WI-FI" maps to WI_FI.
                customTag = ContextWrapper.getString(R.string.WI_FI);
                break;
            case "LAUNDRY":
                customTag = ContextWrapper.getString(R.string.LAUNDRY);
                break;
            case "WC_D":
                customTag = ContextWrapper.getString(R.string.WC_D);
                break;
            case "CW_TRUCK":
                customTag = ContextWrapper.getString(R.string.CW_TRUCK);
                break;
            case "SHOWER":
                customTag = ContextWrapper.getString(R.string.SHOWER);
                break;
            case "DIESEL_HSP":
                customTag = ContextWrapper.getString(R.string.DIESEL_HSP);
                break;
            case "COFFEE_MAKER":
                customTag = ContextWrapper.getString(R.string.COFFEE_MAKER);
                break;
            case "CAR_SERVICE":
                customTag = ContextWrapper.getString(R.string.CAR_SERVICE);
                break;
            case "CAFE":
                customTag = ContextWrapper.getString(R.string.CAFE);
                break;
            case "PARKING":
                customTag = ContextWrapper.getString(R.string.PARKING);
                break;
            case "ACCEPT_CARDS":
                customTag = ContextWrapper.getString(R.string.ACCEPT_CARDS);
                break;
            case "CLEANING":
                customTag = ContextWrapper.getString(R.string.CLEANING);
                break;
            case "CW_PORTAL":
                customTag = ContextWrapper.getString(R.string.CW_PORTAL);
                break;
            case "PHONE":
                customTag = ContextWrapper.getString(R.string.PHONE);
                break;
            case "WC":
                customTag = ContextWrapper.getString(R.string.WC);
                break;
            case "CW_HAND":
                customTag = ContextWrapper.getString(R.string.CW_HAND);
                break;
            case "TYRE":
                customTag = ContextWrapper.getString(R.string.TYRE);
                break;
            case "SHOP":
                customTag = ContextWrapper.getString(R.string.SHOP);
                break;
            case "AIR":
                customTag = ContextWrapper.getString(R.string.AIR);
                break;
            case "OIL":
                customTag = ContextWrapper.getString(R.string.OIL);
                break;
            // Unlisted keys, including case variants such as "atm", come back as "".
            default:
                customTag = "";
                break;
        }

        return customTag;
    }
}
