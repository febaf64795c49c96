/*
 * The README's start: the phone's part under Robolectric. It starts the replacement server, binds
 * the store stand-in, launches the launcher activity of the real manifest, answers the first-run
 * screens as a user would ("update data", then "visitor"), waits for the menu and the first
 * section to load, and prints what the screen shows.
 */
package hospedeiro;

import android.app.Activity;
import android.widget.ListView;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() {
        Telefone.ligar();
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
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
