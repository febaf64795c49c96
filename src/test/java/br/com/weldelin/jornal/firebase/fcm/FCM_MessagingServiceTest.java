/*
 * Drives the FCM messaging service by handing it data maps, then reads the notifications it posts
 * from Robolectric's shadow NotificationManager. The first test follows one notification from its
 * channel, title and picture through its content intent into the article screen and back to the
 * feed. The second seeds the counter stored in GS_Configs and checks that each message takes the
 * next id, that missing fields fall back to defaults, and that the counter restarts after passing
 * Integer.MAX_VALUE. Notifications pile up within a test, so the counts cover every message
 * delivered so far.
 */
package br.com.weldelin.jornal.firebase.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import hospedeiro.PushStandIn;
import hospedeiro.Telefone;

/** An FCM data message becomes a notification that opens the article; ids follow a sequence. */
public class FCM_MessagingServiceTest extends JornalTeste {

    /**
     * Looked up anew on each call, so size() and getNotification see whatever the service has
     * posted by then.
     */
    private ShadowNotificationManager notificacoes() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds the data payload: title and message always go in, with a null title stored as a null
     * value, while url and image are added only when given, so the service's defaults for the
     * missing ones can be checked.
     */
    private static Map<String, String> mensagem(String titulo, String url, String imagem) {
        Map<String, String> dados = new HashMap<>();
        dados.put("title", titulo);
        dados.put("message", "Obras começam na segunda-feira");
        if (url != null) dados.put("url", url);
        if (imagem != null) dados.put("image", imagem);
        return dados;
    }

    @Test
    public void pushComImagemAbreAMateriaEVoltaAoInicio() {
        String base = app.getString(R.string.gs_url_prefixo_padrao);
        // The image query asks for w=64, which is the picture width asserted below.
        PushStandIn.entregarMensagem(mensagem("Ponte interditada", base + "noticia/1004.html", base + "img/push-1004.png?w=64&h=32"));
        // Waits until exactly one notification is posted before reading it.
        Telefone.esperar(() -> notificacoes().size() == 1);

        Notification aviso = notificacoes().getAllNotifications().get(0);
        assertEquals(FCM_MessagingService.CHANNEL_NOTICIAS_ID, aviso.getChannelId());
        assertEquals("Ponte interditada", aviso.extras.getString(Notification.EXTRA_TITLE));
        Bitmap figura = aviso.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, figura.getWidth());

        // The saved Intent behind the content intent is launched as the article screen; startsWith
        // leaves room for anything the app appends after the article's path.
        WebViewActivity materia = Telefone.abrir(Shadows.shadowOf(aviso.contentIntent).getSavedIntent());
        WebView web = materia.findViewById(R.id.webView);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().startsWith(base + "noticia/1004.html"));
        // Backing out of an article opened from a notification finishes it and starts the feed
        // screen.
        materia.onBackPressed();
        assertTrue(materia.isFinishing());
        assertNotNull(Telefone.iniciada(MenuFeedActivity.class));
    }

    @Test
    public void idsDasNotificacoesSeguemEmSequenciaEReiniciamAposOEstouro() {
        // Stored counter 41 means the next message is posted with id 42, one more than the stored
        // value.
        GS_Configs.setIntForKey("CONFIG_NOTIFICATION_ID", 41);
        // With no title and no url, the notification shows the default title and opens
        // GS_Configs.getDefaultURL().
        PushStandIn.entregarMensagem(mensagem(null, null, null));
        Notification aviso = notificacoes().getNotification(42);
        assertEquals("Notícia", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(GS_Configs.getDefaultURL(), Shadows.shadowOf(aviso.contentIntent).getSavedIntent().getStringExtra(WebViewActivity.EXTRA_URL));

        // At Integer.MAX_VALUE the increment overflows. The first message gets Integer.MIN_VALUE
        // and the next gets 1, not MIN_VALUE + 1, so the counter restarts after the overflow.
        GS_Configs.setIntForKey("CONFIG_NOTIFICATION_ID", Integer.MAX_VALUE);
        PushStandIn.entregarMensagem(mensagem("a", null, null));
        PushStandIn.entregarMensagem(mensagem("b", null, null));
        assertEquals("a", notificacoes().getNotification(Integer.MIN_VALUE).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b", notificacoes().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Three notifications in all, because ids 42, MIN_VALUE and 1 are distinct and none
        // replaced another.
        assertEquals(3, notificacoes().size());
    }
}
