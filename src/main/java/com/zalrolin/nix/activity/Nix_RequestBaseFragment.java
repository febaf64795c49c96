package com.zalrolin.nix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.R;
import com.zalrolin.nix.ws.Nix_Request;

/**
 * Use para requisições de classe Nix_Request
 */
@SuppressWarnings("WeakerAccess")
public class Nix_RequestBaseFragment extends Fragment implements Nix_Request.Nix_RequestDelegate, DialogInterface.OnCancelListener {

    ////////////////////////////////////////////////////////////////////

    private boolean debugWS = false;

    /**
     * Set only by setRequest. onCancel reads this field, not the request handed to the callbacks.
     */
    private Nix_Request request;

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
        if (!debugWS) {
            return;
        }
        Nlog.a("RQ - " + s);
    }

    ////////////////////////////////////////////////////////////////////
    // Progress dialog
    ////////////////////////////////////////////////////////////////////

    /**
     * Mostra caixa de diálogo de progresso com mensagem padrão: R.string.def_dialog_buscandoDados
     */
    protected void requestProgressDialogShow() {
        this.requestProgressDialogShow(R.string.def_dialog_buscandoDados, 0);
    }

    /**
     * Mostra caixa de diálogo de progresso com mensagem customizada
     *
     * @param messageId - R.string
     */
    protected void requestProgressDialogShow(int messageId) {
        this.requestProgressDialogShow(messageId, 0);
    }

    /**
     * Mostra caixa de diálogo de progresso com mensagem e título customizados
     *
     * @param messageId - R.string
     * @param titleId   - R.string
     */
    protected ProgressDialog requestProgressDialogShow(int messageId, int titleId) {
        // getContext() is null while the fragment is not attached. The fragment itself is passed
        // last as the cancel listener, so onCancel below handles a cancelled dialog.
        return Nix_ActivityUtils.openProgressDialog(getContext(), titleId, messageId, true, true, this);
    }

    /**
     * Fecha o progresso last progress dialog
     */
    protected void requestProgressDialogDismiss() {
        Nix_ActivityUtils.dismissLastProgressDialog();
    }

    /**
     * Impede que o progresso possa ser cancelado
     */
    protected void requestProgressDialogIsNoMoreCancelable() {
        if (Nix_ActivityUtils.getLastProgressDialog() != null) {
            // Uses the dialog Nix_ActivityUtils opened last, not necessarily one this fragment
            // opened, and does nothing when there is none.
            Nix_ActivityUtils.getLastProgressDialog().setCancelable(false);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Request - Métodos
    ////////////////////////////////////////////////////////////////////

    /**
     * Solicita que a Activity relacionada trave a orientação do aparelho
     * A activity deve implementar a interface Nix_ScreenOrientationControlled
     */
    protected void requestLockScreenOrientation() {

        // No-op when the fragment is detached or the activity does not implement
        // Nix_ScreenOrientationControlled. In both cases the orientation stays free.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof Nix_ScreenOrientationControlled)) {
            return;
        }
        ((Nix_ScreenOrientationControlled)activity).screenOrientationLock();
    }

    /**
     * Solicita que a Activity relacionada destrave a orientação do aparelho
     * A activity deve implementar a interface Nix_ScreenOrientationControlled
     */
    protected void requestUnlockScreenOrientation() {

        // Whether the orientation is actually released is decided by the activity's
        // screenOrientationUnlock, which may refuse, e.g. while its own request is still running.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof Nix_ScreenOrientationControlled)) {
            return;
        }
        ((Nix_ScreenOrientationControlled)activity).screenOrientationUnlock();
    }

    ////////////////////////////////////////////////////////////////////
    // Progress dialog - Cancelable Classe Delegate
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onCancel(DialogInterface dialog) {
        // With a request set, this branch only calls cancel(false), which keeps the delegate. The
        // dialog is dismissed and the toast shown by onRequestCanceled instead.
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
        // Runs after the dialog is shown. If the activity cannot be reached, the request proceeds
        // with the orientation unlocked.
        requestLockScreenOrientation();
    }

    @Override
    public void onRequestCanceled(Nix_Request request, int status) {
        printDebugWS("RequestCanceled");
        requestProgressDialogDismiss();
        showCancelInfo();
        // The unlock runs after dismiss in all three end callbacks, so every path that shows the
        // dialog also asks for a release.
        requestUnlockScreenOrientation();
    }

    @Override
    public void onRequestException(Nix_Request request, int status, Exception e) {
        printDebugWS("RequestException status[" + status + "] exception: " + e);
        requestProgressDialogDismiss();
        showInfoForRequestErrorWithStatus(status, request, e);
        requestUnlockScreenOrientation();
    }

    @Override
    public void onRequestOK(Nix_Request request) {
        printDebugWS("RequestOK");
        requestProgressDialogDismiss();
        requestUnlockScreenOrientation();
    }

    @Override
    public void onRequestUpdate(Nix_Request request, int progressSize, int currentSize, float progress) {
        printDebugWS("Progress " + currentSize + "/" + progressSize + " - " + progress);
    }

    @Override
    public boolean onRequestIsHttpStatusOK(Nix_Request request, int httpStatus) {
        // Only exactly 200 is accepted as OK.
        return (httpStatus == 200);
    }

    protected void showCancelInfo() {
        Nix_ActivityUtils.makeLongToast(R.string.alert_def_acaoCancelada);
    }

    protected void showInfoForRequestErrorWithStatus(int status, Nix_Request request, Exception exception) {
        // Only 401 shows an alert, and with a detached fragment getContext() here is null.
        if (status == Nix_Request.STATUS_ERROR_IO) {
            Nix_AlertUtils.showWarningAlert(getContext(), R.string.alert_def_erroConexao, null);
        }
    }
}
