/*
 * Runs as a Thread that finds UPnP devices on the Wi-Fi network with SSDP. It sends one M-SEARCH
 * to the multicast address from AppSettings on port 1900, collects 200 replies for about two
 * seconds, keeps those that name a gateway or WAN service or a root device, fetches each distinct
 * description URL once and keeps devices whose description supplies both a friendly name and a
 * model name. Errors are appended to the log string instead of being thrown. devices and log are
 * plain fields written by this thread, so the getters give consistent results only after run has
 * ended, for example after join.
 */
package com.bradania.android.sdk.positioning;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.Models.UPnPDevice;
import com.bradania.android.sdk.settings.AppSettings;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public class UpnpDiscovery extends Thread {
    private static String searchTargetIgd = "urn:schemas-upnp-org:device:InternetGatewayDevice";
    private static String wanCommonInterfaceService = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    private static String wanIpConnectionService = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static String wanPppConnectionService = "urn:schemas-upnp-org:service:WANPPPConnection:1";
    private static String rootDeviceTarget = "upnp:rootdevice";
    private static int ssdpPort = 1900;

    private HashSet<UPnPDevice> devices = new HashSet<>();
    private String multicastAddress;
    private int port;
    private Context context;
    private String searchRequest;
    private String log = "";

    public UpnpDiscovery(Context context) {
        this.context = context;
        port = ssdpPort;
        multicastAddress = AppSettings.getInstance(context).getSsdpAddress();
        // MX 2 lets responders delay their replies by up to two seconds, matching the receive
        // window in run; ST ssdp:all asks every device to answer.
        searchRequest = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: " + multicastAddress + ":" + port + "\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: ssdp:all\r\n\r\n";
    }

    /**
     * This method is responsible for discovering UPnP devices.
     */
    @Override
    public void run() {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Each early return leaves devices empty and records the reason in log.
        if(wifiManager == null) {
            log += "[UPnPT]WifiManager is null;";
            return;
        }

        if(!NetworkUtils.isWifiConnected(context)) {
            log += "[UPnPT]No WiFi connection;";
            return;
        }

        DatagramSocket socket = null;

        try {
            InetAddress group = InetAddress.getByName(multicastAddress);
            // The socket is bound to an ephemeral port, and replies come back to it by unicast.
            socket = new DatagramSocket();
            socket.setReuseAddress(true);

            DatagramPacket packet = new DatagramPacket(searchRequest.getBytes(), searchRequest.length(), group, port);
            socket.send(packet);

            // A receive that starts just before the two-second deadline can block for up to two
            // more seconds, so collecting can take about four seconds.
            socket.setSoTimeout(2000);

            ArrayList<UPnPDevice> discoveredDevices = new ArrayList<>();
            long endTime = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < endTime) {
                // A fresh 1024-byte buffer per packet; a longer datagram is cut to its first 1024
                // bytes.
                byte[] buffer = new byte[1024];
                DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(responsePacket);
                } catch (SocketTimeoutException e) {
                    // no answer within the socket timeout; keep polling until the deadline
                    continue;
                }
                String response = new String(responsePacket.getData(), 0, responsePacket.getLength());
                // The status line is matched on an uppercase copy, but the service and device
                // strings are matched case-sensitively on the original text.
                if (response.toUpperCase().startsWith("HTTP/1.1 200") && (response.contains(searchTargetIgd) || response.contains(wanIpConnectionService) || response.contains(wanCommonInterfaceService) || response.contains(wanPppConnectionService) || response.contains(rootDeviceTarget))) {
                    UPnPDevice device = new UPnPDevice(responsePacket.getAddress().getHostAddress(), response);
                    discoveredDevices.add(device);
                }
            }

            // One device often replies once per service, and those replies share a location, so
            // only the first device object for each location is fetched and the others are
            // dropped.
            HashSet<String> uniqueLocations = new HashSet<>();

            for (UPnPDevice device : discoveredDevices) {
                if (!uniqueLocations.contains(device.getLocation())) {
                    uniqueLocations.add(device.getLocation());
                    fetchDeviceDescription(device.getLocation(), device);
                }
            }

        } catch (Throwable e) {
            log += "[UPnPT:0]" + e.getMessage() + ";";
        } finally {
            if(socket != null)
                socket.close();
        }
    }

    /**
     * The description is fetched only when the URL host resolves to the address the SSDP reply
     * came from. Redirects are not followed, lines are joined without newlines, and the device is
     * kept only if both names are present.
     */
    private void fetchDeviceDescription(String location, UPnPDevice device) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(location);
            if (!isDeviceLocation(url, device)) {
                log += "[UPnPT:1]Location does not point to responding device;";
                return;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            String xml = response.toString();
            device.update(xml);
            if(device.getFriendlyName() != null && device.getModelName() != null) {
                devices.add(device);
            }
        } catch (Exception e) {
            log += "[UPnPT:1]" + e.getMessage() + ";";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isDeviceLocation(URL url, UPnPDevice device) {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return false;
        }
        String host = url.getHost();
        if (host == null || host.isEmpty() || device.getHostAddress() == null) {
            return false;
        }
        try {
            return InetAddress.getByName(host).getHostAddress().equals(device.getHostAddress());
        } catch (Exception e) {
            return false;
        }
    }

    public String getLog() {
        return log;
    }

    public HashSet<UPnPDevice> getDevices() {
        return devices;
    }
    /**
     * Returns the first device, in set order, whose address equals the one from WifiHostAddress,
     * or null when the set is empty or no address is available.
     */
    public UPnPDevice getDeviceForHost(Context context) {
        if(devices == null || devices.isEmpty())
            return null;

        String hostAddress =  WifiHostAddress.getHostAddress(context);
        if(hostAddress == null) {
            return null;
        }

        UPnPDevice device = null;
        for (UPnPDevice dev : devices) {
            if(dev.getHostAddress().contentEquals(hostAddress)) {
                device = dev;
                break;
            }
        }

        return device;
    }

    /**
     * HashSet order is unspecified, so this returns whichever device iteration yields first, not
     * the first one discovered.
     */
    public UPnPDevice getFirstDevice() {
        if(devices == null || devices.isEmpty()) {
            return null;
        } else {
            for (UPnPDevice device: devices) {
                return device;
            }
        }

        return null;
    }

}
