/*
 * Runs EdicaoBaixarCmd through the promise returned by Nix_WebServiceRequest and checks what lands
 * in the edition, page and page element tables. baixar is also used by
 * GS_EdicaoDownloadManagerTest to set up a stored edition.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaEdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaElementoDao;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;

import com.zalrolin.nix.core.Nix_Promise;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import org.junit.Test;

import java.util.List;

import hospedeiro.Telefone;

/** The edition download command: what it stores, and when it fails. */
public class EdicaoBaixarCmdTest extends JornalTeste {

    /** Runs the command as the reader does; true when it succeeded. */
    public static boolean baixar(String codigo) {
        // The promise ends on success or failure alike; isResolved tells them apart.
        final Nix_Promise p = new Nix_WebServiceRequest().sendCommand(new EdicaoBaixarCmd(codigo));
        Telefone.esperar(p::isEnded);
        return p.isResolved();
    }

    @Test
    public void edicaoDesconhecidaFalhaEAGuardadaNaoDuplica() throws Exception {
        GS_EdicaoDao dao = GS_EdicaoDao.getInstance();
        // An unknown code fails and stores no edition.
        assertFalse(baixar("NH19990101"));
        assertEquals(0, dao.countOf());

        // Downloading the same code twice keeps one edition and, judging by the counts below, no
        // duplicate pages or elements.
        assertTrue(baixar("NH20250110"));
        assertTrue(baixar("NH20250110"));
        assertEquals(1, dao.countOf());
        GS_EdicaoEntity edicao = dao.queryForCodigoEdicao("NH20250110");
        assertEquals("Edição de 10/01/2025", edicao.getNome());
        List<GS_PaginaEdicaoEntity> paginas = GS_PaginaEdicaoDao.getInstance().queryForEdicaoOrderByPagina(edicao);
        assertEquals(3, paginas.size());
        assertEquals(3, GS_PaginaEdicaoDao.getInstance().countOf());
        assertEquals(Integer.valueOf(1), paginas.get(0).getPagina());
        // The first page holds two of the three elements stored in all.
        assertEquals(2, GS_PaginaElementoDao.getInstance().queryForPagina(paginas.get(0)).size());
        assertEquals(3, GS_PaginaElementoDao.getInstance().countOf());
    }
}
