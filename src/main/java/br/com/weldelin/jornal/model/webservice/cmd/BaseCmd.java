package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.ws.Nix_BaseWebServiceJsonCommand;
import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import org.json.JSONObject;

/**
 * Base of the newspaper's web service commands. The URL is the prefix (default or auth) followed
 * by the command's suffix. Every reply is a JSON object whose "sucesso" tells the result and whose
 * "mensagem" is the text for the user; the payload sits in "data".
 */
public abstract class BaseCmd extends Nix_BaseWebServiceJsonCommand {

	public static final String X_API_KEY_HEADER = "X-API-Key";

	protected static final String DEFAULT_URL_PREFFIX = GS_Configs.getUrlPrefixoPadrao();
	protected static final String AUTH_URL_PREFFIX = GS_Configs.getUrlPrefixoAuth();

	protected abstract String getSufixURL();

	protected String getProductionUrlPreffix() {
		return DEFAULT_URL_PREFFIX;
	}

	@Override
	protected String getBaseURL() {
		return getProductionUrlPreffix();
	}

	@Override
	protected final String getSuffixURL() {
		return getSufixURL();
	}

	@Override
	protected void setupRequest(Nix_Request request) {
		configureRequest(request);
		configureXAPIKey(request);
	}

	/**
	 * POST by default, so the form fields the commands add are sent.
	 */
	protected void configureRequest(Nix_Request request) {
		request.setMethod(Nix_Request.METHOD_POST);
		setupBaseHeaders(request);
	}

	protected void setupBaseHeaders(Nix_Request request) {
		request.setHeader("Accept", "application/json");
	}

	protected void configureXAPIKey(Nix_Request request) {
		addDefaultXAPIKey(request);
	}

	/**
	 * The logged-in user's key; a visitor has none and goes with the app's key.
	 */
	protected void addUserXAPIKey(Nix_Request request) {
		String token = GS_Configs.getStringForKey("api_key_token");
		if (Nix_Utils.stringIsEmpty(token)) {
			addDefaultXAPIKey(request);
		} else {
			request.setHeader(X_API_KEY_HEADER, token);
		}
	}

	protected void addDefaultXAPIKey(Nix_Request request) {
		request.setHeader(X_API_KEY_HEADER, GS_Configs.getXAPIKeyApp());
	}

	protected boolean isJsonResponseOK(JSONObject json, Nix_WebServiceRequest ws) {
		if (json == null) {
			return false;
		}
		ws.setReturnMessage(optString("mensagem", json));
		return json.optBoolean("sucesso", false);
	}

	/**
	 * The reply's "data" when the reply is a success; null otherwise.
	 */
	protected JSONObject dataDaResposta(Nix_Request request, Nix_WebServiceRequest ws) {
		JSONObject json = request.getJsonObjectResponse();
		return isJsonResponseOK(json, ws) ? json.optJSONObject("data") : null;
	}

	@Override
	public boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest ws,
	                                    Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {
		return isJsonResponseOK(request.getJsonObjectResponse(), ws);
	}
}
