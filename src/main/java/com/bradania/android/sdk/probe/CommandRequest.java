/*
 * Holds one probe command list together with how it is run; every field is public, and the
 * defaults mean a scheduled list with no time limit and no extra destinations.
 */
package com.bradania.android.sdk.probe;

import java.util.ArrayList;
import java.util.List;

/** A list of probe commands to run: "&lt;CMD&gt;NAME|key=value|...&lt;CMD&gt;NAME|...". */
public class CommandRequest {
    public String name;
    public String commands;
    /** Asked for by the user now, rather than by a config job. */
    public boolean onDemand = false;
    /** Time budget of the whole list; 0 or less is no limit. */
    public long maxDurationMs = 0;
    /** Where the result goes besides the caller: "logc" sends it to the LogC collector. */
    public List<String> destinations = new ArrayList<>();
}
