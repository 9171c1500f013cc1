/*
 * Exposes the build's edition through isFree, which here always returns the constant false.
 */
package com.bradania.android.sdk.common;

/**
 * The edition this SDK build was made as. The free edition lets the "<FREE>" placeholder of a
 * config's launch jobs match any package.
 */
public final class SdkEdition {

    private static final boolean FREE = false;

    private SdkEdition() {
    }

    public static boolean isFree() {
        return FREE;
    }
}
