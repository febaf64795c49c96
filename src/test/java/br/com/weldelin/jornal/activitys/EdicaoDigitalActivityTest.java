/*
 * Tests the digital edition list reached from the drawer's menu. abrirEdicoes taps the menu entry,
 * then builds the screen from the recorded start intent with a controller and waits for the covers
 * to load. botao picks the button of the page that is actually on screen, mensagemAlerta waits for
 * an alert's text, and tocarAcao finds an action-bar item by its text through the recursive achar
 * and clicks it. LojaPaga is a billing service that answers every purchase with an intent sender,
 * and LojaStandIn.vincular binds it. The tests use these helpers to drive purchase results, login
 * and logout, with the app and test server inherited from JornalTeste.
 */
package br.com.weldelin.jornal.activitys;

import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.entrar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import hospedeiro.LojaStandIn;
import hospedeiro.Telefone;

/** The digital edition list from the drawer's menu item. */
public class EdicaoDigitalActivityTest extends JornalTeste {

    /** Opens "Edição digital" from the menu and waits for the covers; the controller drives its life. */
    static ActivityController<EdicaoDigitalActivity> abrirEdicoes(MenuFeedActivity principal) {
        // Under Robolectric, the menu tap only records the start intent. The list is then built
        // from that intent, and setup() takes it through create, start and resume. The wait for
        // the date text ensures the pager has its editions before the caller uses it.
        Toque.menu(principal, "Edição digital");
        Intent intent = Telefone.iniciada(EdicaoDigitalActivity.class);
        assertNotNull(intent);
        ActivityController<EdicaoDigitalActivity> c = Robolectric.buildActivity(EdicaoDigitalActivity.class, intent).setup();
        // 11/01/2025 is the date of the edition the pager lands on, so its text appears only once
        // the list data has arrived.
        Telefone.esperar(() -> Telefone.textos(c.get()).contains("11/01/2025"));
        return c;
    }

