/*
 * Runs one command-built Nix_Request at a time and reports its outcome through a Nix_Promise and
 * an optional delegate. sendCommand cancels any running request, asks the command to build a new
 * Nix_Request with this object as its delegate, and sends it. The request then calls back
 * onRequestUpdate, onRequestException or onRequestOK. Each outcome passes through setStatus, which
 * fires the matching delegate call and settles the promise, but only when the status actually
 * changes. getInstance and createNewRequest share one static slot, and createNewRequest replaces
 * whatever it holds.
 */
package com.zalrolin.nix.ws;

import android.util.Log;

import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.core.Nix_Promise;

public class Nix_WebServiceRequest implements Nix_Request.Nix_RequestDelegate {

    /**
     * WORKING is the only cancelable state; NOT_CANCELABLE covers processing of the response,
     * which then ends in OK, CANCELED or one of the two error codes.
     */
    public static final int STATUS_WORKING = 1;
    public static final int STATUS_NOT_CANCELABLE = 2;
    public static final int STATUS_OK = 10;
    public static final int STATUS_CANCELED = 90;
    public static final int STATUS_ERROR_DATA = 100;
    public static final int STATUS_ERROR_CONNECTION = 101;

    public interface Nix_WebServiceRequestDelegate {
        void webServiceWillBeginRequest(Nix_WebServiceRequest request, Nix_WebServiceRequestCommand command);
        void webServiceDidUpdateProgress(Nix_WebServiceRequest request, float progress);
        void webServiceDidFinishOK(Nix_WebServiceRequest request, Nix_WebServiceRequestCommand command);
        void webServiceDidFinishWithError(Nix_WebServiceRequest request, int status);
        void webServiceIsNoMoreCancelable(Nix_WebServiceRequest request);
        void webServiceDidCancel(Nix_WebServiceRequest request);
        void webServiceBeginNewRequest(Nix_WebServiceRequest request);
    }

