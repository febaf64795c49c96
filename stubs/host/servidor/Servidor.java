/*
 * Replacement of the newspaper's backend for local runs and tests: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the app's commands (menu, feeds, search, login, password
 * recovery, push registration, configuration, editions, subscriber cards) and serves the geocoder,
 * article pages, images and the radio stream, all computed from the JSON files in stubs/dados/
 * (system property "servidor.dados"). The protocol is described in README.md.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Servidor implements HttpHandler {

	public static final int PORTA_PADRAO = 8089;

	/** Data values under these keys are paths relative to the server; replies make them absolute. */
	private static final Set<String> CHAVES_URL = new HashSet<>(Arrays.asList("url", "share_url", "thumb_url",
			"icon_url", "icon_url_android", "capa", "url_thumb", "url_download", "PAYWALL_URL", "stream_url",
			"busca_url", "recomendadas_url", "especiais_url"));

	private static final Pattern FEED = Pattern.compile("app/api/feed/(\\d+)\\.json");
	private static final Pattern NOTICIA = Pattern.compile("noticia/(\\d+)\\.html");
	private static final Pattern IMAGEM = Pattern.compile("img/([\\w.-]+)\\.png");

	private static Servidor instancia;

	private final HttpServer http;
	private final ExecutorService executor;
	private final int porta;
	private final Map<String, Map<String, String>> dispositivos = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> requisicoes = new LinkedHashMap<>();
	private final Map<String, Integer> contagem = new HashMap<>();

	private Servidor(int porta) throws IOException {
		this.porta = porta;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "servidor");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this);
		http.start();
	}

	/** Starts the server on the port, or returns the one already running in this JVM. */
	public static synchronized Servidor iniciar(int porta) {
		if (instancia == null) {
			try {
				instancia = new Servidor(porta);
			} catch (IOException e) {
				throw new IllegalStateException("Servidor: porta " + porta + " indisponível", e);
			}
		}
		return instancia;
	}

	public void parar() {
		synchronized (Servidor.class) {
			http.stop(0);
			executor.shutdownNow();
			if (instancia == this) {
				instancia = null;
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Servidor s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : PORTA_PADRAO);
		System.out.println("Servidor em http://127.0.0.1:" + s.porta + "/ com dados de " + pastaDados());
		new CountDownLatch(1).await();
	}

	/** Registered push devices: token -> the form fields of its last registration. */
	public Map<String, Map<String, String>> dispositivosPush() {
		synchronized (dispositivos) {
			return new LinkedHashMap<>(dispositivos);
		}
	}

	/**
	 * The last request to a path ("app/api/busca", with or without the leading "/"): its query and
	 * form parameters, and its headers under lower-case names ("x-api-key"); null if none came.
	 */
	public Map<String, String> ultimaRequisicao(String caminho) {
		synchronized (requisicoes) {
			return requisicoes.get(caminho.startsWith("/") ? caminho.substring(1) : caminho);
		}
	}

	/** How many requests came to a path since the server started. */
	public int contarRequisicoes(String caminho) {
		synchronized (requisicoes) {
			return contagem.getOrDefault(caminho, 0);
		}
	}

	// ------ dados ------

	static String pastaDados() {
		return System.getProperty("servidor.dados", "stubs/dados");
	}

	/** Data files are read on every request, so edits show at once. */
	static JSONObject dados(String arquivo) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(pastaDados(), arquivo)), StandardCharsets.UTF_8));
	}

	/** Makes the relative URLs of a data tree absolute against base ("http://host:port/"). */
	static Object absolutas(Object o, String base) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject json = (JSONObject) o;
			JSONArray nomes = json.names();
			for (int i = 0; nomes != null && i < nomes.length(); i++) {
				String k = nomes.getString(i);
				Object v = json.get(k);
				if (v instanceof String && CHAVES_URL.contains(k) && !((String) v).isEmpty()
						&& !((String) v).startsWith("http")) {
					json.put(k, base + v);
				} else {
					absolutas(v, base);
				}
			}
		} else if (o instanceof JSONArray) {
			JSONArray a = (JSONArray) o;
			for (int i = 0; i < a.length(); i++) {
				absolutas(a.get(i), base);
			}
		}
		return o;
	}

	static String semAcento(String s) {
		return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
				.toLowerCase(Locale.ROOT);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------ requisição ------

	static class Requisicao {
		final HttpExchange ex;
		final String caminho;
		final String base;
		final Map<String, String> params = new LinkedHashMap<>();

		Requisicao(HttpExchange ex) throws IOException {
			this.ex = ex;
			caminho = ex.getRequestURI().getPath().substring(1);
			String host = ex.getRequestHeaders().getFirst("Host");
			base = "http://" + (host == null ? ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort() : host) + "/";
			lerParametros(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				corpo.write(buf, 0, n);
			}
			String tipo = ex.getRequestHeaders().getFirst("Content-Type");
			if (tipo != null && tipo.startsWith("application/x-www-form-urlencoded")) {
				lerParametros(new String(corpo.toByteArray(), StandardCharsets.UTF_8));
			}
		}

		private void lerParametros(String s) throws IOException {
			if (s == null || s.isEmpty()) return;
			for (String par : s.split("&")) {
				int i = par.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8");
				params.put(k, i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8"));
			}
		}

		String param(String nome) {
			String v = params.get(nome);
			return v == null ? "" : v;
		}

		String chave() {
			String k = ex.getRequestHeaders().getFirst("X-API-Key");
			return k == null ? "" : k;
		}
	}

	static class Resposta {
		final int status;
		final String tipo;
		final byte[] corpo;

		Resposta(int status, String tipo, byte[] corpo) {
			this.status = status;
			this.tipo = tipo;
			this.corpo = corpo;
		}

		static Resposta texto(int status, String tipo, String corpo) {
			return new Resposta(status, tipo + "; charset=utf-8", corpo.getBytes(StandardCharsets.UTF_8));
		}

		static Resposta json(JSONObject json) {
			return texto(200, "application/json", json.toString());
		}

		static Resposta html(String html) {
			return texto(200, "text/html", html);
		}
	}

	static final Resposta NAO_ENCONTRADO = Resposta.texto(404, "text/plain", "não encontrado");

	static Resposta ok(JSONObject data) throws JSONException {
		return ok(data, null);
	}

	static Resposta ok(JSONObject data, String mensagem) throws JSONException {
		JSONObject r = new JSONObject().put("sucesso", true);
		if (mensagem != null) r.put("mensagem", mensagem);
		return Resposta.json(r.put("data", data));
	}

	static Resposta erro(String mensagem) throws JSONException {
		return Resposta.json(new JSONObject().put("sucesso", false).put("mensagem", mensagem).put("data", new JSONObject()));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Resposta r;
		try {
			Requisicao req = new Requisicao(ex);
			registrar(req);
			r = responder(req);
		} catch (Exception e) {
			e.printStackTrace();
			r = Resposta.texto(500, "text/plain", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", r.tipo);
		ex.sendResponseHeaders(r.status, r.corpo.length == 0 ? -1 : r.corpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.corpo);
		} catch (IOException e) {
			// the client went away (e.g. a player that stopped the stream)
		}
		ex.close();
	}

	private void registrar(Requisicao req) {
		Map<String, String> m = new LinkedHashMap<>(req.params);
		for (Map.Entry<String, List<String>> h : req.ex.getRequestHeaders().entrySet()) {
			m.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
		}
		synchronized (requisicoes) {
			requisicoes.put(req.caminho, Collections.unmodifiableMap(m));
			contagem.merge(req.caminho, 1, Integer::sum);
		}
	}

	private Resposta responder(Requisicao req) throws Exception {
		String c = req.caminho;
		Matcher m;
		if ((m = NOTICIA.matcher(c)).matches()) return Paginas.noticia(req, Integer.parseInt(m.group(1)));
		if ((m = IMAGEM.matcher(c)).matches()) return Paginas.imagem(m.group(1), req);
		if (c.equals("radio")) return Paginas.radio();
		if (c.equals("paywall")) return Paginas.paywall(req);
		if (c.equals("cadastro")) return Paginas.cadastro();
		if (c.equals("loja")) return Paginas.loja();
		if (c.equals("reverse.php")) return geocodificar(req);
		if (!c.startsWith("app/api/") && !c.startsWith("api/") && !c.startsWith("auth/api/")) return NAO_ENCONTRADO;

		JSONObject servidor = dados("servidor.json");
		String sigla = servidor.getString("sigla");
		boolean chaveApp = req.chave().equals(servidor.getString("x_api_key"));
		JSONObject usuario = usuarioPorChave(req.chave());
		if (!chaveApp && usuario == null) return erro("Chave de acesso inválida.");

		if (c.equals("app/api/menu/v3/" + sigla + ".json")) return menu(req, false);
		if (c.equals("app/api/menu/v3/" + sigla + "_teste.json")) return menu(req, true);
		if ((m = FEED.matcher(c)).matches()) return feed(req, Integer.parseInt(m.group(1)));
		if (c.equals("app/api/busca")) return busca(req);
		if (c.equals("app/api/config/" + sigla + ".json")) return configuracao(req, servidor);
		if (c.equals("api/login")) return login(req);
		if (c.equals("api/login/revalidar")) return usuario == null ? erro("Sessão expirada. Entre novamente.") : ok(sessao(usuario));
		if (c.equals("api/login/recovery")) return recuperarSenha(req);
		if (c.equals("auth/api/push/device")) return push(req, servidor);
		if (c.equals("app/api/edicoes/" + sigla + ".json")) return edicoes(req);
		if (c.equals("app/api/edicao")) return edicao(req);
		if (c.equals("app/api/cartao")) return cartoes(usuario);
		return NAO_ENCONTRADO;
	}

	// ------ menu e feeds ------

	private Resposta menu(Requisicao req, boolean teste) throws Exception {
		JSONObject menu = dados("menu.json");
		JSONObject feeds = menu.getJSONObject("feeds");
		JSONObject noticias = dados("noticias.json");
		JSONArray itens = menu.getJSONArray("menu");
		JSONArray lista = new JSONArray();
		for (int i = 0; i < itens.length(); i++) {
			JSONObject item = itens.getJSONObject(i);
			if (item.optBoolean("teste") && !teste) continue;
			if (item.has("feed")) {
				int id = item.getInt("feed");
				JSONObject feed = feeds.getJSONObject(String.valueOf(id));
				JSONObject campos = new JSONObject().put("id", id).put("nome", feed.getString("nome"))
						.put("url", "app/api/feed/" + id + ".json").put("paga", feed.optBoolean("paga", true))
						.put("template", new JSONObject().put("id", 50).put("icon_url", "img/" + feed.getString("icone") + ".png?w=64&h=64"))
						.put("lista", lista(feeds, feed, noticias));
				if (feed.has("destaques")) {
					// the section's highlights list, sent inline
					String idDestaques = feed.getString("destaques");
					JSONObject destaques = itemFeed(Integer.parseInt(idDestaques), feeds.getJSONObject(idDestaques));
					JSONArray linhasDestaque = lista(feeds, feeds.getJSONObject(idDestaques), noticias);
					idsDeDestaque(linhasDestaque);
					destaques.getJSONObject("campos").put("lista", linhasDestaque);
					campos.put("lista_destaque", destaques);
				}
				item = new JSONObject().put("tipo_id", 6).put("campos", campos);
			}
			lista.put(item);
		}
		JSONObject campos = new JSONObject().put("atualizado", menu.getInt(teste ? "versao_teste" : "versao")).put("lista", lista);
		return ok((JSONObject) absolutas(new JSONObject().put("campos", campos), req.base));
	}

	/** A feed with "filhos" (a section) lists its child feeds; one with "lista" lists its rows. */
	private Resposta feed(Requisicao req, int id) throws Exception {
		JSONObject menu = dados("menu.json");
		JSONObject feeds = menu.getJSONObject("feeds");
		JSONObject feed = feeds.optJSONObject(String.valueOf(id));
		if (feed == null) return NAO_ENCONTRADO;
		JSONObject item = itemFeed(id, feed);
		item.getJSONObject("campos").put("lista", lista(feeds, feed, dados("noticias.json")));
		return ok((JSONObject) absolutas(item, req.base));
	}

	/**
	 * The app keeps one row per id for everything inside a highlights list, so its rows get ids of
	 * their own, apart from the same articles in the feeds.
	 */
	private static void idsDeDestaque(JSONArray itens) throws JSONException {
		for (int i = 0; i < itens.length(); i++) {
			JSONObject campos = itens.getJSONObject(i).optJSONObject("campos");
			if (campos == null) continue;
			if (campos.has("id")) campos.put("id", 100000 + campos.getInt("id"));
			if (campos.has("lista")) idsDeDestaque(campos.getJSONArray("lista"));
		}
	}

	/**
	 * A section's child feeds (with their rows, or pending when "sob_demanda"), or a feed's rows.
	 * The menu sends sections with their children, so a section is never fetched as a feed.
	 */
	private static JSONArray lista(JSONObject feeds, JSONObject feed, JSONObject noticias) throws JSONException {
		JSONArray filhos = feed.optJSONArray("filhos");
		if (filhos == null) return linhas(feed, noticias);
		JSONArray lista = new JSONArray();
		for (int i = 0; i < filhos.length(); i++) {
			int idFilho = filhos.getInt(i);
			JSONObject filho = feeds.getJSONObject(String.valueOf(idFilho));
			JSONObject itemFilho = itemFeed(idFilho, filho);
			if (!filho.optBoolean("sob_demanda")) {
				itemFilho.getJSONObject("campos").put("lista", linhas(filho, noticias));
			}
			lista.put(itemFilho);
		}
		return lista;
	}

	private static JSONObject itemFeed(int id, JSONObject feed) throws JSONException {
		JSONObject campos = new JSONObject().put("id", id).put("nome", feed.getString("nome"))
				.put("url", "app/api/feed/" + id + ".json")
				.put("template", new JSONObject().put("icon_url", "img/" + feed.getString("icone") + ".png?w=64&h=64"));
		return new JSONObject().put("tipo_id", 6).put("campos", campos);
	}

	/** The rows of a feed: {"noticia":id,"template":n} becomes the article's item, others go as they are. */
	private static JSONArray linhas(JSONObject feed, JSONObject noticias) throws JSONException {
		JSONArray dados = feed.getJSONArray("lista");
		JSONArray lista = new JSONArray();
		for (int i = 0; i < dados.length(); i++) {
			JSONObject linha = dados.getJSONObject(i);
			JSONObject item = linha.has("noticia")
					? itemNoticia(noticia(noticias, linha.getInt("noticia")), linha.optInt("template", 1))
					: linha;
			lista.put(padraoTemplate(item, noticias.getJSONObject("cor")));
		}
		return lista;
	}

	/** Rows take the data's default colours, alignment and fill where they give none. */
	private static JSONObject padraoTemplate(JSONObject item, JSONObject cor) throws JSONException {
		JSONObject template = item.getJSONObject("campos").optJSONObject("template");
		if (template != null) {
			if (!template.has("cor")) template.put("cor", new JSONObject(cor.toString()));
			if (!template.has("align")) template.put("align", "L");
			if (!template.has("fill")) template.put("fill", "K");
		}
		return item;
	}

	static JSONObject noticia(JSONObject noticias, int id) throws JSONException {
		JSONArray lista = noticias.getJSONArray("noticias");
		for (int i = 0; i < lista.length(); i++) {
			if (lista.getJSONObject(i).getInt("id") == id) return lista.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject itemNoticia(JSONObject n, int template) throws JSONException {
		int id = n.getInt("id");
		JSONObject info = new JSONObject().put("titulo", n.getString("titulo")).put("editorial", n.getString("editorial"))
				.put("apoio", n.getString("apoio")).put("autor", n.getString("autor")).put("hora", n.getString("hora"))
				.put("premium", n.optBoolean("premium") ? "S" : "N");
		JSONObject campos = new JSONObject().put("id", id).put("url", "noticia/" + id + ".html")
				.put("share_url", "noticia/" + id + ".html").put("session", n.optBoolean("session"))
				.put("location", n.optBoolean("location")).put("method", n.optString("method", "get")).put("paga", n.optBoolean("paga"))
				.put("template", new JSONObject().put("id", template).put("thumb_url", "img/noticia-" + id + ".png?w=640&h=360")
						.put("height", template == 2 || template == 4 ? 220 : 120))
				.put("info", info);
		return new JSONObject().put("tipo_id", n.optInt("tipo_id", 101)).put("campos", campos);
	}

	private Resposta busca(Requisicao req) throws Exception {
		String termo = semAcento(req.param("termo")).trim();
		JSONObject noticias = dados("noticias.json");
		JSONArray todas = noticias.getJSONArray("noticias");
		JSONArray lista = new JSONArray();
		for (int i = 0; !termo.isEmpty() && i < todas.length(); i++) {
			JSONObject n = todas.getJSONObject(i);
			if (semAcento(n.getString("titulo") + " " + n.getString("apoio") + " " + n.getString("texto")).contains(termo)) {
				lista.put(padraoTemplate(itemNoticia(n, 1), noticias.getJSONObject("cor")));
			}
		}
		JSONObject campos = new JSONObject().put("id", 0).put("nome", "Resultado").put("lista", lista);
		return ok((JSONObject) absolutas(new JSONObject().put("tipo_id", 6).put("campos", campos), req.base));
	}

	private Resposta configuracao(Requisicao req, JSONObject servidor) throws JSONException {
		JSONObject data = new JSONObject().put("config", servidor.getJSONObject("config")).put("toolbar", servidor.getJSONArray("toolbar"));
		return ok((JSONObject) absolutas(data, req.base));
	}

	// ------ usuários ------

	static JSONObject usuarioPorChave(String chave) throws Exception {
		JSONArray usuarios = dados("usuarios.json").getJSONArray("usuarios");
		for (int i = 0; i < usuarios.length(); i++) {
			if (usuarios.getJSONObject(i).getString("api_key").equals(chave)) return usuarios.getJSONObject(i);
		}
		return null;
	}

	static JSONObject usuarioPorEmail(String email) throws Exception {
		JSONArray usuarios = dados("usuarios.json").getJSONArray("usuarios");
		for (int i = 0; i < usuarios.length(); i++) {
			if (usuarios.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim())) return usuarios.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject sessao(JSONObject usuario) throws JSONException {
		return new JSONObject().put("nivel", usuario.getInt("nivel")).put("api_key", usuario.getString("api_key"))
				.put("email", usuario.getString("email"));
	}

	private Resposta login(Requisicao req) throws Exception {
		JSONObject u = usuarioPorEmail(req.param("email"));
		if (u == null || !u.getString("senha").equals(req.param("senha"))) return erro("E-mail ou senha inválidos.");
		return ok(sessao(u), "Bem-vindo, " + u.getString("nome") + ".");
	}

	private Resposta recuperarSenha(Requisicao req) throws Exception {
		JSONObject u = usuarioPorEmail(req.param("email"));
		if (u == null) return erro("Não há cadastro para o e-mail " + req.param("email") + ".");
		return ok(new JSONObject(), "Enviamos as instruções para criar uma nova senha para " + u.getString("email") + ".");
	}

	private Resposta cartoes(JSONObject usuario) throws JSONException {
		if (usuario == null) return erro("Entre com o seu login de assinante para ver o cartão.");
		JSONArray cartoes = usuario.optJSONArray("cartoes");
		return ok(new JSONObject().put("cartoes", cartoes == null ? new JSONArray() : cartoes));
	}

	// ------ push ------

	private Resposta push(Requisicao req, JSONObject servidor) throws JSONException {
		String site = req.param("site");
		String token = req.param("token");
		if (!site.equals(servidor.getString("produto_token"))) return erro("Produto desconhecido.");
		if (token.isEmpty() || !req.param("key").equals(md5(site + token))) return erro("Chave do dispositivo inválida.");
		synchronized (dispositivos) {
			if (req.param("logado").equals("false")) {
				dispositivos.remove(token);
			} else {
				dispositivos.put(token, Collections.unmodifiableMap(new LinkedHashMap<>(req.params)));
			}
		}
		return ok(new JSONObject());
	}

	// ------ edições ------

	private Resposta edicoes(Requisicao req) throws Exception {
		final SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
		JSONArray dados = dados("edicoes.json").getJSONArray("edicoes");
		JSONObject[] ordem = new JSONObject[dados.length()];
		for (int i = 0; i < ordem.length; i++) ordem[i] = dados.getJSONObject(i);
		Arrays.sort(ordem, (a, b) -> {
			try {
				return f.parse(a.getString("data")).compareTo(f.parse(b.getString("data")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		JSONArray lista = new JSONArray();
		for (JSONObject e : ordem) {
			lista.put(new JSONObject().put("codigo", e.getString("codigo")).put("data", e.getString("data")).put("capa", e.getString("capa")));
		}
		return ok((JSONObject) absolutas(new JSONObject().put("edicoes", lista), req.base));
	}

	private Resposta edicao(Requisicao req) throws Exception {
		JSONArray dados = dados("edicoes.json").getJSONArray("edicoes");
		for (int i = 0; i < dados.length(); i++) {
			JSONObject e = dados.getJSONObject(i);
			if (e.getString("codigo").equals(req.param("codigo"))) {
				e.put("nro_paginas", e.getJSONArray("paginas").length());
				return ok((JSONObject) absolutas(new JSONObject().put("edicao", e), req.base));
			}
		}
		return erro("Edição " + req.param("codigo") + " não encontrada.");
	}

	// ------ geocodificação reversa ------

	private Resposta geocodificar(Requisicao req) throws Exception {
		double lat, lon;
		try {
			lat = Double.parseDouble(req.param("lat"));
			lon = Double.parseDouble(req.param("lon"));
		} catch (NumberFormatException e) {
			return Resposta.texto(400, "text/plain", "lat e lon são obrigatórios");
		}
		JSONArray lugares = dados("lugares.json").getJSONArray("lugares");
		JSONObject perto = null;
		double menor = Double.MAX_VALUE;
		for (int i = 0; i < lugares.length(); i++) {
			JSONObject l = lugares.getJSONObject(i);
			double dLat = l.getDouble("lat") - lat;
			double dLon = (l.getDouble("lng") - lon) * Math.cos(Math.toRadians(lat));
			double d = dLat * dLat + dLon * dLon;
			if (d < menor) {
				menor = d;
				perto = l;
			}
		}
		JSONObject endereco = perto.getJSONObject("address");
		StringBuilder nome = new StringBuilder();
		for (String k : new String[] {"road", "suburb", "city", "town", "state", "country"}) {
			if (endereco.has(k)) nome.append(nome.length() > 0 ? ", " : "").append(endereco.getString(k));
		}
		return Resposta.json(new JSONObject().put("lat", String.valueOf(perto.getDouble("lat")))
				.put("lon", String.valueOf(perto.getDouble("lng"))).put("display_name", nome.toString()).put("address", endereco));
	}
}
