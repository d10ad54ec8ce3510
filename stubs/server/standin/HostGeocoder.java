// Stand-in for the device's geocoding service (Robolectric shadow of android.location.Geocoder, registered in
// src/test/resources/robolectric.properties). Robolectric's own ShadowGeocoder answers every query with one
// list set on the same Geocoder instance, while the app makes a new Geocoder per query; this one answers from
// the cities the stand-in server knows (Store.CITIES): a name gives its city, a point gives the nearest city.
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class HostGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        Object[] best = Store.CITIES[0];
        for (Object[] c : Store.CITIES) {
            if (Store.haversine(lat, lng, (Double) c[4], (Double) c[5]) < Store.haversine(lat, lng, (Double) best[4], (Double) best[5])) best = c;
        }
        List<Address> out = new ArrayList<>();
        Address a = address(best);
        a.setLatitude(lat);
        a.setLongitude(lng);
        out.add(a);
        return out;
    }

    /** "Kalush" or "Kalush, Ukraine" (as the Places suggestions read), in either of the city's names. */
    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        String q = name.split(",")[0].trim().toLowerCase(Locale.ROOT);
        List<Address> out = new ArrayList<>();
        for (Object[] c : Store.CITIES) {
            if (out.size() < max && (q.equals(((String) c[1]).toLowerCase(Locale.ROOT)) || q.equals(((String) c[2]).toLowerCase(Locale.ROOT)))) {
                out.add(address(c));
            }
        }
        return out;
    }

    private static Address address(Object[] c) {
        Address a = new Address(Locale.ENGLISH);
        String country = Store.COUNTRY_NAMES[java.util.Arrays.asList(Store.COUNTRIES).indexOf(c[0]) * 2 + 1];
        a.setAddressLine(0, c[2] + ", " + country);
        a.setLocality((String) c[2]);
        a.setAdminArea((String) c[3]);
        a.setCountryCode((String) c[0]);
        a.setCountryName(country);
        a.setLatitude((Double) c[4]);
        a.setLongitude((Double) c[5]);
        return a;
    }
}