    /**
     * The command builds the transport request, judges the HTTP status and parses the response;
     * commandProcessResult returning false marks a data error.
     */
    public interface Nix_WebServiceRequestCommand {
        Nix_Request commandBuildRequest(Nix_Request.Nix_RequestDelegate delegate);
        boolean commandIsHttpStatusCodeOK(int httpStatus);
        boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest webServiceRequest, Nix_WebServiceRequestDelegate delegate);
    }

    /**
     * getInstance creates this lazily, createNewRequest overwrites it, and clearInstance empties
     * it so the next getInstance builds a fresh one.
     */
    private static Nix_WebServiceRequest singleton;

    private Nix_Request request;
    private Nix_WebServiceRequestCommand command;
    private Nix_WebServiceRequestDelegate delegate;
    private Exception lastException;
    private int status;
    private String returnMessage;
    private Nix_Promise promise;
    /**
     * When true, the delegate gets webServiceBeginNewRequest once after onRequestOK finishes with
     * an error; the flag is cleared when used and after any success.
     */
    private boolean doNewRequestOnError = false;

    public static Nix_WebServiceRequest getInstance() {
        if (singleton == null) {
            singleton = new Nix_WebServiceRequest();
        }
        return singleton;
    }

    public static Nix_WebServiceRequest createNewRequest() {
        singleton = new Nix_WebServiceRequest();
        return singleton;
    }

    public static void clearInstance() {
        singleton = null;
    }

    /**
     * Passing true also stops the transport request; onRequestOK passes false because its request
     * has already finished.
     */
    private void resetRequest(boolean cancel) {
        command = null;
        if (request != null) {
            if (cancel) request.cancel();
            request = null;
        }
        lastException = null;
    }

    public Exception getLastException() {
        return lastException;
    }

    public void lastExceptionPrint() {
        if (lastException == null) {
            Log.println(Log.ASSERT, "WebServiceRequest", "Last exception is null");
        } else {
            Log.println(Log.ASSERT, "WebServiceRequest", "Log last exception");
            lastException.printStackTrace();
        }
    }

    public Nix_Promise sendCommand(Nix_WebServiceRequestCommand command) {
        return sendCommand(command, null, false);
    }

    public Nix_Promise sendCommand(Nix_WebServiceRequestCommand command, Nix_WebServiceRequestDelegate delegate) {
        return sendCommand(command, delegate, false);
    }

    public Nix_Promise sendCommand(Nix_WebServiceRequestCommand command, Nix_WebServiceRequestDelegate delegate, boolean doNewRequestOnError) {
        // Any running request is canceled before the new one starts; its delegate and promise are
        // told, as by cancel().
        cancel();
        // Still needed after cancel() when the previous request is not working, e.g. one left
        // behind by onRequestException with status ERROR_CONNECTION: it gets cancelled and dropped
        // here.
        resetRequest(true);
        promise = new Nix_Promise();
        this.command = command;
        this.delegate = delegate;
        this.doNewRequestOnError = doNewRequestOnError;
        returnMessage = null;
        // Built with this object as its delegate, so the request's callbacks arrive in the
        // onRequest methods below.
        request = command.commandBuildRequest(this);
        // Set directly rather than through setStatus, so no status callback fires; the delegate is
        // told through webServiceWillBeginRequest instead.
        status = STATUS_WORKING;
        if (delegate != null) {
            delegate.webServiceWillBeginRequest(this, command);
        }
        request.send();
        return promise;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public Nix_Request getRequest() {
        return request;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    public Nix_WebServiceRequestCommand getCommand() {
        return command;
    }

    public void setDoNewRequestOnError(boolean doNewRequestOnError) {
        this.doNewRequestOnError = doNewRequestOnError;
    }

    private void setStatus(int status) {
        // A repeated status is ignored, so the promise is settled and the delegate told at most
        // once per change.
        if (status == this.status) return;
        this.status = status;
        switch (this.status) {
            case STATUS_NOT_CANCELABLE:
                if (delegate != null) delegate.webServiceIsNoMoreCancelable(this);
                break;
            case STATUS_OK:
                // The promise is settled before the delegate runs, so a command the delegate sends
                // on this instance gets its own promise.
                promise.resolve(command);
                if (delegate != null) delegate.webServiceDidFinishOK(this, command);
                break;
            case STATUS_CANCELED:
                if (delegate != null) {
                    delegate.webServiceDidCancel(this);
                    delegate = null; // Invalida o delegate
                }
                // Rejected with this object itself; lastException has already been cleared by
                // resetRequest at this point.
                promise.reject(this);
                break;
            case STATUS_ERROR_CONNECTION:
            case STATUS_ERROR_DATA:
                promise.reject(this);
                if (delegate != null) delegate.webServiceDidFinishWithError(this, status);
                break;
        }
    }

    public void cancel() {
        synchronized (this) {
            // Shares the lock with onRequestOK, and once that method has moved to NOT_CANCELABLE,
            // isWorking is false and this does nothing.
            if (isWorking()) {
                resetRequest(true);
                setStatus(STATUS_CANCELED);
            }
        }
    }

    public boolean isWorking() {
        // A request kept after onRequestException has status ERROR_CONNECTION, so it does not
        // count as working even though request is still set.
        return request != null && status == STATUS_WORKING;
    }

    public boolean isCancelable() {
        return status == STATUS_WORKING;
    }

    @Override
    public boolean onRequestIsHttpStatusOK(Nix_Request request, int httpStatus) {
        return command.commandIsHttpStatusCodeOK(request.getHttpStatus());
    }

    @Override
    public void onRequestWillBegin(Nix_Request request) {

    }

    @Override
    public void onRequestException(Nix_Request request, int exceptionCode, Exception ex) {
        Nlog.ex("## Nix_RequestException ",ex);
        // The request is not cleared here; the next sendCommand cancels and drops it.
        lastException = ex;
        setStatus(STATUS_ERROR_CONNECTION);
    }

    @Override
    public void onRequestCanceled(Nix_Request request, int canceledCode) {

    }

    @Override
    public void onRequestUpdate(Nix_Request request, int length, int totalSent, float progress) {
        if (delegate != null) delegate.webServiceDidUpdateProgress(this, progress);
        // The delegate gets only the fraction, while the promise also gets the byte counts.
        promise.updateProgress(progress, totalSent, length);
    }

    @Override
    public void onRequestOK(Nix_Request request) {
        boolean finishedOK = false;
        synchronized (this) {
            // A cancel that ran first has already rejected the promise, so this late response is
            // ignored.
            if (status == STATUS_CANCELED) return;
            setStatus(STATUS_NOT_CANCELABLE);
            try {
                // If the command rejects the HTTP status the result is ERROR_CONNECTION; a
                // rejected parse or a thrown exception gives ERROR_DATA, and the exception is kept
                // in lastException.
                if (!command.commandIsHttpStatusCodeOK(request.getHttpStatus())) {
                    setStatus(STATUS_ERROR_CONNECTION);
                } else {
                    if (!command.commandProcessResult(request, this, delegate)) {
                        setStatus(STATUS_ERROR_DATA);
                    } else {
                        finishedOK = true;
                        setStatus(STATUS_OK);
                    }
                }
            } catch (Exception ex) {
                lastException = ex;
                setStatus(STATUS_ERROR_DATA);
            }
        }
        // Outside the lock. A command sent from the callbacks above has replaced the request and
        // is left alone. Otherwise the finished request is dropped without cancel. This also
        // clears command and lastException, so read them inside the callbacks fired above.
        if (this.request != request) return;
        resetRequest(false);
        // A success, or a failure with doNewRequestOnError set, lets the delegate start a
        // follow-up; the flag is cleared first, so the follow-up is offered only once.
        if (finishedOK) {
            doNewRequestOnError = false;
            if (delegate != null) delegate.webServiceBeginNewRequest(this);
        } else if (doNewRequestOnError) {
            doNewRequestOnError = false;
            if (delegate != null) delegate.webServiceBeginNewRequest(this);
        }
    }

}