    /** The button of the edition on screen. */
    static Button botao(EdicaoDigitalActivity a) {
        // The ViewPager keeps neighbouring pages as children too, so the button is chosen by being
        // shown and visible on screen rather than by child index.
        ViewPager pager = a.findViewById(R.id.container);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = pager.getChildAt(i).findViewById(R.id.botao);
            // getGlobalVisibleRect returns false for a view lying wholly off screen, which rules
            // out the offscreen neighbour pages that isShown alone would accept.
            if (b.isShown() && b.getGlobalVisibleRect(new android.graphics.Rect())) return (Button) b;
        }
        throw new AssertionError("sem botão na tela");
    }

    /** Message of the last alert shown, once it shows. */
    static String mensagemAlerta() {
        // Both conditions are awaited so that a dialog which is not yet an AlertDialog, or one
        // whose message is still null, is not read too early.
        Telefone.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && Toque.alerta() != null);
        return Toque.alerta();
    }

    /** Taps the action-bar item showing that text. */
    static void tocarAcao(android.app.Activity a, String texto) {
        List<String> textos = Telefone.textos(a);
        // The assertion's message is the full list of texts, so a failure shows what the screen
        // does offer.
        assertTrue(textos.toString(), textos.contains(texto));
        // The search starts from the decor view because action-bar items live outside the
        // activity's content view.
        View v = achar(a.getWindow().getDecorView(), texto);
        v.performClick();
        // Runs the main looper so the work posted by the click is done before the caller asserts
        // anything.
        Telefone.esperarLooper();
    }

    /**
     * A depth-first search that returns the first shown TextView whose text equals texto exactly,
     * or null when no view in the subtree matches.
     */
    private static View achar(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = achar(g.getChildAt(i), texto);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** A store where everything is paid: test code only. It sells any product and owns the given ones. */
    public static class LojaPaga extends IInAppBillingService.Stub {
        /**
         * Product strings that getPurchases reports as owned. The list is empty unless a test adds
         * to it.
         */
        public final ArrayList<String> compradas = new ArrayList<>();

        /**
         * Every purchase request gets response code 0 and a PendingIntent for the action
         * "loja.comprar" with the sku as an extra. The activity launches it as an intent sender,
         * and the test reads that request back from the shadow.
         */
        public Bundle getBuyIntent(int versao, String pacote, String sku, String tipo, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // FLAG_IMMUTABLE is set because recent Android versions require every PendingIntent to
            // declare whether it is mutable.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("loja.comprar").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        /**
         * Reports compradas as the owned items with code 0. No continuation token is put in the
         * bundle, so the whole list arrives in one reply.
         */
        public Bundle getPurchases(int versao, String pacote, String tipo, String continuacao) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", compradas);
            return b;
        }

        public int consumePurchase(int versao, String pacote, String token) {
            // Consuming a purchase always reports code 0, which is success.
            return 0;
        }
    }

    @Test
    public void compraPagaSoValeParaAEdicaoPedida() throws Exception {
        // With LojaPaga bound, the button's click reaches the intent sender flow. Without it the
        // click ends in the error alert seen in the other test.
        LojaStandIn.vincular(app, new LojaPaga());
        EdicaoDigitalActivity edicoes = abrirEdicoes(Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE)).get();
        // One reported productId per tap: first one for a different edition, then one for the
        // edition the button is on.
        String[] respostas = {"NH20250110", "NH20250111"};
        for (String comprada : respostas) {
            botao(edicoes).performClick();
            Telefone.esperarLooper();
            // The request code of the intent sender the activity launched is sent back, so the
            // result is routed to that pending purchase.
            ShadowActivity.IntentSenderRequest pedido = Shadows.shadowOf(edicoes).getLastIntentSenderRequest();
            // The purchase data is a JSON object holding only productId, built from the edition
            // code by GS_Configs.getIABProductIdentifier.
            Intent dados = new Intent().putExtra("INAPP_PURCHASE_DATA",
                    new JSONObject().put("productId", GS_Configs.getIABProductIdentifier(comprada)).toString());
            Shadows.shadowOf(edicoes).callOnActivityResult(pedido.requestCode, Activity.RESULT_OK, dados);
            Telefone.esperarLooper();
        }
        // This alert comes from the first result, whose product belongs to NH20250110 rather than
        // the edition on screen.
        assertEquals("Não foi possível concluir a compra.", mensagemAlerta());
        // The second result matches and starts the reader for NH20250111. The next assertion
        // expects a second lookup to find no further reader start, so only one reader was started.
        assertEquals("NH20250111", Telefone.iniciada(EdicaoLeitorActivity.class).getStringExtra("extra_edicao_maven_id"));
        assertNull(Telefone.iniciada(EdicaoLeitorActivity.class));
    }

    @Test
    public void visitanteCompraSemSucessoEAssinanteBaixa() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        ActivityController<EdicaoDigitalActivity> c = abrirEdicoes(principal);
        EdicaoDigitalActivity edicoes = c.get();

        ViewPager pager = edicoes.findViewById(R.id.container);
        // Three editions, with the pager starting on the last one at index 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // The selected edition's cover was requested from the test server.
        assertNotNull(servidor.ultimaRequisicao("img/NH20250111-capa.png"));

        // a visitor buys at Saturday's price; the store stand-in cannot complete it
        assertEquals("Comprar R$ 4,90", botao(edicoes).getText().toString());
        // Here no LojaPaga is bound, so the tap ends in the alert whose message carries a
        // bracketed result code.
        botao(edicoes).performClick();
        assertEquals("Não foi possível concluir a compra. [2]", mensagemAlerta());
        // The alert is dismissed so it does not stay showing over the action bar that tocarAcao
        // searches next.
        ShadowDialog.getLatestDialog().dismiss();

        // login from the action bar, back to the list as a subscriber
        tocarAcao(edicoes, "Login");
        // While the login screen is in front, the list is stopped through the controller, then
        // restarted and resumed, as returning to it would do. This lets it pick up the new user
        // level.
        c.pause().stop();
        entrar("ana@assinante.example", "ana123");
        c.restart().start().resume();
        Telefone.esperarLooper();
        // A logged-in subscriber gets the download button instead of a price.
        assertEquals("Baixar & Ler edição", botao(edicoes).getText().toString());
        botao(edicoes).performClick();
        // The tap starts the reader with the edition code as the extra.
        Intent leitor = Telefone.iniciada(EdicaoLeitorActivity.class);
        assertEquals("NH20250111", leitor.getStringExtra("extra_edicao_maven_id"));

        // logout from the action bar: the button goes back to buying
        tocarAcao(edicoes, "Sair");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is complete once the action bar offers Login again. Only then is the button
        // checked for the price.
        Telefone.esperar(() -> Telefone.textos(edicoes).contains("Login"));
        assertEquals("Comprar R$ 4,90", botao(edicoes).getText().toString());
    }
}
