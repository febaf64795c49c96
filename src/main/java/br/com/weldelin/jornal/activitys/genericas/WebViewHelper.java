/*
 * Groups WebView helpers: a chrome client, a view client, a JavaScript bridge and a gesture
 * listener. The view client logs load errors and injects an asset script after each page finishes.
 * The bridge is exposed to page scripts as gs_AppJsInterface and takes commands either as plain
 * names or as JSON with cmd and params. It acts on them (share, open externally, user info,
 * paywall checks, session refresh) and answers by running window.gs_callback(name, value) on the
 * WebView's thread. It also listens to the login manager, so a session refresh started by the page
 * is answered when the user status updates. attachToWebView must be matched by clearJSInstance,
 * which drops the listener, context and delegate.
 */
package br.com.weldelin.jornal.activitys.genericas;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuConfiguracaoManager;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.GS_LoginManager;
import br.com.weldelin.jornal.paywall.GS_PayWallManager;

import com.zalrolin.nix.Nix_Device;
import com.zalrolin.nix.Nlog;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewHelper {

    /**
     * Name under which page scripts see the bridge object.
     */
    public static final String JS_INTERFACE_NAME = "gs_AppJsInterface";

    public static class LocalWebChromeClient extends WebChromeClient {
        /**
         * The three-argument overload is forwarded to the two-argument one, dropping the requested
         * orientation.
         */
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }
    }

    public static class LocalWebViewClient extends WebViewClient {
        /**
         * Used to read assets. It may be null until setContext is called, and injectScriptFile
         * needs it.
         */
        private Context mContext;

        public LocalWebViewClient(Context context) {
            super();
            mContext = context;
        }

        public void setContext(Context context){
            mContext = context;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Nlog.a("WebViewJS-Error:" + error.getDescription());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Nlog.a("WebViewJS-Error: " + description);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectScriptFile(view, "webview_script.js"); // see asset folder
        }

        private void injectScriptFile(WebView view, String fileName) {
            try {
                // The buffer is sized by available() and filled with a single read.
                InputStream input = mContext.getAssets().open(fileName);
                byte[] buffer = new byte[input.available()];
                input.read(buffer);
                input.close();

                // String-ify the script byte-array using BASE64 encoding !!!
                String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                view.loadUrl("javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        // Tell the browser to BASE64-decode the string into your script !!!
                        "script.innerHTML = window.atob('" + encoded + "');" +
                        "parent.appendChild(script)" +
                        "})()");
            } catch (IOException e) {
                // If the asset can't be read, the trace is printed and the page stays without the
                // script.
                e.printStackTrace();
            }
        }

    }

    public static class JsInterface implements GS_LoginManager.GS_LoginManagerListener {

        private Context context;
        /**
         * Set only by sessionRefresh, so that only a refresh the page asked for gets a
         * sessionRefresh reply.
         */
        private boolean mWaitingSessionCallback = false;

        /**
         * Implemented by the host to supply the WebView and to react to close, paywall-done and
         * back-button commands.
         */
        public interface JsInterfaceDelegate {
            WebView jsInterfaceNeedsWebview(JsInterface jsInterface);
            void jsInterfaceRequestedToClose(JsInterface jsInterface);
            void jsInterfaceRequestedToPaywallDone(JsInterface jsInterface);
            void jsInterfaceSetWebviewBackEnabled(JsInterface jsInterface, boolean enableBackButton);
        }

        private JsInterfaceDelegate delegate;

        public JsInterface(Context context, JsInterfaceDelegate delegate) {
            super();
            this.context = context;
            this.delegate = delegate;
        }

        /**
         * Removing first means repeated attaches leave a single instance under the name. The login
         * listener added here is removed only by clearJSInstance.
         */
        public void attachToWebView(WebView webView) {
            try {
                webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            } catch (Exception e) {
                Nlog.ex(getClass(), e);
            }
            webView.addJavascriptInterface(this, JS_INTERFACE_NAME);

            GS_LoginManager.getInstance().addUpdateListener(this);
        }

        /**
         * Turns the value into a JavaScript literal. Strings are wrapped in double quotes, JSON
         * objects and arrays use their text, and booleans and other plain values go through
         * String.valueOf. For example, ("userInfo", {"nivel":"x"}) runs
         * window.gs_callback("userInfo", {"nivel":"x"});.
         */
        private void callGSCallback(String callbackName, Object value) {
            String valueString;
            if (value instanceof String) {
                valueString = "\"" + value + "\"";
            } else if (value instanceof JSONObject) {
                valueString = ((JSONObject) value).toString();
            } else if (value instanceof JSONArray) {
                valueString = ((JSONArray) value).toString();
            } else if (value instanceof Double) {
                valueString = ((JSONArray) value).toString();
            } else {
                valueString = String.valueOf(value);
            }
            callJavascript("window.gs_callback(\"" + callbackName + "\", " + valueString + ");");
        }

        /**
         * Bridge calls come in off the UI thread, so the script is posted to the WebView. It runs
         * through evaluateJavascript from KitKat on, and through a javascript: URL before that. It
         * returns quietly when there is no delegate or no WebView, as after clearJSInstance.
         */
        private void callJavascript(final String script) {
            if (delegate == null) return;
            try {
                final WebView webView = delegate.jsInterfaceNeedsWebview(this);
                if (webView == null) return;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript(script, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        Nlog.a("Javascript response: " + s);
                                    }
                                });
                            } else {
                                webView.loadUrl("javascript:" + script);
                            }
                        } catch (Exception e) {
                            Nlog.ex(getClass(), e);
                        }
                    }
                });
            } catch (Exception e) {
                Nlog.ex(getClass(), e);
            }
        }

        @SuppressWarnings("WeakerAccess")
        @JavascriptInterface
        public void sendCommand(String command) {
            Nlog.a("Recebeu comando javascript:" + command);
            if (command == null) return;
            String cmd = command;
            Object params = null;
            if (command.trim().startsWith("{")) {
                try {
                    JSONObject jsonObj = new JSONObject(command);
                    cmd = jsonObj.optString("cmd");
                    if (jsonObj.has("params")) {
                        params = jsonObj.get("params");
                    }
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), e.getMessage(), e);
                }
            }

            if (cmd.equals("close")) {
                command_close();
            } else if (cmd.equals("share")) {
                if (params instanceof String) {
                    command_share((String) params);
                }
            } else if (cmd.equals("openExternal")) {
                if (params instanceof String) {
                    command_openExternal((String) params);
                }
            }  else if (cmd.equals("userInfo")) {
                command_userInfo();
            }  else if (cmd.equals("paywallCheck") || cmd.equals("paywallCheckIncrement")) {
                if (params instanceof String) {
                    command_paywallCheck(cmd.equals("paywallCheckIncrement"), (String) params);
                }
            }  else if (cmd.equals("paywallDone")) {
                if (delegate != null) {
                    delegate.jsInterfaceRequestedToPaywallDone(this);
                }
            } else if (cmd.equals("sessionRefresh")) {
                command_sessionRefresh();
            } else if (cmd.equals("webviewBackEnabled")) {
                if (params instanceof Boolean) {
                    command_webviewBackEnabled((Boolean) params);
                }
            }
        }

        private void command_close() {
            if (delegate != null) {
                delegate.jsInterfaceRequestedToClose(this);
            }
        }

        /**
         * Sends the text through ACTION_SEND. If no app can take it, a toast is shown, and after
         * clearJSInstance nothing happens.
         */
        private void command_share(String params) {
            if (context == null) return;
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, params);
            try {
                context.startActivity(sharingIntent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.toast_erroCompartilhar, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Opens params as a URI with ACTION_VIEW, and shows a toast if no app can open it.
         */
        private void command_openExternal(String params) {
            if (context == null) return;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(params));
            try {
                context.startActivity(i);
            } catch (Exception e) {
                Toast.makeText(context, R.string.toast_erroOperacao, Toast.LENGTH_SHORT).show();
            }
        }

        private void command_userInfo() {
            callGSCallback("userInfo",  baseJsonUserInfo());
        }

        /**
         * Builds a feed entity with type 101, paywall control taken from ativo_pay_wall, and
         * premium set when tipo is "assinante". The paywall manager checks it, and podeAcessar is
         * true only for OK. If the check throws, the reply simply has no podeAcessar.
         */
        private void command_paywallCheck(boolean incrementa, String tipo) {
            JSONObject dados = baseJsonUserInfo();
            GS_MenuFeedEntity menuFake = new GS_MenuFeedEntity();
            menuFake.setTipo_id(101);
            menuFake.setPw_controlar(GS_Configs.getBooleanForKey("ativo_pay_wall"));
            menuFake.setPw_premium(tipo.equals("assinante"));
            try {
                GS_PayWallManager.PaywallCheckResult checkResult = GS_PayWallManager.getInstance().checkPaywallWarningForFeed(menuFake, incrementa);
                dados.putOpt("podeAcessar", checkResult.equals(GS_PayWallManager.PaywallCheckResult.OK));
            } catch (Exception e) {
                // ignore
            }
            // The reply carries the same name as the command received.
            callGSCallback(incrementa ? "paywallCheckIncrement" : "paywallCheck", dados);
        }

        private void command_webviewBackEnabled(Boolean enable) {
            if (delegate != null) {
                delegate.jsInterfaceSetWebviewBackEnabled(this, enable);
            }
        }

        private void command_sessionRefresh() {
            // The flag is set before the forced check so that the resulting status update is
            // answered by managerDidUpdateUserStatus.
            mWaitingSessionCallback = true;
            // forcar a validar a sessao no ws tbm
            MenuConfiguracaoManager.getInstance().clearMenuCheckInfo();
            GS_LoginManager.getInstance().checkLoginForcado();
        }

        /**
         * Holds the user level code, the device UUID, the fixed "ANDROID" and three paywall
         * counters from config, each defaulting to 0. If a step fails it is logged, and the fields
         * added so far are returned.
         */
        public JSONObject baseJsonUserInfo() {
            JSONObject dados = new JSONObject();
            try {
                dados.putOpt("nivel", GS_LoginManager.getNivelUsuarioAtual().getNivelStringCode());
                dados.putOpt("uuid", Nix_Device.getUUID());
                dados.putOpt("sisop", "ANDROID");
                dados.putOpt("paywallAtual", GS_Configs.getIntForKey("clicks_pay_wall", 0));
                dados.putOpt("paywallMaximo", GS_Configs.getIntForKey("maximo_pay_wall", 0));
                dados.putOpt("paywallLimite", GS_Configs.getIntForKey("limite_pay_wall", 0));
            } catch (Exception e) {
                Nlog.ex(getClass(), e);
            }
            return dados;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getAppVersion() {
            // The page reads this directly as the return value, with no callback.
            return JornalApp.getVersionName();
        }

        /**
         * Undoes attachToWebView. With context and delegate null, later commands and replies do
         * nothing, and the JS object and login listener are removed.
         */
        public void clearJSInstance(WebView webView) {
            if (context != null) {
                context = null;
            }
            if (webView != null) {
                webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            }
            if (delegate != null) {
                delegate = null;
            }
            GS_LoginManager.getInstance().removeUpdateListener(this);
        }

        @Override
        public void managerDidUpdateUserStatus(GS_LoginManager manager, GS_LoginManager.NivelUsuario nivel) {
            if (mWaitingSessionCallback) {
                mWaitingSessionCallback = false;
                callGSCallback("sessionRefresh",  baseJsonUserInfo());
            }
        }
    }

    /**
     * Consumes down and single-tap events (true) and declines scroll and fling (false), so those
     * go on to other handlers.
     */
    public static class OnGestureListenerImpl implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

}
