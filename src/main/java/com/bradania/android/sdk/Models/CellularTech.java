/*
 * Compares network types by the name NetworkUtils gives them, so two types that share a name
 * match; isEqual is false for null.
 */
package com.bradania.android.sdk.Models;

import com.bradania.android.sdk.utils.NetworkUtils;

/**
 * The radio technology family of a network type. LTE and LTE_CA, or the HSPA variants, count as
 * the same technology.
 */
public class CellularTech {

    private final String family;

    public CellularTech(int networkType) {
        family = NetworkUtils.getConnectionTypeName(networkType);
    }

    public boolean isEqual(CellularTech other) {
        return other != null && family.equals(other.family);
    }
}
