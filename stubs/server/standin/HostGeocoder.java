// The host's geocoder (Android's Geocoder asks the system's geocoding provider, which Robolectric lacks; its own
// ShadowGeocoder finds no place by name). It knows the cities of the stand-in's seed data (Store.CITIES): a name
// finds the city whose local or English name is one of the name's comma-separated parts ("Kalush, Ukraine"); a
// point finds the nearest city within its radius plus 5 km. Registered for every test in robolectric.properties.
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class HostGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (String part : name.split(",")) {
            for (Object[] c : Store.CITIES) {
                if (found.size() < maxResults && (fold(part).equals(fold((String) c[1])) || fold(part).equals(fold((String) c[2])))) {
                    found.add(address(c));
                }
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] c : Store.CITIES) {
            double km = Store.haversine(latitude, longitude, (Double) c[4], (Double) c[5]) / 1000;
            if (km <= (Double) c[7] + 5 && km < best) {
                best = km;
                nearest = c;
            }
        }
        List<Address> found = new ArrayList<>();
        if (nearest != null && maxResults > 0) found.add(address(nearest));
        return found;
    }

    private static Address address(Object[] c) {
        String country = Store.COUNTRY_NAMES[Arrays.asList(Store.COUNTRIES).indexOf(c[0]) * 2 + 1];
        Address a = new Address(Locale.ENGLISH);
        a.setLocality((String) c[2]);
        a.setAdminArea((String) c[3]);
        a.setCountryCode((String) c[0]);
        a.setCountryName(country);
        a.setAddressLine(0, c[2] + ", " + country);
        a.setLatitude((Double) c[4]);
        a.setLongitude((Double) c[5]);
        return a;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
