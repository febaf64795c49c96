package com.zalrolin.nix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zalrolin.nix.bluetooth.Nix_Bluetooth.Nix_BluetoothConnectionDelegate;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens an RFCOMM client socket on its own thread and reports the outcome through the delegate.
 */
public class Nix_BluetoothConnectThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;
    private Nix_BluetoothConnectionDelegate delegate;
 
    public Nix_BluetoothConnectThread(BluetoothDevice device, Nix_BluetoothConnectionDelegate delegate, String uuidString) {
        // Use a temporary object that is later assigned to mmSocket,
        // because mmSocket is final
        BluetoothSocket tmp = null;
        mmDevice = device;
        this.delegate = delegate;
        
        // Used when uuidString is null.
        String localuuid = "00001101-0000-1000-8000-00805F9B34FB";
        
        if(uuidString != null){
        	localuuid = uuidString;
        }
 
        // Get a BluetoothSocket to connect with the given BluetoothDevice
        try {
        	tmp = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(localuuid));
        } catch (IOException e) {
        	// If socket creation fails, the error is reported from the constructor's thread and
        	// mmSocket stays null.
        	delegate.onError(e, Nix_BluetoothConnectionDelegate.ERROR_CONNECTION);
        }
        mmSocket = tmp;
    }
 
    public void run() {
        // The constructor has already reported a failed socket creation.
        if (mmSocket == null) return;
        // Cancel discovery because it will slow down the connection
        if(BluetoothAdapter.getDefaultAdapter().isDiscovering()){
        	BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
 
        try {
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            mmSocket.connect();
        } catch (IOException connectException) {
            // Unable to connect; close the socket and get out
        	delegate.onError(connectException, Nix_BluetoothConnectionDelegate.ERROR_CONNECTION);
            // The socket is closed after a failed connect, and onConnectionOk is not called.
            try {
                mmSocket.close();
            } catch (IOException closeException) { }
            return;
        }
 
        // Do work to manage the connection (in a separate thread)
        delegate.onConnectionOk(mmSocket);
    }
 
    /** Will cancel an in-progress connection, and close the socket */
    public void closeConnection() {
        if (mmSocket == null) return;
        try {
            // Closing from another thread makes a blocking connect() throw, which run reports as
            // ERROR_CONNECTION.
            mmSocket.close();
        } catch (IOException e) { }
    }
	
}
