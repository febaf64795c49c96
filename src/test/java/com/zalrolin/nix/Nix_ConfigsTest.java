/*
 * Exercises Nix_Configs and Nix_Application under Robolectric. Values written in normal, test and
 * developer mode are kept apart, and each returns as its mode is switched off. Typed reads convert
 * strings or fall back to the default. The cache cleanup at start removes only old images. The
 * @After method switches both modes off so every test starts in normal mode.
 */
package com.zalrolin.nix;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The application bootstrap and the preferences with their developer and test modes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_ConfigsTest {

    @After
    public void modoNormal() {
        Nix_Configs.setDeveloperMode(false);
        Nix_Configs.setTestMode(false);
    }

    @Test
    public void cadaModoGuardaSeuValor() {
        // The configuration context is the application Robolectric built from the class named in
        // @Config.
        assertSame(RuntimeEnvironment.getApplication(), Nix_Configs.getContext());
        Nix_Configs.setStringForKey("URL", "producao");
        // Test mode reads its own key, so the production value is hidden and the read gives null.
        Nix_Configs.setTestMode(true);
        assertNull(Nix_Configs.getStringForKey("URL"));
        Nix_Configs.setStringForKey("URL", "teste");
        // With both modes on, the developer key is read; it is still empty, so the given default
        // is returned.
        Nix_Configs.setDeveloperMode(true);
        assertEquals("padrao", Nix_Configs.getStringForKey("URL", "padrao"));
        Nix_Configs.setStringForKey("URL", "dev");
        assertEquals("dev", Nix_Configs.getStringForKey("URL"));
        // Switching the modes off in reverse order uncovers each layer again: developer off gives
        // "teste", test off gives "producao".
        Nix_Configs.setDeveloperMode(false);
        assertEquals("teste", Nix_Configs.getStringForKey("URL"));
        Nix_Configs.setTestMode(false);
        assertEquals("producao", Nix_Configs.getStringForKey("URL"));

        // The mode values sit in the default SharedPreferences under keys with TESTMODE_ and
        // DEVMODE_ prefixes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("teste", prefs.getString("TESTMODE_URL", null));
        assertEquals("dev", prefs.getString("DEVMODE_URL", null));
    }

    @Test
    public void leituraTipadaAceitaValorGuardadoComOutroTipo() {
        Nix_Configs.setStringForKey("paginas", "12");
        // "12" parses as an int; "1.5" does not, so the call returns the default 7.
        assertEquals(12, Nix_Configs.getIntForKey("paginas"));
        Nix_Configs.setStringForKey("fator", "1.5");
        assertEquals(7, Nix_Configs.getIntForKey("fator", 7));
        Nix_Configs.setIntForKey("versao", 5);
        assertEquals("5", Nix_Configs.getStringForKey("versao"));
        Nix_Configs.setDateTimeForKey("visto", null);
        assertNull(Nix_Configs.getDateTimeForKey("visto"));
    }

    @Test
    public void inicioCriaPastaPublicaEApagaImagensAntigas() throws Exception {
        Nix_Application app = Nix_Application.getInstance();
        assertTrue(app.nix_getExposedPublicDir().isDirectory());
        File velha = app.cache_newImageFile("velha.png");
        File nova = app.cache_newImageFile("nova.png");
        assertTrue(velha.createNewFile() && nova.createNewFile());
        // 31 days is 31*24*60*60*1000 = 2,678,400,000 ms, past the int range, hence the long
        // literal; the old file goes and the fresh one stays, so the cutoff falls between now and
        // 31 days back.
        velha.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        app.cache_imageClearOnStart();
        assertFalse(velha.exists());
        assertTrue(nova.exists());
    }
}
