/*
 * BroadcastReceiver that runs Bluetooth device discovery and reports each found device once to a
 * delegate, optionally filtered by major device class, then reports the end of discovery. Callers
 * configure a shared instance through getInstance(delegate, filter), then call startDiscovery.
 * That call resets the MAC set, can register the receiver on the Nix_Configs context, and starts
 * adapter discovery. onReceive deduplicates devices by address; when discovery finishes it can
 * unregister, which also clears the delegate and filter. Static helpers ask the user to enable
 * Bluetooth or make the device discoverable, and the nested interfaces are the callbacks used by
 * the connection threads.
 */
package com.zalrolin.nix.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrolin.nix.Nix_Configs;

import java.util.HashMap;

public class Nix_Bluetooth extends BroadcastReceiver {
	
	/**
	 * Result codes of the two dialog helpers: a system request was launched, nothing was needed,
	 * or the device has no Bluetooth adapter.
	 */
	public static final int OPN_SHOW_ACTIVITY = 0;
	public static final int OPN_ENABLED = 1;
	public static final int OPN_NO_BLUETOOTH_ON_DEVICE = -1;
	
	/**
	 * With this value every found device is reported regardless of its class.
	 */
	public static final int NO_CLASS_FILTER = -1;
	
	private static Nix_Bluetooth singleton = null;
	/**
	 * Returns the shared instance from the static field, creating it on first use; delegate and
	 * class filter are left as they were.
	 */
	public Nix_Bluetooth getInstance(){
		if(singleton == null){
			singleton = new Nix_Bluetooth();
		}
		return singleton;
	}
	
