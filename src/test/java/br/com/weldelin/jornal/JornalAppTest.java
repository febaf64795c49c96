package br.com.weldelin.jornal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.GS_LoginManager;

import org.junit.Test;

/** J1: what App.onCreate leaves behind, and the upgrade steps from older versions. */
public class JornalAppTest extends JornalTeste {

    @Test
    public void primeiraExecucaoGravaPadroesECanais() {
        assertEquals(JornalApp.VERSAO_ATUAL, GS_Configs.getIntForKey("app_versao_update_processado"));
        assertFalse(GS_Configs.getBooleanForKey("primeiro_acesso", true));
        assertTrue(GS_Configs.getBooleanForKey("config_receber_notificacao"));
        assertEquals("00:00", GS_Configs.getStringForKey("config_nao_perturbe_das"));
        assertFalse(GS_Configs.getBooleanForKey("welcome_was_shown", true));
        assertFalse(GS_LoginManager.isUsuarioLogado());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("channel_noticias").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("channel_radio").getImportance());
        assertNotNull(JornalApp.getInstance().getDownloadManager());
    }

    @Test
    public void atualizacaoDeVersoesAntigas() {
        JornalApp jornal = JornalApp.getInstance();

        // from 30: a subscriber stays logged in, skips the welcome and the menu is fetched again
        GS_Configs.setIntForKey("app_versao_update_processado", 30);
        GS_Configs.setIntForKey("usuario_nivel", GS_LoginManager.NIVEL_ASSINANTE);
        GS_Configs.setLongForKey("last_menu_tentativa_update", 1000L);
        jornal.processarUpgrade();
        assertTrue(GS_LoginManager.isUsuarioLogado());
        assertTrue(GS_Configs.getBooleanForKey("welcome_was_shown"));
        assertEquals(0L, (long) GS_Configs.getLongForKey("last_menu_tentativa_update"));
        assertEquals(JornalApp.VERSAO_ATUAL, GS_Configs.getIntForKey("app_versao_update_processado"));

        // from 9: the login is dropped
        GS_Configs.setIntForKey("app_versao_update_processado", 9);
        jornal.processarUpgrade();
        assertFalse(GS_LoginManager.isUsuarioLogado());
        assertFalse(GS_Configs.getBooleanForKey("welcome_was_shown", true));

        // current: nothing runs
        GS_Configs.setIntForKey("usuario_nivel", GS_LoginManager.NIVEL_ASSINANTE);
        jornal.processarUpgrade();
        assertTrue(GS_LoginManager.isUsuarioLogado());
    }
}
