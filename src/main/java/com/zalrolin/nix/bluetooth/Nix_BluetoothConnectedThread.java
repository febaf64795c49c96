package com.zalrolin.nix.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.zalrolin.nix.Nix_ByteUtils;
import com.zalrolin.nix.bluetooth.Nix_Bluetooth.Nix_BluetoothConnectionDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads from a connected socket on its own thread. Each read is either forwarded at once or
 * batched over a time window.
 */
public class Nix_BluetoothConnectedThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    /**
     * Delay in milliseconds for Timer.schedule. A value of 0 forwards every read immediately.
     */
    private int timeBufferRead = 0;
    
    private Nix_BluetoothConnectionDelegate delegate;
    private Timer timer = null;
    private byte[] readBuffer = null;
    
    public Nix_BluetoothConnectedThread(BluetoothSocket socket, Nix_BluetoothConnectionDelegate delegate, int timeBufferRead) {
        mmSocket = socket;
        
        this.delegate = delegate;
        this.timeBufferRead = timeBufferRead;
        
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
 
        // Get the input and output streams, using temp objects because
        // member streams are final
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
        	// If getting a stream fails, the error is reported and that stream stays null.
        	delegate.onError(e, Nix_BluetoothConnectionDelegate.ERROR_STREAM);
        }
 
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }
    
    private synchronized void concatenateRead(byte[] newBuffer){
    	
    	// The first chunk of a window starts a one-shot timer, and later chunks are appended until
    	// it fires. For example, with 100 ms, chunks of 20 and 30 bytes at 0 and 40 ms arrive as
    	// one 50-byte onRead at 100 ms.
    	if(timer == null){
    		timer = new Timer();
    		timer.schedule(new TimerTask() {
				@Override
				public void run() {
					onTimerRead();
				}
			}, timeBufferRead);
    		
    	}
    	
    	synchronized (timer) {
			if(readBuffer == null){
				readBuffer = newBuffer;
			}else{
				readBuffer = Nix_ByteUtils.append(readBuffer, newBuffer);
			}
        }
    }
    
    private void onTimerRead(){
    	// The same lock as concatenateRead, so a chunk is either in this window or opens the next.
    	synchronized (this) {
    		// Runs on the Timer thread, so batched onRead calls never come from the reader thread.
    		delegate.onRead(readBuffer);
    		readBuffer = null;
			// Clearing the timer lets the next chunk open a new window.
			timer = null;
    	}
    }
 
    public void run() {
        // Each read takes at most 1024 bytes, and copyOfRange passes on only the bytes actually
        // read.
        byte[] buffer = new byte[1024];  // buffer store for the stream
        int bytes; // bytes returned from read()
 
        // Keep listening to the InputStream until an exception occurs
        while (true) {
            try {
                bytes = mmInStream.read(buffer);
                if (bytes == -1) throw new IOException("end of stream");
                if(timeBufferRead == 0) delegate.onRead(Nix_ByteUtils.copyOfRange(buffer, 0, bytes));
                else this.concatenateRead(Nix_ByteUtils.copyOfRange(buffer, 0, bytes));
            } catch (IOException e) {
            	delegate.onError(e, Nix_BluetoothConnectionDelegate.ERROR_READ);
                // The loop ends only on IOException, for example after the socket is closed by
                // cancel or closeConnection, or when the remote side ends the stream.
                break;
            }
        }
    }
 
    /* Call this from the main activity to send data to the remote device */
    public void write(byte[] bytes) {
        try {
            mmOutStream.write(bytes);
        } catch (IOException e) {
        	delegate.onError(e, Nix_BluetoothConnectionDelegate.ERROR_WRITE);
        }
    }
    
    public void closeConnection(){
        try {
            mmSocket.close();
        } catch (IOException e) { }
        // onCloseConnection is called even when closing the socket throws.
        delegate.onCloseConnection();
    }
 
    /* Call this from the main activity to shutdown the connection */
    public void cancel() {
        try {
            mmSocket.close();
            // onCancel is reported only when the close succeeds. Otherwise the delegate gets
            // ERROR_CANCEL.
            delegate.onCancel();
        } catch (IOException e) {
        	delegate.onError(e, Nix_BluetoothConnectionDelegate.ERROR_CANCEL);
        }
    }
}
