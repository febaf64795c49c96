package com.zalrolin.nix.core;

import android.os.Handler;
import android.os.Looper;

import com.zalrolin.nix.Nlog;

/**
 * <pre>
 * A Promise is an object that is used to track an event. When using an object of this type, you can
 * attach callbacks to it to handle the event when it is completed, or if you wish to call back
 * update info during processing, you can create your own implementation callbacks. In addition,
 * you can track the progress of the action to a certain extent.
 * Promise object used to respond to events related to the completion of the task, the progress of the task,
 * and handles sync, async or asynchronous operations.
 **/
public class Nix_Promise {

	/**
	 * Tag used for every log line written by this class.
	 */
	private static final String TAG = "Nix_Promise";

    /**
     * ==============================================================
     *                           Variables
     * ==============================================================
     */
    private Object tag;
    /**
     * Both flags stay false until the promise settles; checkResolveRejected() lets resolve() or
     * reject() succeed only once.
     */
    private boolean isResolved;
    private boolean isRejected;
    /**
     * Set on the first handleSuccess() run, so the success listener fires at most once even if
     * both resolve() and then() post it.
     */
    private boolean successAlreadyCalled = false;
    private Object resolvedObject;
    private Object rejectedObject;

    /**
     * Next link of the chain. It gets the success listener's return value, or a forwarded
     * resolve/reject when this promise has no listener for it.
     */
    private Nix_Promise child;
    private OnSuccessListener onSuccessListener;
    private OnErrorListener onErrorListener;
    private OnPromiseExceptionListener onExceptionListener;
    private OnUpdateProgressListener onProgressListener;
    private OnPromiseFinallyListener onPromiseFinallyListener;

    /**
     * Bound to the main looper, so every listener runs on the main thread after the calling method
     * returns, not inline.
     */
    private Handler handler = new Handler(Looper.getMainLooper());;


    /**
     * ==============================================================
     *                       Resolve / Reject
     * ==============================================================
     */
    /**
     * Resolve the promise
     * <p>
     * When the asynchronous task completes and returns a result, you can call this function to
     * represent a successful result.
     *
     * @param object Result object (maybe null)
     * @return Passback to result object
     */
    public Object resolve(final Object object)
    {
        // Throws Nix_PromiseException if the promise was already resolved or rejected.
        checkResolveRejected();
        isResolved = true;
        // Stored so a then() added later can replay the result.
        resolvedObject = object;

        // With no success listener the value is passed straight to the child, so that link is
        // skipped, and the finally listener is posted here.
        if ( onSuccessListener != null )
        {
            checkRunHandlerThread(new Runnable() {
                @Override
                public void run() {
                    // Reads child when the runnable runs, so a child added by then() before then
                    // still gets the result.
                    handleSuccess(child, resolvedObject );
                }
            });
        }
        else if ( child != null )
            child.resolve( object );

        if ( onSuccessListener == null )
            checkRunFinally();

        return object;
    }//end resolve

    /**
     * Rejects the promise
     * <p>
     * When the asynchronous task fails and returns an error, you can call this function to
     * represent a failed result.
     *
     * @param object Result object (maybe null)
     * @return Passback to result object
     */
    public Object reject(final Object object)
    {
        checkResolveRejected();
        isRejected = true;
        // Stored so an onError() added later can replay the rejection.
        rejectedObject = object;

        // With no error listener the rejection is forwarded to the child, and the finally listener
        // is posted here.
        if ( onErrorListener != null )
        {
            checkRunHandlerThread(new Runnable() {
                @Override
                public void run() {
                    handleError( rejectedObject );
                }
            });
        }
        else if ( child != null )
            child.reject( object );

        if ( onErrorListener == null )
            checkRunFinally();

        return object;
    }//end reject


    /**
     * ==============================================================
     *                          Update
     * ==============================================================
     */
    /**
     * Update the progress of the operation
     *
     * @param position      Current position
     * @param fullSize      Full size
     */
    public void updateProgress( int position , int fullSize )
    {
        // Float division, e.g. 25 of 200 gives 0.125. A fullSize of 0 gives Infinity or NaN, not
        // an exception.
        float progress = ((float) position / (float) fullSize );
        updateProgress( progress , position , fullSize );
    }//end updateProgress

    /**
     * Update the progress of the operation
     *
     * @param progress      Current progress ( 0-1 )
     * @param position      Current position
     * @param fullSize      Full size
     */
    public void updateProgress( final float progress , final int position , final int fullSize )
    {
        // Progress sent before a listener is set is dropped, not replayed.
        if ( onProgressListener != null )
        {
            checkRunHandlerThread(new Runnable() {
                @Override
                public void run() {
                    onProgressListener.onUpdateProgress(Nix_Promise.this, progress, position, fullSize);
                }
            });
        }
    }//end updateProgress


