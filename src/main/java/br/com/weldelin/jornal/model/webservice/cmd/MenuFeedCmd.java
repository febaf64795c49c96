/*
 * Downloads either the whole app menu or the contents of one feed entry, and writes the result
 * into the local menu/feed store. With no menu entity set, the request targets the versioned menu
 * JSON for the configured vehicle, and CL_MenuParser replaces the stored menu. With an entity set,
 * that entity's own URL is fetched, and CL_FeedParser refills its children. commandProcessResult
 * passes the response's "data" object to parseMenu, which runs the chosen parser inside one
 * database transaction. Both parsers hand each JSON node to parseMenuFeedItem, which saves the
 * node and recurses into its "lista" children and "lista_destaque" highlight lists.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.db.GS_DbOpenHelper;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_JsonUtils;
import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFeedCmd extends BaseCmd {

	public MenuFeedCmd() {

	}

	public MenuFeedCmd(GS_MenuFeedEntity menu) {
		this.menu = menu;		
	}

	/**
	 * Base for the two parsers: it keeps the JSON object that call() reads, so each parser can be
	 * handed to TransactionManager.callInTransaction as a Callable.
	 */
	protected abstract class CL_DefaultParser<T> implements Callable<T> {

		protected JSONObject json;

		public CL_DefaultParser(JSONObject json) {
			this.json = json;
		}

	}
	
	/**
	 * Picks the mode: when null, the full menu is fetched; when set, this entry's URL is fetched
	 * and the response becomes its children. It is read both when the URL is built and when the
	 * result is parsed, so it must not change between the two.
	 */
	public GS_MenuFeedEntity menu = null;
	
	@Override
	protected String getBaseURL() {
		// A set entry supplies its complete URL, which is why getSufixURL returns an empty suffix
		// in that case.
		if(menu != null) {
			return menu.getUrl();						
		} else {
			return super.getBaseURL();
		}
	}
	
	@Override
	protected String getSufixURL() {

		if (menu != null) {			
			return "";
		}
		else {
			// Example: with the test flag on and sigla "abc", the suffix is
			// "app/api/menu/v3/abc_teste.json"; with it off, "app/api/menu/v3/abc.json".
			if (GS_Configs.getBooleanForKey("config_modo_teste")) {
				return "app/api/menu/v3/" + GS_Configs.getVeiculoSiglaInterna() + "_teste.json";				
			} else {
				return "app/api/menu/v3/" + GS_Configs.getVeiculoSiglaInterna() + ".json";
			}
		}

	}
	
	@Override
	protected void configureRequest(Nix_Request request) {
		// A plain GET with the base headers; unlike the search and push commands, no post
		// parameters are added.
		request.setMethod("GET");
		setupBaseHeaders(request);
	}

	@Override
	protected void configureXAPIKey(Nix_Request request) {
		addUserXAPIKey(request);
	}


	@Override
	public boolean commandProcessResult(Nix_Request request,
	                                    Nix_WebServiceRequest cmd,
	                                    Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {

		// Only a response accepted by the base check is parsed. optJSONObject yields null when
		// "data" is missing, and that null is what reaches parseMenu.
		if(super.isJsonResponseOK(request.getJsonObjectResponse(), cmd)){

			JSONObject json = request.getJsonObjectResponse().optJSONObject("data");
			parseMenu(json);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The parsers log their own exceptions and throw them on, so the transaction is rolled back
	 * and the stored menu or feed stays as it was; this catch then returns false.
	 */
	public boolean parseMenu(JSONObject json) {

		CL_DefaultParser<Boolean> parser;
		try {
			
			// The same field that chose the URL chooses the parser, so each response is read with
			// the layout that matches it.
			if (menu == null) {
				parser = new CL_MenuParser(json);
				return TransactionManager.callInTransaction(GS_DbOpenHelper.getCon(), parser);
			} else {
				parser = new CL_FeedParser(json);
				return TransactionManager.callInTransaction(GS_DbOpenHelper.getCon(), parser);
			}

		} catch (Exception e) {
			Nlog.ex("Transact ParseMenu exception ", e);
			return false;
		}
	}



	protected class CL_MenuParser extends CL_DefaultParser<Boolean> {

		/**
		 * Becomes true only after a full rebuild; it stays false when the server timestamp matched
		 * the stored one.
		 */
		public boolean atualizado = false; 
		
		public CL_MenuParser(JSONObject json) {
			super(json);
		}

		@Override
		public Boolean call() throws Exception {

			try {
				
				// pegando o timestamp atual do servidor e comparando com a nossa base
				int lastMenuTimestamp = GS_Configs.getIntForKey("last_menu_timestamp", 0);				
				final JSONObject campos = json.getJSONObject("campos");
				int atualizado = campos.getInt("atualizado");
				
				// se for igual, so registra a tentativa e retorna true
				if (lastMenuTimestamp == atualizado) {
					GS_Configs.setLongForKey("last_menu_tentativa_update", Nix_Utils.timestamp());
					return true;
				}
				
				// caso contrario, atualiza o menu todo
				GS_MenuFeedDao menuFeedDao = GS_MenuFeedDao.getInstance();
				// The stored menu is cleared before anything is inserted, so old and new entries
				// never coexist; if "lista" is missing or null, the menu ends up holding only the
				// highlight list.
				menuFeedDao.deleteAll();
				
				// Each element of the array becomes a top-level entry (parent null) with
				// DESTINO_MENU, saved in array order, since each call takes the next ordem
				// sequence number.
				if(campos.has("lista")) {
					if(! campos.isNull("lista")) {
						final JSONArray array = campos.getJSONArray("lista");
						for (int i = 0; i < array.length(); i++) {
							parseMenuFeedItem(array.getJSONObject(i), null, GS_MenuFeedEntity.DESTINO_MENU);
						}	
					}
				}

				if(campos.has("lista_destaque")) {
					if(! campos.isNull("lista_destaque")) {
						// Here "lista_destaque" is a single object, not an array, and it is parsed
						// as a top-level DESTINO_DESTAQUE entry.
						parseMenuFeedItem(campos.getJSONObject("lista_destaque"), null, GS_MenuFeedEntity.DESTINO_DESTAQUE);
					}

				}
				
				// gravar o timestamp na base
				if (menu == null) {
					// The new timestamp is written only after every item parsed without error; if
					// parsing throws, this is never reached, so the next run tries the update
					// again.
					GS_Configs.setIntForKey("last_menu_timestamp", atualizado);
					GS_Configs.setLongForKey("last_menu_tentativa_update", Nix_Utils.timestamp());					
				}
				
				this.atualizado = true;
				
			} catch (Exception e) {
				// Rethrowing after logging is what makes callInTransaction roll back instead of
				// committing a partial menu.
				Nlog.ex("ParseMenu exception ", e);
				throw e;
			}

			return true;
			
		}
		
	}
	
	protected class CL_FeedParser extends CL_DefaultParser<Boolean> {

		public CL_FeedParser(JSONObject json) {
			super(json);
		}

		@Override
		public Boolean call() throws Exception {

			try {
				
				// For a TIPO_LIST entry, this flag makes parseMenuFeedItem, given menu as the
				// parent, write the response root onto menu itself and clear the flag, instead of
				// creating a new child.
				menu.setLista_pendente(true);
				
				GS_MenuFeedDao menuFeedDao = GS_MenuFeedDao.getInstance();
				// The existing children are deleted one by one before parsing, so fetching again
				// replaces the list rather than adding to it.
				List<GS_MenuFeedEntity> filhos = menuFeedDao.queryFilhos(menu);
				
				for (GS_MenuFeedEntity filho : filhos) {
					filho.delete();
				}
				
				parseMenuFeedItem(json, menu, GS_MenuFeedEntity.DESTINO_FEED);

			} catch (Exception e) {
				Nlog.ex("ParseMenu exception ", e);
				throw e;
			}

			return true;
			
		}
		
	}

	/**
	 * Builds or updates one entity from a node shaped like {"tipo_id", "nome", "campos": {...}},
	 * saves it and returns it. It recurses into "lista" for list and gallery types and into a
	 * nested "lista_destaque". It is static so that PesquisaCmd can reuse it.
	 */
	public static GS_MenuFeedEntity parseMenuFeedItem(JSONObject json, GS_MenuFeedEntity pai, int destino) 
	throws JSONException, SQLException {

		// A node without "tipo_id" is skipped and yields null; for a nested "lista_destaque", this
		// leaves the caller's highlight link set to null.
		if(! json.has("tipo_id")) {
			return null;
		}
		
		GS_MenuFeedDao menuFeedDao = GS_MenuFeedDao.getInstance();

		// se o pai for um feed com lista pendente, o proprio pai recebe os dados
		GS_MenuFeedEntity mf = null;
		// A missing "campos" and a JSON-null "campos" both give null; such a node then stores only
		// its type, "nome", download date and destino.
		final JSONObject campos = json.has("campos") && (! json.isNull("campos")) ? json.getJSONObject("campos"): null;					
		// getLista_pendente is a Boolean, and null counts as not pending. A reused parent keeps
		// its own ordem, because a new ordem is assigned only in the else branch.
		if ((pai != null) && (pai.getTipo_id() == GS_MenuFeedEntity.TIPO_LIST) && (pai.getLista_pendente() != null) && (pai.getLista_pendente())) {
			pai.setLista_pendente(false);
			mf = pai;
		}
		else {
			// na lista_destaque, testa antes se o registro está no banco 
			if (destino == GS_MenuFeedEntity.DESTINO_DESTAQUE) {		
				// A highlight list with the same external id is reused and its old children are
				// removed, so a highlight shared by several menu items is stored only once.
				mf = menuFeedDao.queryByIdExterno(campos.getInt("id"));
				if (mf != null) {
					menuFeedDao.deleteAllFilhos(mf);
				} 
			}
			
			
			if(mf == null) {
				mf = new GS_MenuFeedEntity();	
				mf.setMenu_pai(pai);
			}
			

			// atualizar a ordem			
			mf.setOrdem(GS_Configs.getWsNumberNextSequence());
		}		
		
		mf.setTipo_id(json.optInt("tipo_id"));
		// Title precedence: top-level "nome", then campos "nome", then info "titulo", each later
		// non-empty value overriding the one before. Example: "A", "B" and "" give "B".
		String campo_nome = optString("nome", json); 
		if (! Nix_Utils.stringIsEmpty(campo_nome)) mf.setTitulo(campo_nome);
		mf.setData_download(new Date());
		mf.setDestino(destino);

		if(campos != null) {

			// titulo
			if(campos.has("nome")) {
				final String campos_nome = campos.getString("nome");
				if(! Nix_Utils.stringIsEmpty(campos_nome)) mf.setTitulo(campos_nome);
			}

			// url
			String campo_url = optString("url", campos);
			if (! Nix_Utils.stringIsEmpty(campo_url)) mf.setUrl(campo_url);

			// id externo
			mf.setId_externo(campos.optInt("id"));

			// The record is saved here before the remaining fields are filled; it is saved again
			// after them and once more at the end.
			mf.createOrUpdate();
			
			// Decide se pode ser acessado livremente, sem login/cadastro.
			if(campos.has("paga"))
				mf.setPw_controlar(Nix_JsonUtils.optBoolean("paga", campos, true));
			else
				mf.setPw_controlar(GS_Configs.getBooleanForKey("ativo_pay_wall", false));

			// template
			if(campos.has("template") && ! campos.isNull("template")) {
				final JSONObject template = campos.optJSONObject("template");
				mf.setTemplate_id(template.optInt("id"));
				mf.setThumb_url(optString("thumb_url", template));
				mf.setIcon_url(optString("icon_url", template));
				mf.setTemplate_align(optString("align", template));
				mf.setTemplate_height(template.optInt("height"));
				// When present, "height_android" overrides the generic "height" set just before
				// it.
				if(template.has("height_android")) {
					mf.setTemplate_height(template.optInt("height_android"));
				}
				mf.setTemplate_fill(optString("fill", template));
				if(template.has("cor") && ! template.isNull("cor")) {
					final JSONObject cor = template.getJSONObject("cor");
					mf.setCor_titulo(optString("titulo", cor));
					mf.setCor_editorial(optString("editorial", cor));
					mf.setCor_autor(optString("autor", cor));
					mf.setCor_apoio(optString("apoio", cor));
					mf.setCor_hora(optString("hora", cor));
					mf.setCor_fundo(optString("fundo", cor));
				}

				mf.setSdk_ad_id(template.optInt("sdk_id"));
				mf.setSad_site_id(template.optInt("site_id"));
				mf.setSad_page_id(optString("page_id", template));
				mf.setSad_format_id(template.optInt("format_id"));		

			}

			// informacoes
			if(campos.has("info") && ! campos.isNull("info")) {
				final JSONObject info = campos.optJSONObject("info");

				String info_titulo = optString("titulo", info);
				if (! Nix_Utils.stringIsEmpty(info_titulo)) mf.setTitulo(info_titulo);

				// "fonte" is stored only for children of a gallery entry.
				if (pai != null)
					if (pai.getTipo_id() == GS_MenuFeedEntity.TIPO_GALERIA) {
						mf.setFonte(optString("fonte", info));
					}
				
				mf.setApoio(optString("apoio", info));
				mf.setDataHora(Nix_Utils.stringToDateTimeBR(optString("hora", info)));
				mf.setEditorial(optString("editorial", info));
				mf.setAutor(optString("autor", info));

				// "premium" default eh "N" EX: "premium": "S"
				mf.setPw_premium(Nix_JsonUtils.optString("premium", info, "N").equals("S"));

			}
			if(campos.has("extra") && ! campos.isNull("extra")) {
				final JSONObject extra = campos.optJSONObject("extra");
				mf.setExtra_exibir_versao_nome(extra.optBoolean("exibir_versao_nome"));
			}

		}

		mf.createOrUpdate();
		
		if (destino == GS_MenuFeedEntity.DESTINO_DESTAQUE) {
			// Items returned by queryListaDestaqueId for this external id are pointed at this
			// record, so items that named the id before the highlight itself was parsed get the
			// object link as well.
			List<GS_MenuFeedEntity> itens = menuFeedDao.queryListaDestaqueId(mf.getId_externo());
			for (GS_MenuFeedEntity item : itens) {
				item.setLista_destaque(mf);
				item.createOrUpdate();
			} 
		}
		
		if(campos != null) {
			if(campos.has("lista_destaque")) {
				if(! campos.isNull("lista_destaque")) {
					// The nested highlight list is parsed as its own top-level DESTINO_DESTAQUE
					// entry (parent null), and the items found by its external id are then linked
					// to it.
					mf.setLista_destaque(parseMenuFeedItem(campos.getJSONObject("lista_destaque"), null, GS_MenuFeedEntity.DESTINO_DESTAQUE));
					
					if (mf.getLista_destaque() != null) {
						List<GS_MenuFeedEntity> itens = menuFeedDao.queryListaDestaqueId(mf.getLista_destaque().getId_externo());
						for (GS_MenuFeedEntity item : itens) {
							item.setLista_destaque(mf.getLista_destaque());
							item.createOrUpdate();
						} 						
					}
					
				}
			} 
			else if(campos.has("lista_destaque_id")) {
				// When only an id is given, the object link is set only if that highlight is
				// already stored; otherwise the id alone is kept, and the link is filled in later
				// when the highlight is parsed.
				if(! campos.isNull("lista_destaque_id")) {
					mf.setLista_destaque_id(campos.getInt("lista_destaque_id"));
					
					if (mf.getLista_destaque_id() > 0) {
						GS_MenuFeedEntity listaDestaque = menuFeedDao.queryByIdExterno(mf.getLista_destaque_id());
						if (listaDestaque != null)
							mf.setLista_destaque(listaDestaque);
					}
					
				}
			} 
		}

		switch (json.optInt("tipo_id")) {
		case GS_MenuFeedEntity.TIPO_LOGIN_LOGOUT:

			if(json.has("campos")) {
				json.isNull("campos");
			}

			break;

		case GS_MenuFeedEntity.TIPO_LIST:
		case GS_MenuFeedEntity.TIPO_GALERIA:

			// Starts true: a list without a "lista" key stays pending, so its content can be
			// fetched later through its URL with CL_FeedParser.
			boolean temMais = true;
			if(campos != null && campos.has("lista")) {

				if(! campos.isNull("lista")) {

					final JSONArray array = campos.getJSONArray("lista");

					for (int i = 0; i < array.length(); i++) {
						// Children get mf as their parent and inherit the same destino.
						parseMenuFeedItem(array.getJSONObject(i), mf, destino);
					}

					// so continua pendente se a lista veio vazia e ha url para buscar novamente
					if (array.length() != 0 || Nix_Utils.stringIsEmpty(mf.getUrl())) {
						// Example: an empty array with url "x" keeps the entry pending; three
						// items, or an empty url, clears the flag.
						temMais = false;
					}
				}
			}

			mf.setLista_pendente(temMais);

			break;

		case GS_MenuFeedEntity.TIPO_WEBLINK:
		case GS_MenuFeedEntity.TIPO_WEBVIEW_FULL:
		case GS_MenuFeedEntity.TIPO_WEBVIEW:

			// For web entries, the three boolean flags default to false when their keys are
			// missing.
			mf.setShare_url(optString("share_url", campos));
			mf.setUsar_session(Nix_JsonUtils.optBoolean("session", campos, false));
			mf.setUsar_location(Nix_JsonUtils.optBoolean("location", campos, false));
			mf.setExtra_exibir_versao_titulo(Nix_JsonUtils.optBoolean("exibir_versao_titulo", campos, false));
			mf.setMethod(optString("method", campos));

			break;

		default:
			break;
		}

		// The final save stores lista_pendente and the type-specific fields, all of which are set
		// after the earlier saves.
		mf.createOrUpdate();

		return mf;

	}
	
}
