/*
 * Opens the app as a visitor, brings the main feed list's first template-30 row into view and
 * checks that the row's AdViewContainer holds exactly one banner, 50 high and as wide as its
 * parent, and that a failed load for that row's placement shows up in the log.
 */
package br.com.weldelin.jornal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;

import com.smartadserver.android.library.ui.SASBannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import hospedeiro.Telefone;

/** The ad row of a feed list (template 30) holds a banner loaded for the row's placement. */
public class AdViewContainerTest extends JornalTeste {

    @Test
    public void linhaDeAnuncioCarregaOBannerDaPosicao() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        ListView lista = principal.findViewById(R.id.list);
        int posicao = 0;
        while (((GS_MenuFeedEntity) lista.getAdapter().getItem(posicao)).getTemplate_id() != 30) posicao++;
        // setSelection only requests the scroll; waiting on the looper lets the list lay out rows
        // so the ad row becomes one of its children.
        lista.setSelection(posicao);
        Telefone.esperarLooper();

        AdViewContainer anuncio = null;
        // A ListView has children only for the rows on screen, which is why the selection came
        // first; if several rows hold R.id.adView, the last one wins.
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i).findViewById(R.id.adView);
            if (linha != null) anuncio = (AdViewContainer) linha;
        }
        assertNotNull(anuncio);
        assertEquals(1, anuncio.getChildCount());
        SASBannerView banner = (SASBannerView) anuncio.getChildAt(0);
        assertEquals(50, banner.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        // the stand-in has no ad server: the load for the row's site/page/format fails, the slot stays
        boolean falhou = false;
        // The flag becomes true once any log entry starts with the failure text and ends with the
        // placement triple, and |= keeps it true.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) falhou |= l.msg.startsWith("SAS - Loading Fail") && l.msg.endsWith("104808/663262/15140");
        assertTrue(falhou);
    }
}
