/*
 * Mutable set of options: each setter stores its value without checks and returns the same
 * instance, so calls chain. For example, new
 * SpeedTestOptions().setDownloadTimeMs(3000).setUploadTimeMs(3000) leaves every other field at its
 * default. getJsonObject copies the fields into a JSONObject under capitalized keys.
 */
package com.bradania.android.sdk.Public;

import org.json.JSONObject;

/** How a speed test runs. Times are in ms, speeds in Mbps. */
public class SpeedTestOptions {

    /**
     * With no setter called, getJsonObject reports 4 for DownloadThreads, UploadThreads and
     * AdditionalThreads.
     */
    private int downloadThreadsCount = 4;
    private int uploadThreadsCount = 4;
    private int additionalThreadsCount = 4;
    /** Upload method: 0 HTTP POST, 1 and 2 raw socket. */
    private int speedTestType = 0;
    private int connectionTimeoutMs = 10000;
    private int downloadTimeMs = 10000;
    private int uploadTimeMs = 10000;
    /**
     * At the defaults, 10000 ms of download time spans 20 periods of 500 ms; the upload pair has
     * the same ratio.
     */
    private int downloadSampleTimeMs = 500;
    private int uploadSampleTimeMs = 500;
    private boolean validSlidingWindow = false;
    /**
     * Both window times stay at 3000 ms whether or not validSlidingWindow is on, and the flag
     * defaults to false.
     */
    private int downloadValidSlidingWindowTimeMs = 3000;
    private int uploadValidSlidingWindowTimeMs = 3000;
    private double speedLimitForAdditionalThreadsMbps = 25;
    /**
     * Defaults to true; unlike the other fields, it is not written by getJsonObject.
     */
    private boolean sendResultsToBradaNia = true;

    public int getDownloadThreadsCount() {
        return downloadThreadsCount;
    }

    /**
     * No range check here: 0 or -1 is stored as given.
     */
    public SpeedTestOptions setDownloadThreadsCount(int count) {
        this.downloadThreadsCount = count;
        return this;
    }

    public int getUploadThreadsCount() {
        return uploadThreadsCount;
    }

    public SpeedTestOptions setUploadThreadsCount(int count) {
        this.uploadThreadsCount = count;
        return this;
    }

    public int getAdditionalThreadsCount() {
        return additionalThreadsCount;
    }

    public SpeedTestOptions setAdditionalThreadsCount(int count) {
        this.additionalThreadsCount = count;
        return this;
    }

    public int getSpeedTestType() {
        return speedTestType;
    }

    public SpeedTestOptions setSpeedTestType(int type) {
        this.speedTestType = type;
        return this;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public SpeedTestOptions setConnectionTimeoutMs(int ms) {
        this.connectionTimeoutMs = ms;
        return this;
    }

    public int getDownloadTimeMs() {
        return downloadTimeMs;
    }

    public SpeedTestOptions setDownloadTimeMs(int ms) {
        this.downloadTimeMs = ms;
        return this;
    }

    public int getUploadTimeMs() {
        return uploadTimeMs;
    }

    public SpeedTestOptions setUploadTimeMs(int ms) {
        this.uploadTimeMs = ms;
        return this;
    }

    public int getDownloadSampleTimeMs() {
        return downloadSampleTimeMs;
    }

    public SpeedTestOptions setDownloadSampleTimeMs(int ms) {
        this.downloadSampleTimeMs = ms;
        return this;
    }

    public int getUploadSampleTimeMs() {
        return uploadSampleTimeMs;
    }

    public SpeedTestOptions setUploadSampleTimeMs(int ms) {
        this.uploadSampleTimeMs = ms;
        return this;
    }

    public boolean isValidSlidingWindow() {
        return validSlidingWindow;
    }

    public SpeedTestOptions setValidSlidingWindow(boolean valid) {
        this.validSlidingWindow = valid;
        return this;
    }

    public int getDownloadValidSlidingWindowTimeMs() {
        return downloadValidSlidingWindowTimeMs;
    }

    public SpeedTestOptions setDownloadValidSlidingWindowTimeMs(int ms) {
        this.downloadValidSlidingWindowTimeMs = ms;
        return this;
    }

    public int getUploadValidSlidingWindowTimeMs() {
        return uploadValidSlidingWindowTimeMs;
    }

    public SpeedTestOptions setUploadValidSlidingWindowTimeMs(int ms) {
        this.uploadValidSlidingWindowTimeMs = ms;
        return this;
    }

    public double getSpeedLimitForAdditionalThreadsMbps() {
        return speedLimitForAdditionalThreadsMbps;
    }

    public SpeedTestOptions setSpeedLimitForAdditionalThreadsMbps(double mbps) {
        this.speedLimitForAdditionalThreadsMbps = mbps;
        return this;
    }

    public boolean isSendResultsToBradaNia() {
        return sendResultsToBradaNia;
    }

    public SpeedTestOptions setSendResultsToBradaNia(boolean send) {
        this.sendResultsToBradaNia = send;
        return this;
    }

    /**
     * Builds a new JSONObject on each call, so editing the returned object never changes these
     * options.
     */
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // The keys are fixed strings, so renaming a field does not change them; each key maps
            // to exactly one field.
            json.put("DownloadThreads", downloadThreadsCount);
            json.put("UploadThreads", uploadThreadsCount);
            json.put("AdditionalThreads", additionalThreadsCount);
            json.put("SpeedTestType", speedTestType);
            json.put("ConnectionTimeoutMs", connectionTimeoutMs);
            json.put("DownloadTimeMs", downloadTimeMs);
            json.put("UploadTimeMs", uploadTimeMs);
            json.put("DownloadSampleTimeMs", downloadSampleTimeMs);
            json.put("UploadSampleTimeMs", uploadSampleTimeMs);
            json.put("ValidSlidingWindow", validSlidingWindow);
            json.put("DownloadValidSlidingWindowTimeMs", downloadValidSlidingWindowTimeMs);
            json.put("UploadValidSlidingWindowTimeMs", uploadValidSlidingWindowTimeMs);
            // JSONObject.put rejects NaN or infinite doubles, so such a limit throws here; the
            // catch logs the error, and the JSON comes back with the twelve keys already put.
            json.put("SpeedLimitForAdditionalThreadsMbps", speedLimitForAdditionalThreadsMbps);
        } catch (Exception e) {
            EDebug.l(e);
        }
        return json;
    }
}
