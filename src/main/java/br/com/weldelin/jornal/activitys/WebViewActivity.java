/*
 * Shows a web page in a WebView, built either from a feed entity or from a plain URL and title
 * carried in the launching Intent, and rebuilds it from saved state when the activity is
 * recreated. The static factories build those intents. onCreate reads the extras (or the saved
 * bundle), wires the WebView clients and the JavaScript bridge, then either calls loadFeed or
 * loads the URL directly, possibly behind a premium warning. Feeds whose method is not "get" are
 * fetched by a POST Nix_Request, and onRequestOK renders the response. A static list of started
 * instances lets each newly started one finish the others, and the JavaScript bridge can close the
 * screen, toggle back navigation or report that the paywall is done.
 */
package br.com.weldelin.jornal.activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.WebViewHelper;
import br.com.weldelin.jornal.firebase.fcm.FCM_MessagingService;
import br.com.weldelin.jornal.helpers.ViewUtils;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.paywall.GS_PayWallManager;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_Graphics;
import com.zalrolin.nix.Nix_SaveRestoreStateHelper;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.activity.Nix_RequestBaseAppCompatActivity;
import com.zalrolin.nix.view.fontdrawable.NixFD_IconicFontDrawable;
import com.zalrolin.nix.view.fontdrawable.fonts.NixFD_FontAwesomeIcon;
import com.zalrolin.nix.ws.Nix_Request;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends Nix_RequestBaseAppCompatActivity implements MenuItem.OnMenuItemClickListener, WebViewHelper.JsInterface.JsInterfaceDelegate {
    public static final String EXTRA_FEED = "extra_feed";
    public static final String EXTRA_FEEDLIST = "extra_feedlist";
    public static final String EXTRA_PAYWALL = "extra_paywall";
    public static final String EXTRA_PREMIUM = "extra_premium";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITULO = "TITULO";
    public static final String EXTRA_SHAREURL = "SHARE_URL";
    public static final String EXTRA_ORIGIN = "extra_origin";
    public static final String EXTRA_WEBVIEW_BACK_ENABLED = "EXTRA_WEBVIEW_BACK_ENABLED";

    public static final String ORIGIN_PUSH = "push";

    /**
     * Shared by every instance and guarded by synchronizing on the list itself. An instance is
     * added in onStart and removed in onDestroy.
     */
    public static List<WebViewActivity> mOpenedActivitys = new ArrayList<>();


    /**
     * Sets paywall to false, so onCreate sends the feed through loadFeed. The feed goes in through
     * Nix_SaveRestoreStateHelper rather than putExtra and is read back with getObject under the
     * same key.
     */
    public static Intent intentForWebViewFeed(Context context, GS_MenuFeedEntity feed) {
        Intent intent = new Intent(context, WebViewActivity.class);

        Nix_SaveRestoreStateHelper.addObject(intent, WebViewActivity.EXTRA_FEED, feed);
        intent.putExtra(WebViewActivity.EXTRA_PAYWALL, false);

        return intent;
    }

    public static Intent intentForWebView(Context context, String titulo, String url) {
        return WebViewActivity.intentForWebView(context, titulo, url, null);
    }

    /**
     * The share extra is written only when shareUrl is non-empty, so the share menu item appears
     * only for a real URL.
     */
    public static Intent intentForWebView(Context context, String titulo, String url, String shareUrl) {
        Intent intent = new Intent(context, WebViewActivity.class);

        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_TITULO, titulo);
        if (!Nix_Utils.stringIsEmpty(shareUrl)) intent.putExtra(WebViewActivity.EXTRA_SHAREURL, shareUrl);

        intent.setAction(FCM_MessagingService.generateActionString());

        return intent;
    }

    /**
     * Sets paywall to true, so onCreate skips loadFeed even though a feed is attached and loads
     * the given URL instead. The feed is kept so that login and paywall completion can reopen it.
     */
    public static Intent intentForWebViewForPaywall(Context context, String titulo, String url, GS_MenuFeedEntity feed) {
        Intent intent = new Intent(context, WebViewActivity.class);

        intent.putExtra(WebViewActivity.EXTRA_PAYWALL, true);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_TITULO, titulo);

        intent.setAction(FCM_MessagingService.generateActionString());

        Nix_SaveRestoreStateHelper.addObject(intent, WebViewActivity.EXTRA_FEED, feed);

        return intent;
    }


    private GS_MenuFeedEntity feed;
    private List<GS_MenuFeedEntity> feedList;
    private WebView webView;
    private WebViewHelper.JsInterface jsInterface;
    /**
     * When false, Back finishes the screen instead of stepping through the WebView history. It can
     * be turned off by the intent extra or by the JavaScript bridge.
     */
    private boolean webViewBackEnabled = true;

    private WebViewHelper.LocalWebChromeClient mWebChromeClient;
    private WebViewHelper.LocalWebViewClient mWebViewClient;

    private String url;
    private String titulo;
    private String shareUrl;
    /**
     * Set once the pending request has been sent, so onStart never sends a stored request a second
     * time.
     */
    private boolean bBuscou = false;
    private boolean paywall = false;
    private boolean premium = false;

    /**
     * Wrapped in a Runnable so it can be handed to the premium warning as the callback that loads
     * the page. A null url loads nothing, and any exception is logged rather than thrown.
     */
    private Runnable loadWebView = new Runnable() {
        @Override
        public void run() {
            try {
                if (url != null) {
                    webView.loadUrl(url);
                }
            } catch (Exception e) {
                Nlog.ex(getClass(), e);
            }
        }
    };

    private final int MENU_ACTION_SHARE = 1;
    private final int MENU_ACTION_LOGIN = 2;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved under the same keys as the intent extras, so onCreate reads both sources
        // with the same code. webView.saveState adds the page history to this same bundle for
        // restoreState.
        super.onSaveInstanceState(outState);

        outState.putBoolean(WebViewActivity.EXTRA_PAYWALL, paywall);
        outState.putBoolean(WebViewActivity.EXTRA_PREMIUM, premium);
        outState.putString(WebViewActivity.EXTRA_URL, url);
        outState.putString(WebViewActivity.EXTRA_TITULO, titulo);
        outState.putString(WebViewActivity.EXTRA_SHAREURL, shareUrl);
        outState.putBoolean(WebViewActivity.EXTRA_WEBVIEW_BACK_ENABLED, webViewBackEnabled);

        Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_FEED, feed);
        Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_FEEDLIST, feedList);

        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Detaches the bridge from the WebView before dropping the reference. It tolerates being
     * called when the bridge is already null.
     */
    private void clearJsInterface() {
        if (jsInterface != null) {
            jsInterface.clearJSInstance(webView);
        }

        jsInterface = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the intent's own extras when the helper finds nothing for this intent or
        // saved state.
        Bundle extras = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForIntent(getIntent(), savedInstanceState);
        if (extras == null)
            extras = getIntent().getExtras();

        // The clients and the JavaScript bridge are attached before any load below, so the first
        // page already sees them.
        setContentView(R.layout.screen_webview);
        webView = (WebView) findViewById(R.id.webView);
        mWebChromeClient = new WebViewHelper.LocalWebChromeClient();
        mWebViewClient = new WebViewHelper.LocalWebViewClient(this);
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(mWebViewClient);
        jsInterface = new WebViewHelper.JsInterface(this, this);
        jsInterface.attachToWebView(webView);

        android.webkit.WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);
        // LOAD_NO_CACHE makes every load go to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        paywall = extras.getBoolean(WebViewActivity.EXTRA_PAYWALL);
        premium = extras.getBoolean(WebViewActivity.EXTRA_PREMIUM);
        webViewBackEnabled = extras.getBoolean(WebViewActivity.EXTRA_WEBVIEW_BACK_ENABLED, true);

        feed = (GS_MenuFeedEntity) Nix_SaveRestoreStateHelper.getObject(extras, EXTRA_FEED);
        feedList = (List<GS_MenuFeedEntity>) Nix_SaveRestoreStateHelper.getObject(extras, EXTRA_FEEDLIST);

        // A feed goes through loadFeed only when paywall is false. For example,
        // intentForWebViewForPaywall sets paywall to true, so even with a feed present the URL and
        // title branch runs.
        if (feed != null && !paywall) {
            loadFeed(feed, savedInstanceState);
        } else {
            if (!Nix_Utils.stringIsEmpty(extras.getString(WebViewActivity.EXTRA_TITULO))) {
                titulo = extras.getString(WebViewActivity.EXTRA_TITULO);
            } else {
                titulo = "Página da web";
            }

            setTitle(titulo);

            if (!Nix_Utils.stringIsEmpty(extras.getString(WebViewActivity.EXTRA_URL))) {
                url = extras.getString(WebViewActivity.EXTRA_URL);
            }

            if (!Nix_Utils.stringIsEmpty(extras.getString(WebViewActivity.EXTRA_SHAREURL))) {
                shareUrl = extras.getString(WebViewActivity.EXTRA_SHAREURL);
            }

            // Loads only on a fresh start. On recreation the WebView history saved in
            // onSaveInstanceState is restored instead of reloading.
            if (savedInstanceState == null) {
                if (premium) {
                    // A missing key yields 90, which takes the warning branch below.
                    int nivel = GS_Configs.getIntForKey("usuario_nivel", 90);

                    // only user levels 10 and 15 open premium content without the warning
                    if (nivel != 10 && nivel != 15) {
                        GS_PayWallManager.getInstance().openAlertWarningPremium(this, null, loadWebView);
                    } else {
                        loadWebView.run();
                    }
                } else {
                    loadWebView.run();
                }
            } else {
                webView.restoreState(savedInstanceState);
            }
        }

        Nix_SaveRestoreStateHelper.bundleClearId(extras);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Released only here: the page keeps its bridge while the activity is in the background.
        clearJsInterface();
        WebViewActivity.removeActivityFromWatchList(this);
        super.onDestroy();
    }

    /**
     * The contains check keeps the list free of duplicates, because onStart runs every time the
     * activity becomes visible again.
     */
    private static void addActivityToWatchList(WebViewActivity activity) {
        synchronized (mOpenedActivitys) {
            if (!mOpenedActivitys.contains(activity)) mOpenedActivitys.add(activity);
        }
    }

    private static void removeActivityFromWatchList(WebViewActivity activity) {
        synchronized (mOpenedActivitys) {
            if (mOpenedActivitys.contains(activity)) mOpenedActivitys.remove(activity);
        }
    }

    /**
     * Finishes every listed instance except this one, so the most recently started web screen is
     * the one left open.
     */
    private void closeOtherWebViewActivities() {
        synchronized (mOpenedActivitys) {
            for (WebViewActivity activity : mOpenedActivitys) {
                if (activity != this) activity.finish();
            }
        }
    }

    /**
     * Fills url, shareUrl and titulo from the feed, then loads by GET or POST depending on the
     * feed's method. The title falls back from editorial to titulo to a fixed text, and the app
     * version is appended when the feed asks for it. Example: an empty editorial, titulo "X" and
     * version "1.2" give "X 1.2".
     */
    private void loadFeed(GS_MenuFeedEntity feed, Bundle savedInstanceState) {
        this.feed = feed;

        if (!Nix_Utils.stringIsEmpty(feed.getShare_url())) {
            shareUrl = feed.getShare_url();
        }

        url = feed.getUrl();

        titulo = feed.getEditorial();
        if (Nix_Utils.stringIsEmpty(titulo))
            titulo = feed.getTitulo();
        if (Nix_Utils.stringIsEmpty(titulo))
            titulo = "Página na web";

        if (feed.getExtra_exibir_versao_titulo())
            titulo += " " + JornalApp.getVersionName();

        setTitle(titulo);

        ViewUtils.setUpActionBarCenterLogo(this, !Nix_Utils.stringIsEmpty(shareUrl));

        // Reads the session token from one config key and falls back to a second key when the
        // first is absent.
        String session = GS_Configs.getStringForKey("api_key_token", null);
        if (session == null) {
            session = GS_Configs.getStringForKey("imafyst7jv8mS7X0bU6PfHczRwDojbTxPlSu5q");
        }

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        LocationListenerManager locationManager = LocationListenerManager.getInstance();
        // Formats the location as "latitude,longitude", for example "-23.5,-46.6".
        String location = locationManager.getLatitude() + "," + locationManager.getLongitude();
        // A null method becomes "get". Only the exact string "get" takes the query-string branch;
        // any other value is posted.
        if (feed.getMethod() == null) feed.setMethod("get");

        if (feed.getMethod().equals("get")) {
            if (feed.getUsar_location()) {
                // In the GET branch the parameters go into the query string, for example
                // url?location=-23.5,-46.6&session=....
                uriBuilder.appendQueryParameter("location", location);
            }
            if (feed.getUsar_session()) {
                uriBuilder.appendQueryParameter("session", session);
            }
            if (savedInstanceState == null) {
                webView.loadUrl(uriBuilder.build().toString());
            } else {
                webView.restoreState(savedInstanceState);
            }
        } else {
            if (savedInstanceState == null) {
                // In the POST branch the same parameters are sent as a form body, and the response
                // is later rendered by onRequestOK rather than loaded by URL.
                Nix_Request request = new Nix_Request();
                request.setDelegate(this);
                request.setUrl(url);
                request.setMethod(Nix_Request.METHOD_POST);
                request.setDataType(Nix_Request.TYPE_STRING);
                if (feed.getUsar_location()) {
                    request.addPostParameter("location", location);
                }
                if (feed.getUsar_session() && session != null) {
                    request.addPostParameter("session", session);
                }


                // Stored so that onRequestOK and onStart can reach it through the base class.
                setRequest(request);
                // Sent here, so onStart must not send it again.
                bBuscou = true;
                request.send();
            } else {
                webView.restoreState(savedInstanceState);
            }
        }
    }

    /**
     * Renders the POST response into the WebView, using the request URL as the base so that
     * relative links and resources resolve. The MIME type defaults to text/html and the charset to
     * UTF-8. Clearing the stored request afterwards stops onStart from finding it again.
     */
    @Override
    public void onRequestOK(Nix_Request request) {
        super.onRequestOK(request);

        String mime = request.getResponseHeader("Content-Type");
        if (mime == null) mime = "text/html";
        String encoding = request.getCharset();
        if (encoding == null) encoding = "UTF-8";
        webView.loadDataWithBaseURL(request.getUrl(), request.getStringResponse(), mime, encoding, null);
        setRequest(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        WebViewActivity.addActivityToWatchList(this);

        closeOtherWebViewActivities();

        // Sends a request stored earlier only if none has been sent yet. loadFeed sets bBuscou
        // itself, so its POST is not sent twice.
        if (!bBuscou) {
            Nix_Request request = getRequest();
            if (request != null) {
                bBuscou = true;
                request.send();
            }
        }
    }

    @Override
    protected void showInfoForRequestErrorWithStatus(int status, Nix_Request request, Exception e) {
        // Appends the exception message, when there is one, to the generic connection-error text
        // shown in a long toast.
        String msgErro = getResources().getString(R.string.alert_erroConexaoExplicado);
        if (e.getMessage() != null) msgErro += " " + e.getMessage();
        Nix_ActivityUtils.makeLongToast(msgErro);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu mMenu) {
        // A paywall screen shows only the login item. Otherwise the share icon is added only when
        // there is a share URL.
        if (paywall) {
            MenuItem mMenuLogin = mMenu.add(Menu.NONE, MENU_ACTION_LOGIN, Menu.NONE, "");
            mMenuLogin.setTitle(R.string.activity_web_login);
            mMenuLogin.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            if (!Nix_Utils.stringIsEmpty(shareUrl)) {
                MenuItem mMenuShare = mMenu.add(Menu.NONE, MENU_ACTION_SHARE, Menu.NONE, "");
                NixFD_IconicFontDrawable icon = new NixFD_IconicFontDrawable(NixFD_FontAwesomeIcon.SHARE_ALT);
                icon.setIconPadding(Nix_Graphics.convertDpToPx(1));
                icon.setIntrinsicHeight(Nix_Graphics.convertDpToPx(20));
                icon.setIntrinsicWidth(Nix_Graphics.convertDpToPx(20));
                icon.setIconColor(ContextCompat.getColor(getBaseContext(), R.color.menu_item_default));
                mMenuShare.setIcon(icon);
                mMenuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        return super.onCreateOptionsMenu(mMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_ACTION_SHARE:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, titulo);

                try {
                    startActivity(sharingIntent);
                } catch (Exception e) {
                    Nix_ActivityUtils.makeLongToast(R.string.toast_erroCompartilhar);
                }

                return true;
            case MENU_ACTION_LOGIN:
                Nix_AlertUtils.showTwoAlert(this, R.string.activity_web_alert_confirmeFormulario, 0,
                        (DialogInterface dialogInterface, int i) -> {
                            LoginActivity.startActivityForNews(WebViewActivity.this, feed);
                            WebViewActivity.this.finish();
                        }, null, R.string.activity_web_alert_confirmeFormulario_avancar, R.string.activity_web_alert_confirmeFormulario_voltar);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Besides the window title, this forces the action bar to show its title text.
        super.setTitle(title);

        ActionBar ab = getSupportActionBar();
        if (ab == null) return;

        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(title);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the WebView together with the activity.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history when that is allowed, and leaves the screen only
        // when there is nothing to go back to.
        if (webView != null && webViewBackEnabled && webView.canGoBack()) {
            webView.goBack();
        } else {
            controlledFinish(true);
        }
    }

    /**
     * When the intent's origin extra is "push", this starts MenuFeedActivity before leaving.
     * callSuperBack chooses between the normal Back handling and a plain finish, which is what the
     * bridge callbacks use.
     */
    private void controlledFinish(boolean callSuperBack) {
        boolean isPush = false;
        Intent intent = getIntent();
        if (intent != null) {
            isPush = intent.hasExtra(EXTRA_ORIGIN) && intent.getStringExtra(EXTRA_ORIGIN).equals(ORIGIN_PUSH);
        }

        if (isPush) {
            Intent intentMenuFeed = new Intent(this, MenuFeedActivity.class);
            startActivity(intentMenuFeed);
        }

        if (callSuperBack) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void jsInterfaceRequestedToClose(WebViewHelper.JsInterface jsInterface) {
        controlledFinish(false);
    }

    @Override
    public void jsInterfaceRequestedToPaywallDone(WebViewHelper.JsInterface jsInterface) {
        // Reopens the same feed through intentForWebViewFeed, which sets paywall to false, before
        // closing this paywall screen. Nothing is reopened when there is no feed.
        if (feed != null) {
            Intent intent = intentForWebViewFeed(this, feed);
            startActivity(intent);
        }

        controlledFinish(false);
    }

    @Override
    public WebView jsInterfaceNeedsWebview(WebViewHelper.JsInterface jsInterface) {
        return webView;
    }

    @Override
    public void jsInterfaceSetWebviewBackEnabled(WebViewHelper.JsInterface jsInterface, boolean enabled) {
        webViewBackEnabled = enabled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
