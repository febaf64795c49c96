/*
 * The phone's part, for the start and the tests under Robolectric: starts the replacement server,
 * does what the system does before the app's code runs (Firebase's init provider, the store's
 * billing service), launches activities the way the system would (following the ones the app
 * starts), waits for the app's background requests, and reads what a screen shows.
 */
package hospedeiro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.BemVindoActivity;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import servidor.Servidor;

public class Telefone {

    public static Servidor servidor;

    /** Server up, Firebase initialised and the store bound, as on a phone with the app installed. */
    public static Application ligar() {
        Application app = RuntimeEnvironment.getApplication();
        // the port the app's settings point at
        servidor = Servidor.iniciar(Uri.parse(app.getString(R.string.gs_url_prefixo_padrao)).getPort());
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        LojaStandIn.vincular(app, new LojaStandIn());
        return app;
    }

    /**
     * Launches the app from the launcher as its user would: on a first run "update data", then the
     * visitor/subscriber choice (the given result); returns the main screen once it shows the
     * first section.
     */
    public static MenuFeedActivity abrirApp(int escolhaWelcome) {
        Application app = RuntimeEnvironment.getApplication();
        Activity tela = abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (tela.isFinishing()) {
            final Activity bemVindo = abrirProxima(BemVindoActivity.class);
            bemVindo.findViewById(R.id.atualizarDados).performClick();
            esperar(new Callable<Boolean>() {
                public Boolean call() { return bemVindo.isFinishing(); }
            });
            tela = abrirProxima(MenuFeedActivity.class);
        }
        Intent welcome = iniciada(WelcomeActivity.class);
        if (welcome != null) Shadows.shadowOf(tela).receiveResult(welcome, escolhaWelcome, null);

        final MenuFeedActivity principal = (MenuFeedActivity) tela;
        esperar(new Callable<Boolean>() {
            public Boolean call() { return principal.findViewById(R.id.list) != null && textos(principal).size() > 3; }
        });
        return principal;
    }

    /** Starts the activity of the intent (created, started, resumed and laid out). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T abrir(Intent intent) {
        try {
            Class<T> classe = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(classe, intent).setup().get();
            esperarLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity of that class the app asked the system to start last, or returns null. */
    public static <T extends Activity> T abrirProxima(Class<T> classe) {
        Intent intent = iniciada(classe);
        return intent == null ? null : Telefone.<T>abrir(intent);
    }

    /** The last intent the app started for that activity; the others started after it are dropped. */
    public static Intent iniciada(Class<? extends Activity> classe) {
        Intent intent;
        do {
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(classe.getName())));
        return intent;
    }

    /** Runs the main looper until the condition holds (the app's requests run on other threads). */
    public static void esperar(Callable<Boolean> condicao) {
        long limite = System.currentTimeMillis() + 60000;
        try {
            while (!condicao.call()) {
                if (System.currentTimeMillis() > limite) throw new AssertionError("tempo esgotado esperando a tela");
                esperarLooper();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        esperarLooper();
    }

    public static void esperarLooper() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views the user sees on the activity's window, top to bottom. */
    public static List<String> textos(Activity activity) {
        List<String> textos = new ArrayList<>();
        coletar(activity.getWindow().getDecorView(), textos);
        return textos;
    }

    private static void coletar(View v, List<String> textos) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence texto = ((TextView) v).getText();
            if (texto != null && texto.toString().trim().length() > 0) textos.add(texto.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) coletar(g.getChildAt(i), textos);
        }
    }
}
