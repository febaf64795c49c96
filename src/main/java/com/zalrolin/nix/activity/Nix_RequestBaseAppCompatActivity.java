/*
 * Base activity that acts as the delegate of one Nix_Request: the start callback opens the default
 * progress dialog, and the cancel, error and success callbacks close the last progress dialog
 * opened through Nix_ActivityUtils and show a toast or alert where one applies. The request
 * callbacks here never lock or unlock the screen orientation. That happens only when
 * screenOrientationLock or screenOrientationUnlock is called directly, for example by a fragment
 * through Nix_ScreenOrientationControlled. Unlocking restores the orientation read in onCreate,
 * and is refused while the held request exists and is not finished.
 */
package com.zalrolin.nix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_Device;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.R;
import com.zalrolin.nix.ws.Nix_Request;

public class Nix_RequestBaseAppCompatActivity extends AppCompatActivity implements Nix_Request.Nix_RequestDelegate, DialogInterface.OnCancelListener, Nix_ScreenOrientationControlled {

    ////////////////////////////////////////////////////////////////////

    private boolean debugWS = false;

    /**
     * Assigned only through setRequest. onCancel and screenOrientationCanUnlock read it, while the
     * request callbacks use the request passed to them.
     */
    private Nix_Request request;
    /**
     * Orientation requested at creation. screenOrientationUnlock puts this value back rather than
     * a fixed one.
     */
    private int screenOrientationOnCreate;

    ////////////////////////////////////////////////////////////////////
    // Ciclo da activity
    ////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read once per instance, after super.onCreate.
        screenOrientationOnCreate = this.getRequestedOrientation();
    }

    ////////////////////////////////////////////////////////////////////
    // Getters / Setters
    ////////////////////////////////////////////////////////////////////

    public Nix_Request getRequest() {
        return request;
    }

    public void setRequest(Nix_Request request) {
        this.request = request;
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
        // The message is built by the caller even when the flag is off; only the logging is
        // skipped.
        if (!debugWS) {
            return;
        }
        Nlog.a("RQ - "+s);
    }

    private void printDebugWS(String s, Exception e) {
        if (!debugWS) {
            return;
        }
        // Logs through Nlog.ex, which is given the exception along with the prefixed text.
        Nlog.ex("RQ - "+s,e);
    }

    ////////////////////////////////////////////////////////////////////
    // Progress dialog
    ////////////////////////////////////////////////////////////////////

    /**
     * Mostra caixa de diálogo de progresso com mensagem padrão: R.string.def_dialog_buscandoDados
     */
    protected void requestProgressDialogShow() {
        // Uses the two-id overload with titleId 0, so every dialog opened here passes through one
        // method.
        this.requestProgressDialogShow(R.string.def_dialog_buscandoDados,0);
    }

    /**
     * Mostra caixa de diálogo de progresso com mensagem customizada
     * @param messageId - R.string
     */
    protected void requestProgressDialogShow(int messageId) {
        this.requestProgressDialogShow(messageId,0);
    }

    /**
     * Mostra caixa de diálogo de progresso com mensagem e título customizados
     * @param messageId - R.string
     * @param titleId - R.string
     */
    protected ProgressDialog requestProgressDialogShow(int messageId, int titleId) {
        // The activity is passed as the context and again as the last argument; onCancel below is
        // its OnCancelListener callback. The returned dialog is not kept, so later calls find it
        // again through Nix_ActivityUtils.
        return Nix_ActivityUtils.openProgressDialog(this, titleId, messageId, true,true, this);
    }

    /**
     * Fecha o progresso last progress dialog
     */
    protected void requestProgressDialogDismiss() {
        // Acts on whichever dialog Nix_ActivityUtils holds as last opened, not on one kept by this
        // class.
        Nix_ActivityUtils.dismissLastProgressDialog();

    }

    /**
     * Impede que o progresso possa ser cancelado
     */
    protected void requestProgressDialogIsNoMoreCancelable() {
        // The null check skips the call when there is no last dialog. After setCancelable(false),
        // the back key no longer cancels it, so onCancel is not reached.
        if (Nix_ActivityUtils.getLastProgressDialog() != null) {
            Nix_ActivityUtils.getLastProgressDialog().setCancelable(false);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Progress dialog - Cancelable Classe Delegate
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onCancel(DialogInterface dialog) {

        // With a request set, only cancel(false) is called here; closing the dialog and the toast
        // are left to onRequestCanceled. Without one, both happen directly.
        if (request != null) {
            request.cancel(false);
        } else {
            requestProgressDialogDismiss();
            this.showCancelInfo();
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Request - Classe Delegate
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestWillBegin(Nix_Request request) {

        // Only the dialog is opened; orientation is left as it is.
        this.requestProgressDialogShow();
    }

    @Override
    public void onRequestCanceled(Nix_Request request, int status) {

        printDebugWS("RequestCanceled");
        this.requestProgressDialogDismiss();
        this.showCancelInfo();
    }

    @Override
    public void onRequestException(Nix_Request request, int status, Exception e) {

        printDebugWS("RequestException status[" + status + "] exception: " + e);
        this.requestProgressDialogDismiss();
        // Only Nix_Request.STATUS_ERROR_IO produces an alert; other statuses end with the dialog
        // closed and no message.
        this.showInfoForRequestErrorWithStatus(status,request,e);
    }

    @Override
    public void onRequestOK(Nix_Request request) {

        printDebugWS("RequestOK");
        this.requestProgressDialogDismiss();
    }

    @Override
    public void onRequestUpdate(Nix_Request request, int progressSize, int currentSize, float progress) {
        // Logging only; the progress dialog is not updated.
        printDebugWS("Progress "+currentSize+"/"+progressSize+" - "+progress);
    }

    @Override
    public boolean onRequestIsHttpStatusOK(Nix_Request request, int httpStatus) {
        // Only exactly 200 is accepted; for example, 204 returns false.
        return (httpStatus == 200);
    }

    protected void showCancelInfo() {

        Nix_ActivityUtils.makeLongToast(R.string.alert_def_acaoCancelada);
    }

    protected void showInfoForRequestErrorWithStatus(int status, Nix_Request request, Exception exception) {

        if (status == Nix_Request.STATUS_ERROR_IO) {
            Nix_AlertUtils.showWarningAlert(this,R.string.alert_def_erroConexao,null);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Screen Orientation Controlled - Interface
    ////////////////////////////////////////////////////////////////////

    @Override
    public boolean screenOrientationCanUnlock() {

        if (request == null) {
            return true;
        }
        // While the held request is not finished, this returns false and screenOrientationUnlock
        // leaves the lock in place.
        return (request.isFinished());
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
