/*
 * Static handlers for the probe's commands. Each takes the raw command text, reads its arguments
 * with args and returns one bar-separated answer string, and the handlers that can fail catch
 * every exception and turn it into an ERROR field through error(). Network timings come from
 * http(), a hand-written HTTP/1.1 client on a plain or TLS socket, so lookup, connect, first byte
 * and body are measured apart. The static stopped flag is checked between steps by the looping
 * commands. Signal monitoring keeps one listener and its thread in static fields under the class
 * lock.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import com.bradania.android.sdk.Models.Probe.SpeedTestCmd;
import com.bradania.android.sdk.Models.SignalStrengthValues;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.RtpResult;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.VoIP.VoipConfig;
import com.bradania.android.sdk.core.speedtest.SpeedTestRunner;
import com.bradania.android.sdk.core.speedtest.UploadPostThread;
import com.bradania.android.sdk.measurement.SubscriptionHelper;
import com.bradania.android.sdk.positioning.WifiHostAddress;
import com.bradania.android.sdk.utils.NetworkUtils;
import com.bradania.android.sdk.utils.PingProbe;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The probe commands. Each takes its target from the command's "|key=value" arguments and answers
 * "|Key=Value|Key=Value..."; a failure answers with "ERROR=".
 */
public final class CommandHandlers {

    /**
     * Read between steps by runTcpPing, runTraceroute, runPageLoad and the VoIP sender, so setting
     * it ends their loops early with the results gathered so far.
     */
    public static volatile boolean stopped = false;
    public static volatile boolean onDemand = false;
    public static volatile String commandLog = "";
    /** The CDN location the last speed-test download reported; "" when none did. */
    public static volatile String cfCode = "";

    /**
     * The connect timeout and the per-read timeout of every http() socket. A read that hears
     * nothing for 10 s throws, but the exchange as a whole has no limit.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * One monitoring session at a time. Start and stop set and clear these under the class lock,
     * except that monitorListener is set by the setup posted to the monitoring thread.
     */
    private static HandlerThread monitorThread;
    private static PhoneStateListener monitorListener;
    private static TelephonyManager monitorTelephonyManager;

    private CommandHandlers() {
    }

    // ============================================================================================
    // Arguments, errors and HTTP timing
    // ============================================================================================

    /** The "key=value" arguments after the command name; keys without "=" are left out. */
    static Map<String, String> args(String command) {
        Map<String, String> args = new LinkedHashMap<>();
        // Splits on a literal bar, because unquoted | is regex alternation and would split between
        // every character. Part 0 is the command name and is skipped.
        String[] parts = command.split(Pattern.quote("|"));
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // eq > 0 skips parts that have no "=" or no key. Only the first "=" splits, so
            // q=a=1&b=2 gives key q the value a=1&b=2, and a repeated key keeps its last value. A
            // value can never contain a bar.
            if (eq > 0) {
                args.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
        }
        return args;
    }

