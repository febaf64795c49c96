/*
 * Base activity that acts as the delegate of one Nix_Request and ties the request's life to a
 * progress dialog and the screen orientation. When a request starts, it shows the default progress
 * dialog and then locks orientation. On cancel, error or success, it closes the last progress
 * dialog opened through Nix_ActivityUtils, shows a toast or alert where one applies, and tries to
 * restore the orientation read in onCreate. A cancelled dialog comes back through onCancel. The
 * held request field is assigned only through setRequest, and orientation is released only while
 * that field is null or its request reports itself finished.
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

@SuppressWarnings("WeakerAccess")
public class Nix_RequestBaseActivity extends AppCompatActivity implements Nix_Request.Nix_RequestDelegate, DialogInterface.OnCancelListener, Nix_ScreenOrientationControlled {

    ////////////////////////////////////////////////////////////////////

    private boolean debugWS = false;

    /**
     * The delegate callbacks work on the request passed to them. Only onCancel and
     * screenOrientationCanUnlock read this field, so while it is null, a dialog cancel just closes
     * the dialog with a toast, and unlocking is always allowed.
     */
    private Nix_Request request;
    /**
     * Orientation the activity requested when it was created. screenOrientationUnlock puts this
     * value back instead of a fixed one, so a lock followed by an unlock leaves the activity as it
     * started.
     */
    private int screenOrientationOnCreate;

    ////////////////////////////////////////////////////////////////////
    // Ciclo da activity
    ////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read once per instance, after super.onCreate. Every successful unlock returns to this
        // value.
        screenOrientationOnCreate = getRequestedOrientation();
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
        // Callers still build the message string when the flag is off; only the Nlog call is
        // skipped.
        if (!debugWS) {
            return;
        }
        Nlog.a("RQ - "+s);
    }

    ////////////////////////////////////////////////////////////////////
    // Progress dialog
    ////////////////////////////////////////////////////////////////////

    /**
     * Mostra caixa de diálogo de progresso com mensagem padrão: R.string.def_dialog_buscandoDados
     */
    protected void requestProgressDialogShow() {
        // Goes through the two-id overload with titleId 0, so every dialog opened by this class
        // passes through that one method.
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
        // The activity is passed as the context and again as the last argument; its onCancel below
        // is the OnCancelListener callback. The returned dialog is not stored here, and later
        // dismiss and cancelability calls look it up again through Nix_ActivityUtils.
        return Nix_ActivityUtils.openProgressDialog(this, titleId, messageId, true,true, this);
    }

    /**
     * Fecha o progresso last progress dialog
     */
    protected void requestProgressDialogDismiss() {
        // Closes whichever dialog Nix_ActivityUtils holds as last opened, not a dialog kept by
        // this class.
        Nix_ActivityUtils.dismissLastProgressDialog();
    }

    /**
     * Impede que o progresso possa ser cancelado
     */
    protected void requestProgressDialogIsNoMoreCancelable() {
        // The null check skips the call when there is no last dialog. Once the dialog is set not
        // cancelable, the back key no longer cancels it, so onCancel is not reached for it.
        if (Nix_ActivityUtils.getLastProgressDialog() != null) {
            Nix_ActivityUtils.getLastProgressDialog().setCancelable(false);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Progress dialog - Cancelable Classe Delegate
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onCancel(DialogInterface dialog) {

        // With a request set, only cancel(false) runs here, which keeps this activity as the
        // delegate. Dismissing the dialog and showing the toast are left to onRequestCanceled.
        if (request != null) {
            request.cancel(false);
        } else {
            requestProgressDialogDismiss();
            showCancelInfo();
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Request - Classe Delegate
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestWillBegin(Nix_Request request) {

        requestProgressDialogShow();
        // Dialog first, then orientation lock. Each of the three ending callbacks undoes both,
        // closing the dialog before trying to unlock.
        screenOrientationLock();
    }

    @Override
    public void onRequestCanceled(Nix_Request request, int status ) {

        printDebugWS("RequestCanceled");
        requestProgressDialogDismiss();
        showCancelInfo();
        // Runs last, and restores orientation only if the held request is null or reports
        // finished.
        screenOrientationUnlock();
    }

    @Override
    public void onRequestException(Nix_Request request, int status, Exception e) {

        printDebugWS("RequestException status[" + status + "] exception: " + e);
        requestProgressDialogDismiss();
        showInfoForRequestErrorWithStatus(status,request,e);
        screenOrientationUnlock();
    }

    @Override
    public void onRequestOK(Nix_Request request) {

        printDebugWS("RequestOK");
        requestProgressDialogDismiss();
        screenOrientationUnlock();
    }

    @Override
    public void onRequestUpdate(Nix_Request request, int progressSize, int currentSize, float progress) {
        // Logging only; the progress dialog is not updated with these sizes.
        printDebugWS("Progress "+currentSize+"/"+progressSize+" - "+progress);
    }

    @Override
    public boolean onRequestIsHttpStatusOK(Nix_Request request, int httpStatus) {
        // Only exactly 200 is accepted, so for example 204 makes this return false.
        return (httpStatus == 200);
    }

    protected void showCancelInfo() {

        Nix_ActivityUtils.makeLongToast(R.string.alert_def_acaoCancelada);
    }

    protected void showInfoForRequestErrorWithStatus(int status, Nix_Request request, Exception exception) {

        // Only this status produces an alert; any other status ends with the dialog closed and no
        // message.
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
        // While the held request is not finished, this returns false and orientation stays locked
        // even though an ending callback asked to unlock.
        return (request.isFinished());
    }

    @Override
    public void screenOrientationLock() {

        Nix_Device.lockScreenOrientation(this);
    }

    @Override
    public void screenOrientationUnlock() {

        if (this.screenOrientationCanUnlock()) {
            // Restores the value saved in onCreate. When the check fails, nothing happens and no
            // later retry is made here.
            setRequestedOrientation(screenOrientationOnCreate);
        }
    }
}
