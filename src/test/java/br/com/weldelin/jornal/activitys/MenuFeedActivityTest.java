package br.com.weldelin.jornal.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;

import hospedeiro.Telefone;

/** J1: the first start loads menu and configuration; the next start goes straight to the menu. */
public class MenuFeedActivityTest extends JornalTeste {

    @Test
    public void primeiraAberturaCarregaMenuEConfiguracao() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);

        ListView menu = principal.findViewById(R.id.list_menu);
        assertEquals("Notícias", menu.getAdapter().getItem(0).toString());
        assertTrue(GS_Configs.getBooleanForKey("CONFIG_WAS_UPDATED"));
        assertTrue(GS_Configs.getToolbarMenuList().length() > 0);
        assertTrue(Telefone.textos(principal).contains("Inflação desacelera e juros devem cair"));
        assertNull(Telefone.iniciada(LoginActivity.class));

        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MenuFeedActivity segunda = Telefone.abrir(lancador);
        assertFalse(segunda.isFinishing());
        assertNull(Telefone.iniciada(BemVindoActivity.class));
        assertNull(Telefone.iniciada(WelcomeActivity.class));
    }

    @Test
    public void assinanteNaPrimeiraEscolhaVaiAoLogin() {
        Telefone.abrirApp(WelcomeActivity.RESULT_ASSINANTE);
        assertNotNull(Telefone.iniciada(LoginActivity.class));
    }
}
