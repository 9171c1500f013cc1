/*
 * Decides whether GDPR handling applies by combining app-level exemptions from ConfigManager with
 * a country check against a fixed set of upper-case ISO codes. isGdprAt gets the country from a
 * location through LocationUtils, while isGdprCountry takes the code from the caller. Both run the
 * same exemption checks first. The first country answer from either method goes into one static
 * cache that both share, so later calls return it whatever location or country they pass.
 * setGdprConsent only forwards the user's choice to ConfigManager, and the checks in this class do
 * not read it.
 */
package com.bradania.android.sdk.positioning;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.LocationUtils;

import java.util.HashSet;
import java.util.List;

public final class GdprHelper {

    /**
     * Entries are upper-case two-letter codes, and input is upper-cased before matching, so "de"
     * and "DE" both match.
     */
    private static HashSet<String> gdprCountries = new HashSet<>();
    /**
     * Null means not yet decided. Only a successful country lookup sets it, while an empty
     * country, an exception or an exemption leaves it null. It is static and never reset here, so
     * it lasts for the life of the process.
     */
    private static Boolean cachedGdpr = null;


    static {
        gdprCountries.add("KR"); // South Korea
        gdprCountries.add("JP"); // Japan
        gdprCountries.add("BR"); // Brazil

        gdprCountries.add("AT"); // Austria
        gdprCountries.add("BE"); // Belgium
        gdprCountries.add("BG"); // Bulgaria
        gdprCountries.add("HR"); // Croatia, Hrvatska
        gdprCountries.add("CY"); // Cyprus
        gdprCountries.add("CZ"); // Czech
        gdprCountries.add("DK"); // Denmark
        gdprCountries.add("EE"); // Estonia
        gdprCountries.add("FI"); // Finland
        gdprCountries.add("FR"); // France
        gdprCountries.add("DE"); // Deutschland, Germany
        gdprCountries.add("GR"); // Greece
        gdprCountries.add("HU"); // Hungary
        gdprCountries.add("IE"); // Ireland
        gdprCountries.add("IT"); // Italy
        gdprCountries.add("LV"); // Latvia
        gdprCountries.add("LT"); // Lithuania
        gdprCountries.add("LU"); // Luxembourg
        gdprCountries.add("MT"); // Malta
        gdprCountries.add("NL"); // Netherlands
        gdprCountries.add("PL"); // Poland
        gdprCountries.add("PT"); // Portugal
        gdprCountries.add("RO"); // Romania
        gdprCountries.add("SK"); // Slovakia
        gdprCountries.add("SI"); // Slovenia
        gdprCountries.add("ES"); // Spain
        gdprCountries.add("SE"); // Sweden
        gdprCountries.add("GB"); // Great Britain, England

        // EEA Nations
        gdprCountries.add("IS"); // Iceland
        gdprCountries.add("NO"); // Norway

        // French territories
        gdprCountries.add("GP"); // Guadeloupe
        gdprCountries.add("GF"); // French Guiana
        gdprCountries.add("MQ"); // Martinique
        gdprCountries.add("YT"); // Mayotte
        gdprCountries.add("RE"); // Reunion
        gdprCountries.add("MF"); // Saint Martin (French part)

        gdprCountries.add("LI"); // Liechtenstein
    }

    public static void setGdprConsent(Context context, boolean consent) {
        if (context == null) {
            return;
        }

        // Passes the application context, as every other ConfigManager lookup in this class does.
        Context appContext = context.getApplicationContext();
        ConfigManager.getInstance(appContext).setGdprConsent(consent);
    }

    /**
     * Checks run in a fixed order. These two package names, listed apps and a global disable
     * return false without touching the cache, so a later change of those settings counts at once.
     * Only after those is the cache consulted, and only then is a country looked up.
     */
    public static boolean isGdprAt(Context context, Location location) {
        Context appContext = context.getApplicationContext();
        String pkgName = appContext.getPackageName();

        if (pkgName.contentEquals("uk.co.broadbandspeedchecker") || appContext.getPackageName().contentEquals("medux.demo")) {
            return false;
        }

        // This is the per-app opt-out list from app settings. A null or empty list skips the loop,
        // and matching is exact on the full package name.
        List<String> disableGdprList = ConfigManager.getInstance(appContext).getAppSettings().disabledGDPRApps;
        if (disableGdprList != null && !disableGdprList.isEmpty()) {
            for (String pn : disableGdprList) {
                if (pkgName.contentEquals(pn)) {
                    return false;
                }
            }
        }

        // A global switch in ConfigManager turns every check off. It is read on each call, before
        // the cache, so switching it off takes effect at once.
        boolean disableForAll = !ConfigManager.getInstance(appContext).isGdprEnabled();
        if (disableForAll) {
            EDebug.l("** isGDPR -> false");
            return false;
        }

        if (cachedGdpr != null) {
            EDebug.l("** isGDPR -> " + cachedGdpr);
            return cachedGdpr;
        }

        // Example: a code of "fr" becomes "FR", is found in the set, and true is cached. A code of
        // "US" would cache false.
        try {
            String currentCountry = LocationUtils.getCountryCode(appContext, location);
            // An unknown country counts as GDPR but is not cached, so the next call tries the
            // lookup again.
            if (currentCountry == null || currentCountry.isEmpty()) {
                return true;
            }

            cachedGdpr = gdprCountries.contains(currentCountry.toUpperCase());
            EDebug.l("** isGDPR -> " + cachedGdpr);
            return cachedGdpr;
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        // Reached only when the lookup throws. The exception is logged and the result is treated
        // as outside GDPR, without caching.
        return false;
    }

    public static boolean isGdpr(Context context) {
        // Passes a null location, so the country comes from however LocationUtils.getCountryCode
        // handles a missing location.
        return isGdprAt(context, null);
    }

    /**
     * Uses the same exemption order as isGdprAt, but the caller supplies the code. A null country
     * throws NullPointerException at toUpperCase unless an exemption or the cache returns first.
     */
    public static boolean isGdprCountry(Context context, String country) {
        Context appContext = context.getApplicationContext();
        String pkgName = appContext.getPackageName();

        if (pkgName.contentEquals("uk.co.broadbandspeedchecker") || appContext.getPackageName().contentEquals("medux.demo")) {
            return false;
        }

        List<String> disableGdprList = ConfigManager.getInstance(appContext).getAppSettings().disabledGDPRApps;
        if (disableGdprList != null && !disableGdprList.isEmpty()) {
            for (String pn : disableGdprList) {
                if (pkgName.contentEquals(pn)) {
                    return false;
                }
            }
        }

        boolean disableForAll = !ConfigManager.getInstance(appContext).isGdprEnabled();
        if (disableForAll) {
            EDebug.l("** isGDPR -> false");
            return false;
        }

        if (cachedGdpr != null) {
            EDebug.l("** isGDPR -> " + cachedGdpr);
            return cachedGdpr;
        }

        // Writes the shared cache, so a later isGdprAt call returns this answer without looking up
        // any location.
        cachedGdpr = gdprCountries.contains(country.toUpperCase());
        EDebug.l("** isGDPR -> " + cachedGdpr);
        return cachedGdpr;

    }

}
