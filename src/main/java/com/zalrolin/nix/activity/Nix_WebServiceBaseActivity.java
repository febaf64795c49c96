/*
 * Base FragmentActivity that holds one Nix_WebServiceRequest at a time and acts as its delegate,
 * tying the request's life to a progress dialog, toasts, alerts and the screen orientation. When a
 * request is about to begin, orientation is locked and the overridable show hook opens a dialog.
 * The cancel, success and error callbacks each call the overridable dismiss hook, passing succeed
 * as true only on success, then show any message and try to restore the orientation read in
 * onCreate. Cancelling the dialog reaches onCancel, which cancels the held request only when that
 * request allows it. Subclasses change the dialog and messages by overriding the protected hooks.
 */
package com.zalrolin.nix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_Device;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.R;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

/**
 * Use para realizar requisições WebService
 */

public class Nix_WebServiceBaseActivity extends FragmentActivity implements Nix_WebServiceRequest.Nix_WebServiceRequestDelegate, DialogInterface.OnCancelListener, Nix_ScreenOrientationControlled {

    ////////////////////////////////////////////////////////////////////

    private boolean debugWS = false;

    /**
     * Replaced by createWebServiceRequest or setRequest and cleared by clearRequest. The callbacks
     * use the request passed to them, while onCancel and the unlock check read this field.
     */
    private Nix_WebServiceRequest request;
    /**
     * Orientation requested at creation; screenOrientationUnlock puts it back.
     */
    private int screenOrientationOnCreate;

