/*
 * Tests the saved-editions screen reached from the drawer's "Minhas edições" item. Each test
 * downloads editions with EdicaoBaixarCmdTest.baixar and builds the screen with
 * abrirMinhasEdicoes. It then reads and acts on rows through the private helpers texto and
 * segurar. The first test follows one edition through download, reading, deleting its files,
 * deleting its record and a restore that adds nothing. The second binds a store that reports two
 * purchases and checks that restore fetches only the one not yet stored. The newer edition is row
 * 0 and the older row 1, so the row indexes in the assertions depend on that order.
 */
package br.com.weldelin.jornal.activitys;

import static br.com.weldelin.jornal.activitys.EdicaoDigitalActivityTest.tocarAcao;
import static br.com.weldelin.jornal.model.webservice.cmd.EdicaoBaixarCmdTest.baixar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import hospedeiro.LojaStandIn;
import hospedeiro.Telefone;

/** The editions kept on the phone, from the drawer's menu item. */
public class MinhasEdicoesActivityTest extends JornalTeste {

    /**
     * Taps the menu item on the main screen, takes the intent that tap started and builds the
     * activity from it; Robolectric's setup runs create, start and resume, so the list is filled
     * before the caller reads it.
     */
    private ActivityController<MinhasEdicoesActivity> abrirMinhasEdicoes() {
        Toque.menu(Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE), "Minhas edições");
        return Robolectric.buildActivity(MinhasEdicoesActivity.class, Telefone.iniciada(MinhasEdicoesActivity.class)).setup();
    }

    /**
     * Asks the adapter for a freshly bound row view (no convertView) and reads one child's text,
     * so the value follows the adapter's current data and not a view already on screen.
     */
    private static String texto(ListView lista, int linha, int id) {
        return ((android.widget.TextView) lista.getAdapter().getView(linha, null, lista).findViewById(id)).getText().toString();
    }

    /**
     * Fires the row's long-click listener, then clicks an item of the newest alert dialog, the
     * option list the press opened; in these tests option 0 removes the edition's files and option
     * 1 its record. Draining the looper lets posted list updates land before the caller asserts.
     */
    private static void segurar(ListView lista, int linha, int opcao) {
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, linha, linha);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opcao);
        Telefone.esperarLooper();
    }

    @Test
    public void listaAbreApagaERestauraNada() throws Exception {
        assertTrue(baixar("NH20250110"));
        assertTrue(baixar("NH20250111"));
        ActivityController<MinhasEdicoesActivity> c = abrirMinhasEdicoes();
        MinhasEdicoesActivity minhas = c.get();
        ListView lista = minhas.findViewById(R.id.list);
        assertEquals("11/01/2025", texto(lista, 0, R.id.data_edicao));
        assertEquals("10/01/2025", texto(lista, 1, R.id.data_edicao));
        // Size text of the edition not yet read, kept to compare against after reading and again
        // after its files are deleted.
        String vazia = texto(lista, 1, R.id.tamanho);

        // opening one reads it: its pages come down and its size shows on return
        lista.performItemClick(null, 1, 1);
        Intent leitor = Telefone.iniciada(EdicaoLeitorActivity.class);
        assertEquals("NH20250110", leitor.getStringExtra("extra_edicao_maven_id"));
        // The list activity is paused and stopped before the reader opens, so the later restart
        // and resume run the same lifecycle a user coming back to the screen would.
        c.pause().stop();
        Telefone.abrir(leitor);
        Telefone.esperar(() -> "Edição baixada".equals(ShadowToast.getTextOfLatestToast()));
        // The list is looked up again after resume; the older edition's size must now differ from
        // the size kept before reading.
        c.restart().start().resume();
        lista = minhas.findViewById(R.id.list);
        assertNotEquals(vazia, texto(lista, 1, R.id.tamanho));

        // long press: files first (the edition stays), then the record
        segurar(lista, 1, 0);
        // Removing the files keeps both rows (count still 2) and puts the size back to the value
        // it had before reading.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals(vazia, texto(lista, 1, R.id.tamanho));
        segurar(lista, 1, 1);
        // Removing the record drops the row, and the DAO count falls from 2 to 1.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(1, GS_EdicaoDao.getInstance().countOf());

        // the store stand-in owns nothing: nothing comes back
        tocarAcao(minhas, "Restaurar");
        Telefone.esperar(() -> "Compras restauradas".equals(ShadowToast.getTextOfLatestToast()));
        // The restore reported success but the DAO still holds only the one edition left.
        assertEquals(1, GS_EdicaoDao.getInstance().countOf());
    }

    @Test
    public void restauraDaLojaSoAsEdicoesQueFaltam() throws Exception {
        EdicaoDigitalActivityTest.LojaPaga loja = new EdicaoDigitalActivityTest.LojaPaga();
        // The store reports both editions as bought, keyed by their in-app product identifiers,
        // while only the newer one is downloaded beforehand.
        loja.compradas.addAll(Arrays.asList(GS_Configs.getIABProductIdentifier("NH20250110"), GS_Configs.getIABProductIdentifier("NH20250111")));
        LojaStandIn.vincular(app, loja);
        assertTrue(baixar("NH20250111"));
        MinhasEdicoesActivity minhas = abrirMinhasEdicoes().get();

        tocarAcao(minhas, "Restaurar");
        Telefone.esperar(() -> "Compras restauradas".equals(ShadowToast.getTextOfLatestToast()));
        // The last edition request names only the missing code, so the edition already stored is
        // not fetched again.
        assertEquals("NH20250110", servidor.ultimaRequisicao("app/api/edicao").get("codigo"));
        ListView lista = minhas.findViewById(R.id.list);
        assertEquals(2, lista.getAdapter().getCount());
        // Both editions are listed again, with the restored older one in row 1.
        assertEquals("10/01/2025", texto(lista, 1, R.id.data_edicao));
    }
}
