/* Stand-in for Google Play services' OnFailureListener, which these machines lack. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
