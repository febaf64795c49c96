/*
 * Checks two helpers of GS_Configs: turning an edition code into a store product id and back, and
 * the price string for an edition's date.
 */
package br.com.weldelin.jornal.model.geral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.weldelin.jornal.JornalTeste;

import com.zalrolin.nix.Nix_Utils;

import org.junit.Test;

import java.util.Date;

/** The store product of an edition and the price shown to buy it. */
public class GS_ConfigsTest extends JornalTeste {

    @Test
    public void produtoDaLojaIdaEVolta() {
        // The round trip must give back the edition code, while an id not produced by
        // getIABProductIdentifier maps to null.
        String sku = GS_Configs.getIABProductIdentifier("NH20250110");
        assertEquals("NH20250110", GS_Configs.getMavenIdFromIABProductId(sku));
        assertNull(GS_Configs.getMavenIdFromIABProductId("assinatura.mensal"));
    }

    @Test
    public void precoPeloDiaDaSemana() {
        // Three consecutive days give three different prices, so the price depends on the weekday.
        assertEquals("R$ 5,90", GS_Configs.getPrecoStringParaData(Nix_Utils.stringToDateBR("12/01/2025")));
        assertEquals("R$ 3,90", GS_Configs.getPrecoStringParaData(Nix_Utils.stringToDateBR("13/01/2025")));
        assertEquals("R$ 4,90", GS_Configs.getPrecoStringParaData(Nix_Utils.stringToDateBR("11/01/2025")));
        // an edition date that does not parse: today's price
        assertEquals(GS_Configs.getPrecoStringParaData(new Date()), GS_Configs.getPrecoStringParaData(Nix_Utils.stringToDateBR("11-01-2025")));
    }
}
