/*
 * Sends a POST with the product code and the user's key, falling back to the app key for a
 * visitor. On success it parses each entry of data.cartoes and drops those parseFromJson rejects.
 * The command's result is whether storing the list succeeded.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.objs.CartaoAssinanteWS;

import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the logged-in subscriber's cards and stores them in the configuration, where the card
 * screen reads them.
 */
public class CartaoAssinanteCmd extends BaseCmd {

	@Override
	protected String getSufixURL() {
		return "app/api/cartao";
	}

	@Override
	protected void configureRequest(Nix_Request request) {
		super.configureRequest(request);
		request.addPostParameter("produto", GS_Configs.getVeiculoSiglaInterna());
	}

	@Override
	protected void configureXAPIKey(Nix_Request request) {
		// The cards belong to the logged-in user, so the user's key goes in place of the default
		// app key.
		addUserXAPIKey(request);
	}

	@Override
	public boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest ws,
	                                    Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {
		JSONObject data = dataDaResposta(request, ws);
		JSONArray cartoes = data == null ? null : data.optJSONArray("cartoes");
		// A failed reply and a reply without a cartoes array both fail the command, and nothing
		// stored is touched.
		if (cartoes == null) {
			return false;
		}

		List<CartaoAssinanteWS> lista = new ArrayList<>();
		for (int i = 0; i < cartoes.length(); i++) {
			CartaoAssinanteWS c = CartaoAssinanteWS.parseFromJson(cartoes.optJSONObject(i));
			if (c != null) lista.add(c);
		}
		// An empty array still reaches storage, as an empty list.
		return CartaoAssinanteWS.storeCartoesAssinanteInConfig(lista);
	}
}
