/*
 * Sends a POST with the edition code and product code, using the user's key. The reply's edition
 * must carry the requested code. The edition, its pages and their elements are then written in one
 * database transaction, so a missing required field rolls back the whole write. Rows are looked up
 * before being written: the edition by code and each page by edition and number. Page elements are
 * deleted and created again.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.db.GS_DbOpenHelper;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaEdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaElementoDao;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaElementoEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;
import com.j256.ormlite.misc.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * Fetches one edition and stores it with its pages and the page elements (links and videos drawn
 * over the page). The stored edition is updated in place, so it is never duplicated; the page
 * images themselves are fetched later by GS_EdicaoDownloadManager.
 */
public class EdicaoBaixarCmd extends BaseCmd {

	/**
	 * Both the request and the check on the reply depend on this code, so it must not be null.
	 */
	private String codigoEdicao;

	public EdicaoBaixarCmd(String codigoEdicao) {
		this.codigoEdicao = codigoEdicao;
	}

	@Override
	protected String getSufixURL() {
		return "app/api/edicao";
	}

	@Override
	protected void configureRequest(Nix_Request request) {
		super.configureRequest(request);
		request.addPostParameter("codigo", codigoEdicao);
		request.addPostParameter("produto", GS_Configs.getVeiculoSiglaInterna());
	}

	@Override
	protected void configureXAPIKey(Nix_Request request) {
		addUserXAPIKey(request);
	}

	@Override
	public boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest ws,
	                                    Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {
		JSONObject data = dataDaResposta(request, ws);
		final JSONObject json = data == null ? null : data.optJSONObject("edicao");
		// A reply for a different edition code is rejected, so it cannot overwrite another
		// edition's rows.
		if (json == null || !codigoEdicao.equals(optString("codigo", json))) {
			return false;
		}

		try {
			// callInTransaction rolls back when gravarEdicao throws, for example on a page without
			// url_thumb, and the command then returns false.
			return TransactionManager.callInTransaction(GS_DbOpenHelper.getCon(), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					gravarEdicao(json);
					return true;
				}
			});
		} catch (Exception e) {
			Nlog.ex("EdicaoBaixarCmd", e);
			return false;
		}
	}

	private void gravarEdicao(JSONObject json) throws Exception {
		// An edition that is not stored yet is created with the requested code as its maven_id.
		GS_EdicaoEntity edicao = GS_EdicaoDao.getInstance().queryForCodigoEdicao(codigoEdicao);
		if (edicao == null) {
			edicao = new GS_EdicaoEntity();
			edicao.setMaven_id(codigoEdicao);
		}
		edicao.setNome(json.getString("nome"));
		// The date is parsed from the "data" text with Nix_Utils.stringToDateBR before being
		// stored.
		edicao.setData_edicao(Nix_Utils.stringToDateBR(json.getString("data")));
		edicao.setUrl_capa(optString("capa", json));
		edicao.setIap_codigo(optString("iap_codigo", json));
		JSONArray paginas = json.getJSONArray("paginas");
		// When nro_paginas is missing, the number of pages received is stored; for example, 24
		// entries in paginas store 24.
		edicao.setNro_paginas(json.optInt("nro_paginas", paginas.length()));
		edicao.setStatus(GS_EdicaoEntity.STATUS_PROCESSADO);
		edicao.createOrUpdate();

		GS_PaginaElementoDao elementoDao = GS_PaginaElementoDao.getInstance();
		for (int i = 0; i < paginas.length(); i++) {
			JSONObject jp = paginas.getJSONObject(i);
			int numero = jp.getInt("pagina");

			// An existing page for the same edition and number is updated in place, keeping its
			// row.
			GS_PaginaEdicaoEntity pagina = GS_PaginaEdicaoDao.getInstance().queryForEdicaoPagina(edicao, numero);
			if (pagina == null) {
				pagina = new GS_PaginaEdicaoEntity();
				pagina.setEdicao(edicao);
				pagina.setPagina(numero);
			}
			pagina.setUrl_thumb(jp.getString("url_thumb"));
			pagina.setUrl_download(jp.getString("url_download"));
			pagina.setPage_width((float) jp.getDouble("largura"));
			pagina.setPage_height((float) jp.getDouble("altura"));
			pagina.createOrUpdate();

			// A page's old elements are all deleted before the new ones are created, so elements
			// are replaced, never merged.
			for (GS_PaginaElementoEntity antigo : elementoDao.queryForPagina(pagina)) {
				antigo.delete();
			}
			JSONArray elementos = jp.optJSONArray("elementos");
			// A page without an elementos array ends with no elements.
			for (int j = 0; elementos != null && j < elementos.length(); j++) {
				JSONObject je = elementos.getJSONObject(j);
				GS_PaginaElementoEntity elemento = new GS_PaginaElementoEntity();
				elemento.setPagina(pagina);
				elemento.setTipo(je.getInt("tipo"));
				elemento.setUrl(optString("url", je));
				elemento.setThumb_url(optString("thumb_url", je));
				elemento.setRect_x((float) je.getDouble("x"));
				elemento.setRect_y((float) je.getDouble("y"));
				elemento.setRect_width((float) je.getDouble("largura"));
				elemento.setRect_height((float) je.getDouble("altura"));
				elemento.create();
			}
		}
	}
}
