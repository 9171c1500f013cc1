package com.bradania.android.sdk.Models.Probe;

/** A server entry of SpeedTestCmd's server lists. */
public class ServerSpeedTestCmd {
}
