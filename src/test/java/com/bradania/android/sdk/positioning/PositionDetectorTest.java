/*
 * Runs PositionDetector against shadow sensors and a shadow LocationManager and checks how it
 * labels the device as outdoor or indoor. Starting the detector registers listeners for the light
 * and proximity sensors and for location. The test then pushes sensor readings and GNSS satellite
 * status and reads the resulting confidence, label and report fields. A reflective reset of the
 * state shows the Wi-Fi fallback, and stopping must unregister every listener while keeping the
 * collected samples.
 */
package com.bradania.android.sdk.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;

import com.bradania.android.sdk.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PositionDetectorTest {

    @Test
    public void brightLightAndManySatellitesMeanOutdoor() throws Exception {
        Context context = TestHost.app();
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The detector can only listen to sensors the shadow manager knows, so light and proximity
        // are created and added before start.
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(light);
        sensors.addSensor(proximity);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled so the detector has a provider to register for updates on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        PositionDetector detector = PositionDetector.getInstance(context);
        detector.start();
        // Starting registers listeners asynchronously, so this waits up to 2 s for the location
        // listener before checking the sensor listeners.
        TestHost.waitFor(() -> !locations.getLocationUpdateListeners().isEmpty(), 2000);
        assertFalse(sensors.getListeners().isEmpty());

        // A proximity reading of 5 means uncovered, and a light reading of 8000 lux is bright.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{8000f}).build());
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int svid = 1; svid <= 6; svid++) {
            // Each satellite is a GPS satellite at 35 dB-Hz C/N0, 45 degrees elevation and 90
            // degrees azimuth, with ephemeris and almanac, used in the fix. Six of these make a
            // strong sky.
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 35f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        locations.simulateGnssStatus(sky.build());
        // The detector updates its state asynchronously, so this polls until the confidence
        // reaches 0 before asserting.
        TestHost.waitFor(() -> PositionDetector.getPositionConfidence() == 0, 2000);

        assertEquals(0, (int) PositionDetector.getPositionConfidence());
        assertEquals("outdoor", PositionDetector.getPositionLabel());
        JSONObject fields = new JSONObject();
        // With a null second argument the fields come from the detector's own state, which here
        // yields source GPS, label outdoor and the sample string "0|".
        PositionDetector.addPositionFields(context, null, fields);
        assertEquals("GPS", fields.getString("autoPositionSource"));
        assertEquals("outdoor", fields.getString("autoPosition"));
        assertEquals("0|", fields.getString("autoPositionSamples"));

        // covered (in a pocket), two weak satellites: indoor
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        GnssStatus.Builder weak = new GnssStatus.Builder();
        for (int svid = 1; svid <= 2; svid++) {
            // Two satellites at 10 dB-Hz replace the earlier six strong ones.
            weak.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 10f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        locations.simulateGnssStatus(weak.build());
        assertTrue(TestHost.waitFor(() -> "indoor".equals(PositionDetector.getPositionLabel()), 2000));

        // unknown state, no location: the Wi-Fi connection decides
        ReflectionHelpers.setStaticField(PositionDetector.class, "positionState", 0);
        TestHost.connectWifi();
        JSONObject unknown = new JSONObject();
        // No location is passed, so the connection type alone picks the source; on Wi-Fi that is
        // source "Wifi" and label "indoor".
        PositionDetector.addPositionFields(context, null, unknown);
        assertEquals("Wifi", unknown.optString("autoPositionSource"));
        assertEquals("indoor", unknown.optString("autoPosition"));

        detector.stop();
        // Stopping must unregister both the sensor listeners and the location listener, while the
        // samples gathered so far stay readable.
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertFalse(PositionDetector.getSamples().isEmpty());
    }
}
