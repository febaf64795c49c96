/*
 * Shows a web page in a WebView, either a bare URL or a menu feed entry, and wires a JavaScript
 * bridge into it. For a feed, optional location and session values are added to its URL: as query
 * parameters when the method is GET, or as POST parameters on a Nix_Request whose string response
 * is later loaded with the request URL as base. When the fragment is recreated from saved state,
 * the WebView's own saved state is restored instead of loading the page again. bBuscou records
 * that a request was sent, so onStart never sends it a second time. onDestroyView detaches the
 * bridge.
 */
package br.com.weldelin.jornal.activitys.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.LocationListenerManager;
import br.com.weldelin.jornal.activitys.genericas.WebViewHelper;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_SaveRestoreStateHelper;
import com.zalrolin.nix.activity.Nix_RequestBaseFragment;
import com.zalrolin.nix.ws.Nix_Request;

public class WebViewFragment extends Nix_RequestBaseFragment implements WebViewHelper.JsInterface.JsInterfaceDelegate {

    /**
     * Bundle key for the feed object, used both in the creation arguments and in the saved state
     * through Nix_SaveRestoreStateHelper.
     */
    public static final String EXTRA_FEED = "extra_feed";
    /**
     * Bundle key for the plain URL in the saved state.
     */
    public static final String EXTRA_URL = "extra_url";

    private WebView webView;
    private WebViewHelper.LocalWebChromeClient mWebChromeClient;
    private WebViewHelper.LocalWebViewClient mWebViewClient;

    private WebViewHelper.JsInterface jsInterface;

    private String url;
    private GS_MenuFeedEntity feed;
    /**
     * True once this fragment has sent a request, so a pending request is sent at most once.
     */
    private boolean bBuscou = false;

