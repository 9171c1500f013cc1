/*
 * Callers can only read it, except for the public UserIP field and the live lists that the getters
 * hand out. Only the nested Builder writes the private fields, setting each one on a single
 * instance that build returns as is. Defaults mark what was not set: 0 for primitive figures, null
 * for objects and boxed numbers, and empty lists for samples. toString prints a summary for logs,
 * and isValid judges only the two speeds.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.Public.Model.CellCoverageInfo;
import com.bradania.android.sdk.Public.Model.SCellInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** A finished speed test. Speeds are in Mbps, ping and jitter in ms, the length in ms. */
public class SpeedTestResult {

    /**
     * Public and non-final, so it can be changed after build, unlike the other fields.
     */
    public String UserIP;
    private String userISP;
    /**
     * Drawn once when the instance is made, which happens when the Builder is constructed, so each
     * Builder yields one UUID however many times build is called.
     */
    private final String testUUID = UUID.randomUUID().toString();
    /**
     * Null unless the Builder's date is called; the Date object is stored, not copied, so later
     * changes to it show here.
     */
    private Date date;
    private Server server;
    private Integer indoorOutdoorStatus;
    private CellCoverageInfo cellCoverageInfo;
    /**
     * These are 0 until set, so a zero ping cannot be told apart from a missing one.
     */
    private int ping, jitter;
    private float downloadSpeed, uploadSpeed;
    private long length;
    private double latitude, longitude;
    private double downloadTransferredMb, uploadTransferredMb;
    /**
     * These lists start empty, but a Builder call replaces each one with the caller's list, which
     * may be null.
     */
    private List<Long> downloadSamples = new ArrayList<>(), uploadSamples = new ArrayList<>();
    private List<Double> pingToRouterSamples = new ArrayList<>(), linkSpeedSamples = new ArrayList<>();
    private List<Integer> rssiSamples = new ArrayList<>();
    /**
     * The cross-traffic values are boxed, so unset ones stay null.
     */
    private Float downloadCrossTrafficSpeed, uploadCrossTrafficSpeed;
    private Float downloadCrossTrafficTransferredMb, uploadCrossTrafficTransferredMb;
    private String crossTrafficStatsErrors;
    private int downloadThreadsUsed, uploadThreadsUsed;
    /**
     * The options object is shared with the caller; changing it after the test also changes what
     * getTestOptions returns.
     */
    private SpeedTestOptions testOptions;
    private List<Float> preTestPingSamples = new ArrayList<>();
    private List<Integer> downloadUsedThreadSamples = new ArrayList<>(), uploadUsedThreadSamples = new ArrayList<>();
    private String deviceInfo;
    private int connectionType;
    private String connectionTypeHuman;
    private String cityName;
    private List<SCellInfo> cellInfoList = new ArrayList<>();
    /**
     * Percentages that stay null unless set.
     */
    private Double packetLoss, packetLossUL, packetLossDL;

    /**
     * Private, so the Builder is the only way to create a result.
     */
    private SpeedTestResult() {
    }

    /** A test counts as valid when both directions measured a speed. */
    public boolean isValid() {
        return downloadSpeed > 0 && uploadSpeed > 0;
    }

    public String getTestUUID() {
        return testUUID;
    }

    public Date getDate() {
        return date;
    }

    public Server getServer() {
        return server;
    }

    public int getPing() {
        return ping;
    }

    public int getJitter() {
        return jitter;
    }

    public float getDownloadSpeed() {
        return downloadSpeed;
    }

    public float getUploadSpeed() {
        return uploadSpeed;
    }

    public long getLength() {
        return length;
    }

    public double getDownloadTransferredMb() {
        return downloadTransferredMb;
    }

    public double getUploadTransferredMb() {
        return uploadTransferredMb;
    }

    /**
     * Returns the stored list itself, so a caller that edits it edits the result.
     */
    public List<Long> getDownloadSamples() {
        return downloadSamples;
    }

    public List<Long> getUploadSamples() {
        return uploadSamples;
    }

    public List<Double> getPingToRouterSamples() {
        return pingToRouterSamples;
    }

