package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.common.SdkEdition;

import java.util.List;

/** The Class if responsible for config obejct. */
public class Config {

    /** The config version. */
    @SerializedName("version")
    @Expose
    private long version;

    /** The config last modified. */
    @SerializedName("lastModified")
    @Expose
    private long lastModified;

    /** The config check interval. */
    @SerializedName("checkInterval")
    @Expose
    private long checkInterval;

    /**
     * The max mobile data (MB).
     */
    @SerializedName("maxMobileMB")
    @Expose
    private long maxMobileMB;

    /**
     * Boxed so that a missing JSON key stays null and can be told apart from an explicit zero.
     */
    @SerializedName("smTrafficMb")
    @Expose
    public Long smTrafficMb;

    /**
     * Boxed for the same reason: null means not configured, 0 means a zero limit.
     */
    @SerializedName("nonAppIspMb")
    @Expose
    public Long nonAppIspMb;

    /**
     * Allow send Advertising ID flag.
     */
    @SerializedName("sendAdID")
    @Expose
    private boolean sendAdID = false;

    /** Minimum battery percent level. */
    @SerializedName("minBatteryPercent")
    @Expose
    public Integer minBatteryPercent;

    /**
     * The config jobs list.
     */
    @SerializedName("jobs")
    @Expose
    private List<Job> jobs = null;

    /**
     * The config launchJobs.
     */
    @SerializedName("launchJobs")
    @Expose
    public List<LaunchJob> launchJobs = null;

    /**
     * The config settings.
     */
    @SerializedName("settings")
    @Expose
    private Settings settings = null;

    /**
     * The max mobile MB per app list.
     */
    @SerializedName("maxMobileMBPerApp")
    @Expose
    private List<MaxMobileMBPerApp> maxMobileMBPerApp = null;

    /**
     * The config GDPR disabled apps
     */
    @SerializedName("disabledGDPRApps")
    @Expose
    public List<String> disabledGDPRApps = null;

    /**
     * The config send Signal Strength Details
     */
    @SerializedName("sendSignalStrengthDetails")
    @Expose
    public boolean sendSignalStrengthDetails = false;

    /**
     * Used by Gson for deserialisation. Fields whose keys are absent keep the initial values
     * declared above.
     */
    public Config() {
    }

    /**
     * Instantiates a new Config.
     *
     * @param version       the version
     * @param lastModified  the last modified
     * @param checkInterval the check interval
     * @param sendAdID      the send Advertising ID flag
     * @param maxMobileMB   the max mobile MB
     * @param jobs          the jobs
     * @param settings      the settings
     */
    public Config(long version, long lastModified, long checkInterval, boolean sendAdID, long maxMobileMB,
                  List<Job> jobs, Settings settings) {
        // launchJobs, maxMobileMBPerApp, disabledGDPRApps, smTrafficMb, nonAppIspMb and
        // minBatteryPercent are not set here and keep their defaults.
        this.version = version;
        this.lastModified = lastModified;
        this.checkInterval = checkInterval;
        this.maxMobileMB = maxMobileMB;
        this.sendAdID = sendAdID;
        this.jobs = jobs;
        this.settings = settings;
    }

    /**
     * Gets the launch job for this app's package name.
     *
     * @param context the context
     * @return the launch job or null
     */
    public LaunchJob getLaunchJob(Context context) {
        String deviceAppId = context.getPackageName();
        if (launchJobs != null) {
            // Launch jobs are scanned in list order and the first match is returned, so ordering
            // in the config decides which job wins.
            for (LaunchJob launchJob : launchJobs) {
                for (String configAppId : launchJob.appIds) {
                    if (configAppId == null) {
                        continue;
                    }
                    if (configAppId.contentEquals(deviceAppId)) {
                        return launchJob;
                    }

                    // In the free edition the placeholder entry matches any package. Because it is
                    // tested entry by entry, an earlier job holding the placeholder wins over a
                    // later job that lists this package exactly.
                    if (SdkEdition.isFree() && "<FREE>".equals(configAppId)) {
                        return launchJob;
                    }
                }
            }

        }
        // Null means no launch job applies to this app, including when launchJobs is missing.
        return null;
    }

