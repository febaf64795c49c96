/*
 * Starts the legacy GcmMessageHandler service with hand-built intents and checks the notification
 * it posts under its fixed NOTIFICATION_ID. The url, title and message extras become the
 * notification's title and text, plus a WebViewActivity intent carrying the url. A second start
 * without a url reuses the same id, replacing the first notification, and points at the default
 * URL.
 */
package br.com.weldelin.jornal.gcm;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import hospedeiro.Telefone;

/** The legacy handler turns the extras of the intent it gets into a notification for the article. */
public class GcmMessageHandlerTest extends JornalTeste {

    @Test
    public void extrasViramNotificacaoDaMateria() {
        // Uses the same extra keys as the FCM data payloads: url, title and message.
        Intent push = new Intent(app, GcmMessageHandler.class)
                .putExtra("url", "http://127.0.0.1/noticia/1001.html").putExtra("title", "Obras na avenida")
                .putExtra("message", "Recapeamento começa na segunda-feira");
        // create() followed by startCommand() runs the service's start path; the test then waits
        // for the notification to appear.
        Robolectric.buildService(GcmMessageHandler.class, push).create().startCommand(0, 1);
        final ShadowNotificationManager notificacoes = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Telefone.esperar(() -> notificacoes.size() == 1);

        // Read by the handler's fixed id, which the second start below reuses.
        Notification aviso = notificacoes.getNotification(GcmMessageHandler.NOTIFICATION_ID);
        assertEquals("channel_noticias", aviso.getChannelId());
        assertEquals("Obras na avenida", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Recapeamento começa na segunda-feira", aviso.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent of the PendingIntent must target WebViewActivity and carry the url in
        // EXTRA_URL.
        Intent materia = Shadows.shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), materia.getComponent().getClassName());
        assertEquals("http://127.0.0.1/noticia/1001.html", materia.getStringExtra(WebViewActivity.EXTRA_URL));

        // without a url the notification opens the default page
        Robolectric.buildService(GcmMessageHandler.class, new Intent(app, GcmMessageHandler.class).putExtra("title", "Plantão")).create().startCommand(0, 1);
        // Waits on the title rather than the count, because the second notification replaces the
        // first under the same id and the count stays at one.
        Telefone.esperar(() -> "Plantão".equals(notificacoes.getNotification(GcmMessageHandler.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE)));
        materia = Shadows.shadowOf(notificacoes.getNotification(GcmMessageHandler.NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(GS_Configs.getDefaultURL(), materia.getStringExtra(WebViewActivity.EXTRA_URL));
    }
}
