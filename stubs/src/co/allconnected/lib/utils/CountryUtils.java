/* Stand-in for the maker's library: country names from their codes (the device locale). */
package co.allconnected.lib.utils;

import java.util.Locale;

public class CountryUtils {
    public static String getCountryName(String code) {
        return code == null ? "" : new Locale("", code).getDisplayCountry();
    }
}