    public List<Double> getLinkSpeedSamples() {
        return linkSpeedSamples;
    }

    public List<Integer> getRSSISamples() {
        return rssiSamples;
    }

    public Float getDownloadCrossTrafficSpeed() {
        return downloadCrossTrafficSpeed;
    }

    public Float getUploadCrossTrafficSpeed() {
        return uploadCrossTrafficSpeed;
    }

    public Float getDownloadCrossTrafficTransferredMb() {
        return downloadCrossTrafficTransferredMb;
    }

    public Float getUploadCrossTrafficTransferredMb() {
        return uploadCrossTrafficTransferredMb;
    }

    public String getCrossTrafficStatsErrors() {
        return crossTrafficStatsErrors;
    }

    public int getDownloadThreadsUsed() {
        return downloadThreadsUsed;
    }

    public int getUploadThreadsUsed() {
        return uploadThreadsUsed;
    }

    public SpeedTestOptions getTestOptions() {
        return testOptions;
    }

    public List<Float> getPreTestPingSamples() {
        return preTestPingSamples;
    }

    public List<Integer> getDownloadUsedThreadSamples() {
        return downloadUsedThreadSamples;
    }

    public List<Integer> getUploadUsedThreadSamples() {
        return uploadUsedThreadSamples;
    }

    public Double getPacketLoss() {
        return packetLoss;
    }

    public Double getPacketLossUL() {
        return packetLossUL;
    }

    public Double getPacketLossDL() {
        return packetLossDL;
    }

    @Override
    public String toString() {
        // A summary: the sample lists, thread counts, options and cross-traffic values are not
        // printed; the server prints through printInfo, or as null when unset.
        return "SpeedTestResult{" +
                "date=" + date +
                ", server=" + (server == null ? null : server.printInfo()) +
                ", UserIP='" + UserIP + '\'' +
                ", userISP='" + userISP + '\'' +
                ", ping=" + ping +
                ", jitter=" + jitter +
                ", downloadSpeed=" + downloadSpeed +
                ", uploadSpeed=" + uploadSpeed +
                ", downloadTransferredMb=" + downloadTransferredMb +
                ", uploadTransferredMb=" + uploadTransferredMb +
                ", packetLoss=" + packetLoss +
                ", length=" + length +
                ", connectionType=" + connectionType +
                ", connectionTypeHuman='" + connectionTypeHuman + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", cityName='" + cityName + '\'' +
                ", indoorOutdoorStatus=" + indoorOutdoorStatus +
                ", deviceInfo='" + deviceInfo + '\'' +
                ", cellCoverageInfo=" + cellCoverageInfo +
                ", cellInfoList=" + cellInfoList +
                '}';
    }

    public static class Builder {
        /**
         * The one instance that every setter writes into; build returns it without a copy, so
         * setters called after build still change the built result.
         */
        private final SpeedTestResult r = new SpeedTestResult();

        public Builder(Context context) {
        }

        public Builder date(Date date) {
            r.date = date;
            return this;
        }

        public Builder targetServer(Server server) {
            r.server = server;
            return this;
        }

        public Builder indoorOutdoorStatus(Integer status) {
            r.indoorOutdoorStatus = status;
            return this;
        }

        /**
         * Writes the public field, which the caller can also overwrite later.
         */
        public Builder setUserIP(String userIP) {
            r.UserIP = userIP;
            return this;
        }

        public Builder setUserISP(String userISP) {
            r.userISP = userISP;
            return this;
        }

        public Builder cellCoverageInfo(CellCoverageInfo info) {
            r.cellCoverageInfo = info;
            return this;
        }

        public Builder ping(int ping) {
            r.ping = ping;
            return this;
        }

        /**
         * Speeds are floats, so a double figure must be narrowed by the caller, e.g. (float)
         * 93.75.
         */
        public Builder downloadSpeed(float mbps) {
            r.downloadSpeed = mbps;
            return this;
        }

        public Builder uploadSpeed(float mbps) {
            r.uploadSpeed = mbps;
            return this;
        }

        public Builder length(long ms) {
            r.length = ms;
            return this;
        }

