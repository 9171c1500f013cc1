package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The Class if responsible for config objects. */
public class Job {

    /** The config job id. */
    @SerializedName("id")
    @Expose
    private String id;

    /** The config job application id list. */
    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    /** The config job countries list. */
    @SerializedName("countries")
    @Expose
    private List<String> countries = null;

    @SerializedName("sdkVersions")
    @Expose
    private List<String> sdkVersions = null;

    /** The config job test areas list. */
    @SerializedName("testAreas")
    @Expose
    private List<TestArea> testAreas = null;

    /** The config job ignore areas list. */
    @SerializedName("ignoreAreas")
    @Expose
    private List<IgnoreArea> ignoreAreas = null;

    /** The config job grid size. */
    @SerializedName("gridSize")
    @Expose
    private long gridSize;

    @SerializedName("actionBufferExpireTime")
    @Expose
    @Deprecated
    private long actionBufferExpireTime = 0;

    /**
     * Boxed so an absent key stays null, distinct from a frequency of zero.
     */
    @SerializedName("hourlyFrequency")
    @Expose
    public Double hourlyFrequency;

    /** The config job commands list. */
    @SerializedName("commands")
    @Expose
    private List<Command> commands = null;

    /**
     * Used by Gson. List fields start as null, so callers must null-check them before iterating.
     */
    public Job() {
    }

    /**
     * Instantiates a new Config job.
     *
     * @param id          the id
     * @param appIds      the app ids
     * @param testAreas   the test areas
     * @param ignoreAreas the ignore areas
     * @param gridSize    the grid size
     * @param commands    the commands
     */
    public Job(String id, List<String> appIds, List<TestArea> testAreas, List<IgnoreArea> ignoreAreas,
               long gridSize, List<Command> commands) {
        // Stores the caller's lists by reference without copying. countries, sdkVersions and
        // hourlyFrequency are not set here and stay null.
        this.id = id;
        this.appIds = appIds;
        this.testAreas = testAreas;
        this.ignoreAreas = ignoreAreas;
        this.gridSize = gridSize;
        this.commands = commands;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets test areas.
     *
     * @return the test areas
     */
    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    /**
     * Null when the config omits the key. There is no setter, so it is populated only by
     * deserialisation.
     */
    public List<String> getCountries() {
        return countries;
    }

    /**
     * Sets test areas.
     *
     * @param testAreas the test areas
     */
    public void setTestAreas(List<TestArea> testAreas) {
        this.testAreas = testAreas;
    }

    /**
     * Gets ignore areas.
     *
     * @return the ignore areas
     */
    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    /**
     * Sets ignore areas.
     *
     * @param ignoreAreas the ignore areas
     */
    public void setIgnoreAreas(List<IgnoreArea> ignoreAreas) {
        this.ignoreAreas = ignoreAreas;
    }

    /**
     * Gets grid size.
     *
     * @return the grid size
     */
    public long getGridSize() {
        return gridSize;
    }

    /**
     * Sets grid size.
     *
     * @param gridSize the grid size
     */
    public void setGridSize(long gridSize) {
        this.gridSize = gridSize;
    }

    /**
     * Gets commands.
     *
     * @return the commands
     */
    public List<Command> getCommands() {
        // Returns the internal list itself, so changes made by a caller alter this job.
        return commands;
    }

    /**
     * Sets commands.
     *
     * @param commands the commands
     */
    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    /**
     * Gets app ids.
     *
     * @return the app ids
     */
    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Sets app ids.
     *
     * @param appIds the app ids
     */
    public void setAppIds(List<String> appIds) {
        this.appIds = appIds;
    }

    /**
     * Null when the key is absent.
     */
    public List<String> getSdkVersions() {
        return sdkVersions;
    }

    public void setSdkVersions(List<String> sdkVersions) {
        this.sdkVersions = sdkVersions;
    }
}
