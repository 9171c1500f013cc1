/*
 * Drives the SDK end to end in a Robolectric test: it starts local stub servers, points the app's
 * manifest meta-data at them, initializes WorkManager and then the SDK, and waits until a config
 * has been stored. It then runs a speed test, which passes its result out through a one-element
 * array, and a probe request on its own thread. Finally it stops the foreground mode and the
 * servers. Every wait goes through runMainLooperUntil, which keeps advancing the paused main
 * looper so that posted work and callbacks get to run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.core.speedtest.SpeedTestRunner;
import com.bradania.android.sdk.positioning.ForegroundModeHelper;
import com.bradania.android.sdk.probe.CommandRequest;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.utils.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * A host app of the SDK, played under Robolectric against the stub servers: it points the SDK's
 * settings at them, starts the SDK, runs a speed test and a probe request, and prints the results.
 */
@RunWith(RobolectricTestRunner.class)
public class BradaniaExample {

    @Test
    public void hostApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServers servers = new StubServers().start();
        // The config's getServers block points at the stub's /servers path and lists this app's
        // package name among its appIds.
        servers.setConfig("{\"settings\":{\"getServers\":{\"url\":\"" + servers.httpUrl() + "/servers\",\"appIds\":[\"" + app.getPackageName() + "\"]}}}");

        // The host app's manifest <meta-data>: the SDK's servers are the stub's.
        Bundle metaData = new Bundle();
        metaData.putString("com.bradania.android.sdk.CONFIG_URL", servers.httpUrl() + "/config");
        metaData.putString("com.bradania.android.sdk.LOG_S_URL", servers.httpUrl());
        metaData.putString("com.bradania.android.sdk.LOG_C_URL", servers.httpUrl());
        // Robolectric builds the package info from the test manifest, so the meta-data is written
        // straight into its mutable package info, before init, so it is in place from the SDK's
        // start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        // init asks WorkManager.getInstance for the app, so WorkManager has to be initialized
        // first.
        WorkManager.initialize(app, new Configuration.Builder().build());
        BradaniaSDK.init(app);
        // the config work loads the remote config, which names the speed-test servers
        runMainLooperUntil(() -> ConfigManager.getInstance(app).getConfig() != null);

        // A one-element array lets the anonymous listener store a value in a local that the lambda
        // below can read.
        SpeedTestResult[] result = {null};
        SpeedTestRunner speedTest = new SpeedTestRunner();
        speedTest.setOptions(new SpeedTestOptions().setDownloadTimeMs(3000).setUploadTimeMs(3000));
        speedTest.setListener(new SpeedTestListener() {
            public void onFindingBestServerStarted() {
                System.out.println("Finding the best server...");
            }

            public void onTestStarted() {
            }

            public void onPingStarted() {
            }

            public void onPingFinished(int ping, int jitter) {
                System.out.println("Ping " + ping + " ms, jitter " + jitter + " ms");
            }

            public void onDownloadTestStarted() {
            }

            public void onDownloadTestProgress(int percent, double speedMbps, double transferredMb) {
            }

            public void onDownloadTestFinished(double speedMbps) {
                System.out.println("Download " + speedMbps + " Mbps");
            }

            public void onUploadTestStarted() {
            }

            public void onUploadTestProgress(int percent, double speedMbps, double transferredMb) {
            }

            public void onUploadTestFinished(double speedMbps) {
                System.out.println("Upload " + speedMbps + " Mbps");
            }

            public void onTestFinished(SpeedTestResult r) {
                // This is the only callback that ends the wait below; until it is called, the wait
                // runs up to its two-minute limit and null is printed.
                result[0] = r;
            }

            public void onFetchServerFailed(int code) {
                System.out.println("No server list: " + code);
            }

            public void onTestInterrupted(String reason) {
                System.out.println("Interrupted: " + reason);
            }

            public void onTestWarning(String warning) {
                System.out.println("Warning: " + warning);
            }

            public void onTestFatalError(String error) {
                System.out.println("Error: " + error);
            }
        });
        speedTest.startTest(app);
        runMainLooperUntil(() -> result[0] != null);
        System.out.println("Speed test result: " + result[0]);

        CommandRequest request = new CommandRequest();
        request.name = "example";
        // Two commands, each opened by <CMD> and giving its name and then key=value pairs split by
        // |: three pings to the local host, and a full HTTP GET of the stub's download with a size
        // of 5000000.
        request.commands = "<CMD>PING|host=127.0.0.1|count=3<CMD>HTTPGETFULL|url=" + servers.httpUrl() + "/download?size=5000000";
        request.onDemand = true;
        request.destinations.add("logc");
        String[] probe = {null};
        // runCommand only returns when it is done, so it runs on a separate thread while this
        // thread keeps idling the main looper.
        Thread probeThread = new Thread(() -> probe[0] = ProbeCommandsManager.runCommand(app, request));
        probeThread.start();
        runMainLooperUntil(() -> !probeThread.isAlive());
        System.out.println("Probe result: " + probe[0]);

        // Stops the foreground mode that init started.
        ForegroundModeHelper.getInstance().stop2();
        servers.stop();
    }

    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 120000 ms, which is two minutes, without failing; the caller then carries
        // on with whatever state it has.
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock on by 20 ms and runs what is due; the
            // real sleep gives the worker and probe threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
