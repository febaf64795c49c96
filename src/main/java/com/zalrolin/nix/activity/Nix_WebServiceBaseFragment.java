/*
 * Fragment counterpart of the web-service base activity: it tracks one Nix_WebServiceRequest,
 * opens a progress dialog when a request starts, and on cancel, success or error dismisses it and
 * shows a toast or warning alert. Dialogs and alerts use the fragment's context, and the fragment
 * is the dialog's OnCancelListener, so a user cancel reaches onCancel and cancels the request if
 * still cancelable. Orientation locking is handed to the host activity when it implements
 * Nix_ScreenOrientationControlled and is skipped otherwise.
 */
package com.zalrolin.nix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.R;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.zalrolin.nix.ws.Nix_WebServiceRequest.Nix_WebServiceRequestCommand;
import com.zalrolin.nix.ws.Nix_WebServiceRequest.Nix_WebServiceRequestDelegate;

public class Nix_WebServiceBaseFragment extends Fragment implements Nix_WebServiceRequestDelegate, OnCancelListener {
	
	private Nix_WebServiceRequest request;

	public Nix_WebServiceRequest createWebServiceRequest(){
		// The previous request is cancelled and cleared before a new one replaces it, so onCancel
		// only ever acts on the latest request.
		if(request != null){
			request.cancel();
			request = null;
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
	
	protected ProgressDialog webServiceProgressDialogShow(Nix_WebServiceRequestCommand request){
		// Passing this as the cancel listener ties dialog cancellation to onCancel below.
		return Nix_ActivityUtils.openProgressDialog(getContext(), 0, 0, true, true, this);
	}
	
	protected void webServiceProgressDialogDismiss(Nix_WebServiceRequestCommand request, boolean didFinish){
		Nix_ActivityUtils.dismissLastProgressDialog();
	}
	
	protected void webServiceProgressDialogIsNoMoreCancelable(Nix_WebServiceRequestCommand request){
		// After this the dialog ignores back presses, so onCancel is no longer triggered for a
		// request that cannot stop.
		if(Nix_ActivityUtils.getLastProgressDialog() != null) Nix_ActivityUtils.getLastProgressDialog().setCancelable(false);
	}
	
	/**
	 * No lock happens when the fragment is not attached or the host activity does not implement
	 * Nix_ScreenOrientationControlled.
	 */
	protected void webServiceLockScreenOrientation(){
		FragmentActivity activity = getActivity();
		if(activity == null) return;
		if (activity instanceof Nix_ScreenOrientationControlled){
			((Nix_ScreenOrientationControlled) activity).screenOrientationLock();
		}
	}
	
	/**
	 * The host decides whether to unlock; in Nix_WebServiceBaseAppCompatActivity that check reads
	 * the activity's own request field, not this fragment's request.
	 */
	protected void webServiceUnlockScreenOrientation(){
		FragmentActivity activity = getActivity();
		if(activity == null) return;
		if (activity instanceof Nix_ScreenOrientationControlled){
			((Nix_ScreenOrientationControlled) activity).screenOrientationUnlock();
		}
	}
	
	protected void showCancelInfo(Nix_WebServiceRequestCommand request) {
		Nix_ActivityUtils.makeLongToast(R.string.alert_def_acaoCancelada);
	}
	
	protected void webServiceShowInfoForWebServiceErrorWithStatus(int errorType, Nix_WebServiceRequest request) {
		// Connection errors show the generic connection alert; data errors show the request's
		// return message, or the generic processing alert when it is null; other statuses show
		// nothing.
		switch (errorType) {
		case Nix_WebServiceRequest.STATUS_ERROR_CONNECTION: {
			Nix_AlertUtils.showWarningAlert(getContext(), R.string.alert_def_erroConexao, null);
		}
		break;
		case Nix_WebServiceRequest.STATUS_ERROR_DATA: {
			if (request.getReturnMessage() != null)
				Nix_AlertUtils.showWarningAlert(getContext(), request.getReturnMessage(), null);
			else
				Nix_AlertUtils.showWarningAlert(getContext(), R.string.alert_def_erroProcessar, null);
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
    	// Logging happens only when debugWS has been set to true.
    	if(!debugWS) return;
    	Nlog.a("WS - "+s);
    }
    
    @Override
    public void onCancel(final DialogInterface dialog){
    	printDebugWS("OnCancel");
    	if(request != null){
    		// Cancels only when the request still reports isCancelable().
    		if(request.isCancelable()) request.cancel();
    	}
    }
	
	@Override
	public void webServiceWillBeginRequest(Nix_WebServiceRequest sender, Nix_WebServiceRequestCommand command) {
		printDebugWS("WillBeginRequest");
		// The lock taken here is released in webServiceDidCancel, webServiceDidFinishOK and
		// webServiceDidFinishWithError, each after the dialog is dismissed.
		webServiceLockScreenOrientation();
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
		webServiceUnlockScreenOrientation();
	}

	@Override
	public void webServiceDidFinishOK(Nix_WebServiceRequest sender, Nix_WebServiceRequestCommand command) {
		printDebugWS("FinishOK");
		webServiceProgressDialogDismiss(command, true);
		webServiceUnlockScreenOrientation();
	}

	@Override
	public void webServiceDidFinishWithError(Nix_WebServiceRequest sender, int status) {
		printDebugWS("FinishWithError");
		printDebugWS("StatusHttp: " + sender.getRequest().getHttpStatus());
		printDebugWS("StatusRequest: " + status);
		webServiceProgressDialogDismiss(sender.getCommand(), false);
		webServiceShowInfoForWebServiceErrorWithStatus(status, sender);
		webServiceUnlockScreenOrientation();
	}

	@Override
	public void webServiceDidUpdateProgress(Nix_WebServiceRequest sender, float progress) {
		printDebugWS("Progress "+progress);
	}

	@Override
	public void webServiceIsNoMoreCancelable(Nix_WebServiceRequest sender) {
		printDebugWS("ProgressIsNoMoreCancelable");
		webServiceProgressDialogIsNoMoreCancelable(sender.getCommand());
	}
}
