/*
 * Built from an SSDP reply, it keeps the sender and the LOCATION value. update then pulls the
 * names and the WAN control URL out of the description XML with regular expressions, not an XML
 * parser. Identity rests only on host and location.
 */
package com.bradania.android.sdk.Models;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A UPnP device found by SSDP: where its description lies (the LOCATION header of its search
 * response) and, once update() has read the description, its names and the control URL of its
 * WANCommonInterfaceConfig service.
 */
public class UPnPDevice {

    private final String hostAddress;
    private final String location;
    private String friendlyName, modelName, modelNumber, manufacturer;
    private String wanCommonInterfaceControlUrl;

    public UPnPDevice(String hostAddress, String ssdpResponse) {
        this.hostAddress = hostAddress;
        // Case-insensitive and multiline, so the header is found on any line and in any case; the
        // value runs to the first whitespace, and location is null when there is no such line.
        Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(ssdpResponse);
        this.location = m.find() ? m.group(1) : null;
    }

    /**
     * Each call sets the four names anew, with null where a tag is missing. The control URL is
     * written only when a matching service is found, and with several matches the last one wins.
     */
    public void update(String descriptionXml) {
        friendlyName = tag(descriptionXml, "friendlyName");
        modelName = tag(descriptionXml, "modelName");
        modelNumber = tag(descriptionXml, "modelNumber");
        manufacturer = tag(descriptionXml, "manufacturer");
        Matcher services = Pattern.compile("(?s)<service>(.*?)</service>").matcher(descriptionXml);
        while (services.find()) {
            String service = services.group(1);
            if (service.contains("WANCommonInterfaceConfig")) {
                wanCommonInterfaceControlUrl = tag(service, "controlURL");
            }
        }
    }

    private static String tag(String xml, String name) {
        // Takes the first element with exactly this name and trims it; a tag with attributes or a
        // namespace prefix does not match.
        Matcher m = Pattern.compile("(?s)<" + name + ">\\s*(.*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    public String getLocation() {
        return location;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /** The control URL as the description gives it, often relative to the location. */
    public String getWanCommonInterfaceControlUrl() {
        return wanCommonInterfaceControlUrl;
    }

    @Override
    public boolean equals(Object o) {
        // update never changes equals or hashCode, so a device keeps its place in a hash set
        // before and after being updated.
        if (!(o instanceof UPnPDevice)) {
            return false;
        }
        UPnPDevice other = (UPnPDevice) o;
        return Objects.equals(hostAddress, other.hostAddress) && Objects.equals(location, other.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostAddress, location);
    }
}
