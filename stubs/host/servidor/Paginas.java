/*
 * Replacement of the newspaper's backend for local runs and tests: the pages and media of
 * servidor.Servidor, computed from the request and stubs/dados/ (article pages that talk to the app
 * through window.gs_AppJsInterface, the paywall, sign-up and store pages, PNG images made from their
 * names, the radio stream as a generated tone). Nothing here loads anything from outside.
 */
package servidor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the HTML pages, PNG images and WAV audio for Servidor's routes from the request and the
 * JSON data files. Every page shares one wrapper whose script has enviar() hand a command to
 * window.gs_AppJsInterface and show callbacks in #resposta, and text from the data or the request
 * goes through esc. The article page echoes the session and location it was sent. The paywall
 * answers only a veiculo equal to servidor.json's sigla and sends paywallDone after a
 * sessionRefresh whose level is not visitante. Images are one solid colour from the name's hash, 1
 * to 2000 pixels a side, and the radio is a 16-bit mono 22050 Hz sine tone.
 */
class Paginas {

	/** Sends a bridge command; the app answers through window.gs_callback(name, obj). */
	private static final String SCRIPT = "<script>\n"
			+ "function enviar(c) { var s = typeof c === 'string' ? c : JSON.stringify(c);\n"
			+ "  if (window.gs_AppJsInterface) window.gs_AppJsInterface.sendCommand(s); }\n"
			+ "window.gs_callback = window.gs_callback || function(nome, obj) {\n"
			+ "  document.getElementById('resposta').textContent = nome + ': ' + JSON.stringify(obj); };\n"
			+ "</script>\n";

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String pagina(String titulo, String corpo) {
		return "<!DOCTYPE html>\n<html lang=\"pt-BR\"><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(titulo)
				+ "</title>\n" + SCRIPT + "</head>\n<body style=\"font-family:sans-serif;margin:16px\">\n" + corpo
				+ "\n<pre id=\"resposta\"></pre>\n</body></html>\n";
	}

	private static String botao(String id, String comando, String texto) {
		return "<button id=\"" + id + "\" onclick=\"enviar(" + esc(comando) + ")\">" + esc(texto) + "</button>\n";
	}

	static Servidor.Resposta noticia(Servidor.Requisicao req, int id) throws Exception {
		JSONObject n = Servidor.noticia(Servidor.dados("noticias.json"), id);
		if (n == null) return Servidor.NAO_ENCONTRADO;
		StringBuilder b = new StringBuilder();
		b.append("<p id=\"editorial\">").append(esc(n.getString("editorial"))).append("</p>\n")
				.append("<h1 id=\"titulo\">").append(esc(n.getString("titulo"))).append("</h1>\n")
				.append("<h2 id=\"apoio\">").append(esc(n.getString("apoio"))).append("</h2>\n")
				.append("<p id=\"autor\">").append(esc(n.getString("autor") + " - " + n.getString("hora"))).append("</p>\n")
				.append("<p id=\"params\">session=").append(esc(req.params.get("session")))
				.append("; location=").append(esc(req.params.get("location"))).append("</p>\n")
				.append("<div id=\"texto\">");
		for (String par : n.getString("texto").split("\n")) {
			b.append("<p>").append(esc(par)).append("</p>");
		}
		b.append("</div>\n")
				.append(botao("compartilhar", new JSONObject().put("cmd", "share").put("params", req.base + "noticia/" + id + ".html").toString(), "Compartilhar"))
				.append(botao("usuario", "'userInfo'", "Meus dados"))
				.append(botao("acesso", new JSONObject().put("cmd", "paywallCheck")
						.put("params", n.optBoolean("premium") ? "assinante" : "livre").toString(), "Verificar acesso"));
		return Servidor.Resposta.html(pagina(n.getString("titulo"), b.toString()));
	}