    ////////////////////////////////////////////////////////////////////
    // Ciclo da activity
    ////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read once per instance; every successful unlock returns to this value.
        screenOrientationOnCreate = this.getRequestedOrientation();
    }

    ////////////////////////////////////////////////////////////////////
    // Métodos de criação da requisição
    ////////////////////////////////////////////////////////////////////

    /**
     * Cancela a requisição anterior, cria e retorna uma nova.
     * @return Nix_WebServiceRequest
     */
    public Nix_WebServiceRequest createWebServiceRequest() {

        // The previous request is asked to cancel while this activity still holds it, before the
        // reference is overwritten.
        if (request != null) {
            request.cancel();
        }
        // Apart from storing it, this method does no setup on the new request; the caller
        // configures it.
        request = new Nix_WebServiceRequest();
        return request;
    }

    ////////////////////////////////////////////////////////////////////
    // Getters / Setters
    ////////////////////////////////////////////////////////////////////

    public Nix_WebServiceRequest getRequest() {
        return request;
    }

    public void setRequest(Nix_WebServiceRequest request) {
        this.request = request;
    }

    /**
     * Once null, onCancel ignores dialog cancels and screenOrientationCanUnlock always returns
     * true.
     */
    public void clearRequest() {
        this.request = null;
    }

    ////////////////////////////////////////////////////////////////////
    // Progress dialog - Métodos customizáveis
    ////////////////////////////////////////////////////////////////////

    /**
     * Método que deve ser sobre-escrito para implementar comportamento do progress como Title e Message
     * @param command Nix_WebServiceRequestCommand
     */
    protected ProgressDialog webServiceProgressDialogShow(Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        // The default ignores the command and passes 0 for both the title and message ids.
        // webServiceWillBeginRequest discards the returned dialog.
        return Nix_ActivityUtils.openProgressDialog(this, 0, 0, true,true, this);
    }

    /**
     * Método de dismiss que deve ser sobre-escrito para por exemplo disparar um método para tratar a resposta
     * @param command Nix_WebServiceRequestCommand
     * @param succeed Indica se o comando foi OK
     */
    protected void webServiceProgressDialogDismiss(Nix_WebServiceRequest.Nix_WebServiceRequestCommand command, boolean succeed ) {

        // The default ignores both arguments. succeed is true only when this is called from
        // webServiceDidFinishOK, and false from the cancel and error callbacks.
        Nix_ActivityUtils.dismissLastProgressDialog();
    }

    /**
     * Impede que o progresso possa ser cancelado
     * @param command Nix_WebServiceRequestCommand
     */
    protected void webServiceProgressDialogIsNoMoreCancelable(Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        // The null check covers there being no last dialog, for example when an overridden show
        // hook opens none. Afterwards the back key no longer cancels the dialog, so onCancel is
        // not reached.
        if (Nix_ActivityUtils.getLastProgressDialog() != null) {
            Nix_ActivityUtils.getLastProgressDialog().setCancelable(false);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Métodos info TOAST
    ////////////////////////////////////////////////////////////////////

    protected void showCancelInfo(Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        // The default shows the same toast whatever the command.
        Nix_ActivityUtils.makeLongToast(R.string.alert_def_acaoCancelada);
    }

    protected void webServiceShowInfoForWebServiceErrorWithStatus(int status, Nix_WebServiceRequest request) {

        switch (status) {
            case Nix_WebServiceRequest.STATUS_ERROR_DATA:

                // Prefers the message the service returned. Only a null message falls back to the
                // generic string.
                if (request.getReturnMessage() != null) {
                    Nix_AlertUtils.showWarningAlert(this,request.getReturnMessage(),null);
                } else {
                    Nix_AlertUtils.showWarningAlert(this,R.string.alert_def_erroProcessar,null);
                }
                break;

            case Nix_WebServiceRequest.STATUS_ERROR_CONNECTION:

                Nix_AlertUtils.showWarningAlert(this,R.string.alert_def_erroConexao,null);
                break;

            default:

                // Any other status shows no alert; a subclass that wants one must override this
                // method.
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Flag de debug
    ////////////////////////////////////////////////////////////////////

    public boolean isDebugWS() {
        return debugWS;
    }

    public void setDebugWS(boolean debugWS) {
        this.debugWS = debugWS;
    }

    ////////////////////////////////////////////////////////////////////
    // Métodos Utilitários
    ////////////////////////////////////////////////////////////////////

    private void printDebugWS(String s) {
        if (!debugWS) {
            return;
        }
        // Callers still build the string when the flag is off; only the logging is skipped.
        Nlog.a("WS - "+s);
    }

    ////////////////////////////////////////////////////////////////////
    // Progress dialog - Cancelable Classe Delegate
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onCancel(DialogInterface dialog) {

        printDebugWS("OnCancel");

        // If the request is absent or reports itself not cancelable, the dialog is gone but
        // nothing else happens: no cancel toast, and no dismiss hook.
        if ((request != null) && (request.isCancelable())) {
            request.cancel();
        }

    }

    ////////////////////////////////////////////////////////////////////
    // Web Service Request - Classe Delegate
    ////////////////////////////////////////////////////////////////////

    @Override
    public void webServiceWillBeginRequest(Nix_WebServiceRequest currentRequest, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {

        printDebugWS("WillBeginRequest");

        // Orientation is locked before the dialog opens. Each ending callback calls the dismiss
        // hook before trying to unlock.
        this.screenOrientationLock();
        this.webServiceProgressDialogShow(command);

    }

    @Override
    public void webServiceBeginNewRequest(Nix_WebServiceRequest newRequest) {

        // Only logs; no dialog or orientation change here.
        printDebugWS("BeginNewRequest");

    }

    @Override
    public void webServiceDidCancel(Nix_WebServiceRequest cancelledRequest) {

        printDebugWS("DidCancel");

        // The command is read from the cancelled request, because this callback is not given one
        // directly.
        webServiceProgressDialogDismiss(cancelledRequest.getCommand(),false);
        showCancelInfo(cancelledRequest.getCommand());

        this.screenOrientationUnlock();

    }

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest finishedRequest, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {

        printDebugWS("FinishOK");

        // Passing true lets an overriding dismiss hook tell success apart from the cancel and
        // error paths.
        webServiceProgressDialogDismiss(command,true);

        this.screenOrientationUnlock();

    }

    @Override
    public void webServiceDidFinishWithError(Nix_WebServiceRequest finishedRequest, int webServiceStatus) {

        printDebugWS("FinishWithError");
        // Logs the HTTP status of the request wrapped by finishedRequest, then the service status
        // passed in.
        printDebugWS("StatusHttp: " + finishedRequest.getRequest().getHttpStatus());
        printDebugWS("StatusRequest: " + webServiceStatus);

        webServiceProgressDialogDismiss(finishedRequest.getCommand(),false);
        // The message is chosen from the service status, not from the HTTP status.
        this.webServiceShowInfoForWebServiceErrorWithStatus(webServiceStatus,finishedRequest);

        this.screenOrientationUnlock();

    }

    @Override
    public void webServiceDidUpdateProgress(Nix_WebServiceRequest currentRequest, float progress) {

        // Progress is only logged; the default dialog is not updated.
        printDebugWS("Progress "+progress);

    }

    @Override
    public void webServiceIsNoMoreCancelable(Nix_WebServiceRequest currentRequest) {

        printDebugWS("ProgressIsNoMoreCancelable");

        // From here on, the user can no longer cancel the last dialog, so onCancel will not fire
        // for it.
        this.webServiceProgressDialogIsNoMoreCancelable(currentRequest.getCommand());

    }

    ////////////////////////////////////////////////////////////////////
    // Screen Orientation Controlled - Interface
    ////////////////////////////////////////////////////////////////////

    @Override
    public boolean screenOrientationCanUnlock() {

        if (request == null) {
            return true;
        }
        // While the held request is working, this returns false and the lock stays. For example, a
        // cancel callback from a request replaced by createWebServiceRequest does not unlock while
        // the newer request is working.
        return (!request.isWorking());
    }

    @Override
    public void screenOrientationLock() {

        Nix_Device.lockScreenOrientation(this);
    }

    @Override
    public void screenOrientationUnlock() {

        if (this.screenOrientationCanUnlock()) {
            // Skipped entirely when the check fails, with no later retry from this class.
            this.setRequestedOrientation(screenOrientationOnCreate);
        }
    }
}