    /**
     * ==============================================================
     *                         Listener
     * ==============================================================
     */
    /**
     * Adding a callback event to be handled after successful completion of the task
     * <p>
     * Note: If the promise already has a success listener,
     * a new child Nix_Promise will be created to handle the given one.
     *
     * @param listener      Listener
     * @return              The current promise or a child promise.
     */
    public Nix_Promise then(final OnSuccessListener listener )
    {
        // A second then() puts the listener on a new child and returns it, so p.then(a).then(b)
        // runs b with a's return value. This replaces any earlier child.
        if ( onSuccessListener != null )
        {
            child = new Nix_Promise();
            child.onSuccessListener = listener;
            return child;
        }

        onSuccessListener = listener;

        // The promise already settled: replay the stored result to the new listener.
        if ( isResolved == true )
        {
            checkRunHandlerThread(new Runnable() {
                @Override
                public void run() {
                    handleSuccess(child, resolvedObject);
                }
            } );
        }

        return this;
    }

    /**
     * Adding a callback event to be handled after an error task has completed
     *
     * @param listener      Listener
     * @return              The current promise; throws if an error listener is already set.
     */
    public Nix_Promise onError( OnErrorListener listener )
    {
        // Only one error listener is allowed; a second throws Nix_PromiseException.
        if ( onErrorListener != null )
            throw new Nix_PromiseException( "Promise already has on error listener!" );

        onErrorListener = listener;

        // Already rejected: replay the stored rejection.
        if ( isRejected == true )
        {
            checkRunHandlerThread(new Runnable() {
                @Override
                public void run() {
                    handleError(rejectedObject);
                }
            } );
        }

        return this;
    }//end onError

    /**
     * Adding a callback event to handle an exception thrown by the success listener.
     *
     * @param listener      Listener
     * @return              The current promise.
     */
    public Nix_Promise onException( OnPromiseExceptionListener listener )
    {
        // Replaces any earlier listener. It is only called when the success listener throws.
        onExceptionListener = listener;
        return this;
    }//end onException


    /**
     * Listen to changes in the task processing.
     *
     * @param listener      Listener
     * @return              The current promise.
     */
    public Nix_Promise onUpdateProgress( OnUpdateProgressListener listener )
    {
        onProgressListener = listener;
        return this;
    }

    /**
     * Set the event handling that will be executed after
     * the completion of the task with success or failure.
     * Can be used instead of the onSuccessListener and onError event combination.
     * Note: Allows execution from the beginning of the handle (if already complete to be involved).
     *
     * @param listener      Listener
     * @return              The current promise.
     */
    public Nix_Promise onPromiseFinally( OnPromiseFinallyListener listener )
    {
        onPromiseFinallyListener = listener;

        // Already settled: the finally listener is posted now, since the settle step has passed.
        if ( isEnded() == true )
            checkRunFinally();

        return this;
    }


    /**
     * ==============================================================
     *                          Utilities
     * ==============================================================
     */
    private void checkResolveRejected( )
    {
        if ( isResolved == true )
            throw new Nix_PromiseException("Promise already resolved!" );

        if ( isRejected == true )
            throw new Nix_PromiseException( "Promise already rejected!" );
    }//end checkResolveRejected

    /**
     * Verify that the task of notification completed successfully
     * and that if there is a consequent promise, transfer the processing to it - otherwise run the event of completion with success handling.
     *
     * @param newPromise        Promise to complete
     * @param object            Result object
     */
    private synchronized void handleSuccess( Nix_Promise newPromise , Object object )
    {
        // Together with synchronized, this makes the success listener run once per promise.
        if ( successAlreadyCalled == true )
            return;

        successAlreadyCalled = true;
        if ( onSuccessListener != null )
        {
            try {
                object = onSuccessListener.onSuccess(object);
                // Finally runs inline right after the success listener and before the child is
                // settled.
                checkRunFinally(true);

                if ( newPromise != null )
                {
                    // When the listener returns a promise, the child's listeners and child are
                    // moved onto it, so the chain waits for that promise. If it has already
                    // settled, it is handled at once, on this thread.
                    if ( object instanceof Nix_Promise )
                    {
                        Nix_Promise sub = (Nix_Promise)object;
                        sub.onSuccessListener = newPromise.onSuccessListener;
                        sub.onErrorListener = newPromise.onErrorListener;
                        sub.onExceptionListener = newPromise.onExceptionListener;
                        sub.onProgressListener = newPromise.onProgressListener;
                        sub.onPromiseFinallyListener = newPromise.onPromiseFinallyListener;
                        sub.child = newPromise.child;

                        if ( sub.isResolved == true )
                            sub.handleSuccess( sub.child , sub.resolvedObject);
                        else if ( sub.isRejected == true )
                            sub.handleError( sub.rejectedObject);
                    }
                    else
                        newPromise.resolve( object );
                }
            }
            catch( Exception ex ) {

                Nlog.ex( getClass(), ex );

                // After a throwing listener, isResolved is cleared but isRejected is not set, so
                // isEnded() returns false. The exception goes to onExceptionListener, or else down
                // the error path as the rejection value.
                isResolved = false;
                if (onExceptionListener != null)
                    onExceptionListener.onPromiseException(this, ex);
                else
                    handleError(ex);
            }
        }
    }//end handleSuccess

