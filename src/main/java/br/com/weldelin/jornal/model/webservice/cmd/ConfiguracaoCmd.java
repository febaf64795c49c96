/*
 * Sends a GET to a per-product address with the app's default key and no form fields. Only the
 * keys named in the three arrays that the reply contains are copied, each with its own type. The
 * toolbar list is always rewritten. CONFIG_WAS_UPDATED is set only after every write has gone
 * through.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the app configuration and stores it: the paywall, colour, address and feature keys the
 * app reads, plus the bottom toolbar list. Keys the server sends that the app does not know are
 * ignored.
 */
public class ConfiguracaoCmd extends BaseCmd {

	private static final String[] CHAVES_TEXTO = {"PAYWALL_URL", "TOOLBAR_BG_COLOR", "TOOLBAR_TINT_COLOR",
			"busca_url", "recomendadas_url", "especiais_url", "stream_url",
			"menu_cor_titulo_icone", "menu_cor_bg", "menu_cor_item_texto"};
	private static final String[] CHAVES_BOOLEANAS = {"ativo_pay_wall", "PAYWALL_WEBVIEW_ATIVO", "PURCHASE_ATIVO",
			"revgeocoding_inativo"};
	private static final String[] CHAVES_INTEIRAS = {"limite_pay_wall", "maximo_pay_wall"};

	@Override
	protected String getSufixURL() {
		return "app/api/config/" + GS_Configs.getVeiculoSiglaInterna() + ".json";
	}

	@Override
	protected void configureRequest(Nix_Request request) {
		request.setMethod(Nix_Request.METHOD_GET);
		// configureRequest is overridden to switch to GET, which leaves out the POST form fields
		// the base class adds.
		setupBaseHeaders(request);
	}

	@Override
	public boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest ws,
	                                    Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {
		JSONObject data = dataDaResposta(request, ws);
		JSONObject config = data == null ? null : data.optJSONObject("config");
		if (config == null) {
			return false;
		}

		try {
			for (String chave : CHAVES_TEXTO) {
				if (config.has(chave)) GS_Configs.setStringForKey(chave, optString(chave, config));
			}
			for (String chave : CHAVES_BOOLEANAS) {
				// getBoolean and getInt throw on a value of the wrong type. That ends the command
				// with false, and keys written before it keep their new values.
				if (config.has(chave)) GS_Configs.setBooleanForKey(chave, config.getBoolean(chave));
			}
			for (String chave : CHAVES_INTEIRAS) {
				if (config.has(chave)) GS_Configs.setIntForKey(chave, config.getInt(chave));
			}

			JSONArray toolbar = data.optJSONArray("toolbar");
			// A reply without a toolbar array stores "[]", which clears the previous toolbar list.
			GS_Configs.setStringForKey(GS_Configs.KEY_TOOLBAR_MENU_LISTA, toolbar == null ? "[]" : toolbar.toString());
		} catch (Exception e) {
			Nlog.ex("ConfiguracaoCmd", e);
			return false;
		}

		// This flag is reached only when every key above was stored without an exception.
		GS_Configs.setBooleanForKey("CONFIG_WAS_UPDATED", true);
		return true;
	}
}
