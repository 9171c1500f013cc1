/*
 * Estimates whether the device is indoors, semi-outdoors or outdoors, mainly from GPS satellite
 * signal strength, with extra evidence from the registered cell's signal trend, magnetic field
 * variance, light and proximity readings. start registers the sensors and, when GPS is enabled and
 * fine location is granted, a satellite status callback whose every event runs processGpsStatus,
 * which updates the rolling histories and calls classify. classify adds up scores from
 * scoreSignal, scoreCellHistory and scoreMagnetic, then sets the static positionState and appends
 * one confidence value to the static samples list. addPositionFields reads that static state to
 * fill a JSON object, and falls back to speed, reverse-geocoded address and Wi-Fi checks while no
 * state has been decided.
 */
package com.bradania.android.sdk.positioning;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bradania.android.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PositionDetector {

    /**
     * Single shared detector created by getInstance; it keeps the context from the first call.
     */
    private static PositionDetector instance;
    private Context context;
    /**
     * 0 unknown, 1 indoor, 2 semi, 3 outdoor; written by classify and static so the static getters
     * can read it without an instance.
     */
    private static Integer positionState = 0;
    /**
     * One confidence value per classified fix since the last start, which clears it; getSamples
     * hands out this same list.
     */
    private static final List<Integer> samples = new ArrayList<>();
    public static List<Integer> getSamples() { return samples; }

    // Sensors
    private SensorManager sensorManager;
    private Sensor proximitySensor, lightSensor, magneticSensor;
    /**
     * Latest readings stored by sensorListener; they stay 0 while a sensor is absent or has not
     * reported.
     */
    private float proximityValue, lightValue, magneticMagnitude;
    /**
     * Set by registerSensors when the device lists the type; nothing resets them to false.
     */
    private Boolean hasProximitySensor = false, hasLightSensor = false, hasMagneticSensor = false;

    // GPS signal score thresholds
    private float signalHigh = 0; // signal that is very strong (outdoors) (dB)
    private float signalMid = 0; // signal that is moderate strength (indoors: close to window) (dB)
    private float signalLow = 0; // signal that good (indoors) (dB)
    private float countHigh = 0; // Number of satellites that is high (outdoors)
    private float countLow = 0; // Number of satellites that is moderate (indoors: close to window or outdoors: between buildings)
    private float countMin = 0; // Number of satellites that is bad (indoors: far from windows)

    // Scores
    private float indoorScore = 0, semiScore = 0, outdoorScore = 0;

    /**
     * Writes autoPosition and autoPositionSource into resultsInfo. With a GPS classification it
     * uses that label plus the samples. Otherwise it tries these checks in order: speed, then
     * address digits, then a Wi-Fi connection, then location accuracy, then visible Wi-Fi
     * networks. If none of them decides, or an exception is swallowed, no position fields are
     * written.
     */
    public static void addPositionFields(Context context, Location location, JSONObject resultsInfo) {

        try {
            // -1 here means positionState is 0, so no classification has been decided yet.
            int confidence = getPositionConfidence();

            if (confidence < 0) {

                // Location speed is in metres per second, so more than 2 m/s counts as moving
                // outdoors.
                if (location != null && location.getSpeed() > 2) {

                    resultsInfo.put("autoPosition", "outdoor");
                    resultsInfo.put("autoPositionSource", "Speed");
                } else {
                    try {
                        Geocoder geocoder;
                        geocoder = new Geocoder(context, Locale.ENGLISH);
                        // Without a location or an address, digitsExist stays true and the checks
                        // below decide.
                        List<Address> addresses = location == null ? null : geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        boolean digitsExist = true;
                        if (addresses != null && !addresses.isEmpty()) {
                            String postalCode = addresses.get(0).getPostalCode();
                            // Removes the postal code so its digits do not count; for example, an
                            // address line "Main Street, 12345 Town" with postal code 12345 has no
                            // digits left and gives outdoor.
                            String addressWithoutZip = addresses.get(0).getAddressLine(0).replace(postalCode == null ? "" : postalCode, "");
                            // find succeeds on the first digit anywhere, such as a house number.
                            Matcher matcher = Pattern.compile("\\d")
                                    .matcher(addressWithoutZip);
                            digitsExist = matcher.find();
                        }
                        if (!digitsExist) {
                            resultsInfo.put("autoPosition", "outdoor");
                            resultsInfo.put("autoPositionSource", "Address");
                        } else {
                            if (NetworkUtils.isWifiConnected(context)) {
                                resultsInfo.put("autoPosition", "indoor");
                                resultsInfo.put("autoPositionSource", "Wifi");
                            } else {
                                // Accuracy is a radius in metres; a fix tighter than 20 m is taken
                                // as outdoor.
                                if (location != null && location.getAccuracy() < 20) {

                                    resultsInfo.put("autoPosition", "outdoor");
                                    resultsInfo.put("autoPositionSource", "Location");

                                } else {

                                    if (NetworkUtils.isWifiConnected(context)) {
                                        resultsInfo.put("autoPosition", "indoor");
                                        resultsInfo.put("autoPositionSource", "Wifi");
                                    }
                                    else {
                                        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                        // Uses the results of the last Wi-Fi scan; five or more
                                        // visible networks count as indoor, and fewer leave the
                                        // fields unset.
                                        List<ScanResult> wifiList = wifiMan.getScanResults();

                                        if (wifiList.size() >= 5) {

                                            resultsInfo.put("autoPosition", "indoor");
                                            resultsInfo.put("autoPositionSource", "Wifi");
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            } else {
                resultsInfo.put("autoPositionSource", "GPS");
                resultsInfo.put("autoPosition", PositionDetector.getPositionLabel());
                // Joins the samples with a trailing separator, so [100, 50, 0] becomes
                // "100|50|0|".
                String samples = "";
                for (Integer sample : PositionDetector.getSamples()) {
                    samples = samples + sample + "|";
                }
                resultsInfo.put("autoPositionSamples", samples);
            }
        } catch (Throwable t) {
            // passes checked exceptions such as JSONException on unchanged
            throw rethrow(t);
        }
    }

    /**
     * Any positionState outside 1 to 3 gives "unknown".
     */
    public static String getPositionLabel() {
        String position = "unknown";
        switch (positionState) {
            case 1:
                position = "indoor";
                break;
            case 2:
                position = "semi";
                break;
            case 3:
                position = "outdoor";
                break;
        }
        return position;
    }

    /**
     * 100 for indoor, 50 for semi, 0 for outdoor and -1 when undecided; classify records this
     * value in samples.
     */
    public static Integer getPositionConfidence() {
        int result = -1;
        switch (positionState) {
            case 1:
                result = 100;
                break;
            case 2:
                result = 50;
                break;
            case 3:
                result = 0;
                break;
        }

        return result;
    }

    /**
     * Thresholds are set before any scoring can run; the location manager is fetched later, in
     * start.
     */
    private PositionDetector(Context context) {
        this.context = context;
        initThresholds();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static PositionDetector getInstance(Context context) {

        // Reads the field once into a local so the fast path skips the lock; a context passed
        // after the first call is ignored.
        PositionDetector localInstance = instance;
        if (localInstance == null) {
            synchronized (PositionDetector.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PositionDetector(context);
                }
            }
        }

        return localInstance;
    }

    /**
     * First finds which of the three sensor types exist, then registers the default sensor of each
     * with the shared sensorListener.
     */
    private void registerSensors() {
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : deviceSensors){
            if (s.getType() == Sensor.TYPE_LIGHT) {
                hasLightSensor = true;
            }
            if (s.getType() == Sensor.TYPE_PROXIMITY) {
                hasProximitySensor = true;
            }
            if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                hasMagneticSensor = true;
            }
        }

        if (hasLightSensor) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (hasProximitySensor) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (hasMagneticSensor) {
            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    /**
     * Clears samples and registers sensors. It returns before any satellite tracking when the GPS
     * provider is off or fine location is denied; classify then never runs, and positionState
     * keeps its earlier value.
     */
    public void start() {

        PositionDetector.samples.clear();
        registerSensors();

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return;

        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // The registrations run on the main thread, which has the Looper that listener-based
        // location callbacks need.
        ContextCompat.getMainExecutor(context).execute(() -> {

            // API 30 and up uses the GnssStatus callback, older versions use the GpsStatus
            // listener; stop mirrors this choice.
            if (Build.VERSION.SDK_INT >= 30) {
                locationManager.registerGnssStatusCallback(gnssStatusCallback);
            } else {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
            // The listener's methods are empty, so these updates matter only in keeping the GPS
            // provider running while satellite status is reported.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1000, // 1 second
                    1,    // 1 meter
                    locationListener);
        });
    }

    /**
     * Turns one satellite status into a satellite count and a mean SNR, updates the SNR-drop and
     * cell-signal histories, then classifies.
     */
    private void processGpsStatus(GpsStatus status) {
        int maxSatellites = status.getMaxSatellites();

        Iterator<GpsSatellite> iters = status.getSatellites().iterator();
        StringBuilder satVals = new StringBuilder();
        StringBuilder satNo = new StringBuilder();
        int count = 0;
        float inviewMeanSnr = 0.0f;

        while (iters.hasNext() && count <= maxSatellites) {
            GpsSatellite sat = iters.next();

            int prn = sat.getPrn();
            float snr = sat.getSnr();

            // only satellites with a positive SNR and a PRN below 33 are counted
            if (snr > 0.0 && prn < 33) {
                count++;
                inviewMeanSnr = inviewMeanSnr + snr;
            }
        }

        // With no satellite counted, the mean stays 0 rather than 0 / 0.
        if (count > 0) {
            // For example, satellites with SNR 30, 20 and 0 give count 2 and mean 25.
            inviewMeanSnr = inviewMeanSnr / count;
        }

        // Shifts the window left so index 0 stays the oldest value.
        for (int i = 0; i < snrHistory.length - 1; i++) {
            snrHistory[i] = snrHistory[i + 1];
        }
        snrHistory[snrHistory.length - 1] = inviewMeanSnr;

        // Keeps counting past 30, so warmingUp is switched off only once.
        sampleCount++;

        // The snrHistory window holds the mean satellite SNR of the last 30 fixes, oldest
        // first. Each fix shifts it left by one and appends the newest.
        if (sampleCount == 30) {
            warmingUp = false;
        }

        // Until 30 fixes have arrived, maxSnrDiff keeps its last value (0 at first), so the
        // drop checks in scoreSignal cannot fire.
        if (!warmingUp) {
            // Each difference is an SNR minus the SNR nine fixes later, so a positive value is a
            // drop; for example, 30 then 22 gives 8, above the 6.5 drop threshold.
            for (int i = 0; i < 20; i++) {
                snrDiffs[i] = snrHistory[i] - snrHistory[i+9];
            }

            // Keeps the largest drop across the 20 pairs.
            maxSnrDiff = snrDiffs[0];

            for(int i=1; i < snrDiffs.length; i++) {
                if( snrDiffs[i] > maxSnrDiff) {
                    maxSnrDiff = snrDiffs[i];
                }
            }
        }

        try {
            // Any exception here leaves the cell fields as they were, and classification still
            // runs.
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            if (!cellInfos.isEmpty()) {
                for (int k = 0; k < cellInfos.size(); k++) {
                    // Only registered cells are used; when several are registered, each one
                    // updates the history in turn.
                    if (cellInfos.get(k).isRegistered()) {

                        if (cellInfos.get(k) instanceof CellInfoWcdma) {
                            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfos.get(k);
                            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                            cellId = cellInfoWcdma.getCellIdentity().getCid();
                            cellDbm = cellSignalStrengthWcdma.getDbm();
                        } else if (cellInfos.get(k) instanceof CellInfoGsm) {
                            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfos.get(k);
                            CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                            cellId = cellInfoGsm.getCellIdentity().getCid();
                            cellDbm = cellSignalStrengthGsm.getDbm();
                        } else if (cellInfos.get(k) instanceof CellInfoLte) {
                            CellInfoLte cellInfoLte = (CellInfoLte) cellInfos.get(k);
                            CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                            cellId = cellInfoLte.getCellIdentity().getCi();
                            cellDbm = cellSignalStrengthLte.getDbm();
                        } else if (cellInfos.get(k) instanceof CellInfoCdma) {
                            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfos.get(k);
                            CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                            cellId = cellInfoCdma.getCellIdentity().getBasestationId();
                            cellDbm = cellSignalStrengthCdma.getDbm();
                        }

                        // The same cell extends the history. A new cell zeroes the older entries,
                        // so scoreCellHistory ignores the history until nine more readings from
                        // that cell have shifted a value into index 0.
                        if (cellId == lastCellId) {
                            for (int i = 0; i < cellSignalHistory.length - 1; i++) {
                                cellSignalHistory[i] = cellSignalHistory[i + 1];
                            }
                            cellSignalHistory[cellSignalHistory.length - 1] = cellDbm;
                            lastCellId = cellId;
                        } else {
                            for (int i = 0; i < cellSignalHistory.length - 1; i++) {
                                cellSignalHistory[i] = 0;
                            }
                            cellSignalHistory[cellSignalHistory.length - 1] = cellDbm;
                            lastCellId = cellId;
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }

        // Runs even when the cell step failed, using the satellite figures alone.
        classify(count, inviewMeanSnr);
    }

    /**
     * Removes all listeners. stop does not reset positionState or samples, so addPositionFields
     * still sees the last result. Before start, locationManager is null and the exception is
     * caught after the sensors are removed.
     */
    public void stop(){
        try {
            sensorManager.unregisterListener(sensorListener);

            if (Build.VERSION.SDK_INT >= 30) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
            locationManager.removeUpdates(locationListener);
        }
        catch (Exception ex){

        }
    }

    /**
     * Only a strict maximum sets a state. For example, outdoor 9, indoor 9 and semi 0 match no
     * branch, so positionState keeps its previous value; all three at zero give 0.
     */
    private void classify(int satelliteCount, float snrMean) {
        scoreSignal(satelliteCount, snrMean);
        scoreCellHistory();
        scoreMagnetic();

        if(outdoorScore > indoorScore && outdoorScore > semiScore){
            positionState = 3;
        }
        else if (semiScore > indoorScore && semiScore > outdoorScore) {
            positionState = 2;
        }
        else if (indoorScore > outdoorScore && indoorScore > semiScore) {
            positionState = 1;
        }
        else if (indoorScore == outdoorScore && indoorScore == semiScore) {
            positionState = 0;
        }

        PositionDetector.samples.add(getPositionConfidence());

        // Scores are cleared so every fix is scored on its own, since the scorers only add.
        indoorScore = 0;
        semiScore = 0;
        outdoorScore = 0;
    }

    /**
     * Compares the newest and oldest of 10 cell readings in dBm; for example, -95 rising to -80 is
     * +15 and adds 6 to outdoor, while a fall of more than 10 adds 6 to indoor.
     */
    private void scoreCellHistory() {

        if (cellSignalHistory[0] != 0) {
            float cell_diff = cellSignalHistory[cellSignalHistory.length - 1] - cellSignalHistory[0];

            if (cell_diff > 10.0) {
                outdoorScore = outdoorScore + 6.0f;
            } else if (cell_diff < -10.0) {
                indoorScore = indoorScore + 6.0f;
            }
        }
    }

    /**
     * Pushes the latest magnetic magnitude into a 10-entry window. Once the oldest entry is
     * nonzero, a variance above 150 adds 3 to indoor. Without a magnetic sensor the magnitude
     * stays 0 and this never fires.
     */
    private void scoreMagnetic() {

        for (int i = 0; i < magneticHistory.length - 1; i++) {
            magneticHistory[i] = magneticHistory[i + 1];
        }
        magneticHistory[magneticHistory.length - 1] = magneticMagnitude;

        if (magneticHistory[0] != 0) {
            magneticVariance = variance(magneticHistory);

            if (magneticVariance > 150.0) {
                indoorScore = indoorScore + 3.0f;
            }
        }
    }

    /**
     * Population variance, dividing by the element count; {1, 3} gives mean 2 and variance 1.
     */
    public static float variance(float[] data) {
        double mean = 0;
        for (int pos=0; pos<data.length; pos++) {
            mean = mean + data[pos];
        }
        mean = mean/ data.length;

        double squaredDifference = 0;
        for (int pos=0; pos<data.length; pos++) {
            squaredDifference = squaredDifference + (data[pos] - mean) * (data[pos] - mean);
        }
        float variance = (float) squaredDifference / data.length;
        return variance;
    }

    /**
     * A proximity value above 3 selects the first branch; a device without a proximity sensor
     * keeps 0 and always takes the else branch. For example, mean SNR 25 with 4 satellites adds 9
     * to outdoor, and with 2 satellites adds 8 to semi.
     */
    private void scoreSignal(int snrCount, float snrMean) {
        if (proximityValue > 3) {
            if(lightValue > 3000 && snrCount > countLow) {
                outdoorScore = outdoorScore + 10.0f;
            }
            else if (snrMean > signalHigh) {
                if (snrCount > countLow) { // outdoors, clear sky
                    outdoorScore = outdoorScore + 9.0f;
                } else if (snrCount > countMin) { // halfindoors (balcony, patio), shielded sky
                    semiScore = semiScore + 8.0f;
                } else {
                    indoorScore = indoorScore + 9.0f;
                }
            } else if (snrMean > signalMid) {
                if (snrCount > countLow) {
                    if (maxSnrDiff > 6.5)
                        indoorScore = indoorScore + 9.0f;
                    else
                        semiScore = semiScore + 8.0f;
                } else {
                    indoorScore = indoorScore + 8.0f;
                }
            } else if (snrCount < countHigh || snrMean < signalLow) {
                indoorScore = indoorScore + 10.0f;
            } else {
                // HOUR_OF_DAY from 10 to 16 uses the light level; at other hours only an SNR drop
                // above 6.5 counts.
                calendar.setTimeInMillis(System.currentTimeMillis());
                if (calendar.get(Calendar.HOUR_OF_DAY) > 9 && calendar.get(Calendar.HOUR_OF_DAY) < 17) {
                    if(lightValue < 1500)
                        indoorScore = indoorScore + 9.0f;
                } else {
                    if (maxSnrDiff > 6.5) {
                        indoorScore = indoorScore + 7.0f;
                    }
                }
            }
        } else {
            // SNR is compared against the SNR thresholds, each lowered by 2 dB.
            if (snrCount > 4.5 && snrMean > signalHigh - 2.0f) {
                outdoorScore = outdoorScore + 9.0f;
            }
            if (snrCount > 4.5 && maxSnrDiff > 6.5 && snrMean < signalMid - 2.0f) {
                indoorScore = indoorScore + 7.0f;
            }
            if (snrCount > 2.5 && snrMean > signalMid - 2.0f && snrMean < signalHigh - 2.0f) {
                semiScore = semiScore + 7.0f;
            }
            if (snrCount < 2.5 && snrMean < signalLow - 2.0f) {
                indoorScore = indoorScore + 9.0f;
            }
            if (snrCount < 0.5) {
                indoorScore = indoorScore + 10.0f;
            }
        }
    }

    /**
     * Counts are compared as whole numbers against half values, so 3.5 means at least 4 satellites
     * and 1.5 means at least 2.
     */
    private void initThresholds() {
        signalHigh = 23.0f;
        signalMid = 18.0f;
        signalLow = 15.0f;
        countHigh = 4.5f;
        countLow = 3.5f;
        countMin = 1.5f;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without a throws clause. The
     * RuntimeException return type lets callers write throw rethrow(t), but the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Stores the latest value for each sensor type; accuracy changes are ignored.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if(event.sensor.getType()==Sensor.TYPE_PROXIMITY) {
                proximityValue=event.values[0];
            }
            if(event.sensor.getType()==Sensor.TYPE_LIGHT) {
                lightValue=event.values[0];
            }
            if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD) {
                float mag_x = event.values[0];
                float mag_y = event.values[1];
                float mag_z = event.values[2];
                // Euclidean norm of the three axes; for example, (3, 4, 12) gives 13.
                magneticMagnitude = (float)Math.sqrt(mag_x*mag_x+mag_y*mag_y+mag_z*mag_z);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Mean SNR of the last 30 fixes, oldest first; zeros until filled.
     */
    private float snrHistory[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * The 20 nine-step SNR drops computed after warm-up.
     */
    private float snrDiffs[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Largest recent SNR drop; scoreSignal takes more than 6.5 as a sign of being indoors.
     */
    private float maxSnrDiff = 0;
    /**
     * Reused for each time-of-day check, in the default time zone.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Last 10 dBm readings of the registered cell; a 0 at index 0 marks the history as not yet
     * full.
     */
    private float cellSignalHistory[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private float cellDbm = 0;
    private int lastCellId = 0;
    /**
     * Last 10 magnetic magnitudes, oldest first.
     */
    private float magneticHistory[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private float magneticVariance = 0;
    private int sampleCount = 0;
    private boolean warmingUp = true;
    private boolean ready = true;
    private int cellId = 0;
    private LocationManager locationManager;
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}

    };
    /**
     * On every GPS status event, rechecks the permission, then fetches a fresh status and
     * processes it.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            GpsStatus status = locationManager.getGpsStatus(null);

            processGpsStatus(status);
        }
    };
    /**
     * Wraps the newer GnssStatus as a GpsStatus so both API levels share processGpsStatus.
     */
    private GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            GpsStatus gpsStatus = null;
            if (Build.VERSION.SDK_INT >= 30) {
                gpsStatus = GpsStatus.create(status, 0);
            }
            processGpsStatus(gpsStatus);
        }
    };
    /**
     * Field initializers run before the constructor body, so the constructor's assignment replaces
     * this null.
     */
    private TelephonyManager telephonyManager = null;
}
