/*
 * Runs the system ping command against the Wi-Fi gateway taken from DHCP and records each line it
 * prints. The constructor reads the gateway and options from a Bundle. run, on this thread,
 * converts the millisecond options to seconds and starts ping. It reads ping's output here and its
 * error output on a second thread. Both readers add to one TreeMap under one counter, and each
 * quits on the deadline or after stopTest; getResults exposes that map.
 */
package com.bradania.android.sdk.latency;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PingTest extends Thread {

    /**
     * Volatile because stopTest is called from another thread while both reader loops poll it.
     */
    private volatile boolean running = true;
    /**
     * One counter for both readers, so each captured line, from either stream, gets a distinct key
     * in capture order.
     */
    private AtomicInteger replyCounter;
    /**
     * Null until runPing creates it, so getResults returns null if routerPing was false; values
     * have the form "epochMillis|line".
     */
    private TreeMap<Integer, String> pingResults;
    private Thread errorReaderThread;

    // Ping configuration
    private final int ttl = 128; // time to live
    private final int payloadSize = 32;

    // not used by the ping command
    private final boolean noFragment = false;

    // options
    private String gatewayAddress;
    private int pingCount;
    private int pingTimeoutMs;
    private int pingDeadlineMs;
    private double pingSleepSec;
    private boolean routerPingEnabled;

    /**
     * The gateway is read once here, so a later network change does not move the target; each
     * option keeps its default when the Bundle lacks the key.
     */
    public PingTest(Context context, Bundle cmd) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // convert int ip to string
        this.gatewayAddress = Formatter.formatIpAddress(dhcpInfo.gateway);

        // get options
        pingCount = cmd.getInt("pingCount", 370);
        pingTimeoutMs = cmd.getInt("pingTimeout", 5 * 1000); // default 5 seconds
        pingDeadlineMs = cmd.getInt("pingDeadline",370 * 1000);
        // Holds milliseconds despite the field name; runPing divides it to seconds.
        pingSleepSec = cmd.getInt("pingSleep", 1 * 1000);
        routerPingEnabled = cmd.getBoolean("routerPing", true);

        replyCounter = new AtomicInteger(0);
    }

    @Override
    public void run() {
        if(routerPingEnabled) {
            runPing();
        } else {
            EDebug.l("PING test not allow!");
        }
    }

    public void stopTest() {
        this.running = false;
    }

    public TreeMap<Integer, String> getResults() {
        return pingResults;
    }

    /**
     * Converts the fields in place, so it relies on running once per instance; a second call would
     * divide them again.
     */
    private void runPing() {

        // convert from milliseconds to seconds
        this.pingTimeoutMs = this.pingTimeoutMs / 1000;
        // Integer division truncates: 5000 ms gives 5, and 2500 ms would give 2.
        this.pingDeadlineMs = this.pingDeadlineMs / 1000;
        this.pingSleepSec = this.pingSleepSec / 1000;

        // lower bound for the interval between pings
        if (this.pingSleepSec < 0.2) {
            // For example, a pingSleep of 100 ms becomes 0.1 and is raised to 0.2.
            this.pingSleepSec = 0.2;
        }

        pingResults = new TreeMap<Integer, String>();

        try {
            // -i is the interval, -w the overall deadline and
            // -W the timeout for a single reply, all in seconds
            String command = "ping -c " + this.pingCount
                    + " -i " + this.pingSleepSec
                    + " -n -s " + this.payloadSize
                    + " -t " + this.ttl
                    + " -w " + this.pingDeadlineMs
                    + " -W " + this.pingTimeoutMs
                    + " -v " + this.gatewayAddress;

            EDebug.l("ProbeCommands:GetPing: %s", command);
            // exec splits the string on whitespace, so each option and value is a separate
            // argument, e.g. "-i 1.0" with the default sleep.
            final Process process = Runtime.getRuntime().exec(command);
            EDebug.l("Ping process after exec() | " + process.toString());
            // The deadline in seconds is turned back into milliseconds, counted from just after
            // exec; the default 370 s gives 370000 ms.
            final long deadline = System.currentTimeMillis() + (this.pingDeadlineMs * 1000);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            EDebug.l("Ping process after process.getInputStream()");

            // reading the error stream of the ping process
            errorReaderThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        String errorLine = null;
                        while ((errorLine = errorReader.readLine()) != null) {

                            // reader timeout / stop if test stopped externally
                            if (System.currentTimeMillis() >= deadline || !running) {
                                break;
                            }

                            // Locked because the main loop writes the same map at the same time.
                            synchronized (pingResults) {
                                pingResults.put(
                                    replyCounter.incrementAndGet(),
                                    System.currentTimeMillis() + "|" + errorLine
                                );
                            }
                            EDebug.l("ERROR -> ID: "+replyCounter.get()+" | "+errorLine);
                            EDebug.l("---------------");
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            });
            errorReaderThread.start();

            // reading result
            String successLine = null;
            // readLine blocks, so a stop or the deadline is noticed only when the next line
            // arrives or ping closes its output.
            while ((successLine = reader.readLine()) != null) {
                // reader timeout / stop if test stopped externally
                if (System.currentTimeMillis() >= deadline || !running) {
                    break;
                }

                synchronized (pingResults) {
                    pingResults.put(
                        replyCounter.incrementAndGet(),
                        System.currentTimeMillis() + "|" + successLine
                    );
                }
                EDebug.l("RESULT -> ID: " + replyCounter.get() + " | " + successLine);
                EDebug.l("---------------");
            }
            // A stop or the deadline can leave ping running: it is ended with its streams.
            process.destroy();

        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            // Runs even when exec or reading failed, once the error thread has been created.
            if (errorReaderThread != null) {
                // force interrupt reading error loop
                errorReaderThread.interrupt();
            }
        }
    }
}
