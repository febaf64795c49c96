/*
 * Base activity that serves as the delegate of a Nix_WebServiceRequest and turns its callbacks
 * into UI. When a request is about to start, it locks the screen orientation and opens a progress
 * dialog. When the request is cancelled, succeeds or fails, it dismisses the dialog, shows a toast
 * or warning alert, and restores the orientation recorded in onCreate. The activity tracks one
 * current request; cancelling the dialog reaches onCancel, which cancels that request if it still
 * allows it. Subclasses override the protected webService* hooks to change the dialog or messages.
 */
package com.zalrolin.nix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_Device;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.R;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.zalrolin.nix.ws.Nix_WebServiceRequest.Nix_WebServiceRequestCommand;
import com.zalrolin.nix.ws.Nix_WebServiceRequest.Nix_WebServiceRequestDelegate;

public class Nix_WebServiceBaseAppCompatActivity extends AppCompatActivity implements Nix_WebServiceRequestDelegate, OnCancelListener, Nix_ScreenOrientationControlled {

    private int screenOrientationOnCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Kept so screenOrientationUnlock can put back the orientation the activity started with
        // once the lock from screenOrientationLock is released.
        this.screenOrientationOnCreate = getRequestedOrientation();
    }

    private Nix_WebServiceRequest request;

    public Nix_WebServiceRequest createWebServiceRequest(){
        // Only one request is tracked, and onCancel and screenOrientationCanUnlock read it, so the
        // previous one is cancelled before being replaced.
        if(request != null){
            request.cancel();
        }
        request = new Nix_WebServiceRequest();
        return request;
    }

    public Nix_WebServiceRequest getRequest() {
        return request;
    }

    public void setRequest(Nix_WebServiceRequest request) {
        this.request = request;
    }

    /**
     * Drops the reference without cancelling the request; afterwards screenOrientationCanUnlock
     * returns true and dialog cancels no longer reach any request.
     */
    public void clearRequest() {
        this.request = null;
    }

    protected ProgressDialog webServiceProgressDialogShow(Nix_WebServiceRequestCommand request){
        // The activity itself is passed as the OnCancelListener, which is how cancelling the
        // dialog ends up in onCancel.
        return Nix_ActivityUtils.openProgressDialog(this, 0, 0, true, true, this);
    }

    protected void webServiceProgressDialogDismiss(Nix_WebServiceRequestCommand request, boolean didFinish){
        Nix_ActivityUtils.dismissLastProgressDialog();
    }

    protected void webServiceProgressDialogIsNoMoreCancelable(Nix_WebServiceRequestCommand request){
        // Once the request reports it can no longer be cancelled, the dialog is made
        // non-cancelable so it can no longer be cancelled and route to onCancel.
        if(Nix_ActivityUtils.getLastProgressDialog() != null) Nix_ActivityUtils.getLastProgressDialog().setCancelable(false);
    }

    protected void showCancelInfo(Nix_WebServiceRequestCommand request) {
        Nix_ActivityUtils.makeLongToast(R.string.alert_def_acaoCancelada);
    }

    protected void webServiceShowInfoForWebServiceErrorWithStatus(int errorType, Nix_WebServiceRequest request) {
        // Only connection and data errors produce an alert; any other status shows nothing. A data
        // error prefers the request's return message and falls back to the generic
        // processing-error string when it is null.
        switch (errorType) {
            case Nix_WebServiceRequest.STATUS_ERROR_CONNECTION: {
                Nix_AlertUtils.showWarningAlert(this, R.string.alert_def_erroConexao, null);
            }
            break;
            case Nix_WebServiceRequest.STATUS_ERROR_DATA: {
                if (request.getReturnMessage() != null)
                    Nix_AlertUtils.showWarningAlert(this, request.getReturnMessage(), null);
                else
                    Nix_AlertUtils.showWarningAlert(this, R.string.alert_def_erroProcessar, null);
            }
            break;
        }
    }

    private boolean debugWS = false;
    public boolean isDebugWS() {
        return debugWS;
    }
    public void setDebugWS(boolean debugWS) {
        this.debugWS = debugWS;
    }

    private void printDebugWS(String s) {
        if(!debugWS) return;
        Nlog.a("WS - " + s);
    }

    @Override
    public void onCancel(final DialogInterface dialog){
        printDebugWS("OnCancel");
        if(request != null){
            // A request that is no longer cancelable keeps running; its own finish or error
            // callback later dismisses the dialog.
            if(request.isCancelable()) request.cancel();
        }
    }

    @Override
    public void webServiceWillBeginRequest(Nix_WebServiceRequest sender, Nix_WebServiceRequestCommand command) {
        printDebugWS("WillBeginRequest");
        // Every path that locks here ends in one of the three terminal callbacks (cancel, OK,
        // error), and each of those calls screenOrientationUnlock last.
        screenOrientationLock();
        webServiceProgressDialogShow(command);
    }

    @Override
    public void webServiceBeginNewRequest(Nix_WebServiceRequest sender) {
        printDebugWS("BeginNewRequest");
    }

    @Override
    public void webServiceDidCancel(Nix_WebServiceRequest sender) {
        printDebugWS("DidCancel");
        webServiceProgressDialogDismiss(sender.getCommand(), false);
        showCancelInfo(sender.getCommand());
        screenOrientationUnlock();
    }

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest sender, Nix_WebServiceRequestCommand command) {
        printDebugWS("FinishOK: " + command.getClass().getSimpleName());
        webServiceProgressDialogDismiss(command, true);
        screenOrientationUnlock();
    }

    @Override
    public void webServiceDidFinishWithError(Nix_WebServiceRequest sender, int status) {
        printDebugWS("FinishWithError");
        printDebugWS("StatusHttp: " + sender.getRequest().getHttpStatus());
        printDebugWS("StatusRequest: " + status);
        webServiceProgressDialogDismiss(sender.getCommand(), false);
        webServiceShowInfoForWebServiceErrorWithStatus(status, sender);
        screenOrientationUnlock();
    }

    @Override
    public void webServiceDidUpdateProgress(Nix_WebServiceRequest sender, float progress) {
        printDebugWS("Progress " + progress);
    }

    @Override
    public void webServiceIsNoMoreCancelable(Nix_WebServiceRequest sender) {
        printDebugWS("ProgressIsNoMoreCancelable");
        webServiceProgressDialogIsNoMoreCancelable(sender.getCommand());
    }

    @Override
    public boolean screenOrientationCanUnlock() {
        // Unlocking is refused only while the current request reports isWorking(); with no request
        // or an idle one it is allowed.
        if(request == null){
            return true;
        }
        if(!request.isWorking()){
            return true;
        }
        return false;
    }

    @Override
    public void screenOrientationLock() {
        Nix_Device.lockScreenOrientation(this);
    }

    @Override
    public void screenOrientationUnlock() {
        // If the request is still working, the lock simply stays in place until a later unlock
        // call succeeds.
        if(screenOrientationCanUnlock())
            setRequestedOrientation(screenOrientationOnCreate);
    }
}
