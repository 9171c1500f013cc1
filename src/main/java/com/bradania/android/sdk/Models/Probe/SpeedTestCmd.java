/*
 * Carries speed-test parameters deserialized with Gson: separate server lists for SIM and Wi-Fi
 * connections, plus roaming, ping, thread, duration, timeout and sampling settings. Each scalar
 * getter replaces a null field with the same value as its initializer, so a null passed to a
 * setter reads back as the default. The list getters and setters hand over the list reference
 * itself, so changes made through a returned list reach this object.
 */
package com.bradania.android.sdk.Models.Probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestCmd {
    /**
     * Both lists start empty rather than null, so callers can iterate them without a null check
     * unless null is set later.
     */
    @Expose
    @SerializedName("SimServers")
    private List<ServerSpeedTestCmd> simServers = new ArrayList<ServerSpeedTestCmd>();
    @Expose
    @SerializedName("WifiServers")
    private List<ServerSpeedTestCmd> wifiServers = new ArrayList<ServerSpeedTestCmd>();
    @Expose
    @SerializedName("UseRoaming")
    private Boolean useRoaming = false;
    @Expose
    @SerializedName("PingCount")
    private Integer pingCount = 3;
    @Expose
    @SerializedName("DownloadThreads")
    private Integer downloadThreads = 3;
    @Expose
    @SerializedName("DownloadTime")
    private Integer downloadTime = 2500;
    @Expose
    @SerializedName("UploadThreads")
    private Integer uploadThreads = 3;
    @Expose
    @SerializedName("UploadTime")
    private Integer uploadTime = 2500;
    @Expose
    @SerializedName("\u0421onnectTimeout")
    private Integer connectTimeout = 10000;
    @Expose
    @SerializedName("SampleInterval")
    private Integer sampleInterval = 100;

    /**
     * The Java name differs from the JSON key DynamicThreads, so renaming the field leaves the
     * wire format unchanged.
     */
    @Expose
    @SerializedName("DynamicThreads")
    private Boolean useDynamicThreads = true;

    public List<ServerSpeedTestCmd> getSimServers() {
        return simServers;
    }

    public void setSimServers(List<ServerSpeedTestCmd> simServers) {
        this.simServers = simServers;
    }

    public List<ServerSpeedTestCmd> getWifiServers() {
        return wifiServers;
    }

    public void setWifiServers(List<ServerSpeedTestCmd> wifiServers) {
        this.wifiServers = wifiServers;
    }

    public Boolean getUseRoaming() {
        // For example, after setUseRoaming(null) this returns false.
        return useRoaming != null ? useRoaming : false;
    }

    public void setUseRoaming(Boolean useRoaming) {
        this.useRoaming = useRoaming;
    }

    public Integer getPingCount() {
        return pingCount != null ? pingCount : 3;
    }

    public void setPingCount(Integer pingCount) {
        this.pingCount = pingCount;
    }

    public Integer getDownloadThreads() {
        // A null thread count falls back to 3, matching the initializer; a zero or negative value
        // is passed through unchanged.
        return downloadThreads != null ? downloadThreads : 3;
    }

    public void setDownloadThreads(Integer downloadThreads) {
        this.downloadThreads = downloadThreads;
    }

    public Integer getDownloadTime() {
        return downloadTime != null ? downloadTime : 2500;
    }

    public void setDownloadTime(Integer downloadTime) {
        this.downloadTime = downloadTime;
    }

    public Integer getUploadThreads() {
        return uploadThreads != null ? uploadThreads : 3;
    }

    public void setUploadThreads(Integer uploadThreads) {
        this.uploadThreads = uploadThreads;
    }

    public Integer getUploadTime() {
        return uploadTime != null ? uploadTime : 2500;
    }

    public void setUploadTime(Integer uploadTime) {
        this.uploadTime = uploadTime;
    }

    public Integer getConnectTimeout() {
        // Falls back to 10000 only when the field is null; zero is returned as is.
        return connectTimeout != null ? connectTimeout : 10000;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getSampleInterval() {
        return sampleInterval != null ? sampleInterval : 100;
    }

    public void setSampleInterval(Integer sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public Boolean getUseDynamicThreads() {
        return useDynamicThreads != null ? useDynamicThreads : true;
    }
}
