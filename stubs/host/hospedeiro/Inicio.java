/*
 * The README's start: the phone's part under Robolectric. It starts the replacement server, binds
 * the store stand-in, launches the launcher activity of the real manifest, answers the first-run
 * screens as a user would ("update data", then "visitor"), waits for the menu and the first
 * section to load, and prints what the screen shows.
 */
package hospedeiro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.BemVindoActivity;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() {
        Application app = Telefone.ligar();
        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity tela = Telefone.abrir(lancador);
        mostrar(tela);

        if (tela.isFinishing()) {
            // no menu stored yet: the "update data" screen
            final Activity bemVindo = Telefone.abrirProxima(BemVindoActivity.class);
            mostrar(bemVindo);
            bemVindo.findViewById(R.id.atualizarDados).performClick();
            Telefone.esperar(new Callable<Boolean>() {
                public Boolean call() { return bemVindo.isFinishing(); }
            });
            tela = Telefone.abrirProxima(MenuFeedActivity.class);
        }

        Intent welcome = Telefone.iniciada(WelcomeActivity.class);
        if (welcome != null) {
            Activity escolha = Telefone.abrir(welcome);
            mostrar(escolha);
            escolha.findViewById(R.id.btn_visitante).performClick();
            Shadows.shadowOf(tela).receiveResult(welcome, WelcomeActivity.RESULT_VISITANTE, null);
        }

        final MenuFeedActivity principal = (MenuFeedActivity) tela;
        Telefone.esperar(new Callable<Boolean>() {
            public Boolean call() { return Telefone.textos(principal).size() > 3; }
        });
        mostrar(principal);

        ListView menu = principal.findViewById(R.id.list_menu);
        System.out.println("== menu ==");
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            System.out.println("  " + menu.getAdapter().getItem(i));
    }

    private static void mostrar(Activity tela) {
        System.out.println("== " + tela.getClass().getSimpleName() + " ==");
        for (String texto : Telefone.textos(tela)) System.out.println("  " + texto);
    }
}
