/*
 * A web screen with all of WebViewActivity's behaviour; its factory builds an intent that carries
 * a feed, a paywall flag, a title and a URL together. onCreate then uses loadFeed when a feed is
 * present and paywall is false, and the URL and title otherwise.
 */
package br.com.weldelin.jornal.activitys;

import android.content.Context;
import android.content.Intent;

import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;

import com.zalrolin.nix.Nix_SaveRestoreStateHelper;

public class WebViewFullActivity extends WebViewActivity {

    public static Intent intentForWebViewFull(Context context, GS_MenuFeedEntity feed, boolean paywall, String url, String titulo) {
        Intent intent = new Intent(context, WebViewFullActivity.class);

        Nix_SaveRestoreStateHelper.addObject(intent, WebViewFullActivity.EXTRA_FEED, feed);
        intent.putExtra(WebViewFullActivity.EXTRA_PAYWALL, paywall);
        intent.putExtra(WebViewFullActivity.EXTRA_TITULO, titulo);
        intent.putExtra(WebViewFullActivity.EXTRA_URL, url);

        return intent;
    }

}
