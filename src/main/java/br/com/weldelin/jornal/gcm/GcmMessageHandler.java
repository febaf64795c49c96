/*
 * Turns the extras of an incoming push intent into one system notification that opens
 * WebViewActivity. onHandleIntent reads the url, urlshare, title and message strings through
 * getIfBundleHas and logs the whole bundle. It then hands the four values to sendNotification,
 * which fills in defaults, wraps the activity intent in a PendingIntent and posts it. Every post
 * uses the fixed NOTIFICATION_ID, so a new message replaces the one still shown.
 */
package br.com.weldelin.jornal.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nlog;

public class GcmMessageHandler extends IntentService {

	public static final int NOTIFICATION_ID=1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmMessageHandler() {
		super("GcmIntentService");
	}

	/**
	 * Yields null for a null bundle or an absent key, and any exception thrown by getString is
	 * also turned into null, so callers see only a string or null.
	 */
	private String getIfBundleHas(Bundle extras,String key)
	{
		if(extras == null) return null;
		if(!extras.containsKey(key)) return null;
		try
		{
			return extras.getString(key);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Only a non-empty extras bundle leads to a notification.
		if (!extras.isEmpty()) {

			String messageUrl = getIfBundleHas(extras,"url");
			String shareUrl = getIfBundleHas(extras,"urlshare");
			String title =  getIfBundleHas(extras,"title");
			String message =  getIfBundleHas(extras,"message");

			Nlog.a("NOTIFICATION " + extras.toString());

			sendNotification(message,title,messageUrl,shareUrl);
		}

	}

	private void sendNotification(String msg, String titulo, String url, String shareurl)
	{
		// A missing title becomes "Notícia" and a missing message repeats the title, so the
		// notification always has text to show.
		if(titulo == null) titulo = "Notícia";
		if(msg == null) msg = titulo;

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent mIntent = new Intent(this, WebViewActivity.class);
		mIntent.putExtra("TITULO", titulo);
		// A missing url falls back to GS_Configs.getDefaultURL(), while SHARE_URL is added only
		// when a share url arrived.
		if(url == null) url = GS_Configs.getDefaultURL();
		mIntent.putExtra("extra_url", url);
		if(shareurl!=null) mIntent.putExtra("SHARE_URL",shareurl);
		// The request code is a random number from 0 to 99 (Math.random() of 0.734 gives 73); with
		// FLAG_UPDATE_CURRENT, a PendingIntent that has the same code gets its extras overwritten.
		PendingIntent contentIntent = PendingIntent.getActivity(this,(int)(Math.random() * 100), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap imagemGrande = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel_noticias").setSmallIcon(getNotificationIcon())
				.setLargeIcon(imagemGrande).setContentTitle(titulo)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		Notification notification = mBuilder.build();
		// OR keeps the flags the builder set; FLAG_INSISTENT repeats the alert sound until the
		// notification is cancelled or the shade is opened.
		notification.flags = notification.flags | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID, notification);


	}

	private int getNotificationIcon() {
		// Lollipop and later get ic_notificacao, older versions the launcher icon.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_notificacao : R.drawable.ic_launcher;
	}

}
