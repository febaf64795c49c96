/*
 * Tests the photo gallery. The test opens the "Fotos e vídeos" section, taps the row of tipo 102
 * to record the gallery's start intent, and builds the gallery from it with a controller so that
 * recreate can later stand for a rotation. It checks the captions per page and that a double-tap
 * zoom requests the full-size picture with a width parameter. It also checks that a single tap
 * goes back to thumbnails without finishing the screen, and that after recreation the pager keeps
 * its position and the zoom requests a width of 768 instead of 1024.
 */
package br.com.weldelin.jornal.activitys;

import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.passarPara;
import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.toque;
import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.toqueDuplo;
import static br.com.weldelin.jornal.activitys.CartaoAssinanteActivityTest.visivel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;

import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hospedeiro.Telefone;

/** The photo gallery, from its row in the "Fotos e vídeos" section. */
public class ImagensActivityTest extends JornalTeste {

    /** Taps the first row on screen whose item has that tipo. */
    private static boolean tocarLinha(View v, int tipo) {
        // Searches the view tree depth first. In a shown ListView it scans every adapter item, not
        // just the laid-out rows, for a GS_MenuFeedEntity of that tipo.
        if (v instanceof ListView && v.isShown()) {
            ListView lista = (ListView) v;
            for (int i = 0; i < lista.getCount(); i++) {
                Object item = lista.getItemAtPosition(i);
                // Comparing through Integer.valueOf(tipo).equals accepts a null tipo_id, where
                // unboxing it would throw.
                if (item instanceof GS_MenuFeedEntity && Integer.valueOf(tipo).equals(((GS_MenuFeedEntity) item).getTipo_id())) {
                    // Builds a fresh row view for the position and clicks it, so a row that is not
                    // laid out can still be tapped. It returns what performItemClick returns,
                    // which is true when a listener handled the click.
                    return lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
                }
            }
        }
        // The loop condition checks instanceof before each cast, so a leaf view ends the loop at
        // once. The first subtree that taps a row ends the search with true.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tocarLinha(((ViewGroup) v).getChildAt(i), tipo)) return true;
        }
        return false;
    }

    private static String legenda(ImagensActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void galeriaPassaAmpliaEMudaAsLegendas() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        Toque.menu(principal, "Fotos e vídeos");
        // The gallery row's title appears only once the section's feed has loaded, so the row can
        // be found.
        Telefone.esperar(() -> Telefone.textos(principal).contains("Galeria: o primeiro dia da feira do livro"));
        // 102 is the tipo_id that opens ImagensActivity, as the dispatch table in
        // MenuFeedActivityTest shows.
        tocarLinha(principal.getWindow().getDecorView(), 102);

        ActivityController<ImagensActivity> controle = Robolectric.buildActivity(ImagensActivity.class, Telefone.iniciada(ImagensActivity.class)).setup();
        ImagensActivity galeria = controle.get();
        ViewPager pager = galeria.findViewById(R.id.container);
        // Three pictures, with the captions of the first one shown on start.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("A abertura na praça", legenda(galeria, R.id.frag_imagem_titulo));
        assertEquals("Foto: Lia Torres", legenda(galeria, R.id.frag_imagem_fonte));

        passarPara(pager, 1);
        assertEquals("Sessão de autógrafos", legenda(galeria, R.id.frag_imagem_titulo));
        assertEquals("Foto: Redação", legenda(galeria, R.id.frag_imagem_fonte));

        // zoom brings the full-size picture
        Nix_ZoomableRelativeLayout pagina = visivel(pager);
        toqueDuplo(pagina);
        Telefone.esperar(() -> pagina.getScaleFactor() > 1.5f);
        // The test server keeps each path's last request parameters. In portrait, the zoomed
        // picture is requested with w=1024.
        Telefone.esperar(() -> servidor.ultimaRequisicao("img/galeria-feira-2.png") != null
                && "1024".equals(servidor.ultimaRequisicao("img/galeria-feira-2.png").get("w")));

        // a single tap goes back to the thumbnails, recreating the pages
        toque(pagina, 100, 100);
        // The single tap rebuilds the pages, so the page shown now displays its thumbnail view
        // again.
        assertEquals(View.VISIBLE, visivel(pager).findViewById(R.id.imageThumb).getVisibility());
        // Leaving zoom must not close the gallery.
        assertFalse(galeria.isFinishing());

        // turned sideways on the last picture, its zoom still brings the full-size one
        passarPara(pager, 2);
        // recreate destroys and rebuilds the activity, so controle.get() now returns a new
        // instance and the old views are no longer checked.
        controle.recreate();
        ViewPager girado = controle.get().findViewById(R.id.container);
        // The current picture, index 2, survives the recreation.
        assertEquals(2, girado.getCurrentItem());
        final Nix_ZoomableRelativeLayout ultima = visivel(girado);
        toqueDuplo(ultima);
        Telefone.esperar(() -> ultima.getScaleFactor() > 1.5f);
        // After the recreation the zoom requests the third picture with w=768.
        Telefone.esperar(() -> servidor.ultimaRequisicao("img/galeria-feira-3.png") != null
                && "768".equals(servidor.ultimaRequisicao("img/galeria-feira-3.png").get("w")));
    }
}
