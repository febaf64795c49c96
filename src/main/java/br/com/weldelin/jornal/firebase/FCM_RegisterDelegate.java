/*
 * Registers the device's Firebase Cloud Messaging token with the app's backend by sending a
 * PushServiceCmd through Nix_WebServiceRequest, with this object as the request's delegate. The
 * token is compared against the one saved under "fcm_token", and registration starts only when
 * they differ; otherwise the device subscribes to the "geral" topic. The token is saved only after
 * a successful response, so a failed or cancelled registration is attempted again on the next
 * check.
 */
package br.com.weldelin.jornal.firebase;

import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.PushServiceCmd;

import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCM_RegisterDelegate implements Nix_WebServiceRequest.Nix_WebServiceRequestDelegate
{
    private String refreshedToken;
    private Nix_WebServiceRequest request;
    /**
     * Retries left after the first send: starting at 4 allows at most five sends in total.
     */
    private int tryCount;

    public FCM_RegisterDelegate(String refreshedToken)
    {
        this.tryCount = 4;
        this.refreshedToken = refreshedToken;
    }

    public static void runUpdateRequestIfFCMTokenChanged()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (refreshedToken != null)
        {
            boolean enviaRegistro = false;
            // A token never saved reads as "", so any first non-empty token counts as new.
            if (false == refreshedToken.equals(GS_Configs.getStringForKey("fcm_token", "")))
            {
                Nlog.a("FCM-TokenNovo: " + refreshedToken);
                enviaRegistro = true;
            } else
            {
                Nlog.a("FCM-TokenAtual: " + refreshedToken);
            }

            if (enviaRegistro)
            {
                new FCM_RegisterDelegate(refreshedToken).sendRequest();
            } else
            {
                // The topic subscription runs only when the token is unchanged; its exceptions are
                // ignored.
                try
                {
                    FirebaseMessaging.getInstance().subscribeToTopic("geral");
                } catch (Exception ignored)
                {
                }
            }
        } else
        {
            Nlog.a("FCM-Token null");
        }
    }

    private void sendRequest()
    {
        this.request = new Nix_WebServiceRequest();
        this.request.sendCommand(new PushServiceCmd(refreshedToken, false), this);
    }

    @Override
    public void webServiceWillBeginRequest(Nix_WebServiceRequest request, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command)
    {

    }

    @Override
    public void webServiceBeginNewRequest(Nix_WebServiceRequest request)
    {

    }

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest request, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command)
    {
        Nlog.a("FCM-Registered");
        this.tryCount = 0;
        // Saving here rather than when sending keeps the change check true until the backend has
        // accepted the token.
        GS_Configs.setStringForKey("fcm_token", this.refreshedToken);
        this.request = null;
    }

    @Override
    public void webServiceDidFinishWithError(Nix_WebServiceRequest request, int errorIdx)
    {
        Nlog.a("FCM-ErrorServiceResponse: " +
                request.getRequest().getMethod() +
                " " + request.getRequest().getUrl() +
                " => HTTP:" +
                request.getRequest().getHttpStatus() + "\n" + request.getRequest().getStringResponse());

        if (request.getLastException() != null)
        {
            Nlog.ex("FCM-ServiceException", request.getLastException());
        }

        // Each failure uses one retry and sends a new request with a new command for the same
        // token; once the fourth retry fails, tryCount is 0 and sending stops.
        if (this.tryCount > 0)
        {
            this.tryCount--;

            this.request = new Nix_WebServiceRequest();
            this.request.sendCommand(new PushServiceCmd(refreshedToken, false), this);
        } else
        {
            this.request = null;
        }
    }

    @Override
    public void webServiceDidCancel(Nix_WebServiceRequest request)
    {
        // Cancellation ends the exchange without retrying and without saving the token.
        this.request = null;
    }

    @Override
    public void webServiceDidUpdateProgress(Nix_WebServiceRequest request, float progress)
    {

    }

    @Override
    public void webServiceIsNoMoreCancelable(Nix_WebServiceRequest request)
    {

    }
}
