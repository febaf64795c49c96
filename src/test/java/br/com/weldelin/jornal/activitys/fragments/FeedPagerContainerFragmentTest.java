/*
 * Tests the main screen's section pager. It covers feeds as pages reached from the icon bar, and a
 * pending feed fetched only when its page is shown. It also covers the search field opened from
 * the action bar and cleared by Back, and the bottom toolbar switching the pager to another
 * section. Each test stores the main activity in principal, which mostra and pager read. mostra
 * checks Telefone.textos for the screen, and pager returns the fragment in feed_container.
 * titulosNaTela gathers the titles of the page aligned with the ViewPager's scroll position.
 */
package br.com.weldelin.jornal.activitys.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hospedeiro.Telefone;

/** The section's feeds as pages, search and the bottom toolbar, on the main screen. */
public class FeedPagerContainerFragmentTest extends JornalTeste {

    /**
     * Set at the start of each test; mostra, pager and tocarLupa use it, so they must not run
     * before that.
     */
    private MenuFeedActivity principal;

    private boolean mostra(String texto) {
        return Telefone.textos(principal).contains(texto);
    }

    private FeedPagerContainerFragment pager() {
        return (FeedPagerContainerFragment) principal.getSupportFragmentManager().findFragmentById(R.id.feed_container);
    }

    /** The titles of the rows of the page on screen. */
    private static String titulosNaTela(ViewPager paginas) {
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < paginas.getChildCount(); i++) {
            ListView lista = paginas.getChildAt(i).findViewById(R.id.list);
            // Skips pages whose left edge is off the scroll position and lists without an adapter
            // yet. Titles come from each row's GS_MenuFeedEntity, and the List's toString, such as
            // "[a, b]", is returned so the test compares one string.
            if (paginas.getChildAt(i).getLeft() != paginas.getScrollX() || lista.getAdapter() == null) continue;
            for (int j = 0; j < lista.getAdapter().getCount(); j++) titulos.add(((GS_MenuFeedEntity) lista.getAdapter().getItem(j)).getTitulo());
        }
        return titulos.toString();
    }

    @Test
    public void paginasDaSecaoComIconesEFeedPendenteBuscadoAoMostrar() throws Exception {
        principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        RecyclerView icones = principal.findViewById(R.id.navView);
        ViewPager paginas = principal.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, icones.getVisibility());
        // Three icons, page 2 titled Economia, and feed 13 marked pending with no request yet made
        // for it.
        assertEquals(3, icones.getAdapter().getItemCount());
        assertEquals("Economia", paginas.getAdapter().getPageTitle(2));
        assertTrue(GS_MenuFeedDao.getInstance().queryByIdExterno(13).getLista_pendente());
        assertNull(servidor.ultimaRequisicao("app/api/feed/13.json"));

        icones.findViewHolderForAdapterPosition(2).itemView.performClick();
        // the pages slide for a while; Robolectric draws no frame, so one is drawn by hand at the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        paginas.computeScroll();
        Telefone.esperar(() -> titulosNaTela(paginas).equals("[Inflação desacelera e juros devem cair, Comércio espera aumento nas vendas]"));
        // After the slide, page 2 is current, feed 13 has been requested and its pending flag is
        // cleared.
        assertEquals(2, paginas.getCurrentItem());
        assertNotNull(servidor.ultimaRequisicao("app/api/feed/13.json"));
        assertFalse(GS_MenuFeedDao.getInstance().queryByIdExterno(13).getLista_pendente());
    }

    /** Taps the search item of the action bar, once the bar has built its menu. */
    private void tocarLupa() {
        // Runs 100 ms of main-looper time so the action bar's menu views exist before the decor
        // view is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        lupa(principal.getWindow().getDecorView()).performClick();
    }

    /**
     * Depth-first search for the first view whose content description is exactly "Pesquisar";
     * returns null if none, and the caller's performClick then throws NullPointerException.
     */
    private static View lupa(View v) {
        if (v.getContentDescription() != null && v.getContentDescription().toString().equals("Pesquisar")) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View achada = lupa(((ViewGroup) v).getChildAt(i));
            if (achada != null) return achada;
        }
        return null;
    }

    @Test
    public void pesquisaMostraResultadosEVoltarLimpa() {
        principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        EditText campo = principal.findViewById(R.id.edt_search);
        // The search field stays hidden until the magnifier is tapped.
        assertEquals(View.GONE, campo.getVisibility());
        tocarLupa();
        assertEquals(View.VISIBLE, campo.getVisibility());

        // Typing the term and firing the IME search action replaces the feed with the results and
        // sends the term to the server as termo.
        campo.requestFocus();
        campo.setText("ponte");
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Telefone.esperar(() -> mostra("Nova ponte sobre o rio é inaugurada"));
        assertFalse(mostra("Inflação desacelera e juros devem cair"));
        assertEquals("ponte", servidor.ultimaRequisicao("app/api/busca").get("termo"));

        // Back from a search brings the feed back, empties the field, keeps the Notícias menu and
        // does not finish the activity.
        principal.onBackPressed();
        Telefone.esperar(() -> mostra("Inflação desacelera e juros devem cair"));
        assertEquals("", campo.getText().toString());
        assertEquals("Notícias", pager().getMenu().getTitulo());
        assertFalse(principal.isFinishing());

        // nothing found: the list says so; Back after closing the field still clears the search
        campo.requestFocus();
        campo.setText("xyzzy");
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An unmatched term shows the feed_naoEncontrado text.
        Telefone.esperar(() -> mostra(principal.getString(R.string.feed_naoEncontrado)));
        assertEquals("xyzzy", servidor.ultimaRequisicao("app/api/busca").get("termo"));
        // Tapping the magnifier again hides the field, yet Back still returns to the feed instead
        // of finishing the activity.
        tocarLupa();
        assertEquals(View.GONE, campo.getVisibility());
        principal.onBackPressed();
        Telefone.esperar(() -> mostra("Inflação desacelera e juros devem cair"));
        assertFalse(principal.isFinishing());
    }

    @Test
    public void barraInferiorDaConfiguracaoAbreEspeciaisNoPager() {
        principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        LinearLayout barra = principal.findViewById(R.id.groupNavMenu);
        // The bottom bar has 5 children. Child 0 switches the pager to the Especiais section,
        // replacing the news rows, and child 3 starts WebViewActivity.
        assertEquals(5, barra.getChildCount());

        barra.getChildAt(0).performClick();
        Telefone.esperar(() -> mostra("Especial: cinquenta anos de jornalismo"));
        assertEquals("Especiais", pager().getMenu().getTitulo());
        assertFalse(mostra("Inflação desacelera e juros devem cair"));

        barra.getChildAt(3).performClick();
        assertNotNull(Telefone.iniciada(WebViewActivity.class));
    }
}
