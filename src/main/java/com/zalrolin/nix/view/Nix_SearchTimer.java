/*
 * Debounces text input: each setText restarts a countdown, and the latest text reaches the
 * delegate only when no newer text arrives within the timeout. The countdown runs on a Timer
 * thread, and a Handler created by the constructor carries the text back to the constructing
 * thread before the delegate is called. For example, with 1500 ms, text at 0 ms and again at 1000
 * ms gives one callback with the second text at 2500 ms.
 */
package com.zalrolin.nix.view;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer used for timeout search
 */
public class Nix_SearchTimer {
    /**
     * The timeout to be fired
     */
    public static int TIMEOUT = 1500;

    private MessageHandler handler;

    private OnSearchAction delegate;

    private int timeout = TIMEOUT;

    private String text;

    private Timer timer;

    public Nix_SearchTimer(OnSearchAction delegate) {
        this(delegate, TIMEOUT);
    }

    public Nix_SearchTimer(OnSearchAction delegate, int timeout) {
        this.delegate = delegate;
        this.timeout = timeout;
        // A Handler built without an explicit Looper binds to the current thread's Looper, so this
        // object must be constructed on a thread that has one, such as the main thread.
        this.handler = new MessageHandler();
    }

    public void setText(final String text) {
        this.text = text;
        clearTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runTimerAction();
            }
        }, timeout);
    }

    public void clear() {
        clearTimer();
        // Nulling the delegate also makes any message already queued do nothing when it arrives.
        this.delegate = null;
    }

    public void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void runTimerAction() {
        //fire the search loader on the handler's thread
        if (delegate != null && handler != null)
            handler.sendMessage(getSearchMessage(text));
    }

    /**
     * Delivers the search text on the thread that created the timer
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            try {
                if (delegate == null)
                    return;

                String text = (String) message.obj;
                delegate.onSearchAction(text);
            } catch (Exception ex) {
            }
        }
    }

    public static interface OnSearchAction {
        public void onSearchAction(String text);
    }

    /**
     * Creates the search message
     *
     * @param message
     */
    public Message getSearchMessage(String message) {
        Message m = new Message();
        m.obj = message;
        return m;
    }
}
