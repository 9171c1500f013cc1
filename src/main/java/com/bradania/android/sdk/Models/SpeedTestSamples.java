/*
 * The lists start empty and are filled in place; the Original and Sliced lists of one direction
 * describe the same transfer.
 */
package com.bradania.android.sdk.Models;

import java.util.ArrayList;
import java.util.List;

/** The transfer samples of the last speed test, as measured and as filtered. */
public class SpeedTestSamples {
    public List<Long> downloadSamplesOriginal = new ArrayList<>();
    public List<Long> downloadSamplesSliced = new ArrayList<>();
    public List<Long> uploadSamplesOriginal = new ArrayList<>();
    public List<Long> uploadSamplesSliced = new ArrayList<>();
}
