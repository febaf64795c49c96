/*
 * Stand-in for the phone's part of push (Google Play services, a host service, not rebuilt). On a
 * phone they register the app with FCM, firebase-iid keeps the token they answer in its token
 * store, and the app's MESSAGING_EVENT service gets the new token and the data messages. Here the
 * token is written into that store of the served firebase-iid 20.1.5 (no network: the library
 * reads it back through FirebaseInstanceId.getToken()), and the service gets onNewToken and
 * onMessageReceived with a RemoteMessage built as the library builds one.
 */
package hospedeiro;

import android.app.Application;
import android.content.SharedPreferences;

import br.com.weldelin.jornal.firebase.fcm.FCM_MessagingService;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class PushStandIn {

    /** A new token for this app: kept where firebase-iid keeps it, then handed to the app's service. */
    public static void entregarToken(String token) {
        guardarToken(token);
        servico().onNewToken(token);
    }

    /** An FCM data message from the project's sender, delivered to the app's service. */
    public static void entregarMensagem(Map<String, String> dados) {
        String remetente = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        servico().onMessageReceived(new RemoteMessage.Builder(remetente + "@gcm.googleapis.com").setData(dados).build());
    }

    /** A new install holds no token: firebase-iid's store outlives the test that wrote it (below). */
    public static void esquecerTokens() {
        lojaDeTokens().edit().clear().commit();
    }

    /** The app's messaging service, created as the system creates it for a delivery. */
    private static FCM_MessagingService servico() {
        return Robolectric.buildService(FCM_MessagingService.class).create().get();
    }

    /**
     * firebase-iid keeps tokens in the preferences "com.google.android.gms.appid", key
     * "|T|<sender>|*", as JSON with the token, the app's version code and the time it was given.
     * Its store is a static bound to the preferences it opened first in this JVM (Robolectric keeps
     * it from test to test), so the host writes through the store's own preferences.
     */
    private static SharedPreferences lojaDeTokens() {
        try {
            FirebaseInstanceId.getInstance(FirebaseApp.getInstance());
            SharedPreferences prefs = null;
            for (Field loja : FirebaseInstanceId.class.getDeclaredFields()) {
                if (!Modifier.isStatic(loja.getModifiers())) continue;
                for (Field f : loja.getType().getDeclaredFields()) {
                    if (f.getType() != SharedPreferences.class) continue;
                    loja.setAccessible(true);
                    f.setAccessible(true);
                    prefs = (SharedPreferences) f.get(loja.get(null));
                }
            }
            return prefs;
        } catch (Exception e) {
            throw new IllegalStateException("firebase-iid: loja de tokens não encontrada", e);
        }
    }

    private static void guardarToken(String token) {
        try {
            FirebaseApp firebase = FirebaseApp.getInstance();
            SharedPreferences prefs = lojaDeTokens();
            Application app = RuntimeEnvironment.getApplication();
            int versao = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            prefs.edit().putString("|T|" + firebase.getOptions().getGcmSenderId() + "|*", new JSONObject()
                    .put("token", token).put("appVersion", Integer.toString(versao))
                    .put("timestamp", System.currentTimeMillis()).toString()).commit();
        } catch (Exception e) {
            throw new IllegalStateException("firebase-iid: o token não pôde ser guardado", e);
        }
    }
}
