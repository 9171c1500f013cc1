/*
 * Robolectric tests of how a Config chooses its values per host app. Each settings block, launch
 * job and debug command applies only when its appIds list this package; otherwise built-in
 * defaults or null are used. One test checks command exclusion by absolute epoch ranges and by
 * daily HH:mm windows. Another checks that a stored config that cannot be parsed reads back as
 * null. Configs go in through TestHost.storeConfig and are read back through ConfigManager, or are
 * parsed straight from JSON with Gson.
 */
package com.bradania.android.sdk.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.DebugCmd;
import com.bradania.android.sdk.TestHost;
import com.bradania.android.sdk.utils.ConfigManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    private final Context context = TestHost.app();
    /**
     * The package name serves as this app's appId in every JSON fixture.
     */
    private final String me = context.getPackageName();

    @Test
    public void storedConfigGatesEachPartByAppId() {
        // The fixture mixes the matching cases. passiveMeasurement lists this app at top level; of
        // its appSettings, the first lists only other.app and the second lists this app.
        // locationHelper lists only other.app. getServers has a null entry before this app, and
        // sendingResults has an empty list.
        TestHost.storeConfig("{\"version\":7,\"sendSignalStrengthDetails\":true,\"settings\":{"
                + "\"passiveMeasurement\":{\"appIds\":[\"" + me + "\"],\"maxWorkerSessionTime\":60,\"maxCollectionTimeSec\":300,"
                + "  \"appSettings\":[{\"appIds\":[\"other.app\"],\"maxWorkerSessionTime\":5},{\"appIds\":[\"" + me + "\"],\"fusedLocationRequestInterval\":15}]},"
                + "\"locationHelper\":{\"appIds\":[\"other.app\"],\"minValidAccuracy\":20,\"type\":\"SC_PASSIVE\"},"
                + "\"getServers\":{\"url\":\"http://servers\",\"appIds\":[null,\"" + me + "\"]},"
                + "\"sendingResults\":{\"url\":\"http://results\",\"appIds\":[]}}}");

        Config config = ConfigManager.getInstance(context).getConfig();
        assertEquals(7, config.getVersion());
        assertTrue(config.sendSignalStrengthDetails);
        // passive: the first appSettings entry listing this app wins, then the top-level value
        assertEquals(15000L, (long) config.getSettings().getPassiveMeasurement().getActiveLocationTime(context));
        assertEquals(60, (int) config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(context));
        assertEquals(300, (int) config.getSettings().getPassiveMeasurement().getMaxCollectionTimeSec(context));
        // location helper lists another app only: the built-in defaults
        assertEquals(100, config.getSettings().getLocationHelper().getMinAccuracy(context));
        assertEquals("SC_MAIN", config.getSettings().getLocationHelper().getType(context));
        assertEquals(100, ConfigManager.getInstance(context).getMinAccuracy());
        // the server list is for this app; the results URL for no app
        assertEquals("http://servers", config.getServersUrl(context));
        // An empty appIds list matches no app, so the URL is null.
        assertNull(config.getSettings().getSendingResults().getUrl(context));

        DebugCmd debug = new Gson().fromJson("{\"appIds\":[\"" + me + "\"]}", DebugCmd.class);
        assertTrue(debug.allowForAppId(context));
        // With no uniqueIds listed, the unique-id check allows the command.
        assertTrue(debug.allowForUniqueId(context));
        debug = new Gson().fromJson("{\"appIds\":[\"other.app\"],\"uniqueIds\":[\"" + ConfigManager.getInstance(context).getUniqueId() + "\"]}", DebugCmd.class);
        // The app-id and unique-id checks are independent: this command fails the app check but
        // passes the device check, because it lists this device's id.
        assertFalse(debug.allowForAppId(context));
        assertTrue(debug.allowForUniqueId(context));
    }

    @Test
    public void launchJobIsTheFirstListingThisApp() {
        Config config = new Gson().fromJson("{\"launchJobs\":[{\"appIds\":[\"other\"]},{\"appIds\":[null,\"" + me + "\"]},{\"appIds\":[\"" + me + "\"]}]}", Config.class);
        // The first entry names another app, so the second entry, the first to list this package,
        // is returned as the same instance. The third also lists this package but is never
        // reached.
        assertSame(config.launchJobs.get(1), config.getLaunchJob(context));
        // A job listing only "<FREE>" does not match this app. A Config with no launchJobs returns
        // null rather than failing.
        assertNull(new Gson().fromJson("{\"launchJobs\":[{\"appIds\":[\"<FREE>\"]}]}", Config.class).getLaunchJob(context));
        assertNull(new Config().getLaunchJob(context));
    }

    @Test
    public void commandsAreExcludedByDateAndHourRanges() {
        long now = System.currentTimeMillis();
        // The range is now ± 60 000 ms in epoch milliseconds, so now lies inside it and the
        // command is excluded.
        Command inDateRange = new Gson().fromJson("{\"excludeDateRanges\":[{\"from\":" + (now - 60000) + ",\"to\":" + (now + 60000) + "}]}", Command.class);
        assertFalse(inDateRange.isAllowedByDateRange());
        // The range 1000..2000 ms after the epoch is long past, so it excludes nothing.
        Command pastDateRange = new Gson().fromJson("{\"excludeDateRanges\":[{\"from\":1000,\"to\":2000}]}", Command.class);
        assertTrue(pastDateRange.isAllowedByDateRange());

        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
        // The HH:mm strings sit one hour before and one hour after now in local time.
        String from = hhmm.format(new Date(now - 3600000)), to = hhmm.format(new Date(now + 3600000));
        // a window around now, and the same window over midnight the other way round
        assertFalse(new Gson().fromJson("{\"excludedHourRangesHHmm\":[{\"from\":\"" + from + "\",\"to\":\"" + to + "\"}]}", Command.class).isAllowedByDateRange());
        // The reversed window runs from one hour ahead, through midnight, to one hour ago; at
        // 14:00 that is 15:00 to 13:00. Now falls outside it, so the command is allowed.
        assertTrue(new Gson().fromJson("{\"excludedHourRangesHHmm\":[{\"from\":\"" + to + "\",\"to\":\"" + from + "\"}]}", Command.class).isAllowedByDateRange());
        // A command with no ranges of either kind is always allowed.
        assertTrue(new Gson().fromJson("{}", Command.class).isAllowedByDateRange());
    }

    @Test
    public void unreadableStoredConfigIsNull() {
        TestHost.storeConfig("{not json");
        // Malformed JSON gives a null config rather than an exception, while "{}" parses to an
        // empty but non-null Config.
        assertNull(ConfigManager.getInstance(context).getConfig());
        TestHost.storeConfig("{}");
        assertNotNull(ConfigManager.getInstance(context).getConfig());
    }
}
