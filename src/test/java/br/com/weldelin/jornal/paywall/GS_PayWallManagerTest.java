package br.com.weldelin.jornal.paywall;

import static br.com.weldelin.jornal.paywall.GS_PayWallManager.PaywallCheckResult.OK;
import static br.com.weldelin.jornal.paywall.GS_PayWallManager.PaywallCheckResult.PAYWALL_LIMIT;
import static br.com.weldelin.jornal.paywall.GS_PayWallManager.PaywallCheckResult.PAYWALL_WARNING;
import static br.com.weldelin.jornal.paywall.GS_PayWallManager.PaywallCheckResult.PREMIUM_WARNING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.activitys.LoginActivity;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.activitys.WebViewFullActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.activitys.genericas.WebViewHelper;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import hospedeiro.Telefone;

/** The monthly read counter, the paywall and premium warnings and where their buttons lead. */
public class GS_PayWallManagerTest extends JornalTeste {

    private static Dialog aviso() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static String texto(int id) {
        return ((TextView) aviso().findViewById(id)).getText().toString();
    }

    /** Taps a button of the warning on screen; returns the page the app opened for it, if any. */
    private static Intent botao(int id) {
        aviso().findViewById(id).performClick();
        return Telefone.iniciada(WebViewActivity.class);
    }

    @Test
    public void avisosLevamAoLoginAoCadastroALojaOuAoPaywallWeb() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        GS_Configs.setLongForKey("data_pay_wall", System.currentTimeMillis());
        GS_Configs.setIntForKey("clicks_pay_wall", 9); // nine reads this month; the server's maximum is 10

        Toque.noticia(principal, 1002);
        assertNotNull(Telefone.iniciada(WebViewActivity.class));
        assertEquals(10, GS_Configs.getIntForKey("clicks_pay_wall", 0));

        Toque.noticia(principal, 1004);
        assertTrue(texto(R.id.txt_title).contains(" 10 "));
        assertEquals("Cadastre-se e leia mais 10", texto(R.id.btn_assine));
        aviso().findViewById(R.id.btn_assinente).performClick();
        assertNotNull(Telefone.iniciada(LoginActivity.class));
        Toque.noticia(principal, 1004);
        assertEquals(GS_Configs.getPaywallUrlCadastro(), botao(R.id.btn_assine).getStringExtra(WebViewActivity.EXTRA_URL));

        // a registered reader (level 20) at the limit is offered the subscription
        GS_Configs.setIntForKey("usuario_nivel", 20);
        GS_Configs.setIntForKey("clicks_pay_wall", 20);
        Toque.noticia(principal, 1004);
        assertEquals("Assine e continue lendo", texto(R.id.btn_assine));
        assertEquals(GS_Configs.getUrlLoja(), botao(R.id.btn_assine).getStringExtra(WebViewActivity.EXTRA_URL));

        // a premium article asks for a subscriber
        Toque.noticia(principal, 1003);
        assertEquals(principal.getString(R.string.premium_txt_info), texto(R.id.txt_info));
        assertEquals(GS_Configs.getUrlLoja(), botao(R.id.btn_assine).getStringExtra(WebViewActivity.EXTRA_URL));

        // with the web paywall on, its page opens instead, and "paywallDone" reopens the article
        GS_Configs.setBooleanForKey("PAYWALL_WEBVIEW_ATIVO", true);
        Toque.noticia(principal, 1003);
        WebViewFullActivity paywall = Telefone.abrirProxima(WebViewFullActivity.class);
        WebView web = paywall.findViewById(R.id.webView);
        assertEquals(GS_Configs.getUrlPrefixoPadrao() + "paywall?veiculo=nh&tipo=premium", Shadows.shadowOf(web).getLastLoadedUrl());
        ((WebViewHelper.JsInterface) Shadows.shadowOf(web).getJavascriptInterface(WebViewHelper.JS_INTERFACE_NAME)).sendCommand("paywallDone");
        assertTrue(carregada(Telefone.abrirProxima(WebViewActivity.class)).getPath().endsWith("noticia/1003.html"));
        GS_Configs.setBooleanForKey("PAYWALL_WEBVIEW_ATIVO", false);

