package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.util.ArrayList;

/** The Class if responsible for grid test commands. */
public class Command {

    /** The command id. */
    @SerializedName("id")
    @Expose
    private String id;

    /** The command. */
    @SerializedName("command")
    @Expose
    private String command;

    /** The connection type. */
    @SerializedName("connectionType")
    @Expose
    private String connectionType;

    /** The count. */
    @SerializedName("count")
    @Expose
    private long count;

    /** The area interval. */
    @SerializedName("areaInterval")
    @Expose
    private long areaInterval;

    /** The grid interval. */
    @SerializedName("gridInterval")
    @Expose
    private long gridInterval;

    /** Should run command in the roaming */
    @SerializedName("runInRoaming")
    @Expose
    private boolean runInRoaming;

    /** The time ranges when a grid test shouldn't run. */
    @SerializedName("excludeDateRanges")
    @Expose
    private ArrayList<DateRange> excludeDateRanges;

    /** The time ranges when a grid test shouldn't run. */
    @SerializedName("excludedHourRanges")
    @Expose
    private ArrayList<DateRange> excludedHourRanges;

    /** The time ranges in HH:mm format when a grid test shouldn't run. */
    @SerializedName("excludedHourRangesHHmm")
    @Expose
    public ArrayList<DateRangeString> excludedHourRangesHHmm;

    /**
     * Is allowed by date range boolean.
     *
     * @return the boolean
     */
    public Boolean isAllowedByDateRange(){
        long now = System.currentTimeMillis();

        // Date ranges are checked before hour ranges. A hit returns false at once and the hour
        // ranges are not consulted.
        if(excludeDateRanges != null && !excludeDateRanges.isEmpty()) {
            for (DateRange dr : excludeDateRanges) {
                // Both bounds are exclusive: a time exactly equal to from or to is not excluded.
                // For example, with from=1000 and to=2000, now=1000 is still allowed.
                if (now > dr.from && now < dr.to) {
                    EDebug.l("@ ConfigJobHelper::prepareGridTest()::Command skipped by date range");
                    return false;
                }
            }
        }

        // Only the HH:mm ranges decide the result here. The millisecond excludedHourRanges list is
        // not read by this method.
        return NetworkUtils.isAllowedByHourRanges(excludedHourRangesHHmm);
    }

    /**
     * Bounds are compared with System.currentTimeMillis(), so they are epoch milliseconds.
     */
    public static class DateRange{
        @SerializedName("from")
        @Expose
        public Long from;

        @SerializedName("to")
        @Expose
        public Long to;
    }

    /**
     * Text window whose format is interpreted by NetworkUtils.isAllowedByHourRanges; the field
     * comment gives it as HH:mm.
     */
    public static class DateRangeString{
        @SerializedName("from")
        @Expose
        public String from;

        @SerializedName("to")
        @Expose
        public String to;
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
     * Gets command.
     *
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    /**
     * Sets command.
     *
     * @param command the command
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Gets connection type.
     *
     * @return the connection type
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * Sets connection type.
     *
     * @param connectionType the connection type
     */
    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    public long getCount() {
        return count;
    }

    /**
     * Sets count.
     *
     * @param count the count
     */
    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Gets area interval.
     *
     * @return the area interval
     */
    public long getAreaInterval() {
        return areaInterval;
    }

    /**
     * Sets area interval.
     *
     * @param areaInterval the area interval
     */
    public void setAreaInterval(long areaInterval) {
        this.areaInterval = areaInterval;
    }

    /**
     * Gets grid interval.
     *
     * @return the grid interval
     */
    public long getGridInterval() {
        return gridInterval;
    }

    /**
     * Sets grid interval.
     *
     * @param gridInterval the grid interval
     */
    public void setGridInterval(long gridInterval) {
        this.gridInterval = gridInterval;
    }

    /**
     * Should run command in roaming
     *
     * @return true if should run in roaming
     */
    public boolean isRunInRoaming() {
        return runInRoaming;
    }

    /**
     * Set the run command in roaming property
     *
     * @param runInRoaming the run command in roaming flag
     */
    public void setRunInRoaming(boolean runInRoaming) {
        this.runInRoaming = runInRoaming;
    }

    /**
     * To string string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // Exclusion ranges are left out of this text, so two commands that print alike can still
        // differ in when they are allowed.
        return "Command{" +
                "id='" + id + '\'' +
                ", command='" + command + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", count=" + count +
                ", areaInterval=" + areaInterval +
                ", gridInterval=" + gridInterval +
                ", runInRoaming=" + runInRoaming +
                '}';
    }
}
