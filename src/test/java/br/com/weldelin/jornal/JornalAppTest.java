/*
 * Checks what the app's start leaves in GS_Configs and in the system services, then calls
 * processarUpgrade from stored older versions to see which steps run. The upgrade test reuses one
 * JornalApp, and each call records VERSAO_ATUAL, so a later call finds nothing to do. The database
 * test writes the first schema into the app's database file before the app opens it, which forces
 * GS_DbOpenHelper to migrate it. Each test starts from the setup in JornalTeste.
 */
package br.com.weldelin.jornal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.db.GS_DbOpenHelper;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.GS_LoginManager;

import org.junit.Test;

import hospedeiro.Telefone;

/** What App.onCreate leaves behind, and the upgrade steps from older versions. */
public class JornalAppTest extends JornalTeste {

    @Test
    public void primeiraExecucaoGravaPadroesECanais() {
        // The processed version already equals the current one, so any later processarUpgrade call
        // runs no step.
        assertEquals(JornalApp.VERSAO_ATUAL, GS_Configs.getIntForKey("app_versao_update_processado"));
        // The default true makes the assertion fail if the key was never written;
        // welcome_was_shown is checked the same way.
        assertFalse(GS_Configs.getBooleanForKey("primeiro_acesso", true));
        assertTrue(GS_Configs.getBooleanForKey("config_receber_notificacao"));
        assertEquals("00:00", GS_Configs.getStringForKey("config_nao_perturbe_das"));
        assertFalse(GS_Configs.getBooleanForKey("welcome_was_shown", true));
        assertFalse(GS_LoginManager.isUsuarioLogado());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // getNotificationChannel exists only from API 26 on, so this test needs that API level or
        // above.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("channel_noticias").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("channel_radio").getImportance());
        assertNotNull(JornalApp.getInstance().getDownloadManager());
    }

    @Test
    public void atualizacaoDeVersoesAntigas() {
        JornalApp jornal = JornalApp.getInstance();

        // from 30: a subscriber stays logged in, skips the welcome and the menu is fetched again
        GS_Configs.setIntForKey("app_versao_update_processado", 30);
        // The step from 30 must keep this stored level, because isUsuarioLogado is checked right
        // after.
        GS_Configs.setIntForKey("usuario_nivel", GS_LoginManager.NIVEL_ASSINANTE);
        GS_Configs.setLongForKey("last_menu_tentativa_update", 1000L);
        jornal.processarUpgrade();
        assertTrue(GS_LoginManager.isUsuarioLogado());
        assertTrue(GS_Configs.getBooleanForKey("welcome_was_shown"));
        assertEquals(0L, (long) GS_Configs.getLongForKey("last_menu_tentativa_update"));
        assertEquals(JornalApp.VERSAO_ATUAL, GS_Configs.getIntForKey("app_versao_update_processado"));

        // from 9: the login is dropped
        GS_Configs.setIntForKey("app_versao_update_processado", 9);
        // The subscriber level from the previous block is still stored, so this shows that the
        // step from 9 removes an existing login and clears welcome_was_shown.
        jornal.processarUpgrade();
        assertFalse(GS_LoginManager.isUsuarioLogado());
        assertFalse(GS_Configs.getBooleanForKey("welcome_was_shown", true));

        // current: nothing runs
        GS_Configs.setIntForKey("usuario_nivel", GS_LoginManager.NIVEL_ASSINANTE);
        // The level is written again and must survive, since the previous call stored the current
        // version.
        jornal.processarUpgrade();
        assertTrue(GS_LoginManager.isUsuarioLogado());
    }

    @Test
    public void bancoDaVersao1AtualizaEAbreOMenu() {
        // the phone already holds the first database version: no menu_feed, pages without their size
        SQLiteDatabase antigo = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(GS_DbOpenHelper.DATABASE_NAME), null);
        // Written straight into the file the helper opens, so when the app starts the helper finds
        // an older version and migrates it.
        antigo.execSQL("CREATE TABLE `cache` (`codigo` VARCHAR, `datahora` BIGINT, `tamanho` BIGINT, `arquivo` VARCHAR, PRIMARY KEY (`codigo`))");
        antigo.execSQL("CREATE TABLE `edicao` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `maven_id` VARCHAR, `url_capa` VARCHAR, `nome` VARCHAR,"
                + " `data_edicao` BIGINT, `nro_paginas` INTEGER, `status` INTEGER, `iap_codigo` VARCHAR, `pagina_atual` INTEGER)");
        antigo.execSQL("CREATE TABLE `pagina_edicao` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `pagina` INTEGER, `url_download` VARCHAR,"
                + " `url_thumb` VARCHAR, `edicao_id` INTEGER)");
        // Sets the SQLite user_version that the helper compares with DATABASE_VERSION.
        antigo.setVersion(GS_DbOpenHelper.VERSAO_INICIAL);
        antigo.close();

        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        assertTrue(Telefone.textos(principal).contains("Inflação desacelera e juros devem cair"));

        SQLiteDatabase banco = GS_DbOpenHelper.getInstance().getReadableDatabase();
        assertEquals(GS_DbOpenHelper.DATABASE_VERSION, banco.getVersion());
        Cursor colunas = banco.rawQuery("PRAGMA table_info(menu_feed)", null);
        StringBuilder nomes = new StringBuilder();
        while (colunas.moveToNext()) nomes.append(colunas.getString(1)).append(' ');
        colunas.close();
        // menu_feed is missing from the first schema, so each column found here was created by the
        // upgrade.
        for (String coluna : new String[]{"autor", "cor_autor", "pw_controlar", "pw_premium", "icon_url"}) {
            assertTrue(coluna, nomes.toString().contains(coluna + " "));
        }
    }
}