    static int intArg(Map<String, String> args, String key, int defaultValue) {
        String value = args.get(key);
        // Empty counts as absent. A non-numeric value throws NumberFormatException, which the
        // command's catch turns into an ERROR answer.
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    static String requiredArg(Map<String, String> args, String key) {
        String value = args.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    static String error(Exception e) {
        // An exception without a message falls back to its class name, such as
        // NullPointerException.
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // The bar is replaced so an error text cannot add fields to the answer.
        return "|ERROR=" + NetworkUtils.sanitize(message).replace('|', ' ');
    }

    /** Timings of one HTTP exchange, in ms; throughput in kbps. */
    static final class HttpTiming {
        int status;
        long dnsMs, connectMs, firstByteMs, downloadMs, totalMs, bytes;
        String address;
        /**
         * Names are stored lowercased with one value each, so a repeated header keeps its last
         * value.
         */
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        long throughputKbps() {
            // bytes*8/ms gives kbit/s, so 500000 bytes in 400 ms give 10000. A body read within 0
            // ms is treated as taking 1 ms, and integer division drops fractions.
            return downloadMs > 0 ? bytes * 8 / downloadMs : bytes * 8;
        }

        String format() {
            return "|Status=" + status + "|DNSTime=" + dnsMs + "|ConnectTime=" + connectMs
                    + "|FirstByteTime=" + firstByteMs + "|DownloadTime=" + downloadMs + "|TotalTime=" + totalMs
                    + "|Size=" + bytes + "|Throughput=" + throughputKbps();
        }
    }

    /**
     * One HTTP/1.1 exchange over a socket of its own, so that name lookup, connect, first byte and
     * download are timed apart. The body is kept only when keepBody is set.
     */
    static HttpTiming http(String urlText, String method, byte[] requestBody, boolean keepBody) throws IOException {
        URL url = new URL(urlText);
        boolean https = "https".equalsIgnoreCase(url.getProtocol());
        // A URL without a port uses 443 for https and 80 otherwise.
        int port = url.getPort() != -1 ? url.getPort() : (https ? 443 : 80);
        HttpTiming t = new HttpTiming();
        long start = System.currentTimeMillis();
        // The lookup runs apart from the connect, so dnsMs is the lookup alone. The resolved
        // address is the one connected to and reported as address.
        InetAddress address = InetAddress.getByName(url.getHost());
        t.address = address.getHostAddress();
        t.dnsMs = System.currentTimeMillis() - start;

        long connectStart = System.currentTimeMillis();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
            // A per-read timeout, so a server that goes silent ends the exchange with
            // SocketTimeoutException.
            socket.setSoTimeout(TIMEOUT_MS);
            if (https) {
                // TLS is layered over the already connected socket with autoClose true, so closing
                // the TLS socket in finally also closes the plain one. The handshake runs now,
                // which puts its time inside connectMs.
                socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, url.getHost(), port, true);
                ((SSLSocket) socket).startHandshake();
            }
            t.connectMs = System.currentTimeMillis() - connectStart;

            // getFile is the path plus the query, and an empty one becomes / because the request
            // line needs a path.
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            // Host carries the port only when the URL named one. Connection: close makes the
            // server end the connection after its response, which is how a body with neither a
            // length nor chunking ends.
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\n"
                    + "Host: " + url.getHost() + (url.getPort() != -1 ? ":" + port : "") + "\r\n"
                    + "User-Agent: BradaniaSDK/4.2.282\r\nAccept: */*\r\nConnection: close\r\n");
            if (requestBody != null) {
                // Only a request with a body gets Content-Length, so the server knows where that
                // body ends.
                request.append("Content-Type: application/octet-stream\r\nContent-Length: ").append(requestBody.length).append("\r\n");
            }
            request.append("\r\n");
            // firstByteMs counts from before the request is written, so for a POST it includes
            // sending the body.
            long requestStart = System.currentTimeMillis();
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.US_ASCII));
            if (requestBody != null) {
                out.write(requestBody);
            }
            out.flush();

            InputStream in = socket.getInputStream();
            String statusLine = readLine(in);
            t.firstByteMs = System.currentTimeMillis() - requestStart;
            String[] status = statusLine.split(" ");
            // A connection closed before any response reads as an empty line, which splits into
            // one field and fails here, as does a first line that is not HTTP.
            if (status.length < 2 || !status[0].startsWith("HTTP/")) {
                throw new IOException("Bad response: " + statusLine);
            }
            t.status = Integer.parseInt(status[1]);
            // readLine gives an empty string both on the blank line that ends the headers and at
            // end of stream, so the loop stops either way. Lowercased names let the lookups below
            // ignore case.
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    t.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            long downloadStart = System.currentTimeMillis();
            ByteArrayOutputStream kept = keepBody ? new ByteArrayOutputStream() : null;
            // Chunked encoding takes precedence over Content-Length. With neither, the body runs
            // to end of stream.
            if ("chunked".equalsIgnoreCase(t.headers.get("transfer-encoding"))) {
                // Each size line is hex with optional ";" extensions, so "1a;x" means 26 bytes. A
                // size of 0 ends the body, and the line read after each chunk is that chunk's
                // closing line break.
                for (long size; (size = Long.parseLong(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                    t.bytes += copy(in, kept, size);
                    readLine(in);
                }
            } else if (t.headers.containsKey("content-length")) {
                t.bytes = copy(in, kept, Long.parseLong(t.headers.get("content-length")));
            } else {
                t.bytes = copy(in, kept, Long.MAX_VALUE);
            }
            // Covers only the body after the headers, so throughputKbps leaves out lookup, connect
            // and the wait for the response.
            t.downloadMs = System.currentTimeMillis() - downloadStart;
            t.totalMs = System.currentTimeMillis() - start;
            t.body = kept == null ? null : kept.toByteArray();
            return t;
        } finally {
            socket.close();
        }
    }

    /**
     * Reads one byte at a time so that no byte past the line is consumed, which the body copy
     * depends on. Each byte becomes one char and CR is dropped.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static long copy(InputStream in, OutputStream kept, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        // No read asks for more than the remaining limit, so a chunk or a Content-Length body
        // stops exactly at its end, and Long.MAX_VALUE means until end of stream. The int cast
        // holds because the minimum never exceeds the buffer size.
        for (int n; total < limit && (n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - total))) != -1; ) {
            total += n;
            if (kept != null) {
                kept.write(buffer, 0, n);
            }
        }
        return total;
    }

    /** Connect time of one TCP connection, in ms. */
    static long connectTime(String host, int port, int timeoutMs) throws IOException {
        // The lookup happens before the clock starts, so only the connect is timed, and the socket
        // closes right after it.
        InetAddress address = InetAddress.getByName(host);
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), timeoutMs);
            return System.currentTimeMillis() - start;
        }
    }

    // ============================================================================================
    // Signal monitoring while a request runs
    // ============================================================================================

    /**
     * Records, until stopSignalMonitoring, every change of the signal strengths and service state
     * by time, the signal summary, and each active connection label as it changes.
     */
    public static synchronized void startSignalMonitoring(final Context context, final HashMap<Long, String> signals,
                                                          final HashMap<Long, String> serviceStates,
                                                          final SignalStrengthValues summary, final List<String> connections) {
        // Stopping first ends any earlier session, so there is only ever one listener and one
        // monitoring thread.
        stopSignalMonitoring(context);
        final TelephonyManager tm = SubscriptionHelper.getInstance().getDataTelephonyManager(context);
        if (tm == null) {
            return;
        }
        // Records the label in force when monitoring starts, before any callback arrives.
        noteConnection(context, tm, connections);
        monitorTelephonyManager = tm;
        monitorThread = new HandlerThread("SDK_signal_monitoring");
        monitorThread.start();
        // The listener is created on the monitoring thread because a PhoneStateListener delivers
        // its callbacks on the looper of the thread that constructed it. The callbacks therefore
        // run there and not on the caller's thread.
        new Handler(monitorThread.getLooper()).post(() -> {
            PhoneStateListener listener = new PhoneStateListener() {
                // Per-listener memory of the last texts, so only changes are recorded, keyed by
                // the time they arrived.
                private String lastSignal = "", lastServiceState = "";

                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    // The summary is fed on every callback, repeats included, unlike the change
                    // map below.
                    summary.insertSignalStrengthValue(signalStrength);
                    if (signalStrength != null && !signalStrength.toString().equals(lastSignal)) {
                        lastSignal = signalStrength.toString();
                        // The maps are locked on themselves, so a reader has to lock them too
                        // while monitoring runs.
                        synchronized (signals) {
                            signals.put(System.currentTimeMillis(), lastSignal);
                        }
                    }
                    noteConnection(context, tm, connections);
                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    if (serviceState != null && !serviceState.toString().equals(lastServiceState)) {
                        lastServiceState = serviceState.toString();
                        synchronized (serviceStates) {
                            serviceStates.put(System.currentTimeMillis(), lastServiceState);
                        }
                    }
                    noteConnection(context, tm, connections);
                }
            };
            try {
                tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
                // Stored only after listen succeeds. If listen fails, stopSignalMonitoring has no
                // listener to remove and only quits the thread.
                monitorListener = listener;
            } catch (Exception e) {
                EDebug.l(e);
            }
        });
    }

    private static void noteConnection(Context context, TelephonyManager tm, List<String> connections) {
        // Wi-Fi takes precedence over the cellular type, and a null cellular label is not
        // recorded.
        String label = NetworkUtils.isWifiConnected(context) ? "WIFI" : ProbeCommandsManager.getNetworkTypeName(context, tm);
        synchronized (connections) {
            // Only a change is appended, so the list reads like WIFI, a cellular label, WIFI
            // again, rather than holding one entry per callback.
            if (label != null && (connections.isEmpty() || !connections.get(connections.size() - 1).equals(label))) {
                connections.add(label);
            }
        }
    }

    public static synchronized void stopSignalMonitoring(Context context) {
        try {
            if (monitorListener != null && monitorTelephonyManager != null) {
                // LISTEN_NONE unregisters the listener from the manager it was registered on.
                monitorTelephonyManager.listen(monitorListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        monitorListener = null;
        monitorTelephonyManager = null;
        if (monitorThread != null) {
            // Quitting the monitoring looper ends its thread and drops anything still queued
            // there.
            monitorThread.quit();
            monitorThread = null;
        }
    }

    /** Wi-Fi link speed in Mbps, or null off Wi-Fi. */
    public static Integer getLinkSpeed(Context context) {
        if (!NetworkUtils.isWifiConnected(context)) {
            return null;
        }
        WifiInfo info = NetworkUtils.getWifiInfo(context);
        return info == null ? null : info.getLinkSpeed();
    }

    // ============================================================================================
    // Network and device
    // ============================================================================================

    /** The address the URL's server sees this device at, as its answer's text. */
    public static String runPublicIp(String command) {
        try {
            // The body is kept because it is the answer itself. A status other than 200 answers
            // with the code instead.
            HttpTiming t = http(requiredArg(args(command), "url"), "GET", null, true);
            if (t.status != 200) {
                return "|ERROR=HTTP " + t.status;
            }
            return "|PublicIP=" + new String(t.body, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the answer is Connected=false and Type=NONE rather than an
            // error.
            NetworkInfo info = cm.getActiveNetworkInfo();
            TelephonyManager tm = SubscriptionHelper.getInstance().getDataTelephonyManager(context);
            return "|Connected=" + (info != null && info.isConnected())
                    + "|Type=" + (info == null ? "NONE" : info.getTypeName())
                    + "|Subtype=" + (info == null ? "" : info.getSubtypeName())
                    + "|NetworkType=" + ProbeCommandsManager.getNetworkTypeName(context, tm)
                    + "|Operator=" + (tm == null ? "" : tm.getNetworkOperatorName())
                    + "|Roaming=" + NetworkUtils.isRoaming(context, tm)
                    + "|VPN=" + NetworkUtils.isVpnActive();
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runDhcpInfo(Context context) {
        try {
            if (!NetworkUtils.isWifiConnected(context)) {
                return "|ERROR=No Wi-Fi connection";
            }
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Every address goes through formatIpAddress, while the lease duration stays a raw
            // number.
            DhcpInfo dhcp = wm.getDhcpInfo();
            return "|IP=" + Formatter.formatIpAddress(dhcp.ipAddress)
                    + "|Gateway=" + Formatter.formatIpAddress(dhcp.gateway)
                    + "|Netmask=" + Formatter.formatIpAddress(dhcp.netmask)
                    + "|DNS1=" + Formatter.formatIpAddress(dhcp.dns1)
                    + "|DNS2=" + Formatter.formatIpAddress(dhcp.dns2)
                    + "|DHCPServer=" + Formatter.formatIpAddress(dhcp.serverAddress)
                    + "|LeaseDuration=" + dhcp.leaseDuration;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runWifiInfo(Context context) {
        try {
            // Both the RSSI text and WifiInfo must be present, and either one missing counts as no
            // connection.
            String rssi = ProbeCommandsManager.getWifiRssi(context);
            WifiInfo info = NetworkUtils.getWifiInfo(context);
            if (rssi == null || info == null) {
                return "|ERROR=No Wi-Fi connection";
            }
            return "|SSID=" + NetworkUtils.sanitize(info.getSSID())
                    + "|BSSID=" + info.getBSSID()
                    + "|RSSI=" + rssi
                    + "|LinkSpeed=" + info.getLinkSpeed()
                    + "|Frequency=" + info.getFrequency()
                    + "|IP=" + Formatter.formatIpAddress(info.getIpAddress());
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runWifiScan(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wm.getScanResults();
            StringBuilder sb = new StringBuilder("|Networks=" + results.size());
            for (int i = 0; i < results.size(); i++) {
                ScanResult r = results.get(i);
                // One field per network, named Wifi0, Wifi1 and so on, each holding
                // "SSID;BSSID;level;frequency" with bars in the SSID replaced. getScanResults
                // gives what the last scan left, and no new scan is started here.
                sb.append("|Wifi").append(i).append('=').append(NetworkUtils.sanitize(r.SSID).replace('|', ' '))
                        .append(';').append(r.BSSID).append(';').append(r.level).append(';').append(r.frequency);
            }
            return sb.toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runPing(String command) {
        try {
            Map<String, String> args = args(command);
            String host = requiredArg(args, "host");
            // Defaults are count 4, timeout 5 and interval 1.0, and the interval may be
            // fractional.
            PingResult ping = PingProbe.ping(host, intArg(args, "count", 4), intArg(args, "timeout", 5),
                    args.containsKey("interval") ? Double.parseDouble(args.get("interval")) : 1.0);
            // When no reply at all comes back, the answer is an error instead of statistics.
            if (ping.packetsReceived <= 0) {
                return "|Host=" + host + "|ERROR=No reply";
            }
            StringBuilder rtt = new StringBuilder();
            for (Float value : ping.array) {
                // RTT values are joined with colons, trailing colon included, as in 12.1:13.4:.
                rtt.append(value).append(':');
            }
            return "|Host=" + host + "|Sent=" + ping.packetsTransmitted + "|Received=" + ping.packetsReceived
                    + "|PacketLoss=" + ping.getPacketLoss() + "|Min=" + ping.min + "|Avg=" + ping.avg
                    + "|Max=" + ping.max + "|Mdev=" + ping.mdev + "|RTT=" + rtt;
        } catch (Exception e) {
            return error(e);
        }
    }

    /** TCP connects to host:port, count times; the connect times like a ping's. */
    public static String runTcpPing(String command) {
        try {
            Map<String, String> args = args(command);
            String host = requiredArg(args, "host");
            int port = Integer.parseInt(requiredArg(args, "port"));
            int count = intArg(args, "count", 4);
            List<Long> times = new ArrayList<>();
            String lastError = null;
            // Ends early when stopped is set. A failed connect is not retried, and only the text
            // of the last failure is kept.
            for (int i = 0; i < count && !stopped; i++) {
                try {
                    // The timeout goes to Socket.connect, so it is in ms, with 5000 by default.
                    times.add(connectTime(host, port, intArg(args, "timeout", 5000)));
                } catch (IOException e) {
                    lastError = e.getMessage();
                }
            }
            if (times.isEmpty()) {
                return "|Host=" + host + "|Port=" + port + "|ERROR=" + NetworkUtils.sanitize(String.valueOf(lastError));
            }
            // Times of 20, 25 and 30 give Min=20, Avg 25 and Max=30. Sent is the requested count
            // and Received the number of successful connects.
            long min = Long.MAX_VALUE, max = 0, sum = 0;
            for (long t : times) {
                min = Math.min(min, t);
                max = Math.max(max, t);
                sum += t;
            }
            return "|Host=" + host + "|Port=" + port + "|Sent=" + count + "|Received=" + times.size()
                    + "|Min=" + min + "|Avg=" + NetworkUtils.roundTo((double) sum / times.size(), 2) + "|Max=" + max;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runTcpConnect(String command) {
        try {
            Map<String, String> args = args(command);
            String host = requiredArg(args, "host");
            int port = Integer.parseInt(requiredArg(args, "port"));
            // A single timed connect with no statistics.
            return "|Host=" + host + "|Port=" + port + "|ConnectTime=" + connectTime(host, port, intArg(args, "timeout", 5000));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Captures the address after "From" or "from", as in the line a hop's time-exceeded report
     * gives in ping output. The match must end in a hex digit, so a trailing ":" or "." is left
     * out.
     */
    private static final Pattern HOP_FROM = Pattern.compile("[Ff]rom ([0-9a-fA-F.:]*[0-9a-fA-F])");
    /**
     * A "bytes from" line is an echo reply from the target itself, and group 2 is ping's own time
     * value.
     */
    private static final Pattern HOP_REPLY = Pattern.compile("bytes from ([0-9a-fA-F.:]*[0-9a-fA-F]).*time=([0-9.]+)");

    /**
     * The hops to a host: one echo request per TTL, the hop being whoever answers. Stops at the
     * host, at maxHops, or when the request's time budget is spent.
     */
    public static String runTraceroute(String command, long startTime, long maxDurationMs) {
        try {
            Map<String, String> args = args(command);
            // Resolved once, so every hop pings the same address, and the answer shows that
            // address.
            String host = InetAddress.getByName(requiredArg(args, "host")).getHostAddress();
            int maxHops = intArg(args, "maxHops", 30);
            StringBuilder sb = new StringBuilder("|Host=" + host);
            for (int ttl = 1; ttl <= maxHops && !stopped; ttl++) {
                // A maxDurationMs of 0 or less means no limit. Otherwise TimeLimit reports how
                // many hops were done, such as 7 when the budget ran out before TTL 8.
                if (maxDurationMs > 0 && System.currentTimeMillis() - startTime > maxDurationMs) {
                    sb.append("|TimeLimit=").append(ttl - 1);
                    break;
                }
                long start = System.currentTimeMillis();
                // One echo at this TTL: -n for numeric output, -c 1 for one packet, -W 1 for a
                // one-second wait and -t for the TTL, so the router that many hops away answers
                // instead of the host.
                Process process = Runtime.getRuntime().exec(new String[]{"ping", "-n", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), host});
                // The output is read to its end before waitFor, so the process cannot block on a
                // full pipe.
                String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
                process.waitFor();
                Matcher reply = HOP_REPLY.matcher(output);
                // The target has replied, so it is recorded with ping's time and the trace ends
                // with the hop count.
                if (reply.find()) {
                    sb.append("|Hop").append(ttl).append('=').append(reply.group(1)).append(';').append(reply.group(2));
                    sb.append("|Hops=").append(ttl);
                    return sb.toString();
                }
                Matcher from = HOP_FROM.matcher(output);
                // An intermediate hop is timed by the wall time of the whole ping run, process
                // start included, and a hop that gives no answer is recorded as *.
                sb.append("|Hop").append(ttl).append('=')
                        .append(from.find() ? from.group(1) + ";" + (System.currentTimeMillis() - start) : "*");
            }
            // The loop ran out through maxHops or stopped without a reply, and the hops found so
            // far stay in the answer.
            return sb.append("|ERROR=Host not reached").toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, Long.MAX_VALUE);
        return out.toByteArray();
    }

    public static String runIpToDomain(String command) {
        try {
            String ip = requiredArg(args(command), "host");
            // getCanonicalHostName returns the address text when no name is found, so equality
            // means there is no reverse name.
            String name = InetAddress.getByName(ip).getCanonicalHostName();
            if (name.equals(ip)) {
                return "|IP=" + ip + "|ERROR=No name for the address";
            }
            return "|IP=" + ip + "|Domain=" + name;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runDomainToIp(String command) {
        try {
            String host = requiredArg(args(command), "host");
            long start = System.currentTimeMillis();
            // Time covers the whole lookup of all addresses, which are joined with ";".
            InetAddress[] addresses = InetAddress.getAllByName(host);
            long time = System.currentTimeMillis() - start;
            StringBuilder ips = new StringBuilder();
            for (InetAddress address : addresses) {
                ips.append(ips.length() == 0 ? "" : ";").append(address.getHostAddress());
            }
            return "|Domain=" + host + "|IP=" + ips + "|Time=" + time;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runScreenSize() {
        // Resources.getSystem() needs no context and gives the system's display metrics.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return "|Width=" + metrics.widthPixels + "|Height=" + metrics.heightPixels + "|DensityDpi=" + metrics.densityDpi;
    }

    public static String runDeviceInfo() {
        return "|Manufacturer=" + Build.MANUFACTURER + "|Model=" + Build.MODEL + "|Brand=" + Build.BRAND
                + "|Device=" + Build.DEVICE + "|Hardware=" + Build.HARDWARE
                + "|OSVersion=" + Build.VERSION.RELEASE + "|SDK=" + Build.VERSION.SDK_INT;
    }

    public static String runTelephonyManagerInfo(Context context) {
        try {
            TelephonyManager tm = SubscriptionHelper.getInstance().getDataTelephonyManager(context);
            // A null manager throws here, and the catch answers an error.
            StringBuilder sb = new StringBuilder("|NetworkOperator=" + tm.getNetworkOperator()
                    + "|NetworkOperatorName=" + tm.getNetworkOperatorName()
                    + "|SimOperator=" + tm.getSimOperator()
                    + "|NetworkCountryIso=" + tm.getNetworkCountryIso()
                    + "|NetworkType=" + ProbeCommandsManager.getNetworkTypeName(context, tm)
                    + "|PhoneType=" + tm.getPhoneType()
                    + "|DataState=" + tm.getDataState()
                    + "|Roaming=" + NetworkUtils.isRoaming(context, tm));
            // Cell fields are appended as key=value pairs just as the map holds them, and a null
            // map adds nothing.
            HashMap<String, String> cell = ProbeCommandsManager.getCellInfoMap(context);
            if (cell != null) {
                for (Map.Entry<String, String> entry : cell.entrySet()) {
                    sb.append('|').append(entry.getKey()).append('=').append(entry.getValue());
                }
            }
            String signal = ProbeCommandsManager.getSignalStrengthString(context);
            if (signal != null) {
                // Bars in the signal text are replaced so it stays one field.
                sb.append("|SignalStrength=").append(NetworkUtils.sanitize(signal).replace('|', ' '));
            }
            return sb.toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runRouterInfo(Context context, String command) {
        if (!NetworkUtils.isWifiConnected(context)) {
            return "|ERROR=No Wi-Fi connection";
        }
        String info = ProbeCommandsManager.getRouterInfo(context);
        // An empty string from getRouterInfo counts as no router found.
        return info.isEmpty() ? "|ERROR=No UPnP router found" : info;
    }

    // ============================================================================================
    // HTTP and content
    // ============================================================================================

    public static String runHttpGet(String command) {
        try {
            String url = requiredArg(args(command), "url");
            // The body is discarded, and Time is the whole exchange including the lookup.
            HttpTiming t = http(url, "GET", null, false);
            return "|URL=" + url + "|Status=" + t.status + "|Time=" + t.totalMs + "|Size=" + t.bytes;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runHttpGetFull(String command) {
        try {
            String url = requiredArg(args(command), "url");
            // format() supplies every timing, size and throughput field.
            return "|URL=" + url + http(url, "GET", null, false).format();
        } catch (Exception e) {
            return error(e);
        }
    }

    /** HTTPGETFULL against a cache URL, with the address of the cache that served it. */
    public static String runHttpGetGgc(String command) {
        try {
            String url = requiredArg(args(command), "url");
            HttpTiming t = http(url, "GET", null, false);
            // ServerIP is the address the name resolved to, which is also the one connected to.
            return "|URL=" + url + t.format() + "|ServerIP=" + t.address;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String runHttpPostFull(String command) {
        try {
            Map<String, String> args = args(command);
            String url = requiredArg(args, "url");
            int size = intArg(args, "size", 1024 * 1024);
            // A payload of the requested size, 1048576 by default, sent as US-ASCII bytes.
            byte[] body = UploadPostThread.generatePayload(size).getBytes(StandardCharsets.US_ASCII);
            long start = System.currentTimeMillis();
            HttpTiming t = http(url, "POST", body, false);
            // The upload time is what remains of the exchange after lookup, connect and body
            // download, at least 1 ms, so it still includes the wait for the first byte. With
            // total 900, DNS 20, connect 80 and download 5 it is 795 ms, and 1048576 bytes then
            // give 8388608/795 = 10551 kbps.
            long uploadMs = Math.max(t.totalMs - t.dnsMs - t.connectMs - t.downloadMs, 1);
            return "|URL=" + url + "|Status=" + t.status + "|DNSTime=" + t.dnsMs + "|ConnectTime=" + t.connectMs
                    + "|UploadTime=" + uploadMs + "|TotalTime=" + (System.currentTimeMillis() - start)
                    + "|UploadSize=" + size + "|Throughput=" + (size * 8L / uploadMs);
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Captures src or href values in single or double quotes, ignoring case. A value containing
     * "#" cannot match, so in-page anchors are skipped.
     */
    private static final Pattern RESOURCE = Pattern.compile("<(?:img|script|link|source|iframe)\\b[^>]*?\\b(?:src|href)\\s*=\\s*[\"']([^\"'#]+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Loads a page and every resource its img, script, link, source and iframe tags reference;
     * per-resource timings go as JSON in the PNT block.
     */
    public static String runPageLoad(Context context, String command) {
        try {
            String url = requiredArg(args(command), "url");
            long start = System.currentTimeMillis();
            // The page body is kept because its references are parsed from it.
            HttpTiming page = http(url, "GET", null, true);
            JSONArray resources = new JSONArray();
            long bytes = page.bytes;
            int failed = 0;
            // The page is decoded as UTF-8 whatever its declared charset.
            Matcher m = RESOURCE.matcher(new String(page.body, StandardCharsets.UTF_8));
            while (m.find() && !stopped) {
                // A relative reference resolves against the page URL. Resources are fetched one
                // after another in page order, and a repeated reference is fetched again.
                String resourceUrl = new URL(new URL(url), m.group(1)).toString();
                JSONObject resource = new JSONObject().put("url", resourceUrl);
                try {
                    HttpTiming t = http(resourceUrl, "GET", null, false);
                    resource.put("status", t.status).put("time", t.totalMs).put("firstByte", t.firstByteMs).put("size", t.bytes);
                    bytes += t.bytes;
                    // A status of 400 or more counts as failed, and so does any exception below.
                    // Every resource, failed or not, gets an entry.
                    failed += t.status >= 400 ? 1 : 0;
                } catch (Exception e) {
                    resource.put("error", e.getMessage());
                    failed++;
                }
                resources.put(resource);
            }
            // Wall time of the page and all its resources, fetched one after another.
            long loadTime = System.currentTimeMillis() - start;
            JSONObject pnt = new JSONObject()
                    .put("page", new JSONObject().put("url", url).put("status", page.status).put("time", page.totalMs)
                            .put("firstByte", page.firstByteMs).put("size", page.bytes))
                    .put("resources", resources);
            // The markers delimit the JSON so it can be cut out of the bar-separated answer.
            return "|URL=" + url + "|Status=" + page.status + "|LoadTime=" + loadTime + "|Resources=" + resources.length()
                    + "|FailedResources=" + failed + "|Bytes=" + bytes + "|PNT=[PNT_START]" + pnt + "[PNT_END]";
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Latency (first byte) and download throughput from a CDN URL. */
    static String cdnResult(String url) throws IOException {
        HttpTiming t = http(url, "GET", null, false);
        // Anything other than 200 throws, and the caller answers an ERROR.
        if (t.status != 200) {
            throw new IOException("HTTP " + t.status + " from " + url);
        }
        // Latency is the time to the first byte of the response, measured from sending the
        // request.
        return "|Latency=" + t.firstByteMs + "|DownloadTime=" + t.downloadMs + "|Size=" + t.bytes + "|Throughput=" + t.throughputKbps();
    }

    public static String runAkamai(Context context, String command) {
        try {
            String url = requiredArg(args(command), "url");
            return "|URL=" + url + cdnResult(url);
        } catch (Exception e) {
            return error(e);
        }
    }

    // ============================================================================================
    // Speed tests
    // ============================================================================================

    /**
     * Runs the SDK's speed test to its end with the command's options (SpeedTestCmd's keys, such
     * as DownloadThreads=3|UploadTime=2500) and answers its figures.
     */
    public static String runSpeedTestClient(Context context, String command, CommandRequest request) {
        try {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, String> arg : args(command).entrySet()) {
                // Each value is parsed as JSON, so 3 becomes a number and true a boolean, and Gson
                // can then fill SpeedTestCmd's typed fields by key.
                json.add(arg.getKey(), JsonParser.parseString(arg.getValue()));
            }
            SpeedTestCmd cmd = new Gson().fromJson(json, SpeedTestCmd.class);
            // Unless the command allows roaming, a roaming data SIM refuses the test before it
            // starts.
            if (!cmd.getUseRoaming() && NetworkUtils.isRoaming(context, SubscriptionHelper.getInstance().getDataTelephonyManager(context))) {
                return "|ERROR=Roaming";
            }
            SpeedTestOptions options = new SpeedTestOptions()
                    .setDownloadThreadsCount(cmd.getDownloadThreads())
                    .setUploadThreadsCount(cmd.getUploadThreads())
                    .setDownloadTimeMs(cmd.getDownloadTime())
                    .setUploadTimeMs(cmd.getUploadTime())
                    .setConnectionTimeoutMs(cmd.getConnectTimeout())
                    .setDownloadSampleTimeMs(cmd.getSampleInterval())
                    .setUploadSampleTimeMs(cmd.getSampleInterval());
            // Without dynamic threads the number of additional threads is set to 0.
            if (!cmd.getUseDynamicThreads()) {
                options.setAdditionalThreadsCount(0);
            }

            // The latch opens on whichever terminal callback comes first. The one-element arrays
            // let the anonymous listener hand values back, and countDown with await makes them
            // visible to this thread.
            final CountDownLatch done = new CountDownLatch(1);
            final String[] outcome = {null};
            final SpeedTestResult[] result = {null};
            SpeedTestRunner runner = new SpeedTestRunner();
            runner.setOptions(options);
            runner.setListener(new SpeedTestListener() {
                public void onFindingBestServerStarted() {
                }

                public void onTestStarted() {
                }

                public void onPingStarted() {
                }

                public void onPingFinished(int ping, int jitter) {
                }

                public void onDownloadTestStarted() {
                }

                public void onDownloadTestProgress(int percent, double speedMbps, double transferredMb) {
                }

                public void onDownloadTestFinished(double speedMbps) {
                }

                public void onUploadTestStarted() {
                }

                public void onUploadTestProgress(int percent, double speedMbps, double transferredMb) {
                }

                public void onUploadTestFinished(double speedMbps) {
                }

                public void onTestFinished(SpeedTestResult r) {
                    result[0] = r;
                    done.countDown();
                }

                public void onFetchServerFailed(int code) {
                    outcome[0] = "Fetching servers failed: " + code;
                    done.countDown();
                }

                public void onTestInterrupted(String reason) {
                    outcome[0] = reason;
                    done.countDown();
                }

                public void onTestWarning(String warning) {
                }

                public void onTestFatalError(String error) {
                    outcome[0] = error;
                    done.countDown();
                }
            });
            runner.startTest(context);
            // The budget is the request's own limit when it has one, or else download plus upload
            // plus three connect timeouts plus 60 s, so 10000, 10000 and 5000 give 95000 ms.
            long budget = request != null && request.maxDurationMs > 0 ? request.maxDurationMs
                    : cmd.getDownloadTime() + cmd.getUploadTime() + 3L * cmd.getConnectTimeout() + 60000;
            if (!done.await(budget, TimeUnit.MILLISECONDS)) {
                // The runner is stopped only on timeout, and the answer is Timeout even if the
                // test ends later.
                runner.stopTest2();
                return "|ERROR=Timeout";
            }
            // No result means a failure callback came first, and its text becomes the error.
            if (result[0] == null) {
                return "|ERROR=" + NetworkUtils.sanitize(String.valueOf(outcome[0])).replace('|', ' ');
            }
            SpeedTestResult r = result[0];
            Server server = r.getServer();
            return "|Download=" + r.getDownloadSpeed() + "|Upload=" + r.getUploadSpeed() + "|Ping=" + r.getPing()
                    + "|Jitter=" + r.getJitter() + "|PacketLoss=" + r.getPacketLoss()
                    + "|DownloadMb=" + r.getDownloadTransferredMb() + "|UploadMb=" + r.getUploadTransferredMb()
                    + "|Server=" + (server == null ? "" : server.Domain) + "|CF=" + cfCode;
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Download and upload speed against the Wi-Fi router's own HTTP server. */
    public static String runRouterSpeedTest(Context context, String command) {
        try {
            // The DHCP gateway is taken as the router, and without one the command answers an
            // error before any request.
            String gateway = WifiHostAddress.getHostAddress(context);
            if (gateway == null) {
                return "|ERROR=No Wi-Fi gateway";
            }
            Map<String, String> args = args(command);
            String base = "http://" + gateway + ":" + intArg(args, "port", 80);
            // The download path defaults to / and the port to 80. The speed is kbps divided by
            // 1000, rounded to two places.
            HttpTiming down = http(base + args.getOrDefault("download", "/"), "GET", null, false);
            StringBuilder sb = new StringBuilder("|Gateway=" + gateway + "|DownloadStatus=" + down.status
                    + "|DownloadSize=" + down.bytes + "|DownloadSpeed=" + NetworkUtils.roundTo(down.throughputKbps() / 1000.0, 2));
            // The upload runs only when an upload path is given.
            if (args.containsKey("upload")) {
                int size = intArg(args, "size", 1024 * 1024);
                long start = System.currentTimeMillis();
                HttpTiming up = http(base + args.get("upload"), "POST", UploadPostThread.generatePayload(size).getBytes(StandardCharsets.US_ASCII), false);
                // The upload time is the wall time minus lookup and connect, at least 1 ms, so it
                // includes the router's response. 1048576 bytes in 400 ms give 8388608/400/1000 =
                // 20.97 Mbps.
                long ms = Math.max(System.currentTimeMillis() - start - up.dnsMs - up.connectMs, 1);
                sb.append("|UploadStatus=").append(up.status).append("|UploadSize=").append(size)
                        .append("|UploadSpeed=").append(NetworkUtils.roundTo(size * 8.0 / ms / 1000.0, 2));
            }
            return sb.toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    // ============================================================================================
    // VoIP
    // ============================================================================================

    /**
     * Streams numbered, time-stamped UDP packets at the speech rate to a reflector and measures
     * what comes back: loss, jitter (RFC 3550), order, runs, stalls and the resulting MOS. The
     * arguments host, port, packets, interval, payload and stall override the given options.
     */
    public static String runVoip(Context context, String command, VoipConfig.Options given) {
        try {
            Map<String, String> args = args(command);
            // Options default to a new VoipConfig.Options, and each command argument overrides one
            // field.
            VoipConfig.Options o = given != null ? given : new VoipConfig.Options();
            String host = args.containsKey("host") ? args.get("host") : o.host;
            if (host == null) {
                throw new IllegalArgumentException("missing host");
            }
            final InetAddress address = InetAddress.getByName(host);
            final int port = intArg(args, "port", o.port);
            final int packets = intArg(args, "packets", o.packets);
            final int interval = intArg(args, "interval", o.intervalMs);
            final int payload = intArg(args, "payload", o.payloadSize);
            int stallMs = intArg(args, "stall", o.stallThresholdMs);

            // Send times indexed by sequence. The sender thread writes them, and measureRtp reads
            // them only after join().
            final long[] sentNanos = new long[packets];
            // Filled only by the receiving loop on this thread.
            List<long[]> arrivals = new ArrayList<>(); // seq, arrival nanos
            try (final DatagramSocket socket = new DatagramSocket()) {
                // Sending runs on its own thread so that replies are read while packets still go
                // out.
                Thread sender = new Thread(() -> {
                    // stopped ends sending early, while the receiver below still runs until its
                    // deadline.
                    for (int seq = 0; seq < packets && !stopped; seq++) {
                        String head = "RTPv1|" + seq + "|";
                        // Each packet is "RTPv1|seq|" plus filler up to the payload length. With
                        // payload 160 and seq 7 the 8-character head leaves 152 to
                        // generatePayload, and a head longer than the payload gets no filler.
                        byte[] data = (head + UploadPostThread.generatePayload(Math.max(payload - head.length(), 0))).getBytes(StandardCharsets.US_ASCII);
                        try {
                            // Stamped right before sending, so building the packet is not part of
                            // the measured time.
                            sentNanos[seq] = System.nanoTime();
                            socket.send(new DatagramPacket(data, data.length, address, port));
                        } catch (IOException e) {
                            EDebug.l(e);
                        }
                        // The sleep follows each send, so packets are spaced by the interval plus
                        // the send time.
                        NetworkUtils.sleep(interval);
                    }
                });
                sender.start();
                // Receiving ends at packets × interval + 1 s, so 500 packets at 20 ms give 11000
                // ms, or earlier at a silence lasting to that deadline.
                long deadline = System.currentTimeMillis() + (long) packets * interval + 1000;
                byte[] buffer = new byte[2048];
                while (System.currentTimeMillis() < deadline) {
                    // The timeout shrinks to the time left but stays at least 1 ms, because 0
                    // would mean waiting forever.
                    socket.setSoTimeout((int) Math.max(deadline - System.currentTimeMillis(), 1));
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        // A timeout means the deadline passed with no reply, so receiving ends.
                        break;
                    }
                    String[] fields = new String(buffer, 0, reply.getLength(), StandardCharsets.US_ASCII).split("\\|");
                    // Only replies that start with RTPv1 and have at least three fields count, and
                    // the sequence number is read back from the reflected text.
                    if (fields.length > 2 && fields[0].equals("RTPv1")) {
                        // Arrival uses nanoTime, the same clock as the send stamps.
                        arrivals.add(new long[]{Long.parseLong(fields[1]), System.nanoTime()});
                    }
                }
                // The join makes the sender's sentNanos writes visible before measureRtp reads
                // them.
                sender.join();
            }
            RtpResult rtp = measureRtp(arrivals, sentNanos, packets, stallMs);
            return "|Received=" + rtp.getReceivedPackets() + "|Packets=" + rtp.getNumPackets()
                    + "|PacketLoss=" + NetworkUtils.roundTo(rtp.getPacketLossPercentage(), 2)
                    + "|MaxJitter=" + NetworkUtils.roundTo(rtp.getMaxJitter(), 2)
                    + "|MeanJitter=" + NetworkUtils.roundTo(rtp.getMeanJitter(), 2)
                    + "|OutOfOrder=" + rtp.getOutOfOrder() + "|MinSequential=" + rtp.getMinSequential()
                    + "|MaxSequential=" + rtp.getMaxSequential() + "|Stalls=" + rtp.getNumberOfStalls()
                    + "|AvgStallTime=" + rtp.getAvgStallTime() + "|MOS=" + NetworkUtils.roundTo(rtp.getMOS(), 2);
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Works through the arrivals in reception order, each as {sequence, arrival nanos}, against
     * sentNanos indexed by sequence. All times are in ms.
     */
    static RtpResult measureRtp(List<long[]> arrivals, long[] sentNanos, int packets, int stallMs) {
        double jitter = 0, maxJitter = 0, jitterSum = 0, rttSum = 0;
        int outOfOrder = 0, run = 0, minRun = 0, maxRun = 0, stalls = 0;
        long highest = -1, stallTime = 0;
        for (int i = 0; i < arrivals.size(); i++) {
            long seq = arrivals.get(i)[0], arrival = arrivals.get(i)[1];
            // This packet's round trip in ms, added up for the mean delay below.
            rttSum += (arrival - sentNanos[(int) seq]) / 1e6;
            if (i > 0) {
                long prevSeq = arrivals.get(i - 1)[0], prevArrival = arrivals.get(i - 1)[1];
                // The transit difference D is arrival spacing minus send spacing, so packets sent
                // 20 ms apart that arrive 26 ms apart give D = 6.
                double d = ((arrival - prevArrival) - (sentNanos[(int) seq] - sentNanos[(int) prevSeq])) / 1e6;
                // The smoothed jitter moves 1/16 of the way toward |D|, so from 0 a D of 6 gives
                // 0.375. maxJitter and the mean both use this smoothed value.
                jitter += (Math.abs(d) - jitter) / 16;
                maxJitter = Math.max(maxJitter, jitter);
                jitterSum += jitter;
                // A gap between consecutive arrivals longer than stallMs counts as one stall, and
                // the whole gap goes into stallTime.
                long gapMs = (arrival - prevArrival) / 1000000;
                if (gapMs > stallMs) {
                    stalls++;
                    stallTime += gapMs;
                }
            }
            // Out of order means below the highest sequence seen so far, and a repeat of the
            // highest is not counted.
            if (seq < highest) {
                outOfOrder++;
            }
            // A run grows while each arrival is the sequence right after the highest, and the
            // first arrival always starts one. Sequences 0, 1, 2, 4, 5 give runs of 3 and 2, so
            // minRun is 2 and maxRun 3.
            if (seq == highest + 1 || run == 0) {
                run++;
            } else {
                // Closing a run updates the shortest, with 0 meaning no run closed yet.
                minRun = minRun == 0 || run < minRun ? run : minRun;
                run = 1;
            }
            highest = Math.max(highest, seq);
            maxRun = Math.max(maxRun, run);
        }
        // The run still open at the end counts as well.
        if (run > 0) {
            minRun = minRun == 0 || run < minRun ? run : minRun;
        }
        int received = arrivals.size();
        // The mean is taken over the received-1 smoothed values, and fewer than two arrivals give
        // 0.
        double meanJitter = received > 1 ? jitterSum / (received - 1) : 0;
        // Duplicate replies can push received above packets and make loss negative. The max below
        // keeps that from raising R.
        double loss = packets == 0 ? 0 : (1.0 - (double) received / packets) * 100;
        // E-model (ITU-T G.107) in its simplified form: one-way delay with the jitter buffer,
        // then the loss penalty.
        double delay = (received > 0 ? rttSum / received / 2 : 0) + 2 * meanJitter + 10;
        // A mean RTT of 60 ms and a mean jitter of 5 ms give a delay of 30 + 10 + 10 = 50. Below
        // 160 the penalty is 50/40 = 1.25, and 2% loss costs 5, so R = 86.95. A delay of 200 would
        // cost 8.
        double r = 93.2 - (delay < 160 ? delay / 40 : (delay - 120) / 10) - 2.5 * Math.max(loss, 0);
        // MOS is 1 + 0.035R + 0.000007·R(R−60)(100−R), capped at 4.5. R = 86.95 gives about 4.26,
        // and R at or below 0 gives 1.
        double mos = r <= 0 ? 1 : Math.min(4.5, 1 + 0.035 * r + 0.000007 * r * (r - 60) * (100 - r));
        // The average stall time is in whole ms, and 0 when there were no stalls.
        return new RtpResult(received, (float) maxJitter, (float) meanJitter, outOfOrder, minRun, maxRun,
                stalls, stalls == 0 ? 0 : stallTime / stalls, packets, (float) mos);
    }
}
