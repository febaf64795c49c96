/*
 * Small UI helpers: scaling a color's brightness, a pressed-state selector built on that, a
 * centered custom logo in the action bar, and an AsyncTask that fills an ImageButton from a URL.
 * The task checks GS_CacheDao first, keyed by the URL, and stores each fresh download there as PNG
 * bytes so later loads skip the network.
 */
package br.com.weldelin.jornal.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.model.db.dao.GS_CacheDao;

import com.zalrolin.nix.Nlog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ViewUtils {

	/**
	 * Each RGB channel is multiplied by factor, rounded and capped at 255, while alpha is kept;
	 * (200, 100, 50) with 0.8 gives (160, 80, 40), and 200 with 1.5 gives 300, which is capped to
	 * 255.
	 */
	public static int manipulateColor(int color, float factor) {
		int a = Color.alpha(color);
		int r = Math.round(Color.red(color)   * factor);
		int g = Math.round(Color.green(color) * factor);
		int b = Math.round(Color.blue(color)  * factor);
		return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
	}

	public static StateListDrawable makeSelectorForColor(int color) {
		StateListDrawable res = new StateListDrawable();
		// The pressed state uses the color darkened by 0.8. The empty state set matches any state,
		// so it must stay after the pressed entry, because the first matching entry wins.
		res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ViewUtils.manipulateColor(color, 0.8f)));
		res.addState(new int[]{}, new ColorDrawable(color));
		return res;
	}

	public static void setUpActionBarCenterLogo(AppCompatActivity activity, boolean rightPadd){
		ActionBar actionBar = activity.getSupportActionBar();
		if(actionBar == null) return;

		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflator = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
		View v;
		// true inflates ab_imagem and false inflates ab_imagem_padright.
		if(rightPadd) {
			v = inflator.inflate(R.layout.ab_imagem, null);
		}else
		v = inflator.inflate(R.layout.ab_imagem_padright, null);

		// MATCH_PARENT width together with CENTER_HORIZONTAL gravity keeps the logo centered
		// across the whole bar.
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		//assign the view to the actionbar
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setCustomView(v, layoutParams);
	}

	public static class DownloadImageTask extends AsyncTask<String,Void,Drawable> {
		ImageButton imageButton;

		public DownloadImageTask(ImageButton imageButton) {
			this.imageButton = imageButton;
		}

		/**
		 * Runs on the UI thread before the download and shows the loading icon until onPostExecute
		 * replaces it.
		 */
		protected void onPreExecute(){
			imageButton.setImageResource(R.drawable.ic_loading_light_24dp);
		}

		protected Drawable doInBackground(String... urls) {
			// Only the first URL is used; a cache hit returns the stored drawable without any
			// network access.
			String urlDisplay = urls[0];
			if(GS_CacheDao.getInstance().cacheExists(urlDisplay))
			{
				return GS_CacheDao.getInstance().drawableByCodigo(urlDisplay);
			}
			Bitmap icon = null;
			try {
				InputStream in = new URL(urlDisplay).openStream();
				icon = BitmapFactory.decodeStream(in);
				if(icon != null)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality of 100 is ignored; the bytes are cached
					// under the URL.
					icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] iconBytes = baos.toByteArray();
					GS_CacheDao.getInstance().storeCacheByCodigo(urlDisplay,iconBytes);

					return new BitmapDrawable(JornalApp.getInstance().getResources(),icon);
				}
			} catch (Exception e) {
				Nlog.ex(getClass(), e);
			}
			return null;
		}

		protected void onPostExecute(Drawable icone) {
			if(icone == null) {
				imageButton.setImageResource(R.drawable.ic_image_light_24dp);
			}else
				imageButton.setImageDrawable(icone);
		}
	}

}
