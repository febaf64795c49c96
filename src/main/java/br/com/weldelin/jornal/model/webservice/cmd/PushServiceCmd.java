/*
 * Builds the POST that registers this device's push token, or sends it with "logado" false when
 * remover is set, and records the outcome in GS_Configs. The token defaults to the stored
 * "fcm_token". The body carries a key derived from the product token and the device token, the
 * notification and do-not-disturb preferences, the subscriber e-mail and the reverse-geocoded
 * location. On success, the flags for device registration, subscriber registration and the synced
 * notification preference are updated.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.security.Nix_Crypto;
import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

/**
 * Registers or removes this device for push notifications. Both constructors load the stored
 * settings with loadFromConfig; the setters override them.
 */
public class PushServiceCmd extends BaseCmd {


    /**
     * May be null; the stored "fcm_token" (default "") is then read again when the request is
     * built.
     */
    private String pushToken;
    private boolean remover;

    public PushServiceCmd(String pushToken, boolean remover) {
        this.pushToken = pushToken;
        this.remover = remover;
        loadFromConfig();
    }

    /**
     * Field initializers run before the constructor body, so loadFromConfig overwrites these
     * values. Note the stored default for receiving notifications is false, although this
     * initializer is true.
     */
    private boolean receberNotificacoes = true;
    private boolean naoPerturbe = false;
    private String naoPerturbeIni = "00:00";
    private String naoPerturbeEnd = "00:00";

    public PushServiceCmd(boolean remover) {
        this.pushToken = GS_Configs.getStringForKey("fcm_token");
        this.remover = remover;
        loadFromConfig();
    }

    public void loadFromConfig() {
        receberNotificacoes = GS_Configs.getBooleanForKey("config_receber_notificacao", false);
        naoPerturbe = GS_Configs.getBooleanForKey("config_nao_perturbe", false);
        naoPerturbeIni = GS_Configs.getStringForKey("config_nao_perturbe_das", "00:00");
        naoPerturbeEnd = GS_Configs.getStringForKey("config_nao_perturbe_ate", "00:00");
    }

    public void setReceberNotificacoes(boolean receberNotificacoes) {
        this.receberNotificacoes = receberNotificacoes;
    }

    @Override
    protected String getProductionUrlPreffix() {
        // In production, this command uses AUTH_URL_PREFFIX instead of the base class's prefix.
        return AUTH_URL_PREFFIX;
    }

    public void setNaoPerturbe(boolean naoPerturbe) {
        this.naoPerturbe = naoPerturbe;
    }

    public void setNaoPerturbeIni(String naoPerturbeIni) {
        this.naoPerturbeIni = naoPerturbeIni;
    }

    public void setNaoPerturbeEnd(String naoPerturbeEnd) {
        this.naoPerturbeEnd = naoPerturbeEnd;
    }

    @Override
    protected String getSufixURL() {
        return "api/push/device";
    }

    @Override
    protected void configureXAPIKey(Nix_Request request) {
        // Uses the default X-API key, not the user key.
        addDefaultXAPIKey(request);
    }

    @Override
    protected void configureRequest(Nix_Request request) {
        super.configureRequest(request);

        final String token = pushToken == null ? GS_Configs.getStringForKey("fcm_token", "") : pushToken;

        // The hash input is the product token followed by the device token; example: "P" and "T"
        // hash "PT", so changing the order changes the key.
        request.addPostParameter("key", Nix_Crypto.md5(GS_Configs.getProdutoToken()+token)); // md5(site + token)
        request.addPostParameter("site", GS_Configs.getProdutoToken());
        request.addPostParameter("token", token);
        request.addPostParameter("receber", Boolean.toString(receberNotificacoes));
        request.addPostParameter("nao_perturbe", Boolean.toString(naoPerturbe));
        request.addPostParameter("nao_perturbe_ini", naoPerturbeIni);
        request.addPostParameter("nao_perturbe_end", naoPerturbeEnd);
        request.addPostParameter("email", GS_Configs.getStringForKey("assinante_email",""));

        request.addPostParameter("plataforma", "fcm");

        // "logado" is the inverse of remover, so a removal sends "false".
        request.addPostParameter("logado", Boolean.toString(!remover));

        // A missing location part becomes "-" before the parts are joined with underscores;
        // example: "BR", "SP", none, none give "BR_SP_-_-".
        String usuario_pais = GS_Configs.getStringForKey("revgeocoding_pais", "-");
        String usuario_estado = GS_Configs.getStringForKey("revgeocoding_estado", "-");
        String usuario_cidade = GS_Configs.getStringForKey("revgeocoding_cidade", "-");
        String usuario_bairro = GS_Configs.getStringForKey("revgeocoding_bairro", "-");

        request.addPostParameter("usuario_pais", usuario_pais);
        request.addPostParameter("usuario_estado", usuario_estado);
        request.addPostParameter("usuario_cidade", usuario_cidade);
        request.addPostParameter("usuario_bairro", usuario_bairro);

        request.addPostParameter("usuario_local", usuario_pais+"_"+usuario_estado+"_"+usuario_cidade+"_"+usuario_bairro);

    }

    @Override
    public boolean commandProcessResult(Nix_Request request,
                                        Nix_WebServiceRequest cmd,
                                        Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {		

        // The base class decides success; the flags below are written only when it succeeds.
        boolean res = super.commandProcessResult(request, cmd, delegate);
        if (res) {

            // Set to true in removal mode as well, since any successful call counts.
            GS_Configs.setBooleanForKey("dispositivo_push_registrado", true);

            if (!remover) {

                if (! Nix_Utils.stringIsEmpty(GS_Configs.getStringForKey("assinante_email",""))) {
                    // The subscriber flag is set only when an e-mail is stored; without one, it
                    // keeps its previous value.
                    GS_Configs.setBooleanForKey("dispositivo_push_registrado_assinante", true);
                }

                // guarda a preferencia de notificacao sincronizada com o servidor
                GS_Configs.setBooleanForKey("config_sync_receber_notificacao", receberNotificacoes);

            } else {
                // A removal always clears the subscriber flag, whatever e-mail is stored.
                GS_Configs.setBooleanForKey("dispositivo_push_registrado_assinante", false);
            }

        }
        return res;

    }

    public boolean isRemover() {
        return remover;
    }
}
