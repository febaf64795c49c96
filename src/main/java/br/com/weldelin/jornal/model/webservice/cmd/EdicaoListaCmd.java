/*
 * Sends a GET to a per-product address with the user's key, and on success keeps the parsed
 * editions in memory for the caller. Nothing is written to the database or the configuration.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.objs.EdicaoWS;

import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the digital edition list, oldest first, as the server sends it.
 */
public class EdicaoListaCmd extends BaseCmd {

	/**
	 * Null until a successful reply arrives.
	 */
	private List<EdicaoWS> listEdicao;

	public List<EdicaoWS> getListEdicao() {
		return listEdicao;
	}

	@Override
	protected String getSufixURL() {
		return "app/api/edicoes/" + GS_Configs.getVeiculoSiglaInterna() + ".json";
	}

	@Override
	protected void configureRequest(Nix_Request request) {
		request.setMethod(Nix_Request.METHOD_GET);
		setupBaseHeaders(request);
	}

	@Override
	protected void configureXAPIKey(Nix_Request request) {
		addUserXAPIKey(request);
	}

	@Override
	public boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest ws,
	                                    Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {
		JSONObject data = dataDaResposta(request, ws);
		JSONArray edicoes = data == null ? null : data.optJSONArray("edicoes");
		// A failed reply or one without an edicoes array returns false and leaves the previous
		// list.
		if (edicoes == null) {
			return false;
		}

		List<EdicaoWS> lista = new ArrayList<>();
		for (int i = 0; i < edicoes.length(); i++) {
			// Entries that are not JSON objects are skipped.
			JSONObject o = edicoes.optJSONObject(i);
			if (o != null) lista.add(EdicaoWS.parseFromJson(o));
		}
		// The field is replaced only after the whole array has been parsed.
		listEdicao = lista;
		return true;
	}
}
