/*
 * Sends screen-view and button-click events and user properties to Firebase Analytics through the
 * app-wide instance. Both event senders pass the key through filterEventName, so the event name,
 * item id and item name carry the same lowercase ASCII string with underscores. Each user property
 * is also mirrored into a JSON string kept in GS_Configs, which debug_logUserProperties prints.
 */
package br.com.weldelin.jornal.firebase;

import android.os.Bundle;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.Normalizer;

import org.json.JSONObject;

public class FBA_Helper
{
    /**
     * Stored in place of any user property value that Nix_Utils.stringIsEmpty reports as empty.
     */
    private static final String     UP_DATA_UNKNOW              = "desconhecido";

    public static final String      UP_USUARIO_ESTADO           = "usuario_estado";
    public static final String      UP_USUARIO_CIDADE           = "usuario_cidade";
    public static final String      UP_USUARIO_BAIRRO           = "usuario_bairro";
    public static final String      UP_USUARIO_LOCAL            = "usuario_local";
    public static final String      UP_USUARIO_PAIS             = "usuario_pais";
    public static final String      UP_USUARIO_TIPO             = "usuario_tipo";


    public static void sendScreenView(final String chaveTela)

    {
        sendScreenView(chaveTela, null);
    }

    /**
     * Uses the given FirebaseAnalytics when not null, otherwise the app-wide instance; exceptions
     * from sending are logged and swallowed.
     */
    public static void sendScreenView(final String chaveTela, FirebaseAnalytics a)

    {
        // Filtering runs before the try, so an exception from it, such as a null key in
        // Normalizer, reaches the caller instead of the log.
        final String tela = filterEventName(chaveTela);

        try
        {
            if (a == null)
                a = FirebaseAnalytics.getInstance(JornalApp.getInstance());

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, tela);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, tela);
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
            a.logEvent(tela, b);
        } catch (Exception e)
        {
            Nlog.ex("FBA Send Ex", e);
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the ASCII filter drops
     * those marks, and any other non-alphanumeric character becomes an underscore: "Página
     * Inicial" becomes "Pagina Inicial", then "pagina_inicial". Non-ASCII characters with no
     * decomposition are dropped, not replaced.
     */
    private static String filterEventName(String chaveTela) {

        chaveTela = Normalizer.normalize(chaveTela, Normalizer.Form.NFD);
        chaveTela = chaveTela.replaceAll("[^\\p{ASCII}]", "");
        chaveTela = chaveTela.replaceAll("[^a-zA-Z0-9]", "_");
        chaveTela = chaveTela.toLowerCase();

        return chaveTela;
    }

    public static void sendButtonClickEvent(String chaveClick)
    {
        try
        {
            FirebaseAnalytics a = FirebaseAnalytics.getInstance(JornalApp.getInstance());

            chaveClick = filterEventName(chaveClick); // Para o filtrar

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, chaveClick);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, chaveClick);
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            a.logEvent(chaveClick, b);
        } catch (Exception e)
        {
            Nlog.ex("FBA Send Ex", e);
        }
    }

    public static FirebaseAnalytics getAnalytics()
    {
        return FirebaseAnalytics.getInstance(JornalApp.getInstance());
    }

    public static void setUserProperty(String chave, String dado)
    {
        if (Nix_Utils.stringIsEmpty(dado))
            dado = UP_DATA_UNKNOW;

        // The analytics call runs first; the debug mirror below is best-effort and its failures
        // are ignored.
        getAnalytics().setUserProperty(chave, dado);

        // DEBUG TOOL
        try
        {
            JSONObject upJSON = debug_getUserProperties();
            upJSON.putOpt(chave, dado);

            debug_storeUserProperties(upJSON);
        } catch (Exception ignored)
        {
        }
    }

    private static JSONObject debug_getUserProperties()
    {
        try
        {
            // A missing key reads as "{}"; stored text that fails to parse falls through to an
            // empty object.
            String json = GS_Configs.getStringForKey("fba_userProperties_json", "{}");
            return new JSONObject(json);
        } catch (Exception e)
        {
            // DO NOTHING
        }

        return new JSONObject();
    }

    private static void debug_storeUserProperties(JSONObject props)
    {
        String s = props != null ? props.toString() : "{}";

        GS_Configs.setStringForKey("fba_userProperties_json", s);
    }

    public static void debug_logUserProperties()
    {
        Nlog.a("User Properties:\n" + debug_getUserProperties().toString());
    }
}
