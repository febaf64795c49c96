/*
 * Reads device facts through the context held by Nix_Configs: screen size bucket and orientation,
 * hardware features, Wi-Fi and network state, and identifiers. getScreenOrientation derives an
 * ActivityInfo orientation from the display rotation and then corrects it with the current width
 * and height. The lock and landscape or portrait helpers build on that result. getUUID keeps a
 * generated id in a static field and persists it through Nix_Configs, so setContext must have run
 * first.
 */
package com.zalrolin.nix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.UUID;

public class Nix_Device {

	@SuppressWarnings("WeakerAccess")
	public static int getScreenSize() {
		// Masks screenLayout down to its size bits, giving one of the
		// Configuration.SCREENLAYOUT_SIZE_* values.
		return Nix_Configs.getContext().getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	@SuppressWarnings("unused")
	public static boolean isScreenLargeOrHigher() {
		// Uses an equality test, so it is true only for the LARGE bucket.
		return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	@SuppressWarnings("unused")
	public static boolean isScreenXLargeOrXHigher() {
		return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	@SuppressWarnings("unused")
	public static boolean isScreenXLargeOrHigher() {
		return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	@SuppressWarnings({"unused", "WeakerAccess"})
	public static int getSystemScreenOrientation() {
		// Returns the raw Surface.ROTATION_* value of the default display, not an ActivityInfo
		// orientation.
		return ((WindowManager) Nix_Configs.getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
	}

	@SuppressWarnings("WeakerAccess")
	public static int getScreenOrientation() {
		int currentOrientation;
		WindowManager windowManager = ((WindowManager) Nix_Configs.getContext().getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		int rotacao = display.getRotation();

		// From Gingerbread on, the reverse orientations exist, so each quarter turn maps to its
		// own constant; rotation 0 and any unlisted value fall to portrait.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			switch (rotacao) {
				case Surface.ROTATION_90 :
					currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180 :
					currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270 :
					currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default :
					currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		} else {
			// Older releases only know landscape and portrait, so quarter turns count as landscape
			// and everything else as portrait.
			currentOrientation = ((rotacao == Surface.ROTATION_90) || (rotacao == Surface.ROTATION_270)) ?
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		// Correct the rotation-based guess using the actual screen dimensions. A mismatch means a
		// device that is landscape by nature, where each rotation is a quarter turn further on.
		windowManager = (WindowManager) Nix_Configs.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics( metrics );

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// At rotation 180, a display taller than wide keeps the reverse-portrait guess. At
		// rotation 0, a display wider than tall fails the landscape check and gets landscape. At
		// rotation 180, a display wider than tall gives reverse landscape.
		if ( width > height ) {
			if (isScreenOrientationInLandscape(currentOrientation)) {
				return currentOrientation;
			}

			return (rotacao == Surface.ROTATION_180) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		} else {
			if (isScreenOrientationInPortrait(currentOrientation)) {
				return currentOrientation;
			}
			// The display is taller than wide but the guess was landscape: rotation 90 gives
			// reverse portrait, and any other rotation gives portrait.
			return (rotacao == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
	}

	@SuppressWarnings({"ConstantConditions", "deprecation"})
	public static DisplayMetrics getDisplayMetrics() {
		WindowManager wm = (WindowManager) Nix_Configs.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	/**
	 * Only logs; any value outside the four listed orientations prints as Undefined.
	 */
	public static void logOrientation(int orientation, String desc) {
		switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
				Nlog.a(desc + " => " + "Portrait");
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
				Nlog.a(desc + " => " + "Reverse Portrait");
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				Nlog.a(desc + " => " + "Landscape");
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
				Nlog.a(desc + " => " + "Reverse Landscape");
				break;
			default :
				Nlog.a(desc + " => " + "Undefined");
				break;
		}
	}

	public static void lockScreenOrientation(Activity activity) {
		// Pins the activity to the orientation it currently has.
		activity.setRequestedOrientation(getScreenOrientation());
	}
	
	public static void setScreenOrientation(Activity activity, int orientation) {
		activity.setRequestedOrientation(orientation);
	}
	
	public static void unlockScreenOrientation(Activity activity) {
		// SCREEN_ORIENTATION_USER hands orientation back to the user's rotation setting.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	/**
	 * Before Gingerbread, only plain landscape counts.
	 */
	public static boolean isScreenOrientationInLandscape(int orientation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return ((orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
					(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE));
		}
		return (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@SuppressWarnings("unused")
	public static boolean isScreenOrientationInLandscape() {
		int orientation = getScreenOrientation();
		return isScreenOrientationInLandscape(orientation);
	}
	
	public static boolean isScreenOrientationInPortrait(int orientation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					|| (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}
		return (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@SuppressWarnings("unused")
	public static boolean isScreenOrientationInPortrait() {
		int orientation = getScreenOrientation();
		return isScreenOrientationInPortrait(orientation);
	}
	
	
	@SuppressWarnings("unused")
	public static boolean hasGPS() {
		return Nix_Configs.getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
	public static boolean hasMagnetometer() {
		return Nix_Configs.getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
	}

	

	@SuppressWarnings({"SameParameterValue"})
	public static String getWifiMacAddress(boolean turnOnWifi) {
		WifiManager wimanager = (WifiManager)Nix_Configs.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String macAddress = wimanager.getConnectionInfo().getMacAddress();
		// Retries only when the first read gave null and Wi-Fi is off. With turnOnWifi set, it
		// asks to enable Wi-Fi first, then reads again straight away without waiting, and returns
		// whatever that second read gives.
		if (macAddress == null && !wimanager.isWifiEnabled()) {
			if (turnOnWifi) {
				wimanager.setWifiEnabled(true);
			}
			macAddress = wimanager.getConnectionInfo().getMacAddress();
		}
		return macAddress;
	}

	@SuppressWarnings("unused")
	public static String getWifiMacAddress() {
		return getWifiMacAddress(false);
	}

	public static boolean isWifiEnabled() {
		WifiManager wimanager = (WifiManager)Nix_Configs.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wimanager.isWifiEnabled();
	}

	@Deprecated
	@SuppressWarnings({"ConstantConditions", "deprecation"})
	public static NetworkInfo.State getNetworkState(Network networkId) {
		ConnectivityManager cm = (ConnectivityManager)Nix_Configs.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = cm.getNetworkInfo(networkId);
		// A network that has gone since gives no info; its state is unknown.
		return nwInfo == null ? NetworkInfo.State.UNKNOWN : nwInfo.getState();
	}

	public static NetworkInfo.State getWifiState() {
		try {
			ConnectivityManager connManager = (ConnectivityManager) Nix_Configs.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// From Lollipop on, scans every network and returns the state of the first one of
			// Wi-Fi type; if none is Wi-Fi, the loop ends and the code below returns UNKNOWN.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] networks = connManager.getAllNetworks();
				for (Network ne : networks) {
					NetworkInfo nwInfo = connManager.getNetworkInfo(ne);
					if (nwInfo != null && nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						return nwInfo.getState();
					}
				}
			} else {
				NetworkInfo activeNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (activeNetwork == null) {
					return NetworkInfo.State.UNKNOWN;
				} else {
					return activeNetwork.getState();
				}
			}
		} catch (Exception e) {
			Nlog.ex(Nix_Device.class, e);
		}
		// Reached when no Wi-Fi network was found or a call threw.
		return NetworkInfo.State.UNKNOWN;
	}


	@SuppressWarnings("unused")
	public static String getWifiSSIDName() {
		WifiManager wimanager = (WifiManager) Nix_Configs.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wimanager.getConnectionInfo().getSSID();
	}

	@SuppressLint("HardwareIds")
	@Nullable
	public static String getTelephonyId(String defaultValue) {
		// Only null is replaced with defaultValue; any non-null id passes through as is.
		String imei = getTelephonyId();
		if (imei == null) {
			imei = defaultValue;
		}
		return imei;
	}

	@Nullable
	public static String getTelephonyId() {
		try {
			Context context = Nix_Configs.getContext();
			// Without the READ_PHONE_STATE permission, the id is not read and null is returned.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
					return tm.getDeviceId();
			}
		} catch (Exception e) {
			Nlog.ex(Nix_Device.class, e);
		}

		return null;
	}

	// Cached in memory; created and persisted on first use
	@SuppressWarnings("unused")
	public synchronized static String getUUID() {
		// Fast path after the first call; because the method is synchronized, two concurrent first
		// calls cannot create different ids.
		if (uuid == null) {
			uuid = Nix_Configs.getStringForKey(Nix_Configs.KEY_NIX_UUID, null);
			if (uuid == null)
			{
				// Written once. If the write fails, the id holds in memory for this run only.
				uuid = UUID.randomUUID().toString();

				Nix_Configs.setStringForKey(Nix_Configs.KEY_NIX_UUID, uuid);
			}
		}
		return uuid;
	}

	@SuppressLint("HardwareIds")
	public synchronized static String getSecureID() {
		try {
			// Reads ANDROID_ID through Settings.System, using the Settings.Secure key name. If
			// that throws, the method returns the output of Nix_Utils.randomHexaString(16), which
			// is not kept, so a later call does not reuse it.
			return Settings.System.getString(Nix_Configs.getContext().getContentResolver()
					, Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return Nix_Utils.randomHexaString(16);
		}
	}
	
	
	public static String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // If the model already starts with the manufacturer, for example manufacturer "xyz" and
	    // model "xyz 10", only the model is passed through stringCapitalizeFirstChar. Otherwise
	    // the capitalized manufacturer and the model are joined by a space.
	    if (model.startsWith(manufacturer)) {
	        return Nix_Utils.stringCapitalizeFirstChar(model + "");
	    } else {
	        return Nix_Utils.stringCapitalizeFirstChar(manufacturer + "") + " " + model;
	    }
	}
	
	/**
	 * Maps each of the four fixed orientations to its opposite; any other value, such as USER or
	 * unspecified, gives -1.
	 */
	public static int getReverseOrientation(int currentOrientation) {
		switch (currentOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

			default:
				return -1;
		}
	}

	/**
	 * Backing field for getUUID; it stays null until the first call.
	 */
	private static String uuid = null;
}
