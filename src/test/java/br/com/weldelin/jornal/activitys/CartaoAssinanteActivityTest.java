/*
 * Follows the subscriber card the way a user does: open the app as a visitor, pick the menu entry,
 * log in on the login screen the app opens, then use the card screen the app started. On that
 * screen it checks the pages, the double-tap zoom, a recreation and leaving with Up. toque and
 * passarPara advance the main looper themselves, while after toqueDuplo the tests poll with
 * Telefone.esperar. The second test checks that a reader account is not sent to the card screen
 * and that opening the screen anyway shows the notice.
 */
package br.com.weldelin.jornal.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;

import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;


import hospedeiro.Telefone;

/** The subscriber card, from the drawer's menu item. */
public class CartaoAssinanteActivityTest extends JornalTeste {

    /** Fills the login screen the app opened and sends it; returns once it closed. */
    static void entrar(String email, String senha) {
        // abrirProxima takes the activity the app asked to start, so entrar only works right after
        // a step that opens the login screen.
        final LoginActivity login = Telefone.abrirProxima(LoginActivity.class);
        assertNotNull("a tela de login não abriu", login);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_senha)).setText(senha);
        login.findViewById(R.id.btn_enviar).performClick();
        Telefone.esperar(login::isFinishing);
    }

    /** Two taps in quick succession on the middle of the view (the zoom gesture). */
    static void toqueDuplo(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        int[] acoes = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Offsets in milliseconds from the first down; the second down at 150 falls inside the
        // double-tap timeout, so the gesture detector sees a double tap.
        long[] tempos = {0, 50, 150, 200};
        for (int i = 0; i < 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + tempos[i], acoes[i], x, y, 0));
        }
    }

    /** One tap at (x, y), confirmed once the double-tap time has passed. */
    static void toque(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idleFor moves Robolectric's paused clock forward and runs the delayed messages that are
        // due, which is what delivers the pending single tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Moves the pager to that page, as a swipe ends, and lets it lay out. */
    static void passarPara(ViewPager pager, int pagina) {
        pager.setCurrentItem(pagina, false);
        // The 50 ms lets the pager's queued layout run, so its children match the new current
        // item.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static Nix_ZoomableRelativeLayout visivel(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            // The pager also keeps the neighbouring pages as children, so the visible page is
            // found by its custom tag matched against the current item, not by child order.
            if (v instanceof Nix_ZoomableRelativeLayout && ((Nix_ZoomableRelativeLayout) v).getCustomTag() == pager.getCurrentItem())
                return (Nix_ZoomableRelativeLayout) v;
        }
        throw new AssertionError("página visível não encontrada");
    }

    @Test
    public void assinanteVeSeusCartoesDepoisDoLogin() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        Toque.menu(principal, "Cartão do assinante");
        entrar("ana@assinante.example", "ana123");

        // Telefone.iniciada gives the intent the app started, and the activity is built from it;
        // the controller is kept so the test can call recreate later.
        ActivityController<CartaoAssinanteActivity> controle = Robolectric.buildActivity(CartaoAssinanteActivity.class, Telefone.iniciada(CartaoAssinanteActivity.class)).setup();
        final CartaoAssinanteActivity cartao = controle.get();
        Telefone.esperar(() -> Telefone.textos(cartao).contains("ANA ASSINANTE"));
        // The card request must carry the user key that the login saved, not the default key.
        assertEquals("user-ana-7f31c2", servidor.ultimaRequisicao("app/api/cartao").get("x-api-key"));
        assertTrue(Telefone.textos(cartao).contains("104233 / TITULAR"));
        assertTrue(Telefone.textos(cartao).contains("Atualizado em 02/01/25 08:15"));

        ViewPager pager = cartao.findViewById(R.id.container);
        // This account has two cards, one per page.
        assertEquals(2, pager.getAdapter().getCount());
        passarPara(pager, 1);
        assertTrue(Telefone.textos(cartao).contains("BRUNO ASSINANTE"));

        final Nix_ZoomableRelativeLayout pagina = visivel(pager);
        toqueDuplo(pagina);
        // The scale is polled rather than read once, because the zoom is applied during later
        // looper work.
        Telefone.esperar(() -> pagina.getScaleFactor() > 1.5f);

        // turned sideways: the restored card is still the visible one, and it zooms
        controle.recreate();
        final CartaoAssinanteActivity girado = controle.get();
        Telefone.esperarLooper();
        final Nix_ZoomableRelativeLayout paginaGirada = visivel(girado.findViewById(R.id.container));
        toqueDuplo(paginaGirada);
        Telefone.esperar(() -> paginaGirada.getScaleFactor() > 1.5f);

        // to another app and back, out with the Up arrow, then a second visit fetches again
        girado.onSaveInstanceState(new Bundle());
        Shadows.shadowOf(girado).clickMenuItem(android.R.id.home);
        assertTrue(girado.isFinishing());
        // principal is still alive underneath, so the entry is tapped on it again; the user is
        // logged in by now, so the card screen opens at once and fetches the card again.
        Toque.menu(principal, "Cartão do assinante");
        final CartaoAssinanteActivity segunda = Telefone.abrirProxima(CartaoAssinanteActivity.class);
        Telefone.esperar(() -> Telefone.textos(segunda).contains("ANA ASSINANTE"));
    }

    @Test
    public void semCartaoMostraOAviso() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        Toque.menu(principal, "Cartão do assinante");
        entrar("caio@leitor.example", "caio123");
        // a registered reader (nivel 20) may not open the card: the level check stays
        assertNull(Telefone.iniciada(CartaoAssinanteActivity.class));

        // Started by hand to see what the screen itself shows for an account that has no card.
        CartaoAssinanteActivity cartao = Telefone.abrir(new Intent(principal, CartaoAssinanteActivity.class));
        Telefone.esperar(() -> Telefone.textos(cartao).contains("Nenhum cartão de assinante encontrado para a sua conta."));
    }
}
