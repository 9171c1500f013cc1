/* Stand-in for Google Play services' OnSuccessListener, which these machines lack. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
