/*
 * Sends a search term and stores the results under a fixed two-level "Resultado" entry with
 * DESTINO_PESQUISA. feedPesquisaParaTermo reuses or creates the parent and its first child, writes
 * the term into both and clears the child's old results. commandProcessResult then parses the
 * response's "data" into that child through MenuFeedCmd.parseMenuFeedItem. Because the child is
 * left as a pending TIPO_LIST, the response's root node is written onto the child itself rather
 * than added beneath it.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class PesquisaCmd extends BaseCmd {

	public PesquisaCmd(String termo) {
		this.termo = termo;
	}
	
	private String termo;
	
    public static GS_MenuFeedEntity menu = null;
	
	@Override
	protected String getSufixURL() {
	  return "app/api/busca";
	}

	@Override
	protected void configureRequest(Nix_Request request) {
		super.configureRequest(request);
		// The product code and the term are added as post parameters on top of the base
		// configuration.
		request.addPostParameter("produto", GS_Configs.getVeiculoSiglaInterna());
		request.addPostParameter("termo", termo);
	}
	
	@Override
	protected void configureXAPIKey(Nix_Request request) {
		addUserXAPIKey(request);
	}
	
	@Override
	public boolean commandProcessResult(Nix_Request request,
                                        Nix_WebServiceRequest cmd,
                                        Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {		

		if(super.isJsonResponseOK(request.getJsonObjectResponse(), cmd)){

			JSONObject json = request.getJsonObjectResponse().optJSONObject("data");
			try {

				// This runs only after the response was accepted, so a failed request leaves the
				// previous results in place.
				GS_MenuFeedEntity pesquisa = PesquisaCmd.feedPesquisaParaTermo(termo, true);
				if (pesquisa == null) {
					// A null here means a database error occurred while preparing the entries.
					return false;									
				}
				MenuFeedCmd.parseMenuFeedItem(json, pesquisa, GS_MenuFeedEntity.DESTINO_PESQUISA);
			} catch (Exception e) {
				Nlog.ex("ParseMenu exception ", e);
				return false;
			}
			return true;
		} else {
			return false;
		}				
		
	}

	public static GS_MenuFeedEntity feedPesquisaParaTermo(String termo, boolean retornarFilho) {
		
		GS_MenuFeedEntity menu = null;
		
		try {
			
			// An existing search parent is reused; a new one is created only when none is found.
			menu = GS_MenuFeedDao.getInstance().queryPai(GS_MenuFeedEntity.DESTINO_PESQUISA);
			if (menu == null) {
				menu = new GS_MenuFeedEntity();
			}
			
			menu.setTitulo("Resultado");
			menu.setTipo_id(GS_MenuFeedEntity.TIPO_LIST);
			menu.setLista_pendente(false);
			menu.setDestino(GS_MenuFeedEntity.DESTINO_PESQUISA);
			menu.setApoio(termo);
			menu.createOrUpdate();
			
			GS_MenuFeedEntity menuItem = null;
			List<GS_MenuFeedEntity> listaMenuPesquisa = GS_MenuFeedDao.getInstance().queryFilhos(menu);
			// Only the first child is reused and cleared; any other children are left as they are.
			if (listaMenuPesquisa.size() > 0) {
				menuItem = listaMenuPesquisa.get(0);
			} else {
				menuItem = new GS_MenuFeedEntity();
				menuItem.setMenu_pai(menu);							
			}

			menuItem.setTitulo("Resultado");
			menuItem.setTipo_id(GS_MenuFeedEntity.TIPO_LIST);
			// Marked pending so that parseMenuFeedItem writes the response root onto this item.
			menuItem.setLista_pendente(true);
			menuItem.setDestino(GS_MenuFeedEntity.DESTINO_PESQUISA);
			menuItem.setApoio(termo);
			menuItem.createOrUpdate();
			
			// deletar a lista anterior
			GS_MenuFeedDao.getInstance().deleteAllFilhos(menuItem);

			// retornarFilho only chooses which level is returned; both levels have already been
			// saved and the child cleared either way.
			if (retornarFilho) {
				return menuItem;				
			} else {
				return menu;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Reached only after an SQLException was caught.
		return null;

	}
	
	
}
