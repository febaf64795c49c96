/*
 * Tests article reading in the app's web views: WebViewActivity, the full-page
 * WebViewFullActivity, WebViewFragment pages inside the feed pager, and articles fetched by POST.
 * Each test opens the main screen as a visitor, then taps a news item or builds an intent. It
 * checks Robolectric's ShadowWebView for the loaded URL, the data loaded with a base URL or the
 * last evaluated JavaScript. The JavaScript bridge is driven by calling sendCommand on the object
 * registered under WebViewHelper.JS_INTERFACE_NAME. Shared text is read from the next started
 * ACTION_SEND intent, and server request counts taken before and after prove a page was asked for
 * exactly once.
 */
package br.com.weldelin.jornal.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.activitys.fragments.WebViewFragment;
import br.com.weldelin.jornal.activitys.genericas.WebViewHelper;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import hospedeiro.Telefone;

/** Reading an article in the app's web views. */
public class WebViewActivityTest extends JornalTeste {

    /**
     * Shadow of the webView in the given activity's layout; fragment pages are instead found under
     * the fragment's own view.
     */
    static ShadowWebView web(Activity tela) {
        return shadowOf((WebView) tela.findViewById(R.id.webView));
    }

    /**
     * Pops the next started intent from the application's queue and fails unless it is
     * ACTION_SEND; each call consumes one intent, so every call must follow the share it checks.
     */
    private Intent compartilhado() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        return i;
    }

    @Test
    public void noticiaComLocalCompartilharPonteJsEVoltar() throws Exception {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        String base = GS_Configs.getUrlPrefixoPadrao();

        Toque.noticia(principal, 1002);
        WebViewActivity artigo = Telefone.abrirProxima(WebViewActivity.class);
        // With its query removed, the loaded address is the default prefix plus the article path.
        // The query carries location as latitude and longitude joined by a comma and, for a
        // visitor, no session.
        Uri carregada = Uri.parse(web(artigo).getLastLoadedUrl());
        LocationListenerManager local = LocationListenerManager.getInstance();
        assertEquals(base + "noticia/1002.html", carregada.buildUpon().clearQuery().toString());
        assertEquals(local.getLatitude() + "," + local.getLongitude(), carregada.getQueryParameter("location"));
        assertNull(carregada.getQueryParameter("session"));

        // In this activity the options item with id 1 shares; the text shared is the article
        // address without the query.
        shadowOf(artigo).clickMenuItem(1);
        assertEquals(base + "noticia/1002.html", compartilhado().getStringExtra(Intent.EXTRA_TEXT));

        // the page's side of the bridge (assets/webview_script.js) calls sendCommand, also after
        // the app went to the background and came back
        WebViewHelper.JsInterface ponte = (WebViewHelper.JsInterface) web(artigo).getJavascriptInterface(WebViewHelper.JS_INTERFACE_NAME);
        artigo.onSaveInstanceState(new Bundle());
        ponte.sendCommand("{\"cmd\":\"share\",\"params\":\"Leia isto\"}");
        assertEquals("Leia isto", compartilhado().getStringExtra(Intent.EXTRA_TEXT));
        // paywallCheck answers through the page: once the looper drains, the last evaluated script
        // must call window.gs_callback with "paywallCheck" and a JSON object saying a visitor at
        // level visitante cannot access, with paywallAtual 1.
        ponte.sendCommand("{\"cmd\":\"paywallCheck\",\"params\":\"assinante\"}");
        Telefone.esperarLooper();
        String js = web(artigo).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.gs_callback(\"paywallCheck\", ") && js.contains("\"podeAcessar\":false")
                && js.contains("\"nivel\":\"visitante\"") && js.contains("\"paywallAtual\":1"));

        // While the web view can go back, Back calls goBack once and the activity stays. After
        // webviewBackEnabled false, Back finishes the activity and, unlike the push case below,
        // starts no MenuFeedActivity.
        web(artigo).setCanGoBack(true);
        artigo.onBackPressed();
        assertEquals(1, web(artigo).getGoBackInvocations());
        assertFalse(artigo.isFinishing());
        ponte.sendCommand("{\"cmd\":\"webviewBackEnabled\",\"params\":false}");
        artigo.onBackPressed();
        assertTrue(artigo.isFinishing());
        assertNull(Telefone.iniciada(MenuFeedActivity.class));

        // tipo 105 from the "Especiais" toolbar list opens the full-page activity
        principal.findViewById(R.id.groupNavMenu).findViewWithTag(0).performClick();
        Toque.noticia(principal, 1009);
        WebViewFullActivity inteira = Telefone.abrirProxima(WebViewFullActivity.class);
        assertEquals(base + "noticia/1009.html", web(inteira).getLastLoadedUrl());
        ponte = (WebViewHelper.JsInterface) web(inteira).getJavascriptInterface(WebViewHelper.JS_INTERFACE_NAME);
        // A plain "close" string, not a JSON command, is enough to finish the full-page activity.
        ponte.sendCommand("close");
        assertTrue(inteira.isFinishing());

        // a list whose rows are articles shows them as web pages in the pager
        MenuFeedActivity.doActionForFeed(GS_MenuFeedDao.getInstance().queryByIdExterno(11), principal, false);
        Telefone.esperarLooper();
        WebViewFragment pagina = null;
        // Keeps the first WebViewFragment among the child fragments of the fragment in
        // feed_container, that is, the first article page built.
        for (Fragment f : principal.getSupportFragmentManager().findFragmentById(R.id.feed_container).getChildFragmentManager().getFragments()) {
            if (f instanceof WebViewFragment && pagina == null) pagina = (WebViewFragment) f;
        }
        assertNotNull(pagina);
        ShadowWebView paginaWeb = shadowOf((WebView) pagina.getView().findViewById(R.id.webView));
        Uri primeira = Uri.parse(paginaWeb.getLastLoadedUrl());
        assertEquals("/noticia/1003.html", primeira.getPath());
        // Unlike the visitor's activity above, a pager page adds a session parameter to its query.
        assertTrue(primeira.getQueryParameterNames().contains("session"));
        ponte = (WebViewHelper.JsInterface) paginaWeb.getJavascriptInterface(WebViewHelper.JS_INTERFACE_NAME);
        // The fragment's bridge must also work after its state was saved.
        pagina.onSaveInstanceState(new Bundle());
        ponte.sendCommand("{\"cmd\":\"share\",\"params\":\"Leia esta\"}");
        assertEquals("Leia esta", compartilhado().getStringExtra(Intent.EXTRA_TEXT));

        // the article read by POST, as a page of the pager, is asked for once
        int pedidos = servidor.contarRequisicoes("noticia/1011.html");
        ((ViewPager) pagina.getView().getParent()).setCurrentItem(6);
        // The count was read before moving the pager to page 6, the POST article. After a request
        // arrives, the looper is drained and half a second passes so that any second request would
        // show up before the assertion of exactly one.
        Telefone.esperar(() -> servidor.contarRequisicoes("noticia/1011.html") > pedidos);
        Telefone.esperarLooper();
        Thread.sleep(500);
        assertEquals(pedidos + 1, servidor.contarRequisicoes("noticia/1011.html"));

        // a page given only its address
        WebViewFragment solta = new WebViewFragment();
        // A fragment given only an address through setUrl, added to the content view with
        // commitNow so its view exists right away, loads that exact address with nothing appended.
        solta.setUrl(base + "noticia/1001.html");
        principal.getSupportFragmentManager().beginTransaction().add(android.R.id.content, solta).commitNow();
        assertEquals(base + "noticia/1001.html", shadowOf((WebView) solta.getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void noticiaPorPostEnviaOLocalNoFormularioAoVisitante() throws Exception {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        int pedidos = servidor.contarRequisicoes("noticia/1011.html");
        Toque.noticia(principal, 1011);
        WebViewActivity artigo = Telefone.abrirProxima(WebViewActivity.class);
        // The POST article ends in loadDataWithBaseURL, not loadUrl, so the wait is on that data
        // appearing.
        Telefone.esperar(() -> web(artigo).getLastLoadDataWithBaseURL() != null);
        Telefone.esperarLooper();
        Thread.sleep(500);
        // The same half-second pause as above guards the exactly-once count.
        assertEquals(pedidos + 1, servidor.contarRequisicoes("noticia/1011.html"));
        Map<String, String> pedido = servidor.ultimaRequisicao("noticia/1011.html");
        LocationListenerManager local = LocationListenerManager.getInstance();
        // The form sent by POST carries location in the same latitude,longitude form and no
        // session for a visitor. The HTML handed to the web view must contain the location pair
        // the server received.
        assertEquals(local.getLatitude() + "," + local.getLongitude(), pedido.get("location"));
        assertNull(pedido.get("session"));
        assertTrue(web(artigo).getLastLoadDataWithBaseURL().data.contains("location=" + pedido.get("location")));
    }

    @Test
    public void noticiaDoPushVoltaATelaPrincipal() {
        String url = GS_Configs.getUrlPrefixoPadrao() + "noticia/1001.html";
        // An intent built by intentForWebView and marked with ORIGIN_PUSH. Back then finishes the
        // article and starts MenuFeedActivity, which the Back test in the first test showed does
        // not happen otherwise.
        Intent push = WebViewActivity.intentForWebView(app, "Prefeitura anuncia obras", url)
                .putExtra(WebViewActivity.EXTRA_ORIGIN, WebViewActivity.ORIGIN_PUSH);
        WebViewActivity artigo = Telefone.abrir(push);
        assertEquals(url, web(artigo).getLastLoadedUrl());

        artigo.onBackPressed();
        assertTrue(artigo.isFinishing());
        assertNotNull(Telefone.iniciada(MenuFeedActivity.class));
    }
}
