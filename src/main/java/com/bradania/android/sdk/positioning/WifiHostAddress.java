/*
 * Reads the gateway from the Wi-Fi manager's DHCP info and formats it as dotted IPv4 text.
 */
package com.bradania.android.sdk.positioning;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/** The Wi-Fi router's address, as DHCP gave it. */
public final class WifiHostAddress {

    private WifiHostAddress() {
    }

    /** The gateway's IPv4 text, or null off Wi-Fi. */
    public static String getHostAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wm == null ? null : wm.getDhcpInfo();
        // No Wi-Fi manager, no DHCP info or a gateway of 0 all give null.
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return null;
        }
        // formatIpAddress reads the int in the byte order DhcpInfo stores it in.
        return Formatter.formatIpAddress(dhcpInfo.gateway);
    }
}
