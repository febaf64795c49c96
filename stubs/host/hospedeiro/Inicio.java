/*
 * The README's start: the phone's part under Robolectric. It starts the replacement server, binds
 * the store stand-in, launches the launcher activity of the real manifest, answers the first-run
 * screens as a user would ("update data", then "visitor"), waits for the menu and the first
 * section to load, and prints what the screen shows and what an article read by POST sent. Then it
 * does what the phone delivers: a push token (registered with the server) and a push message, and
 * prints the notification.
 */
package hospedeiro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() {
        Telefone.ligar();
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        mostrar(principal);

        View tela = principal.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/tela.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("== target/tela.png ==");
        } catch (Exception e) {
            System.out.println("PNG: " + e);
        }

        ListView menu = principal.findViewById(R.id.list_menu);
        System.out.println("== menu ==");
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            System.out.println("  " + menu.getAdapter().getItem(i));

        // an article whose method is post: the app posts the location (a visitor has no session)
        Toque.noticia(principal, 1011);
        Telefone.abrirProxima(WebViewActivity.class);
        Telefone.esperar(() -> Telefone.servidor.ultimaRequisicao("noticia/1011.html") != null);
        System.out.println("== artigo 1011 por POST: location=" + Telefone.servidor.ultimaRequisicao("noticia/1011.html").get("location") + " ==");

        PushStandIn.entregarToken("token-do-aparelho");
        Telefone.esperar(() -> Telefone.servidor.dispositivosPush().containsKey("token-do-aparelho"));
        System.out.println("== push: aparelho registrado ==");
        Map<String, String> push = new HashMap<>();
        push.put("title", "Ponte interditada para obras");
        push.put("url", principal.getString(R.string.gs_url_prefixo_padrao) + "noticia/1004.html");
        PushStandIn.entregarMensagem(push);
        NotificationManager notificacoes = (NotificationManager) principal.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : notificacoes.getActiveNotifications())
            System.out.println("  " + n.getNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    private static void mostrar(Activity tela) {
        System.out.println("== " + tela.getClass().getSimpleName() + " ==");
        for (String texto : Telefone.textos(tela)) System.out.println("  " + texto);
    }
}