    private void handleError( Object object )
    {
        // Runs the error listener, then finally, inline. Otherwise the rejection passes to the
        // child.
        if ( onErrorListener != null )
        {
            onErrorListener.onError( object );
            checkRunFinally(true);
        }
        else if ( this.child != null )
            this.child.reject( object );
    }//end handleError


    /**
     * Notification of completion of processing
     */
    private void checkRunFinally( )
    {
        checkRunFinally( false );
    }

    /**
     * immidiate=true runs on the caller's thread; false posts through checkRunHandlerThread().
     */
    private void checkRunFinally( boolean immidiate )
    {
        if ( onPromiseFinallyListener == null )
            return;

        Runnable finallyRunnable = new Runnable() {

            @Override
            public void run() {
                // The null check and clearing afterwards make the finally listener fire at most
                // once, even if it was scheduled twice.
                if ( onPromiseFinallyListener != null )
                {
                    onPromiseFinallyListener.onPromiseFinally( Nix_Promise.this );
                    onPromiseFinallyListener = null;
                }
            }
        };

        if ( immidiate == true )
            finallyRunnable.run();
        else
            checkRunHandlerThread( finallyRunnable );
    }

    private void checkRunHandlerThread( Runnable run )
    {
        if ( handler != null )
            handler.post( run );
        else
            (new Thread( run )).start();
    }

    /**
     * ==============================================================
     *                     Public Access Methods
     * ==============================================================
     */
    /**
     * Allows the execution of a Runnable block of code through the Promise handlers
     *
     * @param run       Runnable
     */
    public void postRun( Runnable run )
    {
        // Runs the block through the same handler as the listeners, so on the main thread.
        checkRunHandlerThread( run );
    }//end postRun

    /**
     * ==============================================================
     *                       Getters / Setters
     * ==============================================================
     */
    /**
     * @return  Object tag
     */
    private Object getTag() {
        return tag;
    }

    /**
     * @param tag     Tag object
     */
    private void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * @return            true if resolve/success, false otherwise
     */
    public boolean isResolved() {
        return isResolved;
    }

    /**
     * @return            true if reject/failure, false otherwise
     */
    public boolean isRejected() {
        return isRejected;
    }

    /**
     * @return  true if isResolved or isRejected
     */
    public boolean isEnded(){
        return isResolved || isRejected;
    }

    public Object getResolvedObject() {
        return resolvedObject;
    }

    public Object getRejectedObject() {
        return rejectedObject;
    }

    /**
     * ==============================================================
     *                      Callback Interface
     * ==============================================================
     */
    public interface OnSuccessListener {
        /**
         * The returned value becomes the child's result. Returning a Nix_Promise defers the chain
         * until that promise settles.
         */
        Object onSuccess(Object result);
    }

    public interface OnErrorListener
    {
        void onError( Object result );
    }

    public interface OnUpdateProgressListener
    {
        void onUpdateProgress(Nix_Promise nixPromise, float progress , int position , int fullSize );
    }

    public interface OnPromiseExceptionListener
    {
        void onPromiseException(Nix_Promise nixPromise, Exception ex);
    }

    public interface OnPromiseFinallyListener
    {
        void onPromiseFinally( Nix_Promise nixPromise );
    }

    /**
     * ==============================================================
     *                      Nix Promise Exception
     * ==============================================================
     */
    static class Nix_PromiseException extends RuntimeException
    {
        /**
         * Thrown on misuse: settling twice or adding a second error listener.
         */
        public Nix_PromiseException(String detailMessage) {
            super(detailMessage);
        }

        public Nix_PromiseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

    }//end Nix_PromiseException


}//end Nix_Promise
