/*
 * Robolectric tests of the Nix_Compass singleton pointed at one reference place, using shadow
 * sensors and a shadow GPS provider. A GPS fix drives onDistanceUpdate. Accelerometer and
 * magnetometer events drive the heading and onBearingUpdate, and stop resets the heading and
 * unregisters the listener. The delegate writes the last values into fields for the assertions and
 * fails the test on any error or GPS-off call.
 */
package com.zalrolin.nix.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalrolin.nix.Nix_Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Distance and bearing to a place from the position and the device heading. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_CompassTest {

    /**
     * Written by the delegate callbacks and read by the assertions once the main looper has been
     * idled.
     */
    private float distancia, rumoRef, rumoAlvo;
    private boolean semMagnetometro;

    /** Starts the compass toward one place, 1 km east of the position below; the delegate notes what it gets. */
    private Nix_Compass iniciar() {
        Nix_Compass bussola = Nix_Compass.getInstance();
        bussola.startForDelegate(new Nix_Compass.Nix_CompassDelegate() {
            public int getLocationReferenceSize(Nix_Compass s) { return 1; }
            public Nix_Location getLocationReference(Nix_Compass s, int i) { return new Nix_Location(-23.55, -46.62); }
            public void onDistanceUpdate(Nix_Compass s, float distance, int index) { distancia = distance; }
            public void onBearingUpdate(Nix_Compass s, double ref, double alvo, int index) { rumoRef = (float) ref; rumoAlvo = (float) alvo; }
            public void onError(int errorCode) { fail("erro " + errorCode); }
            public void onAccuracyChanged(Nix_Compass c, Sensor sensor, int accuracy) {}
            public void onGPSOff(Nix_Compass c, boolean hasProvider) { fail("gps"); }
            public void onNoMagenetometer(Nix_Compass c) { semMagnetometro = true; }
        }, 0, 0);
        return bussola;
    }

    /**
     * The fix is 0.01 degrees of longitude west of the place; at latitude 23.55 that is about
     * 111.3 km × cos 23.55° × 0.01 ≈ 1020 m, the distance both tests expect.
     */
    private static void posicao(LocationManager gps) {
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-23.55);
        aqui.setLongitude(-46.63);
        aqui.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(aqui);
        // Location updates are delivered on the main looper, so idling lets the delegate see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void distanciaERumoAteOLugar() {
        Application app = RuntimeEnvironment.getApplication();
        // The compass feature and both sensors are registered so the compass can listen to them;
        // the second test leaves them out.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sensores = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometro = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensores).addSensor(acelerometro);
        shadowOf(sensores).addSensor(magnetometro);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Nix_Compass bussola = iniciar();
        posicao(gps);
        assertFalse(semMagnetometro);
        // Only the GPS fix has arrived so far, and it is enough to give the distance.
        assertEquals(1020, distancia, 5);

        // Lying flat, the magnetic field pointing west of the device's y axis: heading east (90).
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acelerometro, new float[]{0, 0, 9.81f}).build());
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometro, new float[]{-20, 0, -40}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // The reported values match each bearing minus the heading: north gives 0 − 90 = −90, and
        // the place, due east, gives 90 − 90 = 0.
        assertEquals(90, bussola.getMagneticBearing(), 0.5);
        assertEquals(-90, rumoRef, 0.5);
        assertEquals(0, rumoAlvo, 0.5);

        bussola.stop();
        // stop sets the heading back to 0 and unregisters from the sensor manager; a second stop
        // must not throw.
        assertEquals(0, bussola.getMagneticBearing(), 0);
        assertFalse(shadowOf(sensores).hasListener(bussola));
        bussola.stop();
    }

    @Test
    public void semMagnetometroAvisaEMedeADistancia() {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Nix_Compass bussola = iniciar();
        posicao(gps);
        // Without a magnetometer the delegate is told so, and the distance is still reported from
        // the GPS.
        assertTrue(semMagnetometro);
        assertEquals(1020, distancia, 5);
        bussola.stop();
    }
}
