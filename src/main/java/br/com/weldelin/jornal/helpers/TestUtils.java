/*
 * Holds a switch for test features and a builder that posts a news notification opening
 * WebViewActivity, optionally with a downloaded picture. testWarningCheck logs a banner naming
 * whichever test modes are on. sendNotification fills in default texts and packs title, url,
 * premium flag, origin "push" and share url into the activity intent. It then either posts at once
 * or first fetches imagem_url through a Volley queue that getRequestInstance creates once and
 * keeps. buildAndSendNotification does the posting, taking each id from
 * FCM_MessagingService.getNextNotificationId().
 */
package br.com.weldelin.jornal.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.firebase.fcm.FCM_MessagingService;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;

public class TestUtils {

	// COM ESTE CONTROLE EU ATIVO FUNCOES DE TESTE
	public static boolean TEST_ENABLED;

	/**
	 * The warning lines print only when TEST_ENABLED is set, and the test-mode line only when
	 * config_modo_teste is true; the two closing lines always print, so with both off the log
	 * shows just those.
	 */
	public static void testWarningCheck(){
		if(TEST_ENABLED){
			Nlog.a("=============================");
			Nlog.a("=                           =");
			Nlog.a("=     !!!! ATENCAO !!!!     =");
			Nlog.a("=                           =");
			Nlog.a("= * FUNC DE TESTE ATIVAS    =");
		}
		if(GS_Configs.getBooleanForKey("config_modo_teste",false)){
			Nlog.a("= * MODO TESTE ATIVO        =");
		}
		Nlog.a("=                           =");
		Nlog.a("=============================");
	}

	private static RequestQueue requestQueue;

	private static RequestQueue getRequestInstance() {
		// Built once from the application context and then reused; it stays null while
		// JornalApp.getInstance() is null.
		if(requestQueue == null && JornalApp.getInstance() != null) {
			requestQueue = Volley.newRequestQueue(JornalApp.getInstance().getApplicationContext());
		}
		return requestQueue;
	}

	public static void sendNotification(final Context context, String msg, String titulo, String url, String shareurl, String imagem_url, boolean isPremium) {
		if(titulo == null) titulo = "Notícia";
		if(msg == null) msg = titulo;

		Intent mIntent = new Intent(context, WebViewActivity.class);
		mIntent.putExtra("TITULO", titulo);
		if(url == null) url = GS_Configs.getDefaultURL();
		mIntent.putExtra("extra_url", url);
		mIntent.putExtra("extra_premium",isPremium);
		mIntent.putExtra("extra_origin","push");
		mIntent.setAction(FCM_MessagingService.generateActionString());
		if(shareurl!=null) mIntent.putExtra("SHARE_URL",shareurl);

		final NotificationCompat.Builder mBuilder;

		// From Android O a channel is required, so the channel constructor is used there and the
		// channel-less one on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder = new NotificationCompat.Builder(context, "channel_noticias");
		} else {
			mBuilder = new NotificationCompat.Builder(context);
		}

		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context,0, mIntent, PendingIntent.FLAG_ONE_SHOT);

		mBuilder.setSmallIcon(R.drawable.ic_notificacao)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
				.setContentTitle(titulo)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			mBuilder.setChannelId("channel_noticias");
		}

		// With no image url the text notification is posted at once. Otherwise it is posted from
		// the Volley callback, as a picture on success and as the plain text version on error, so
		// it is posted once either way.
		if(Nix_Utils.stringIsEmpty(imagem_url)){
			buildAndSendNotification(context,mBuilder);
		}else
		{
			ImageRequest imgRequest = new ImageRequest(imagem_url, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap) {
					// Replacing the style drops the BigTextStyle set above, so the expanded view
					// shows the picture instead of the long text.
					mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(bitmap));

					buildAndSendNotification(context,mBuilder);
				}
			}, 0, 0, null, Bitmap.Config.RGB_565, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					buildAndSendNotification(context,mBuilder);
				}
			});
			getRequestInstance().add(imgRequest);
		}

	}

	private static void buildAndSendNotification(Context c,NotificationCompat.Builder b)
	{
		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = b.build();
		// This is an assignment, not an OR, so of the flags the builder set only FLAG_AUTO_CANCEL
		// remains.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(FCM_MessagingService.getNextNotificationId(), notification);
	}


}
