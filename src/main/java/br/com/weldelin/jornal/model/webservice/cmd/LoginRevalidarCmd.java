/*
 * The revalidar flag, set by the constructor, picks the endpoint, the x-api-key and whether the
 * credentials are posted, so one instance always sends the same kind of request.
 * commandProcessResult then reads the data object of the reply. Only when that object has nivel
 * does it save the session values in GS_Configs and pass the level to GS_LoginManager.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.GS_LoginManager;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import org.json.JSONObject;

/**
 * Logs in with e-mail and password, or revalidates the stored user key. Either way the reply
 * gives the user's level, key and e-mail, which are stored together with the time of the check
 * (in seconds).
 */
public class LoginRevalidarCmd extends BaseCmd {

	private String email;
	private String senha;
	private boolean revalidar;

	public LoginRevalidarCmd(String email, String senha) {
		this.email = email;
		this.senha = senha;
		this.revalidar = false;
	}

	/**
	 * With revalidar true the e-mail and password stay null, and configureRequest never sends
	 * them.
	 */
	public LoginRevalidarCmd(boolean revalidar) {
		this.revalidar = revalidar;
	}

	@Override
	protected String getSufixURL() {
		return revalidar ? "api/login/revalidar" : "api/login";
	}

	@Override
	protected void configureRequest(Nix_Request request) {
		super.configureRequest(request);
		request.addPostParameter("produto", GS_Configs.getVeiculoSiglaInterna());
		if (!revalidar) {
			request.addPostParameter("email", email);
			request.addPostParameter("senha", senha);
		}
	}

	@Override
	protected void configureXAPIKey(Nix_Request request) {
		// Revalidation proves the session with the stored user key, while a fresh login has no
		// user key yet and uses the default one.
		if (revalidar)
			addUserXAPIKey(request);
		else
			addDefaultXAPIKey(request);
	}

	@Override
	public boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest ws,
	                                    Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {
		JSONObject data = dataDaResposta(request, ws);
		// A reply without nivel counts as a failure and leaves the stored key, e-mail and check
		// time as they were.
		if (data == null || !data.has("nivel")) {
			return false;
		}

		GS_Configs.setStringForKey("api_key_token", optString("api_key", data));
		GS_Configs.setStringForKey("assinante_email", optString("email", data));
		GS_Configs.setLongForKey("assinante_data_verificacao", Nix_Utils.timestamp());
		GS_LoginManager.getInstance().processLogin(
				GS_LoginManager.NivelUsuario.getNivelUsuarioForNivelCodigo(data.optInt("nivel")));
		return true;
	}
}