        // the subscriber's login from the premium warning opens the article with her session
        Toque.noticia(principal, 1003);
        aviso().findViewById(R.id.btn_assinente).performClick();
        LoginActivity login = Telefone.abrirProxima(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_email)).setText("ana@assinante.example");
        ((EditText) login.findViewById(R.id.login_senha)).setText("ana123");
        login.findViewById(R.id.btn_enviar).performClick();
        Telefone.esperar(login::isFinishing);
        assertEquals("user-ana-7f31c2", carregada(Telefone.abrirProxima(WebViewActivity.class)).getQueryParameter("session"));
    }

    private static Uri carregada(WebViewActivity artigo) {
        return Uri.parse(Shadows.shadowOf((WebView) artigo.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static GS_MenuFeedEntity item(int tipo, boolean controlar, boolean premium, String url) {
        GS_MenuFeedEntity f = new GS_MenuFeedEntity();
        f.setTipo_id(tipo);
        f.setPw_controlar(controlar);
        f.setPw_premium(premium);
        f.setUrl(url);
        return f;
    }

    private static GS_PayWallManager.PaywallCheckResult ler(String url) {
        return GS_PayWallManager.getInstance().checkPaywallWarningForFeed(item(101, true, false, url), true);
    }

    private static GS_PayWallManager.PaywallCheckResult premium() {
        return GS_PayWallManager.getInstance().checkPaywallWarningForFeed(item(101, true, true, "premium"), true);
    }

    private static int leituras() {
        return GS_Configs.getIntForKey("clicks_pay_wall", 0);
    }

    private static void nivel(int nivel) {
        GS_Configs.setIntForKey("usuario_nivel", nivel);
    }

    @Test
    public void regrasDoContadorNaOrdem() {
        GS_Configs.setBooleanForKey("ativo_pay_wall", true);
        GS_Configs.setIntForKey("maximo_pay_wall", 2);
        GS_Configs.setIntForKey("limite_pay_wall", 3);
        GS_PayWallManager pw = GS_PayWallManager.getInstance();

        // only lists, articles, galleries and videos are checked; uncontrolled items are not counted
        assertEquals(OK, pw.checkPaywallWarningForFeed(item(104, true, true, "link"), true));
        assertEquals(OK, pw.checkPaywallWarningForFeed(item(101, false, false, "livre"), true));
        assertEquals(0, leituras());

        // a visitor reads up to the maximum; a page read before passes again without counting
        assertEquals(OK, ler("a"));
        assertEquals(OK, ler("b"));
        assertEquals(PAYWALL_WARNING, ler("c"));
        assertEquals(OK, ler("a"));
        assertEquals(2, leituras());
        assertEquals(PREMIUM_WARNING, premium());

        // level 20 reads up to the limit; a check that doesn't register counts nothing
        nivel(20);
        assertEquals(OK, pw.checkPaywallWarningForFeed(item(101, true, false, "c"), false));
        assertEquals(2, leituras());
        assertEquals(OK, ler("c"));
        assertEquals(PAYWALL_LIMIT, ler("d"));
        assertEquals(PREMIUM_WARNING, premium());
        assertEquals(3, leituras());

        // level 15 is held like a visitor; a subscriber passes everything
        nivel(15);
        assertEquals(PAYWALL_WARNING, ler("d"));
        nivel(10);
        assertEquals(OK, ler("d"));
        assertEquals(OK, premium());

        // with the paywall off only premium content is held
        nivel(90);
        GS_Configs.setBooleanForKey("ativo_pay_wall", false);
        assertEquals(OK, ler("e"));
        assertEquals(PREMIUM_WARNING, premium());
        GS_Configs.setBooleanForKey("ativo_pay_wall", true);

        // a count from an earlier month, or the same month of an earlier year, starts again
        for (int meses : new int[] {1, 12}) {
            Calendar antes = Calendar.getInstance();
            antes.add(Calendar.MONTH, -meses);
            GS_Configs.setLongForKey("data_pay_wall", antes.getTimeInMillis());
            GS_Configs.setIntForKey("clicks_pay_wall", 5);
            assertEquals(OK, ler("novo" + meses));
            assertEquals(1, leituras());
        }
    }
}
