/* Stand-in for Google Play services' LocationSettingsResponse, which these machines lack. */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
