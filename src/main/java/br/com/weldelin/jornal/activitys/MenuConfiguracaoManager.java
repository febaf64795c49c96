/*
 * Shared singleton that refreshes the menu and then the configuration from the web service in two
 * chained requests, acting as the delegate of each one. The caller's delegate hears only the end
 * of the chain: success after the configuration command, or the error or cancel of the current
 * request. Registered listeners are told after each full success. State is then cleared so a new
 * fetch can start.
 */
package br.com.weldelin.jornal.activitys;

import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.ConfiguracaoCmd;
import br.com.weldelin.jornal.model.webservice.cmd.MenuFeedCmd;

import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.util.ArrayList;
import java.util.List;

public class MenuConfiguracaoManager implements Nix_WebServiceRequest.Nix_WebServiceRequestDelegate {

    public interface MenuConfiguracaoManagerListener {
        public void managerDidUpdateConfig(MenuConfiguracaoManager manager);
    }

    private static MenuConfiguracaoManager			singleton;

    /**
     * Delegate of the chain now running. The callbacks call it without a null check, so
     * buscarMenuAndConfiguracao needs a non-null delegate.
     */
    private Nix_WebServiceRequest.Nix_WebServiceRequestDelegate			requestDelegate;
    private Nix_WebServiceRequest					request;

    /**
     * Guarded by its own lock; addUpdateListener ignores a listener that is already present.
     */
    private List<MenuConfiguracaoManagerListener>	updateListenerList;

    //================================================================================

    private MenuConfiguracaoManager(){
        updateListenerList = new ArrayList<>();
    }

    //================================================================================

    public static MenuConfiguracaoManager getInstance(){
        if(singleton == null)
            singleton = new MenuConfiguracaoManager();
        return singleton;
    }

    //================================================================================

    public void addUpdateListener(MenuConfiguracaoManagerListener listener){
        synchronized (updateListenerList) {
            if(!updateListenerList.contains(listener))
                updateListenerList.add(listener);
        }
    }

    public void removeUpdateListener(MenuConfiguracaoManagerListener listener){
        synchronized (updateListenerList) {
            if(updateListenerList.contains(listener))
                updateListenerList.remove(listener);
        }
    }

    //================================================================================

    public void clearMenuCheckInfo() {
        GS_Configs.setIntForKey("last_menu_timestamp", 0);
    }

    /**
     * Starting again cancels the running chain and replaces the delegate, so only the latest
     * caller gets the result.
     */
    public void buscarMenuAndConfiguracao(Nix_WebServiceRequest.Nix_WebServiceRequestDelegate requestDelegate) {
        if(request != null)
            request.cancel();

        this.requestDelegate = requestDelegate;

        request = new Nix_WebServiceRequest();
        request.sendCommand(new MenuFeedCmd(), this);
    }

    //================================================================================

    private void clearRequest() {
        request = null;
        requestDelegate = null;
    }

    //================================================================================
    // Callbacks de WebService
    //================================================================================

    @Override
    public void webServiceWillBeginRequest(Nix_WebServiceRequest request, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {}

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest request, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        // A replaced or cancelled request is ignored here too, as in the error and cancel
        // callbacks below.
        if(this.request != request)
            return;

        if(command instanceof MenuFeedCmd) {

            // The configuration step uses a fresh request that replaces this.request. The caller
            // is told nothing until that request finishes.
            this.request = new Nix_WebServiceRequest();
            this.request.sendCommand(new ConfiguracaoCmd(), this);

        } else if(command instanceof ConfiguracaoCmd){

            // Listeners are called while the list lock is held and the list is iterated directly,
            // so a listener must not add or remove listeners inside managerDidUpdateConfig.
            requestDelegate.webServiceDidFinishOK(request, command);
            synchronized (updateListenerList) {
                for (MenuConfiguracaoManagerListener listener : updateListenerList) {
                    listener.managerDidUpdateConfig(MenuConfiguracaoManager.this);
                }
            }
            // Afterwards request is null, so any later callback fails the identity check.
            clearRequest();

        }

    }

    @Override
    public void webServiceDidFinishWithError(Nix_WebServiceRequest request, int errorCode) {
        // Only the current request's failure reaches the delegate; a request already replaced or
        // cleared is ignored.
        if(this.request == request){
            requestDelegate.webServiceDidFinishWithError(request, errorCode);
            clearRequest();
        }
    }

    @Override
    public void webServiceDidCancel(Nix_WebServiceRequest request) {
        if(this.request == request){
            requestDelegate.webServiceDidCancel(request);
            clearRequest();
        }
    }

    @Override
    public void webServiceIsNoMoreCancelable(Nix_WebServiceRequest request) {}

    @Override
    public void webServiceDidUpdateProgress(Nix_WebServiceRequest request, float progress) {}

    @Override
    public void webServiceBeginNewRequest(Nix_WebServiceRequest request) {}

}
