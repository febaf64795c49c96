/*
 * Before each test, ligarTelefone starts the phone with Telefone.ligar and keeps its server for
 * the asserts. After each test, encerrarProcesso uses reflection on the listed classes to reset
 * their static reference fields. It then clears the OrmLite DAO cache and the push token store, so
 * the next ligar starts with no leftover singletons.
 */
package br.com.weldelin.jornal;

import android.app.Application;

import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import hospedeiro.PushStandIn;
import hospedeiro.Telefone;
import servidor.Servidor;

/**
 * Base of the app's tests: the phone is on (server, Firebase, store) before each test, and after it
 * the app's process-wide singletons are dropped, as a new process would start without them, and
 * firebase-iid's token store is emptied, as on a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JornalTeste {

    /**
     * Fully qualified names loaded with Class.forName, so a class that is renamed or moved makes
     * the teardown throw ClassNotFoundException.
     */
    private static final String[] SINGLETONS = {
            "br.com.weldelin.jornal.model.db.GS_DbOpenHelper", "br.com.weldelin.jornal.model.webservice.GS_LoginManager",
            "br.com.weldelin.jornal.activitys.MenuConfiguracaoManager", "br.com.weldelin.jornal.paywall.GS_PayWallManager",
            "br.com.weldelin.jornal.view.GS_Stds", "br.com.weldelin.jornal.services.RadioPlayer",
            "br.com.weldelin.jornal.services.AudioBackgroundManager", "br.com.weldelin.jornal.model.geral.GS_BillingModel",
            "br.com.weldelin.jornal.model.webservice.GS_EdicaoDownloadManager", "br.com.weldelin.jornal.activitys.LocationListenerManager",
            "br.com.weldelin.jornal.activitys.MenuFeedActivity", "br.com.weldelin.jornal.activitys.WebViewActivity",
            "br.com.weldelin.jornal.activitys.LoginActivity", "br.com.weldelin.jornal.model.webservice.cmd.PesquisaCmd",
            "com.zalrolin.nix.ws.Nix_WebServiceRequest", "com.zalrolin.nix.Nix_ActivityUtils"};

    protected Application app;
    protected Servidor servidor;

    @Before
    public void ligarTelefone() {
        app = Telefone.ligar();
        servidor = Telefone.servidor;
    }

    @After
    public void encerrarProcesso() throws Exception {
        for (String nome : SINGLETONS) {
            for (Field f : Class.forName(nome).getDeclaredFields()) {
                int m = f.getModifiers();
                // Primitive statics keep their values; only reference fields are reset.
                if (!Modifier.isStatic(m) || f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                // Collections are emptied in place rather than set to null, so final collection
                // fields are reset too; other final fields keep their value.
                if (Collection.class.isAssignableFrom(f.getType())) {
                    ((Collection<?>) f.get(null)).clear();
                } else if (!Modifier.isFinal(m)) {
                    f.set(null, null);
                }
            }
        }
        // DaoManager caches DAOs across helpers, so clearing it keeps the next test from reusing
        // DAOs built on the dropped helper.
        DaoManager.clearCache();
        PushStandIn.esquecerTokens();
    }
}
