/*
 * Lets a caller ask whether one subscription's collected cells are usable.
 */
package com.bradania.android.sdk.measurement.tasks;

/** Collected cells of one subscription. */
public interface CellStateSource {
    boolean isValid();
}
