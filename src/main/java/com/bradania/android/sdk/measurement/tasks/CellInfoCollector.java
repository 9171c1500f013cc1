/*
 * Tallies serving-cell sightings into a SparseIntArray the caller owns. Each call finds the
 * serving cell in the list and adds one to its id's count, so seeing the same cell twice gives it
 * 2.
 */
package com.bradania.android.sdk.measurement.tasks;

import android.telephony.CellInfo;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Passive.PCellInfo;

import java.util.List;

/** Counts how often each serving cell was seen, per cell id. */
public final class CellInfoCollector {

    private CellInfoCollector() {
    }

    public static void collect(List<CellInfo> cells, SparseIntArray counts) {
        PCellInfo serving = PCellInfo.getServingCellInfo(cells);
        // No serving cell, or an id of Integer.MAX_VALUE, adds nothing.
        if (serving == null || serving.getCellId() == Integer.MAX_VALUE) {
            return;
        }
        int id = (int) serving.getCellId();
        // The lock is the array itself, so every other reader or writer of it must lock the same
        // object.
        synchronized (counts) {
            counts.put(id, counts.get(id, 0) + 1);
        }
    }
}