	/**
	 * @param activity
	 * @param requestCodeFromCallingActivity
	 * @return OPN_SHOW_ACTIVITY, OPN_ENABLED, OPN_NO_BLUETOOTH_ON_DEVICE
	 */
	public static int openBluetoothActivationDialogIfNotEnabled(Activity activity, int requestCodeFromCallingActivity){
		// getDefaultAdapter returns null on devices without Bluetooth, which maps to
		// OPN_NO_BLUETOOTH_ON_DEVICE.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter != null){
			if (!mBluetoothAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    // The user's answer arrives in the calling activity's onActivityResult with this
			    // request code.
			    activity.startActivityForResult(enableBtIntent, requestCodeFromCallingActivity);
			    return OPN_SHOW_ACTIVITY;
			}else{
				return OPN_ENABLED;
			}
		}else{
			return OPN_NO_BLUETOOTH_ON_DEVICE;
		}
	}
	
	/**
	 * @param activity
	 * @param requestCodeFromCallingActivity
	 * @return OPN_SHOW_ACTIVITY, OPN_ENABLED, OPN_NO_BLUETOOTH_ON_DEVICE
	 */
	public static int openBluetoothDiscoverableDialog(Activity activity, int requestCodeFromCallingActivity){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter != null){
			// The discoverable request is launched unless the device is already discoverable, and
			// it also turns a disabled adapter on. When already discoverable, the method returns
			// OPN_ENABLED without asking.
			if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			    Intent discoverableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			    activity.startActivityForResult(discoverableBtIntent, requestCodeFromCallingActivity);
			    return OPN_SHOW_ACTIVITY;
			}else{
				return OPN_ENABLED;
			}
		}else{
			return OPN_NO_BLUETOOTH_ON_DEVICE;
		}
	}
	
	/**
	 * Each call overwrites the delegate and filter on the one shared instance, so a later caller
	 * replaces an earlier caller's delegate.
	 */
	public Nix_Bluetooth getInstance(Nix_BluetoothBroadcastDelegate delegate, int classFilter){
		if(singleton == null){
			singleton = new Nix_Bluetooth();
		}
		singleton.setDelegate(delegate);
		singleton.setClassFilter(classFilter);
		return singleton;
	}
	
	/**
	 * Used as a set of addresses already reported in the current discovery; key and value are both
	 * the MAC address.
	 */
	private HashMap<String, String> macDevices;
	private int classFilter = NO_CLASS_FILTER;
	private Nix_BluetoothBroadcastDelegate delegate = null;
	private boolean unregiserOnDiscoveryFinished = false;
	
	public boolean startDiscovery(boolean registerReceiver, boolean unregiserOnDiscoveryFinished){
		// A fresh map per call means devices seen in an earlier discovery are reported again.
		macDevices = new HashMap<String, String>();
		this.unregiserOnDiscoveryFinished = unregiserOnDiscoveryFinished;
		
		// Registration happens before the adapter checks, so the receiver stays registered even
		// when this method returns false.
		if(registerReceiver)
			register(Nix_Configs.getContext());
		// A missing or disabled adapter, or any exception, yields false; otherwise the result of
		// the adapter's startDiscovery is returned.
		try{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBluetoothAdapter == null) {
				return false;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				return false;
			}
			return mBluetoothAdapter.startDiscovery();
		
		}catch (Exception e) {}
		
		return false;
	}

	/**
	 * Returns true only when an enabled adapter was discovering and its cancelDiscovery succeeded;
	 * every other case, including exceptions, returns false.
	 */
	public boolean cancelDiscovery(){
		try{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBluetoothAdapter != null){
				if (mBluetoothAdapter.isEnabled()) {
					if(mBluetoothAdapter.isDiscovering()){
						return mBluetoothAdapter.cancelDiscovery();
					}
				}
			}
		}catch (Exception e) {
		}
		return false;
	}
	
	public void setDelegate(Nix_BluetoothBroadcastDelegate delegate){
		this.delegate = delegate;
	}
	
	public void setClassFilter(int classFilter) {
		this.classFilter = classFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(delegate != null) {
				// The filter compares major device classes, for example
				// BluetoothClass.Device.Major.PHONE accepts only phones. Devices found while no
				// delegate is set are not added to macDevices, so they can still be reported
				// later.
				if(this.classFilter == NO_CLASS_FILTER || device.getBluetoothClass().getMajorDeviceClass() == this.classFilter){
					if(!macDevices.containsKey(device.getAddress())){
						macDevices.put(device.getAddress(), device.getAddress());
						delegate.onDeviceFounded(device);
					}
				}
			}
        }
		// Automatic unregistering happens only when a delegate is set and startDiscovery asked for
		// it.
		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if(delegate != null) {
            	delegate.onDiscoveryFinished();
            	if(this.unregiserOnDiscoveryFinished){
            		unregister(Nix_Configs.getContext());
            	}
            }
        }
		
	}
	
	/**
	 * The same receiver is registered twice, once per action; unregisterReceiver(this) removes
	 * both registrations.
	 */
	public void register(Context context){
		IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		IntentFilter findDoneFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(this, foundFilter);
		context.registerReceiver(this, findDoneFilter);
	}
	
	/**
	 * Android throws IllegalArgumentException when the receiver is not registered; on success the
	 * delegate and class filter are reset as well.
	 */
	public void unregister(Context context){
		context.unregisterReceiver(this);
		this.delegate = null;
		this.setClassFilter(NO_CLASS_FILTER);
	}
	
	public interface Nix_BluetoothBroadcastDelegate {
		void onDeviceFounded(BluetoothDevice device);
		void onDiscoveryFinished();
	}
	
	/**
	 * Callback set for the connect and connected threads; the error codes tell which stage failed:
	 * read, write, stream setup, cancel or connection.
	 */
	public interface Nix_BluetoothConnectionDelegate {
		
		public static final int ERROR_READ = 1;
		public static final int ERROR_WRITE = 2;
		public static final int ERROR_STREAM = 3;
		public static final int ERROR_CANCEL = 4;
		public static final int ERROR_CONNECTION = 5;
		
		void onRead(final byte[] buffer);
		void onError(Exception e, int errorType);
		void onConnectionOk(BluetoothSocket socket);
		void onCancel();
		void onCloseConnection();
	}
	
}
