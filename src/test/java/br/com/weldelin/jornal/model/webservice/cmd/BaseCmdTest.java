/*
 * Sends BaseCmd subclasses through Nix_WebServiceRequest and turns the delegate callbacks into a
 * status code. This checks how replies map to OK, data error or connection error, and which
 * X-API-Key header each request carries.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import static org.junit.Assert.assertEquals;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import org.junit.Test;

import java.lang.reflect.Proxy;

import hospedeiro.Telefone;

/** BaseCmd: the reply's "sucesso" and "mensagem", HTTP errors, and which X-API-Key goes. */
public class BaseCmdTest extends JornalTeste {

    private String mensagem;

    /**
     * Implements the delegate with a dynamic Proxy, so only the two finishing callbacks set
     * anything and other calls are ignored.
     */
    private int enviar(Nix_WebServiceRequest.Nix_WebServiceRequestCommand cmd) {
        // The array lets the lambda set the status; 0 means no callback yet, which is what the
        // wait below relies on.
        final int[] status = {0};
        final Nix_WebServiceRequest ws = new Nix_WebServiceRequest();
        ws.sendCommand(cmd, (Nix_WebServiceRequest.Nix_WebServiceRequestDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Nix_WebServiceRequest.Nix_WebServiceRequestDelegate.class}, (p, metodo, args) -> {
                    if (metodo.getName().equals("webServiceDidFinishOK")) status[0] = Nix_WebServiceRequest.STATUS_OK;
                    // args[1] is the error status passed to webServiceDidFinishWithError.
                    if (metodo.getName().equals("webServiceDidFinishWithError")) status[0] = (Integer) args[1];
                    return null;
                }));
        Telefone.esperar(() -> status[0] != 0);
        // The server's message is read after the callback, for the data-error case.
        mensagem = ws.getReturnMessage();
        return status[0];
    }

    @Test
    public void sucessoErrosEChave() {
        // a visitor goes with the app's key
        assertEquals(Nix_WebServiceRequest.STATUS_OK, enviar(new PesquisaCmd("ponte")));
        // With no api_key_token stored, the app key from GS_Configs.getXAPIKeyApp() is sent.
        assertEquals(GS_Configs.getXAPIKeyApp(), servidor.ultimaRequisicao("app/api/busca").get("x-api-key"));

        // a logged-in user with the user's key
        GS_Configs.setStringForKey("api_key_token", "user-ana-7f31c2");
        assertEquals(Nix_WebServiceRequest.STATUS_OK, enviar(new PesquisaCmd("ponte")));
        assertEquals("user-ana-7f31c2", servidor.ultimaRequisicao("app/api/busca").get("x-api-key"));

        // "sucesso": false is a data error carrying the server's message
        GS_Configs.setStringForKey("api_key_token", "user-expirado");
        assertEquals(Nix_WebServiceRequest.STATUS_ERROR_DATA, enviar(new PesquisaCmd("ponte")));
        assertEquals("Chave de acesso inválida.", mensagem);

        // a status out of 2xx is a connection error
        GS_Configs.setStringForKey("api_key_token", null);
        // With the user key cleared, the app key goes again; the request for 999.json gets a
        // status outside 2xx.
        GS_MenuFeedEntity feed = new GS_MenuFeedEntity();
        feed.setUrl(GS_Configs.getUrlPrefixoPadrao() + "app/api/feed/999.json");
        assertEquals(Nix_WebServiceRequest.STATUS_ERROR_CONNECTION, enviar(new MenuFeedCmd(feed)));
    }
}
