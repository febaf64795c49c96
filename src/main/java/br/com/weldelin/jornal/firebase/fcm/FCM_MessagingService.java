/*
 * Turns the data payload of incoming Firebase Cloud Messaging messages into system notifications
 * that open WebViewActivity on the pushed URL. The data map is copied into a Bundle,
 * processarNotificacao reads the known keys, and sendNotification builds the notification,
 * optionally loading a large picture with Volley before buildAndSend posts it. Each notification
 * gets a new id from a counter stored in GS_Configs, and each tap intent gets a unique action.
 * Token refreshes go to FCM_RegisterDelegate.
 */
package br.com.weldelin.jornal.firebase.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.firebase.FCM_RegisterDelegate;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCM_MessagingService extends FirebaseMessagingService
{
    /**
     * Channel id passed to the builder on Android 8.0 and later, where notifications must name a
     * channel.
     */
    public static final String CHANNEL_NOTICIAS_ID = "channel_noticias";

    /**
     * Reads the saved counter, treats a negative value as 0, adds one and saves it: a fresh
     * install returns 1 and a saved 5 returns 6. If the counter wraps past Integer.MAX_VALUE to a
     * negative value, the next call starts again at 1.
     */
    public static int getNextNotificationId()
    {
        int nextID = 0;
        int nowID = GS_Configs.getIntForKey("CONFIG_NOTIFICATION_ID", 0);

        if (nowID >= 0)
            nextID = nowID;

        nextID++;

        GS_Configs.setIntForKey("CONFIG_NOTIFICATION_ID", nextID);

        return nextID;
    }

    /**
     * PendingIntents are matched on action, component and data but not on extras, so a distinct
     * action built from the package, current time and 16 random hex characters keeps each
     * notification's tap intent separate, even though all use request code 0.
     */
    public static String generateActionString()
    {
        return JornalApp.getInstance().getPackageName() + "_" + System.currentTimeMillis() + "_" + Nix_Utils.randomHexaString(16);
    }

    @Override
    public void onNewToken(String s)
    {
        super.onNewToken(s);

        Nlog.a("FCM-Token: " + s);

        try
        {
            // The token passed in is only logged; the check reads the current token itself, and
            // its failures are ignored.
            FCM_RegisterDelegate.runUpdateRequestIfFCMTokenChanged();
        } catch (Exception ignored)
        {

        }
    }

    /**
     * Returns null when the bundle is null, the key is absent, or reading the value as a string
     * throws.
     */
    private String getIfBundleHas(Bundle b, String name)
    {
        if (b == null)
            return null;

        if (false == b.containsKey(name))
            return null;

        try
        {
            return b.getString(name);
        } catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Returns false only for a null bundle; an empty bundle returns true without showing anything.
     * A missing premium key counts as "N", and only the exact value "S" marks the item as premium.
     */
    public boolean processarNotificacao(Bundle b)
    {
        if (b == null)
            return false;

        if (false == b.isEmpty())
        {
            String link = getIfBundleHas(b, "url");

            String shareLink = getIfBundleHas(b, "urlshare");

            Nlog.a("FCM url:" + link);
            Nlog.a("FCM shareurl:" + shareLink);

            String titulo = getIfBundleHas(b, "title");

            String corpo = getIfBundleHas(b, "message");

            String imagem = getIfBundleHas(b, "image");

            String premium = getIfBundleHas(b, "premium");

            if (premium == null)
                premium = "N";

            Nlog.a("NOTIFICATION " + b.toString());


            sendNotification(corpo, titulo, link, shareLink, imagem, premium.equals("S"));
        }

        return true;
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Data payloads are copied into a Bundle and shown as a notification.
        if (remoteMessage.getData().size() > 0)
        {
            Bundle b = new Bundle();

            for (String Key : remoteMessage.getData().keySet())
            {
                b.putString(Key, remoteMessage.getData().get(Key));
            }

            this.processarNotificacao(b);
        }

        // The notification payload is only logged here; the data payload is what produces a shown
        // notification.
        if (remoteMessage.getNotification() != null)
        {
            Nlog.a("FCM-Notify: " + remoteMessage.getNotification().getBody());

        }
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param body FCM message body received.
     */
    private void sendNotification(String body, String titulo, String url, String shareUrl, String bigImage, boolean premium)
    {
        String titleFinal = titulo;
        String bodyFinal = body;

        // A missing title becomes "Notícia", a missing body repeats the title, and a missing URL
        // falls back to GS_Configs.getDefaultURL().
        if (titulo == null)
        {
            titleFinal = "Notícia";
        }

        if (body == null)
        {
            bodyFinal = titleFinal;
        }

        if (url == null)
        {
            url = GS_Configs.getDefaultURL();
        }

        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("TITULO", titleFinal);
        i.putExtra("extra_url", url);
        i.putExtra("extra_premium", premium);

        i.putExtra("extra_origin", "push");

        i.setAction(FCM_MessagingService.generateActionString());

        if (shareUrl != null)
        {
            i.putExtra("SHARE_URL", shareUrl);
        }

        int smallIcon = getNotificationIcon();

        NotificationCompat.Builder mBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_NOTICIAS_ID);
        } else
        {
            mBuilder = new NotificationCompat.Builder(this);
        }

        // FLAG_ONE_SHOT lets the intent fire only once; together with the unique action, each
        // notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, i, PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(titleFinal) // Titulo Curto
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyFinal)) // Caso exista mais de uma linha
                .setContentText(bodyFinal)
        ;

        mBuilder.setContentIntent(pendingIntent);

        mBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mBuilder.setChannelId(CHANNEL_NOTICIAS_ID);
        }

        // Without an image the notification is posted at once. With one, Volley fetches it first,
        // and either callback posts the notification: success swaps in the big picture, and
        // failure keeps the big-text style already set.
        if (Nix_Utils.stringIsEmpty(bigImage))
        {
            this.buildAndSend(mBuilder);
        } else
        {
            NotificationCompat.Builder finalMBuilder = mBuilder;
            // A maximum width and height of 0 tell Volley not to scale the image; RGB_565 stores 2
            // bytes per pixel.
            ImageRequest vRequest = new ImageRequest(bigImage,
                    new Response.Listener<Bitmap>()
                    {
                        @Override
                        public void onResponse(Bitmap bitmap)
                        {
                            finalMBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

                            buildAndSend(finalMBuilder);
                        }
                    },
                    0, 0, null, Bitmap.Config.RGB_565,
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            buildAndSend(finalMBuilder);
                        }
                    });

            getRequestInstance().add(vRequest);
        }
    }

    private void buildAndSend(NotificationCompat.Builder vBuilder)
    {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        Notification vNotification = vBuilder.build();
        // Assigning the flag replaces any flags set by build() with auto-cancel alone.
        vNotification.flags = Notification.FLAG_AUTO_CANCEL;

        // A new id each time adds the notification beside earlier ones instead of replacing them.
        mNotificationManager.notify(getNextNotificationId(), vNotification);
    }

    /**
     * One Volley queue shared by every instance of the service, created on first use from the
     * application context; it stays null while JornalApp has no instance.
     */
    private static RequestQueue requestQueue;

    private static RequestQueue getRequestInstance()
    {
        if (requestQueue == null && JornalApp.getInstance() != null)
        {
            requestQueue = Volley.newRequestQueue(JornalApp.getInstance().getApplicationContext());
        }

        return requestQueue;
    }

    private int getNotificationIcon()
    {
        return R.drawable.ic_notificacao;
    }
}
