/*
 * Exercises GdprHelper's decision on whether the GDPR rules apply, which draws on the country, the
 * user's consent, a stored config listing exempt apps, and a cached first answer. Before each test
 * the cached answer is cleared by reflection and a config is stored that exempts only some other
 * package. This setup makes the tests independent of one another and of the order in which they
 * run.
 */
package com.bradania.android.sdk.positioning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradania.android.sdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GdprHelperTest {

    private final Context context = TestHost.app();

    @Before
    public void freshCache() {
        // The helper caches its first answer for the process; each case starts a new process.
        ReflectionHelpers.setStaticField(GdprHelper.class, "cachedGdpr", null);
        // Only another package is exempt, so the app under test gets the normal country-based
        // answer unless a test stores its own config.
        TestHost.storeConfig("{\"disabledGDPRApps\":[\"other.app\"]}");
    }

    @Test
    public void listedCountryIsGdprUntilConsentAndTheAnswerIsCached() {
        // A lower-case code is accepted, so matching against the listed countries does not depend
        // on case.
        assertTrue(GdprHelper.isGdprCountry(context, "de"));
        // cached: the next country is not looked at
        assertTrue(GdprHelper.isGdprCountry(context, "US"));
        // Consent overrides the cached true answer, so the same country now answers false.
        GdprHelper.setGdprConsent(context, true);
        assertFalse(GdprHelper.isGdprCountry(context, "DE"));
        GdprHelper.setGdprConsent(context, false);
        // the consent's answer is not kept once it is withdrawn
        assertTrue(GdprHelper.isGdprCountry(context, "DE"));
    }

    @Test
    public void unlistedCountryIsNotGdpr() {
        // With a fresh cache and no consent, a country outside the list answers false.
        assertFalse(GdprHelper.isGdprCountry(context, "US"));
    }

    @Test
    public void appInDisabledListIsNeverGdpr() {
        // Listing this app's own package in the stored config exempts it, so even a listed country
        // such as FR answers false.
        TestHost.storeConfig("{\"disabledGDPRApps\":[\"" + context.getPackageName() + "\"]}");
        assertFalse(GdprHelper.isGdprCountry(context, "FR"));
    }

    @Test
    public void unknownCountryCountsAsGdprWithoutCaching() {
        // no location, no network or SIM country
        assertTrue(GdprHelper.isGdpr(context));
        // Had the unknown-country answer been cached, US would have come back true as at the
        // earlier cached call; false shows isGdpr left the cache empty.
        assertFalse(GdprHelper.isGdprCountry(context, "US"));
    }
}