	static Servidor.Resposta paywall(Servidor.Requisicao req) throws Exception {
		JSONObject servidor = Servidor.dados("servidor.json");
		if (!req.param("veiculo").equals(servidor.getString("sigla"))) return Servidor.NAO_ENCONTRADO;
		String tipo = req.param("tipo");
		JSONObject textos = servidor.getJSONObject("paywall");
		String texto = textos.optString(tipo, textos.getString(""));
		String corpo = "<h1 id=\"tipo\">" + esc(tipo.isEmpty() ? "acesso" : tipo) + "</h1>\n<p id=\"aviso\">" + esc(texto) + "</p>\n"
				+ "<script>var gsAntes = window.gs_callback; window.gs_callback = function(nome, obj) {\n"
				+ "  if (nome === 'sessionRefresh' && obj.nivel !== 'visitante') enviar('paywallDone');\n"
				+ "  else if (gsAntes) gsAntes(nome, obj); };</script>\n"
				+ botao("entrar", "'sessionRefresh'", "Já tenho cadastro: entrar")
				+ botao("assinar", new JSONObject().put("cmd", "openExternal").put("params", req.base + "loja").toString(), "Assinar")
				+ "<a id=\"cadastrar\" href=\"" + esc(req.base + "cadastro") + "\">Cadastre-se</a>\n"
				+ botao("fechar", "'close'", "Fechar");
		return Servidor.Resposta.html(pagina("Acesso ao conteúdo", corpo));
	}

	static Servidor.Resposta cadastro() {
		return Servidor.Resposta.html(pagina("Cadastro", "<h1>Cadastro</h1>\n<p>Crie o seu cadastro gratuito para ler mais matérias por mês.</p>\n"
				+ "<form><label>Nome <input name=\"nome\"></label><br><label>E-mail <input name=\"email\" type=\"email\"></label><br>"
				+ "<label>Senha <input name=\"senha\" type=\"password\"></label><br></form>"));
	}

	static Servidor.Resposta loja() throws Exception {
		StringBuilder b = new StringBuilder("<h1>Loja</h1>\n<p>Assinatura digital e edições avulsas:</p>\n<ul id=\"edicoes\">");
		JSONArray edicoes = Servidor.dados("edicoes.json").getJSONArray("edicoes");
		for (int i = 0; i < edicoes.length(); i++) {
			b.append("<li>").append(esc(edicoes.getJSONObject(i).getString("nome"))).append("</li>");
		}
		return Servidor.Resposta.html(pagina("Loja", b.append("</ul>").toString()));
	}

	/** A solid PNG whose colour comes from the name's hash; size from ?w=&h= (default 320x200). */
	static Servidor.Resposta imagem(String nome, Servidor.Requisicao req) throws Exception {
		int w = tamanho(req.param("w"), 320);
		int h = tamanho(req.param("h"), 200);
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((nome.hashCode() & 0xffff) / 65536f, 0.55f, 0.75f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Servidor.Resposta(200, "image/png", out.toByteArray());
	}

	private static int tamanho(String s, int padrao) {
		try {
			return Math.max(1, Math.min(2000, Integer.parseInt(s)));
		} catch (NumberFormatException e) {
			return padrao;
		}
	}

	/** A WAV of a sine tone, frequency and length from servidor.json "radio". */
	static Servidor.Resposta radio() throws Exception {
		JSONObject radio = Servidor.dados("servidor.json").getJSONObject("radio");
		int taxa = 22050;
		int amostras = (int) (taxa * radio.getDouble("segundos"));
		double freq = radio.getDouble("frequencia");
		ByteBuffer b = ByteBuffer.allocate(44 + amostras * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes("US-ASCII")).putInt(36 + amostras * 2).put("WAVEfmt ".getBytes("US-ASCII"))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(taxa).putInt(taxa * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(amostras * 2);
		for (int i = 0; i < amostras; i++) {
			b.putShort((short) (Math.sin(2 * Math.PI * freq * i / taxa) * 8000));
		}
		return new Servidor.Resposta(200, "audio/wav", b.array());
	}
}
