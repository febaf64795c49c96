/*
 * Tests the feed list on the main screen's pager: how rows look for each template, a tap on a row,
 * and pull to refresh both succeeding and being refused. listaNaTela finds the list on screen, and
 * rows are built straight from the adapter's getView without a recycled view, so each check sees a
 * freshly bound layout. Templates absent from the first feed are checked by building a FeedAdapter
 * on the children of other feeds. A refresh calls the listener read by reflection from
 * SwipeRefreshLayout's private mListener after setRefreshing(true), then waits for the indicator
 * to stop.
 */
package br.com.weldelin.jornal.activitys.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.view.AdViewContainer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import hospedeiro.Telefone;

/** The feed list's rows by template, a tap on a row, pull to refresh and its failure. */
public class FeedListFragmentTest extends JornalTeste {

    @Test
    public void linhasPorModeloToqueEPuxarParaAtualizar() throws Exception {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        ListView lista = listaNaTela(principal.findViewById(R.id.viewPager));
        ListAdapter linhas = lista.getAdapter();
        // "Últimas": destaque, feed, feed, ad, feed, label, feed, feed (template 5)
        assertEquals(8, linhas.getCount());
        // The highlight row stacks its content vertically and shows the premium icon. A plain feed
        // row is horizontal, with its premium and video icons gone.
        View destaque = linhas.getView(0, null, lista);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) destaque.findViewById(R.id.feedContainer)).getOrientation());
        assertEquals("Inflação desacelera e juros devem cair", texto(destaque, R.id.titulo));
        assertEquals(View.VISIBLE, destaque.findViewById(R.id.premium_icon).getVisibility());
        View feed = linhas.getView(1, null, lista);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) feed.findViewById(R.id.feedContainer)).getOrientation());
        assertEquals(View.GONE, feed.findViewById(R.id.premium_icon).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.video).getVisibility());
        // Row 3 holds an AdViewContainer and row 5 is a label row whose text is read from
        // R.id.label.
        assertTrue(linhas.getView(3, null, lista).findViewById(R.id.adView) instanceof AdViewContainer);
        assertEquals("Mais notícias", texto(linhas.getView(5, null, lista), R.id.label));

        // other templates, from feeds the menu brought: fixed image (Geral), video (Futebol), web view (Fotos)
        FeedListFragment fragment = FragmentManager.findFragment(lista);
        GS_MenuFeedDao dao = GS_MenuFeedDao.getInstance();
        // FeedAdapter is an inner class, so it is built on the fragment instance. On feed 12's
        // children, row 2 uses the fixed-image template: its remote image is visible and it has no
        // title view.
        FeedListFragment.FeedAdapter geral = fragment.new FeedAdapter(principal, dao.queryFilhos(dao.queryByIdExterno(12)));
        View imagem = geral.getView(2, null, lista);
        assertEquals(View.VISIBLE, imagem.findViewById(R.id.remoteImage).getVisibility());
        assertNull(imagem.findViewById(R.id.titulo));
        FeedListFragment.FeedAdapter futebol = fragment.new FeedAdapter(principal, dao.queryFilhos(dao.queryByIdExterno(21)));
        assertEquals(View.VISIBLE, futebol.getView(1, null, lista).findViewById(R.id.video).getVisibility());
        FeedListFragment.FeedAdapter fotos = fragment.new FeedAdapter(principal, dao.queryFilhos(dao.queryByIdExterno(31)));
        View web = fotos.getView(1, null, lista);
        // In the Fotos feed, row 1's last child is a WebView.
        assertTrue(((ViewGroup) web).getChildAt(((ViewGroup) web).getChildCount() - 1) instanceof WebView);

        // a tap opens the article
        lista.performItemClick(feed, 1, 1);
        // The click passes the plain feed row from above at position 1, and the started intent
        // targets WebViewActivity.
        assertNotNull(Telefone.iniciada(WebViewActivity.class));

        // pull to refresh fetches the feed again
        SwipeRefreshLayout puxar = (SwipeRefreshLayout) lista.getParent();
        // The last request for feed 11 is kept. The refresh must replace it with a new map object
        // (assertNotSame), and the list on screen still has 8 rows.
        Map<String, String> antes = servidor.ultimaRequisicao("app/api/feed/11.json");
        Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        puxar.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(puxar)).onRefresh();
        Telefone.esperar(() -> !puxar.isRefreshing());
        assertNotSame(antes, servidor.ultimaRequisicao("app/api/feed/11.json"));
        assertEquals(8, listaNaTela(principal.findViewById(R.id.viewPager)).getAdapter().getCount());

        // a refused refresh stops the indicator and tells the server's reason
        GS_Configs.setStringForKey("api_key_token", "chave-expirada");
        // With a token the server refuses, the indicator must still stop, and the latest dialog's
        // message shows the server's text.
        puxar.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(puxar)).onRefresh();
        Telefone.esperar(() -> !puxar.isRefreshing());
        TextView aviso = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Chave de acesso inválida.", aviso.getText().toString());
    }

    private static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    /**
     * The page shown is the child whose left edge equals the pager's horizontal scroll; its list
     * is returned. If no child matches, the test fails with an AssertionError.
     */
    private static ListView listaNaTela(ViewGroup paginas) {
        for (int i = 0; i < paginas.getChildCount(); i++) {
            View pagina = paginas.getChildAt(i);
            if (pagina.getLeft() == paginas.getScrollX()) return pagina.findViewById(R.id.list);
        }
        throw new AssertionError("nenhuma página na tela");
    }
}