        /**
         * Latitude and longitude default to 0.0, which toString prints the same way as a real
         * position at 0, 0.
         */
        public Builder latitude(double latitude) {
            r.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            r.longitude = longitude;
            return this;
        }

        public Builder downloadTransferredMb(double mb) {
            r.downloadTransferredMb = mb;
            return this;
        }

        public Builder uploadTransferredMb(double mb) {
            r.uploadTransferredMb = mb;
            return this;
        }

        /**
         * Stores the given list by reference; passing null makes the getter return null instead of
         * an empty list.
         */
        public Builder downloadSamples(List<Long> samples) {
            r.downloadSamples = samples;
            return this;
        }

        public Builder uploadSamples(List<Long> samples) {
            r.uploadSamples = samples;
            return this;
        }

        public Builder pingToRouterSamples(List<Double> samples) {
            r.pingToRouterSamples = samples;
            return this;
        }

        public Builder linkSpeedSamples(List<Double> samples) {
            r.linkSpeedSamples = samples;
            return this;
        }

        /**
         * Fills the list that getRSSISamples returns.
         */
        public Builder RSSISamples(List<Integer> samples) {
            r.rssiSamples = samples;
            return this;
        }

        public Builder downloadCrossTrafficSpeed(Float mbps) {
            r.downloadCrossTrafficSpeed = mbps;
            return this;
        }

        public Builder uploadCrossTrafficSpeed(Float mbps) {
            r.uploadCrossTrafficSpeed = mbps;
            return this;
        }

        public Builder downloadCrossTrafficTransferredMb(Float mb) {
            r.downloadCrossTrafficTransferredMb = mb;
            return this;
        }

        public Builder uploadCrossTrafficTransferredMb(Float mb) {
            r.uploadCrossTrafficTransferredMb = mb;
            return this;
        }

        public Builder crossTrafficStatsErrors(String errors) {
            r.crossTrafficStatsErrors = errors;
            return this;
        }

        public Builder downloadThreadsUsed(int threads) {
            r.downloadThreadsUsed = threads;
            return this;
        }

        public Builder uploadThreadsUsed(int threads) {
            r.uploadThreadsUsed = threads;
            return this;
        }

        public Builder testOptions(SpeedTestOptions options) {
            r.testOptions = options;
            return this;
        }

        public Builder jitter(int jitter) {
            r.jitter = jitter;
            return this;
        }

        /**
         * The pre-test pings are Floats while the router pings are Doubles; each setter keeps its
         * own element type.
         */
        public Builder preTestPingSamples(List<Float> samples) {
            r.preTestPingSamples = samples;
            return this;
        }

        public Builder downloadUsedThreadSamples(List<Integer> samples) {
            r.downloadUsedThreadSamples = samples;
            return this;
        }

        public Builder uploadUsedThreadSamples(List<Integer> samples) {
            r.uploadUsedThreadSamples = samples;
            return this;
        }

        public Builder deviceInfo(String deviceInfo) {
            r.deviceInfo = deviceInfo;
            return this;
        }

        /**
         * connectionType and connectionTypeHuman are set by separate calls, and each keeps what it
         * is given.
         */
        public Builder connectionType(int type) {
            r.connectionType = type;
            return this;
        }

        public Builder connectionTypeHuman(String name) {
            r.connectionTypeHuman = name;
            return this;
        }

        public Builder cityName(String cityName) {
            r.cityName = cityName;
            return this;
        }

        public Builder cellInfoList(List<SCellInfo> list) {
            r.cellInfoList = list;
            return this;
        }

        /**
         * Null keeps the loss unknown, while 0.0 records a measured loss of zero.
         */
        public Builder packetLoss(Double percent) {
            r.packetLoss = percent;
            return this;
        }

        public Builder packetLossUL(Double percent) {
            r.packetLossUL = percent;
            return this;
        }

        public Builder packetLossDL(Double percent) {
            r.packetLossDL = percent;
            return this;
        }

        /**
         * No check is made: unset fields keep their defaults, so a Builder with only
         * downloadSpeed(50) builds a result whose isValid is false.
         */
        public SpeedTestResult build() {
            return r;
        }
    }
}