    /**
     * Packs the feed into the arguments; a fragment built this way loads the feed's URL, not the
     * url field.
     */
    public static WebViewFragment createWebViewFragment(GS_MenuFeedEntity feed) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle extra = new Bundle();
        Nix_SaveRestoreStateHelper.addObject(extra, WebViewFragment.EXTRA_FEED, feed);
        fragment.setArguments(extra);
        return fragment;
    }

    /**
     * Only used when no feed was given: onCreateView loads this URL directly, so it must be set
     * before the view is created.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setRequest(Nix_Request request) {
        super.setRequest(request);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feed != null) {
            Nix_SaveRestoreStateHelper.addObject(outState, EXTRA_FEED, feed);
        }
        if (webView != null) {
            webView.saveState(outState);
        }
        outState.putString(EXTRA_URL, url);
    }

    @Override
    public void onDestroyView() {
        // Released only with the view: the page keeps its bridge while the fragment is in the
        // background.
        clearJsInterface();
        super.onDestroyView();
    }

    /**
     * Detaches the bridge from the page and the login manager and drops its context and delegate.
     * Nulling the field makes a second call do nothing.
     */
    private void clearJsInterface() {
        if (jsInterface != null) {
            jsInterface.clearJSInstance(webView);
        }
        jsInterface = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments kept in the saved state take priority; otherwise the fragment's original
        // arguments are used.
        Bundle arguments = Nix_SaveRestoreStateHelper.checkSavedInstanceStateForFragmentArguments(this, savedInstanceState);
        if (arguments == null) arguments = getArguments();
        View view = inflater.inflate(R.layout.screen_webview, container, false);
        feed = (GS_MenuFeedEntity) Nix_SaveRestoreStateHelper.getObject(arguments, EXTRA_FEED);
        webView = (WebView) view.findViewById(R.id.webView);

        mWebChromeClient = new WebViewHelper.LocalWebChromeClient();
        mWebViewClient = new WebViewHelper.LocalWebViewClient(null); // o contexto precisa ser configurado depois
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(mWebViewClient);
        // JavaScript must be on for both the bridge and the script injected after each page load.
        // LOAD_NO_CACHE makes every load go to the network.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The bridge uses this context to start share and open intents, and uses the fragment as
        // its delegate to reach the WebView.
        jsInterface = new WebViewHelper.JsInterface(getContext(), this);
        jsInterface.attachToWebView(webView);

        // Without a feed only the url field matters; with a saved state the WebView history
        // replaces a new load.
        if (feed == null) {
            if (savedInstanceState == null) {
                webView.loadUrl(url);
            } else {
                webView.restoreState(savedInstanceState);
            }
        } else {
            url = feed.getUrl();
            // usar verificacao extra para tentar carregar a session key previa
            String sessionToken = GS_Configs.getStringForKey("api_key_token", null);
            // If no token is stored, a second config key is tried, and the token can still end up
            // null.
            if (sessionToken == null) {
                sessionToken = GS_Configs.getStringForKey("imafyst7jv8mS7X0bU6PfHczRwDojbTxPlSu5q");
            }
            LocationListenerManager listener = LocationListenerManager.getInstance();
            // Sent as "lat,lng": latitude -23.5 and longitude -46.6 give "-23.5,-46.6".
            String locationKey = listener.getLatitude() + "," + listener.getLongitude();
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            // A missing method defaults to GET. Any other value, including "GET" in capitals,
            // takes the POST branch.
            if (feed.getMethod() == null) feed.setMethod("get");
            if (feed.getMethod().equals("get")) {
                // With both flags set, the loaded URL gains ?location=-23.5,-46.6&session=<token>.
                if (feed.getUsar_location()) {
                    uriBuilder.appendQueryParameter("location", locationKey);
                }
                if (feed.getUsar_session()) {
                    uriBuilder.appendQueryParameter("session", sessionToken);
                }
                if (savedInstanceState == null) {
                    webView.loadUrl(uriBuilder.build().toString());
                } else {
                    webView.restoreState(savedInstanceState);
                }
            } else {
                if (savedInstanceState == null) {
                    // The POST response text is not loaded here; onRequestOK puts it into the
                    // WebView. setRequest stores the request in the base fragment, where
                    // getRequest finds it.
                    Nix_Request request = new Nix_Request();
                    request.setDelegate(this);
                    request.setUrl(url);
                    request.setMethod(Nix_Request.METHOD_POST);
                    request.setDataType(Nix_Request.TYPE_STRING);
                    if (feed.getUsar_location()) {
                        request.addPostParameter("location", locationKey);
                    }
                    // The session is posted only when a token was found.
                    if (feed.getUsar_session() && sessionToken != null) {
                        request.addPostParameter("session", sessionToken);
                    }
                    setRequest(request);
                    // Sent here, so onStart must not send it again.
                    bBuscou = true;
                    request.send();
                } else {
                    webView.restoreState(savedInstanceState);
                }
            }
        }

        Nix_SaveRestoreStateHelper.bundleClearId(arguments);
        return view;
    }

    @Override
    public void onRequestOK(Nix_Request request) {
        super.onRequestOK(request);
        String contentType = request.getResponseHeader("Content-Type");
        if (contentType == null) contentType = "text/html";
        String encoding = request.getCharset();
        if (encoding == null) encoding = "UTF-8";
        webView.loadDataWithBaseURL(request.getUrl(), request.getStringResponse(), contentType, encoding, null);
        setRequest(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        mWebViewClient.setContext(getActivity());
        if (!bBuscou) {
            Nix_Request request = getRequest();
            if (request != null) {
                bBuscou = true;
                request.setDelegate(this);
                request.send();
            }
        }
    }

    @Override
    public void onPause() {
        // Keeps the WebView's pause and resume in step with the fragment's.
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void showInfoForRequestErrorWithStatus(int status, Nix_Request request, Exception exception) {
        String message = getResources().getString(R.string.alert_erroConexaoExplicado);
        if (exception.getMessage() != null) {
            message = message + " " + exception.getMessage();
        }
        Nix_ActivityUtils.makeLongToast(message);
    }

    @Override
    public WebView jsInterfaceNeedsWebview(WebViewHelper.JsInterface jsInterface) {
        return webView;
    }

    @Override
    public void jsInterfaceRequestedToClose(WebViewHelper.JsInterface jsInterface) {
        // nada a fazer aqui
    }

    @Override
    public void jsInterfaceRequestedToPaywallDone(WebViewHelper.JsInterface jsInterface) {
        // nada a fazer aqui
    }

    @Override
    public void jsInterfaceSetWebviewBackEnabled(WebViewHelper.JsInterface jsInterface, boolean enabled) {
        // nada a fazer aqui
    }

}
