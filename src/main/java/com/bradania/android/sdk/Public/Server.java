/*
 * Describes a server as Gson-mapped fields, with an inner Location for its place. Equality and
 * hashing depend on Id alone. copy, also used by the copy constructor, transfers every field and
 * builds a separate Location, so the two servers never share one. printInfo renders the location
 * as city and country.
 */
package com.bradania.android.sdk.Public;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.Objects;

public class Server {

    /**
     * hashCode uses this field too, so changing the Id of a server already held in a hash set or
     * map leaves it under the old hash.
     */
    @SerializedName("Id")
    public Integer Id;

    @SerializedName("Domain")
    public String Domain;

    @SerializedName("Version")
    public Integer Version;

    @SerializedName("Location")
    public Location Location;

    @SerializedName("Scheme")
    public String Scheme;

    @SerializedName("Script")
    public String Script;

    @SerializedName("DownloadFolderPath")
    public String DownloadFolderPath;

    @SerializedName("UploadFolderPath")
    public String UploadFolderPath;

    @SerializedName("closeServer")
    public Boolean closeServer;

    @SerializedName("CustomDownloadURL")
    public String CustomDownloadURL;

    @SerializedName("CustomUploadURL")
    public String CustomUploadURL;

    @SerializedName("UserIP")
    public String UserIP;

    @SerializedName("UserISP")
    public String UserISP;

    @SerializedName("ServerTime")
    public String ServerTime;

    public static final int CUSTOM_SERVER_ID = 0;

    public Server() {}

    /**
     * server copy constructor
     */
    public Server(Server server) {
        // A null argument leaves every field null, since copy returns early.
        copy(server);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on Id alone. Anything that is not a Server is unequal.
        if (!(o instanceof Server)) {
            return false;
        }
        return Objects.equals(this.Id, ((Server)o).Id);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null Id, consistent with equals treating two null Ids as
        // equal.
        return Objects.hashCode(Id);
    }

    @Override
    public String toString() {
        return "Server{" +
                "Id=" + Id +
                ", Domain='" + Domain + '\'' +
                ", Version=" + Version +
                ", Location=" + Location +
                ", Scheme='" + Scheme + '\'' +
                ", Script='" + Script + '\'' +
                ", DownloadFolderPath='" + DownloadFolderPath + '\'' +
                ", UploadFolderPath='" + UploadFolderPath + '\'' +
                ", closeServer=" + closeServer +
                ", UserIP='" + UserIP + '\'' +
                ", UserISP='" + UserISP + '\'' +
                ", CustomDownloadURL='" + CustomDownloadURL + '\'' +
                ", CustomUploadURL='" + CustomUploadURL + '\'' +
                '}';
    }

    /**
     * Formats with Locale.US; City "Lyon" and Country "France" give "Lyon, France", and a null
     * City or Country is printed as "null".
     */
    public String printInfo() {
        if (Location != null)
            return String.format(Locale.US, "%s, %s", Location.City, Location.Country);
        return "";
    }

    /**
     * A null source leaves this server unchanged. Location is replaced by a fresh object even when
     * the source has none, so copying a server without a location yields one with empty strings
     * and null coordinates, and printInfo then returns ", " instead of "".
     */
    public void copy(Server server) {
        if (server == null)
            return;

        Id = server.Id;
        Domain = server.Domain;
        Version = server.Version;
        Scheme = server.Scheme;
        Script = server.Script;
        DownloadFolderPath = server.DownloadFolderPath;
        UploadFolderPath = server.UploadFolderPath;
        closeServer = server.closeServer;

        CustomDownloadURL = server.CustomDownloadURL;
        CustomUploadURL = server.CustomUploadURL;

        UserIP = server.UserIP;
        UserISP = server.UserISP;

        Location = new Location();
        ServerTime = server.ServerTime;

        // The private Location fields are reachable here because Java lets an enclosing class
        // access private members of its inner class.
        if (server.Location != null) {
            Location.City = server.Location.City;
            Location.ContinentCode = server.Location.ContinentCode;
            Location.Country = server.Location.Country;
            Location.CountryCode = server.Location.CountryCode;
            Location.PostCode = server.Location.PostCode;
            Location.IPAddress = server.Location.IPAddress;
            Location.Latitude = server.Location.Latitude;
            Location.Longitude = server.Location.Longitude;
            Location.Accuracy = server.Location.Accuracy;
        }
    }

    /**
     * Not static, so each Location belongs to a Server instance, and copy creates one through the
     * current server. String fields start empty and coordinates start null.
     */
    public class Location {

        @SerializedName("City")
        public String City = "";

        @SerializedName("ContinentCode")
        public String ContinentCode = "";

        @SerializedName("Country")
        public String Country = "";

        @SerializedName("CountryCode")
        public String CountryCode = "";

        @SerializedName("PostCode")
        private String PostCode = "";

        @SerializedName("IPAddress")
        private String IPAddress = "";

        @SerializedName("Latitude")
        private Double Latitude;

        @SerializedName("Longitude")
        private Double Longitude;

        @SerializedName("Accuracy")
        private Double Accuracy;

        @Override
        public String toString() {
            return "Location{" +
                    "City='" + City + '\'' +
                    ", ContinentCode='" + ContinentCode + '\'' +
                    ", Country='" + Country + '\'' +
                    ", CountryCode='" + CountryCode + '\'' +
                    ", PostCode='" + PostCode + '\'' +
                    ", IPAddress='" + IPAddress + '\'' +
                    ", Latitude=" + Latitude +
                    ", Longitude=" + Longitude +
                    ", Accuracy=" + Accuracy +
                    '}';
        }
    }
}
