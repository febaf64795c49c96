/*
 * Tests the edition reader after a download. The first test logs in, opens the list, taps the
 * edition button and opens the reader from the resulting intent. After the "Edição baixada" toast,
 * it checks the stored pages, elements and cached images, the progress bar, and the page counter
 * and saved current page. It also checks zooming, a link frame placed by fit-inside scaling, and
 * that a tap on the frame opens the article. The second test opens the reader directly in
 * landscape, where a pager page holds two edition pages, and checks each page's link frame against
 * the drawn image bounds.
 */
package br.com.weldelin.jornal.activitys;

import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.entrar;
import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.passarPara;
import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.toque;
import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.toqueDuplo;
import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.visivel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.model.db.dao.GS_CacheDao;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaEdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaElementoDao;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaElementoEntity;
import br.com.weldelin.jornal.view.components.GS_RemoteImageView;

import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import hospedeiro.Telefone;

/** A subscriber downloads and reads an edition. */
public class EdicaoLeitorActivityTest extends JornalTeste {

    @Test
    @Config(qualifiers = "w360dp-h480dp") // a page taller than the container: fitted by height
    public void assinanteBaixaLeEAbreOLinkDaPagina() throws Exception {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        // Logging in before opening the list makes the edition button download instead of buying.
        Toque.menu(principal, "Entrar");
        entrar("ana@assinante.example", "ana123");
        EdicaoDigitalActivity edicoes = EdicaoDigitalActivityTest.abrirEdicoes(principal).get();
        EdicaoDigitalActivityTest.botao(edicoes).performClick();

        EdicaoLeitorActivity leitor = Telefone.abrirProxima(EdicaoLeitorActivity.class);
        Telefone.esperar(() -> "Edição baixada".equals(ShadowToast.getTextOfLatestToast()));
        // The edition row is looked up only after the toast, once the download has filled the
        // database.
        GS_EdicaoEntity edicao = GS_EdicaoDao.getInstance().queryForCodigoEdicao("NH20250111");
        List<GS_PaginaEdicaoEntity> paginas = GS_PaginaEdicaoDao.getInstance().queryForEdicaoOrderByPagina(edicao);
        // Two pages are stored, and the first has exactly one element, the link checked further
        // down.
        assertEquals(2, paginas.size());
        assertEquals(1, GS_PaginaElementoDao.getInstance().queryForPagina(paginas.get(0)).size());
        for (GS_PaginaEdicaoEntity p : paginas) {
            // Both the thumbnail and the full image of every page must be in the cache.
            assertTrue(GS_CacheDao.getInstance().cacheExists(p.getUrl_thumb()));
            assertTrue(GS_CacheDao.getInstance().cacheExists(p.getUrl_download()));
        }
        ProgressBar progresso = leitor.findViewById(R.id.progress);
        // Progress ends at 2, the number of pages, and the bar is hidden once the download is
        // done.
        assertEquals(2, progresso.getProgress());
        assertEquals(View.GONE, progresso.getVisibility());

        // swipe to page 2: the counter follows and the page is kept as the current one
        ViewPager pager = leitor.findViewById(R.id.container);
        TextView contador = leitor.findViewById(R.id.text);
        // After swiping to index 1, the counter shows position plus one over the page count: "2 /
        // 2".
        passarPara(pager, 1);
        assertEquals("2 / 2", contador.getText().toString());
        // refresh reloads the entity from the database, so pagina_atual shows what the reader
        // saved after the swipe.
        GS_EdicaoDao.getInstance().refresh(edicao);
        assertEquals(paginas.get(1).getId(), edicao.getPagina_atual().getId());

        // zoom, then page 1's link opens its article
        Nix_ZoomableRelativeLayout ampliada = visivel(pager);
        toqueDuplo(ampliada);
        Telefone.esperar(() -> ampliada.getScaleFactor() > 1.5f);
        passarPara(pager, 0);
        Nix_ZoomableRelativeLayout pagina = visivel(pager);
        // the link's frame lies on the page as it is drawn, fitted inside the container
        float escala = Math.min(pagina.getWidth() / 1000f, pagina.getHeight() / 1400f);
        float esquerda = (pagina.getWidth() - 1000 * escala) / 2, topo = (pagina.getHeight() - 1400 * escala) / 2;
        // The zoomable layout's last child is the link frame. Its margins and width are in
        // container pixels and are compared within 1 pixel for rounding.
        ViewGroup.MarginLayoutParams moldura = (ViewGroup.MarginLayoutParams) pagina.getChildAt(pagina.getChildCount() - 1).getLayoutParams();
        // In page units the frame starts at x 60, y 120 and is 880 wide, and each value is scaled
        // and shifted by the centring offsets.
        assertEquals(esquerda + 60 * escala, moldura.leftMargin, 1);
        assertEquals(topo + 120 * escala, moldura.topMargin, 1);
        assertEquals(880 * escala, moldura.width, 1);
        // The tap is in the middle horizontally, at page height 370 mapped to the screen, a point
        // below the frame's top edge at 120.
        toque(pagina, pagina.getWidth() / 2f, topo + 370 * escala);
        Intent artigo = Telefone.iniciada(WebViewActivity.class);
        assertTrue(artigo.getStringExtra(WebViewActivity.EXTRA_URL).endsWith("noticia/1006.html"));
        // After the tap the counter is visible and shows page 1 of 2, matching the swipe back to
        // index 0.
        assertEquals(View.VISIBLE, contador.getVisibility());
        assertEquals("1 / 2", contador.getText().toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void deitadoOsLinksDeCadaParFicamSobreAsPaginas() throws Exception {
        // Opens the reader straight from an intent carrying the edition code, without going
        // through the list screen.
        EdicaoLeitorActivity leitor = Telefone.abrir(new Intent(app, EdicaoLeitorActivity.class)
                .putExtra("extra_edicao_maven_id", "NH20250109"));
        Telefone.esperar(() -> "Edição baixada".equals(ShadowToast.getTextOfLatestToast()));
        List<GS_PaginaEdicaoEntity> paginas = GS_PaginaEdicaoDao.getInstance()
                .queryForEdicaoOrderByPagina(GS_EdicaoDao.getInstance().queryForCodigoEdicao("NH20250109"));
        ViewPager pager = leitor.findViewById(R.id.container);
        // The two image views of a landscape pair, the left page first.
        int[] lados = {R.id.image1, R.id.image2};
        // pages 2-3 are taller than their halves, pages 4-5 wider
        for (int par = 1; par <= 2; par++) {
            // Pair 1 shows the pages at indexes 1 and 2, and pair 2 those at 3 and 4. This follows
            // 2 * par − 1 + lado, so par 2 with lado 1 gives index 4.
            passarPara(pager, par);
            // Reports the pager as idle, as the end of a real swipe would. isGestureEnabled then
            // picks the settled page among the children the pager keeps.
            leitor.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
            Nix_ZoomableRelativeLayout tela = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                Nix_ZoomableRelativeLayout filho = (Nix_ZoomableRelativeLayout) pager.getChildAt(i);
                if (leitor.isGestureEnabled(filho)) tela = filho;
            }
            for (int lado = 0; lado < 2; lado++) {
                GS_RemoteImageView imagem = tela.findViewById(lados[lado]);
                // Waits for the image to load, since the drawn bounds are read from the loaded
                // picture.
                Telefone.esperar(() -> imagem.getImageView().getDrawable() != null);
                // The picture's drawn rect is shifted by the image view's left and top, which puts
                // it in the layout's coordinates where the frame margins are measured.
                Rect desenho = imagem.getImageBounds();
                desenho.offset(imagem.getLeft(), imagem.getTop());
                GS_PaginaEdicaoEntity pagina = paginas.get(2 * par - 1 + lado);
                GS_PaginaElementoEntity link = GS_PaginaElementoDao.getInstance().queryForPagina(pagina).get(0);
                // The scale is the drawn width over the page width in page units. For example, 400
                // pixels drawn for a 1000-wide page gives 0.4, so a link at x 60 starts 24 pixels
                // right of the drawn left edge.
                float escala = desenho.width() / pagina.getPage_width();
                ViewGroup.MarginLayoutParams moldura = (ViewGroup.MarginLayoutParams)
                        tela.getChildAt(tela.getChildCount() - 2 + lado).getLayoutParams();
                // The tolerance is 2 pixels, wider than in the portrait test.
                assertEquals(desenho.left + link.getRect_x() * escala, moldura.leftMargin, 2);
                assertEquals(desenho.top + link.getRect_y() * escala, moldura.topMargin, 2);
                assertEquals(link.getRect_width() * escala, moldura.width, 2);
            }
        }
    }
}
