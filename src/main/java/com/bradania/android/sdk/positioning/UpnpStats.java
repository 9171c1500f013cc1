/*
 * run() performs discovery once on this thread and stores the device it finds. requestStats then
 * runs on the caller's thread and blocks for up to two SOAP calls, each with 2 s connect and read
 * timeouts. Until isInitFinished() is true the device is still null, so a request reports the
 * no-router error. Results go through the volatile callback, which setCallback can swap at any
 * time, and a null callback drops them.
 */
package com.bradania.android.sdk.positioning;

import android.content.Context;

import com.bradania.android.sdk.Models.UPnPDevice;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Wi-Fi router's byte counters over UPnP: start() finds the router, and each
 * requestStats() asks its WANCommonInterfaceConfig service for GetTotalBytesReceived (reported
 * under key 100) and GetTotalBytesSent (key 200). Any failure is reported as text under key 300.
 * Off Wi-Fi nothing is reported.
 */
public class UpnpStats extends Thread {

    public static final int KEY_BYTES_RECEIVED = 100, KEY_BYTES_SENT = 200, KEY_ERROR = 300;
    private static final String SERVICE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";

    public interface ResultCallback {
        void onResult(int key, Object value);
    }

    private final Context context;
    private volatile ResultCallback callback;
    /**
     * Written last, in the finally block, so the device and discoveryLog written before it are
     * visible to a thread that has read it as true.
     */
    private volatile boolean initFinished = false;
    private volatile UPnPDevice device;
    private String discoveryLog = "";

    public UpnpStats(Context context, ResultCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        setName("UpnpStats");
    }

    @Override
    public void run() {
        try {
            UpnpDiscovery discovery = new UpnpDiscovery(context);
            discovery.start();
            // Waits here until discovery has ended, so the device lookup below sees its full
            // result.
            discovery.join();
            device = discovery.getDeviceForHost(context);
            discoveryLog = discovery.getLog();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The device stays null, so later requests report the
            // no-router error.
            Thread.currentThread().interrupt();
        } finally {
            // Set however discovery ended, so isInitFinished() always turns true once run() has
            // finished.
            initFinished = true;
        }
    }

    public boolean isInitFinished() {
        return initFinished;
    }

    public boolean isRunning() {
        return isAlive();
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /** Asks for both counters and reports them before it returns. */
    public void requestStats() {
        // Off Wi-Fi the request reports nothing at all, neither values nor an error.
        if (!NetworkUtils.isWifiConnected(context)) {
            return;
        }
        // One local copy, so both calls of this request use the same device.
        UPnPDevice router = device;
        if (router == null || router.getWanCommonInterfaceControlUrl() == null) {
            report(KEY_ERROR, "[UPnPS]No router with WANCommonInterfaceConfig;" + discoveryLog);
            return;
        }
        try {
            // The control path resolves against the description URL, so a path such as /ctl/x
            // keeps the router's host and port, and an absolute URL replaces them.
            URL controlUrl = new URL(new URL(router.getLocation()), router.getWanCommonInterfaceControlUrl());
            // Received is asked first. If it throws, the sent counter is not asked and a single
            // error is reported instead. Values are reported as the digit strings found in the
            // reply, not as numbers.
            report(KEY_BYTES_RECEIVED, soap(controlUrl, "GetTotalBytesReceived", "NewTotalBytesReceived"));
            report(KEY_BYTES_SENT, soap(controlUrl, "GetTotalBytesSent", "NewTotalBytesSent"));
        } catch (Exception e) {
            report(KEY_ERROR, "[UPnPS]" + e.getMessage() + ";");
        }
    }

    private void report(int key, Object value) {
        ResultCallback c = callback;
        if (c != null) {
            c.onResult(key, value);
        }
    }

    private static String soap(URL controlUrl, String action, String valueTag) throws Exception {
        String body = "<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + SERVICE + "\"/></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) controlUrl.openConnection();
        try {
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The quoted service#action value is the SOAPAction form that UPnP control requests
            // use.
            connection.setRequestProperty("SOAPAction", "\"" + SERVICE + "#" + action + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // For example, a router answering 500 yields the error text "GetTotalBytesSent
            // answered 500".
            if (connection.getResponseCode() != 200) {
                throw new Exception(action + " answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, n);
                }
            }
            // Only the first matching element counts, and it must hold digits only, with
            // whitespace around them allowed, so an element NewTotalBytesSent holding " 1234 "
            // gives 1234.
            Matcher m = Pattern.compile("<" + valueTag + ">\\s*(\\d+)\\s*</" + valueTag + ">")
                    .matcher(response.toString("UTF-8"));
            if (!m.find()) {
                throw new Exception(action + " gave no " + valueTag);
            }
            return m.group(1);
        } finally {
            // Disconnecting in finally releases the connection on every path, failures included.
            connection.disconnect();
        }
    }
}