    /**
     * Is location optional boolean.
     *
     * @param appId the app id
     * @return the boolean
     */
    public boolean isLocationOptional(String appId) {
        // Without settings or general, location is never optional.
        if (getSettings() != null && getSettings().getGeneral() != null) {
            return getSettings().getGeneral().isLocationOptional(appId);
        }
        return false;
    }

    /**
     * Defaults to true when settings or general are missing, which is the opposite of
     * isLocationOptional. With no config, any country passes while no app has optional location.
     */
    public boolean isOptionalLocationAllowedByCountry(String country) {
        if (getSettings() != null && getSettings().getGeneral() != null) {
            return getSettings().getGeneral().isLocationOptionalCountryAllowed(country);
        }
        return true;
    }

    /**
     * Gets version.
     *
     * @return the version
     */
    public long getVersion() {
        return version;
    }

    /**
     * Sets version.
     *
     * @param version the version
     */
    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Gets last modified.
     *
     * @return the last modified
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Sets last modified.
     *
     * @param lastModified the last modified
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Gets check interval.
     *
     * @return the check interval
     */
    public long getCheckInterval() {
        return checkInterval;
    }

    /**
     * Sets check interval.
     *
     * @param checkInterval the check interval
     */
    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    /**
     * Gets jobs.
     *
     * @return the jobs
     */
    public List<Job> getJobs() {
        return jobs;
    }

    /**
     * Sets jobs.
     *
     * @param jobs the jobs
     */
    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    /**
     * Gets max mobile mb.
     *
     * @return the max mobile mb
     */
    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    /**
     * Sets max mobile mb.
     *
     * @param maxMobileMB the max mobile mb
     */
    public void setMaxMobileMB(long maxMobileMB) {
        this.maxMobileMB = maxMobileMB;
    }

    /**
     * Allow send Advertising ID flag.
     *
     * @return is allowed?
     */
    public boolean isSendAdID() {
        return sendAdID;
    }

    /**
     * Set allowed to send Advertising ID.
     *
     * @param sendAdID allow send Advertising ID flag
     */
    public void setSendAdID(boolean sendAdID) {
        this.sendAdID = sendAdID;
    }

    /** Gets settings. */
    public Settings getSettings() {
        return settings;
    }

    /** Gets servers url. */
    public String getServersUrl(Context context) {
        // getUrl returns a value only for listed packages, so this yields null both when nothing
        // is configured and when this app is not listed.
        if (settings != null && settings.getGetServers() != null &&
                settings.getGetServers().getUrl(context) != null) {
            return settings.getGetServers().getUrl(context);
        }
        return null;
    }

    /** Sets settings. */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /** Gets max mobile mb per app. */
    public List<MaxMobileMBPerApp> getMaxMobileMBPerApp() {
        return maxMobileMBPerApp;
    }

    /** Sets max mobile mb per app. */
    public void setMaxMobileMBPerApp(final List<MaxMobileMBPerApp> maxMobileMBPerApp) {
        this.maxMobileMBPerApp = maxMobileMBPerApp;
    }

    /** To string string. */
    @Override
    public String toString() {
        // Only the core fields are printed; launch jobs, traffic limits and the GDPR list are
        // omitted.
        return "Config{" +
                "version=" + version +
                ", lastModified=" + lastModified +
                ", checkInterval=" + checkInterval +
                ", maxMobileMB=" + maxMobileMB +
                ", sendAdID=" + sendAdID +
                ", jobs=" + jobs +
                ", settings=" + settings +
                ", maxMobileMBPerApp=" + maxMobileMBPerApp +
                '}';
    }
}
