/*
 * Turns GPS fixes and accelerometer and magnetometer readings into per-target distance and bearing
 * updates for a single delegate. startForDelegate stores the delegate, builds a Handler on the
 * calling thread, and registers this object with the location and sensor services. Each fix posts
 * one distance message per reference location. After a first fix, each combined sensor reading
 * recomputes the device's magnetic bearing and posts one bearing message per reference. The
 * Handler turns these messages into delegate calls, and stop unregisters and, under the Handler's
 * lock, clears the delegate, Handler and sensor state so the instance can be started again.
 */
package com.zalrolin.nix.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nix_Device;

public class Nix_Compass implements
        SensorEventListener,
        LocationListener {

    /**
     * Shared instance created by getInstance; the Handler reports this field, not this, as the
     * sender of distance and bearing updates.
     */
    public static Nix_Compass singleton;
    private Nix_CompassDelegate delegate;

    /**
     * Provider passed to requestLocationUpdates; it is public and mutable, so it can be set before
     * startForDelegate, for example to a name registered with addTestProvider.
     */
    public static String LOCATION_MANAGER = LocationManager.GPS_PROVIDER;

    /**
     * Lazily creates the shared instance on the first call and returns that same object on later
     * calls.
     */
    public static Nix_Compass getInstance() {
        if (singleton == null) {
            singleton = new Nix_Compass();
        }

        return singleton;
    }

    /**
     * Registers a mock provider under providerName, enables it and pushes one fix with the given
     * coordinates, stamped with the current time. The flags declare no network, satellite, cell or
     * cost requirement, and support for altitude, speed and bearing.
     */
    public static void addTestProvider(String providerName, double latitude, double longitude, double altitude) {
        LocationManager locationManager = (LocationManager) Nix_Configs.getContext().getSystemService(Context.LOCATION_SERVICE);

        locationManager.addTestProvider(providerName, false, false,
                false, false, true,
                true, true, 0, 5);
        locationManager.setTestProviderEnabled(providerName, true);

        Location location = new Location(providerName);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());

        locationManager.setTestProviderLocation(providerName, location);
    }

    /**
     * Device azimuth in degrees, in (0, 360] once both sensors have reported, and 0 before that or
     * after stop.
     */
    public float getMagneticBearing() {
        return magneticBearing;
    }

    private Nix_CompassDelegate getDelegate() {
        return delegate;
    }

    /**
     * Throws if the calling thread has no Looper, since the Handler needs one. updateTapsTime and
     * updateTapsDistance are the minimum milliseconds and metres between fixes. Problems go to the
     * delegate rather than being thrown: onError without a sensor service, onGPSOff(false) without
     * a location service, onGPSOff(true) when GPS is disabled, onNoMagenetometer without a
     * magnetometer; in the last two cases location updates stay requested.
     */
    public void startForDelegate(Nix_CompassDelegate delegate, int updateTapsTime, int updateTapsDistance) {
        this.delegate = delegate;

        mSensorManager = (SensorManager) Nix_Configs.getContext().getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            LocationManager locationManager = (LocationManager) Nix_Configs.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Bound to the calling thread's Looper, so delegate callbacks arrive there. It is
                // created before the updates are requested, since every fix posts to it.
                handler = new Handler() {
                    @Override
                    public void handleMessage(android.os.Message message) {
                        try {
                            // Locks the object stop() locks, so a message is handled wholly before
                            // or after cleanService. If stop held the lock while this waited, the
                            // field is null on entry and the check returns; if stop had already
                            // finished, this statement throws NullPointerException and the catch
                            // below discards it.
                            synchronized (handler) {
                                if (handler == null) return;

                                switch (message.what) {
                                    case Nix_Compass.HANDLER_DISTANCE:
                                        float distance = message.getData().getFloat(HANDLER_BUNDLE_DISTANCE);
                                        int index = message.getData().getInt(HANDLER_BUNDLE_INDEX);
                                        getDelegate().onDistanceUpdate(Nix_Compass.singleton, distance, index);
                                        break;

                                    case Nix_Compass.HANDLER_BEARING:
                                        float bearing = message.getData().getFloat(HANDLER_BUNDLE_BEARING);
                                        // Target bearing relative to where the device points:
                                        // target at 90 degrees and device at 30 gives
                                        // targetBearing 60, with -30 passed as the reference.
                                        float targetBearing = bearing - getMagneticBearing();
                                        int index2 = message.getData().getInt(HANDLER_BUNDLE_INDEX);
                                        getDelegate().onBearingUpdate(Nix_Compass.singleton, -getMagneticBearing(), targetBearing, index2);
                                }
                            }
                        } catch (Exception exception) {
                        }
                    }
                };

                // Requested even when the provider is disabled; the check below only informs the
                // delegate.
                locationManager.requestLocationUpdates(LOCATION_MANAGER, updateTapsTime, updateTapsDistance, this);

                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    delegate.onGPSOff(this, true);
                }

                // If either default sensor is missing, nothing is registered and no bearing update
                // is ever sent.
                if (Nix_Device.hasMagnetometer()) {
                    if (accelerometer != null && magnetometer != null) {
                        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                    }
                } else {
                    delegate.onNoMagenetometer(this);
                }
            } else {
                delegate.onGPSOff(this, false);
            }
        } else {
            delegate.onError(ERROR_SENSOR_MANAGER_NULL);
        }
    }

    private void updateUI() {
        // Skips until onLocationChanged has stored a first fix, since lastLocation is null before
        // that.
        if (temPosicaoGPS) {
            // The delegate is asked for the size and each reference on every sensor reading, so
            // the index in each bearing message is a position in its list at that moment.
            int size = delegate.getLocationReferenceSize(this);
            for (int i = 0; i < size; i++) {
                Nix_Location targetUILocation = delegate.getLocationReference(this, i);
                Location targetLocation = targetUILocation.toLocation(lastLocation);

                // Initial bearing in degrees east of true north from the last fix to the target;
                // the Handler later subtracts the device bearing.
                float bearing = lastLocation.bearingTo(targetLocation);

                Bundle bundle = new Bundle();
                bundle.putFloat(HANDLER_BUNDLE_BEARING, bearing);
                bundle.putInt(HANDLER_BUNDLE_INDEX, i);

                android.os.Message message = new android.os.Message();
                message.what = HANDLER_BEARING;
                message.setData(bundle);

                // Posted rather than called directly so the delegate runs on the Handler's thread.
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Returns the instance to its unstarted state while stop holds the Handler's lock. Fresh
     * arrays and cleared flags make a restart wait for new readings from both sensors instead of
     * mixing in the previous session's values.
     */
    private void cleanService() {
        // Null when stop runs twice or before any start.
        if (Nix_Device.hasMagnetometer() && mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            magnetometer = null;
            accelerometer = null;

            mLastAccelerometer = new float[3];
            mLastMagnetometer = new float[3];
            mLastAccelerometerSet = false;
            mLastMagnetometerSet = false;
            mR = new float[9];
            mOrientation = new float[3];
        }

        mSensorManager = null;
        // Keeps updateUI from using the previous session's lastLocation until a new fix arrives.
        temPosicaoGPS = false;
        magneticBearing = 0;

        this.delegate = null;
        this.handler = null;
    }

    /**
     * removeUpdates runs first so no new fix posts messages during cleanup; sensor listeners are
     * removed inside cleanService.
     */
    public void stop() {
        LocationManager locationManager = (LocationManager) Nix_Configs.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        // Copied to a local because cleanService sets the field to null; locking it waits for any
        // message being handled.
        Handler handler = this.handler;
        if (handler == null) {
            cleanService();
        } else {
            synchronized (handler) {
                cleanService();
            }
        }
    }

    /*
     * Sensor Listeners
     */
    public void onSensorChanged(SensorEvent event) {
        // Events are matched by sensor object, and values are copied because the framework may
        // reuse the event between callbacks.
        if (event.sensor == accelerometer) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == magnetometer) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        // A bearing appears only after each sensor has reported at least once; later readings from
        // either recompute it with the other's last values.
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);

            // getOrientation gives azimuth in radians from -pi to pi; in degrees -90 becomes 270
            // and 0 becomes 360, so the result lies in (0, 360].
            float azimuth = (float) Math.toDegrees(mOrientation[0]);
            if (azimuth <= 0) {
                azimuth += 360;
            }

            magneticBearing = azimuth;
            updateUI();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        delegate.onAccuracyChanged(this, sensor, accuracy);
    }

    /*
     * Location Listeners
     */
    public void onLocationChanged(Location location) {
        // The fix sets the flag updateUI waits for and becomes the origin for distance and later
        // bearing calculations.
        temPosicaoGPS = true;
        lastLocation = location;

        int size = delegate.getLocationReferenceSize(this);

        for (int i = 0; i < size; i++) {
            Nix_Location targetUILocation = delegate.getLocationReference(this, i);
            Location targetLocation = targetUILocation.toLocation(lastLocation);

            // Straight-line distance in metres.
            float distance = lastLocation.distanceTo(targetLocation);

            Bundle bundle = new Bundle();
            bundle.putFloat(HANDLER_BUNDLE_DISTANCE, distance);
            bundle.putInt(HANDLER_BUNDLE_INDEX, i);

            android.os.Message message = new android.os.Message();
            message.what = HANDLER_DISTANCE;
            message.setData(bundle);

            // Sent through the Handler, so onDistanceUpdate runs on the thread that called
            // startForDelegate.
            handler.sendMessage(message);
        }
    }

    /**
     * Provider changes are ignored; the enabled check happens once in startForDelegate.
     */
    public void onProviderDisabled(String providerName) {
    }

    public void onProviderEnabled(String providerName) {
    }

    public void onStatusChanged(String providerName, int status, Bundle extras) {
    }

    /*
     * Compass delegate
     */
    public interface Nix_CompassDelegate {
        /**
         * Called on every fix and every combined sensor reading; the index in onDistanceUpdate and
         * onBearingUpdate is a position for getLocationReference.
         */
        int getLocationReferenceSize(Nix_Compass sender);

        Nix_Location getLocationReference(Nix_Compass sender, int locationIndex);

        void onDistanceUpdate(Nix_Compass sender, float distance, int index);

        /**
         * bearingRef is the negated device azimuth and bearingTarget the target's bearing minus
         * that azimuth, both in degrees.
         */
        void onBearingUpdate(Nix_Compass sender, double bearingRef, double bearingTarget, int index);

        void onError(int errorCode);

        void onAccuracyChanged(Nix_Compass compass, Sensor sensor, int accuracy);

        /**
         * hasProvider is true when the location service exists but GPS is disabled, false when the
         * location service is missing.
         */
        void onGPSOff(Nix_Compass compass, boolean hasProvider);

        void onNoMagenetometer(Nix_Compass compass);
    }

    /**
     * The only code passed to onError, sent when the sensor service is unavailable.
     */
    public static final int ERROR_SENSOR_MANAGER_NULL = 501;

    /**
     * Bundle keys used both when posting and in the Handler; the two sides must match.
     */
    public static String HANDLER_BUNDLE_BEARING = "H_BEARING";
    public static String HANDLER_BUNDLE_DISTANCE = "H_DIST";
    public static String HANDLER_BUNDLE_INDEX = "H_INDEX";
    /**
     * Message.what values choosing the distance or bearing branch in the Handler.
     */
    public static final int HANDLER_DISTANCE = 1;
    public static final int HANDLER_BEARING = 2;
    /**
     * Set by startForDelegate and cleared by cleanService; its monitor is the lock shared with
     * stop.
     */
    private Handler handler;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager mSensorManager;
    /**
     * Last raw readings, three axes per sensor.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    /**
     * Output buffers: a 3x3 rotation matrix in 9 floats, and azimuth, pitch and roll.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private boolean temPosicaoGPS = false;
    private Location lastLocation = null;
    private float magneticBearing = 0;
}
