/*
 * Stores an edition through EdicaoBaixarCmdTest.baixar, then runs GS_EdicaoDownloadManager over
 * its pages with a delegate that records each callback as a string in eventos. The expected lists
 * fix the callback order: one event per page in page order, with the current index and total, then
 * a finishing event with the error flag and the download count. GS_CacheDao shows which URLs ended
 * up cached.
 */
package br.com.weldelin.jornal.model.webservice;

import static br.com.weldelin.jornal.model.webservice.cmd.EdicaoBaixarCmdTest.baixar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.model.db.dao.GS_CacheDao;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaEdicaoDao;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hospedeiro.Telefone;

/** The page image download: one image after another, with progress; an error is told and the rest still come. */
public class GS_EdicaoDownloadManagerTest extends JornalTeste {

    /**
     * Filled by the delegate's callbacks; the tests wait until it holds one entry per page plus
     * the finish.
     */
    private final List<String> eventos = new ArrayList<>();

    private final GS_EdicaoDownloadManager.GS_EdicaoDownloadManagerDelegate registro = new GS_EdicaoDownloadManager.GS_EdicaoDownloadManagerDelegate() {
        public void managerDidFinishPagina(GS_PaginaEdicaoEntity pag, int current, int total) {
            eventos.add("página " + pag.getPagina() + " " + current + "/" + total);
        }

        public void managerHadErrorOnPagina(GS_PaginaEdicaoEntity pag, int current, int total) {
            eventos.add("erro " + pag.getPagina() + " " + current + "/" + total);
        }

        // totalDownloads is 6 for three pages with a thumbnail and a full image each. It stays 6
        // even when one image fails, and it is 0 when everything is already cached.
        public void managerDidFinishEdicao(GS_EdicaoEntity edicao, boolean hasError, int totalDownloads) {
            eventos.add("fim " + hasError + " " + totalDownloads);
        }
    };

    /**
     * Downloads and stores the edition first, so pages with thumbnail and download URLs exist, and
     * returns them ordered by page number.
     */
    private List<GS_PaginaEdicaoEntity> baixarEdicao() throws Exception {
        assertTrue(baixar("NH20250110"));
        GS_EdicaoEntity edicao = GS_EdicaoDao.getInstance().queryForCodigoEdicao("NH20250110");
        return GS_PaginaEdicaoDao.getInstance().queryForEdicaoOrderByPagina(edicao);
    }

    @Test
    public void baixaCadaPaginaEmSequenciaEPulaOQueJaTem() throws Exception {
        List<GS_PaginaEdicaoEntity> paginas = baixarEdicao();
        GS_EdicaoEntity edicao = paginas.get(0).getEdicao();
        new GS_EdicaoDownloadManager().startForEdicao(edicao, registro);
        // Four events in all: three pages and the finish.
        Telefone.esperar(() -> eventos.size() == 4);
        assertEquals(Arrays.asList("página 1 1/3", "página 2 2/3", "página 3 3/3", "fim false 6"), eventos);
        for (GS_PaginaEdicaoEntity p : paginas) {
            assertTrue(GS_CacheDao.getInstance().cacheExists(p.getUrl_thumb()));
            assertTrue(GS_CacheDao.getInstance().cacheExists(p.getUrl_download()));
        }

        eventos.clear();
        // A second run with everything cached downloads nothing and reports only the finish. The
        // list is checked without waiting, so that call has already happened by the time
        // startForEdicao returns.
        new GS_EdicaoDownloadManager().startForEdicao(edicao, registro);
        assertEquals(Arrays.asList("fim false 0"), eventos);
    }

    @Test
    public void umErroNaoParaAsOutrasPaginasEOFimAvisa() throws Exception {
        List<GS_PaginaEdicaoEntity> paginas = baixarEdicao();
        // Breaks page 2's download URL and saves it with update(), so the manager meets an error
        // on that page.
        paginas.get(1).setUrl_download("sem-endereco");
        paginas.get(1).update();
        new GS_EdicaoDownloadManager().startForEdicao(paginas.get(0).getEdicao(), registro);
        Telefone.esperar(() -> eventos.size() == 4);
        // The error is reported at 2/3 and page 3 still downloads; the finish reports hasError
        // true, while the count stays at 6.
        assertEquals(Arrays.asList("página 1 1/3", "erro 2 2/3", "página 3 3/3", "fim true 6"), eventos);
        assertFalse(GS_CacheDao.getInstance().cacheExists("sem-endereco"));
        assertTrue(GS_CacheDao.getInstance().cacheExists(paginas.get(2).getUrl_download()));
    }
}
