package br.com.weldelin.jornal.model.geral;

import android.content.Context;
import android.os.Environment;

import br.com.weldelin.jornal.R;

import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nix_FileUtils;
import com.zalrolin.nix.Nlog;

import org.json.JSONArray;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * App preferences (the Nix_Configs store) plus the fixed settings of res/values/gs_configs.xml:
 * product codes and the addresses of the web services and pages.
 */
public class GS_Configs extends Nix_Configs {

    public enum VersaoAppAtual { NH, EX }

    /**
     * The toolbar list of the last configuration, stored by ConfiguracaoCmd as a JSON array text.
     */
    public static final String KEY_TOOLBAR_MENU_LISTA = "toolbar_menu_lista";

    private static int wsNumberSequence = 0;

    private static String setting(int resId) {
        return getContext().getString(resId);
    }

    // JornalApp passes int literals
    public static boolean setLongForKey(String key, long value) {
        return Nix_Configs.setLongForKey(key, Long.valueOf(value));
    }

    public static String getVeiculoSiglaInterna() {
        return setting(R.string.gs_veiculo_sigla);
    }

    public static String getProdutoToken() {
        return setting(R.string.gs_produto_token);
    }

    public static String getXAPIKeyApp() {
        return setting(R.string.gs_xapikey_app);
    }

    public static String getGACodigo() {
        return setting(R.string.gs_ga_codigo);
    }

    public static int sas_getSiteId() {
        return getContext().getResources().getInteger(R.integer.gs_sas_site_id);
    }

    public static String getUrlPrefixoPadrao() {
        return setting(R.string.gs_url_prefixo_padrao);
    }

    public static String getUrlPrefixoAuth() {
        return setting(R.string.gs_url_prefixo_auth);
    }

    public static String getDefaultURL() {
        return setting(R.string.gs_url_site);
    }

    public static String getPaywallUrlCadastro() {
        return setting(R.string.gs_url_cadastro);
    }

    public static String getUrlLoja() {
        return setting(R.string.gs_url_loja);
    }

    public static String getUrlRadio() {
        return setting(R.string.gs_url_radio);
    }

    public static String getUrlGeocoder() {
        return setting(R.string.gs_url_geocoder);
    }

    public static String getUrlAnuncios() {
        return setting(R.string.gs_url_anuncios);
    }

    /**
     * Ordem of the menu rows parsed in this process: each call returns the next number, so
     * children keep the order in which they came.
     */
    public static synchronized void iniciarWsNumberNextSequence() {
        wsNumberSequence = 0;
    }

    public static synchronized int getWsNumberNextSequence() {
        return ++wsNumberSequence;
    }

    /**
     * Empty array when no configuration was stored yet, or when the stored text is not an array.
     */
    public static JSONArray getToolbarMenuList() {
        try {
            return new JSONArray(getStringForKey(KEY_TOOLBAR_MENU_LISTA, "[]"));
        } catch (Exception e) {
            Nlog.ex("toolbar menu lista", e);
            return new JSONArray();
        }
    }

    /**
     * Price of one edition by its weekday. A null date (edition date not parsed) gives the weekday
     * price of today.
     */
    public static String getPrecoStringParaData(Date data) {
        Calendar c = Calendar.getInstance();
        if (data != null) c.setTime(data);
        String[] precos = getContext().getResources().getStringArray(R.array.gs_precos_edicao);
        return precos[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    /**
     * Store product of one edition: the prefix followed by the edition code.
     */
    public static String getIABProductIdentifier(String codigoEdicao) {
        return setting(R.string.gs_iab_prefixo) + codigoEdicao;
    }

    /**
     * Inverse of getIABProductIdentifier; null for a product that is not an edition.
     */
    public static String getMavenIdFromIABProductId(String productId) {
        String prefixo = setting(R.string.gs_iab_prefixo);
        if (productId == null || !productId.startsWith(prefixo) || productId.length() == prefixo.length())
            return null;
        return productId.substring(prefixo.length());
    }

    /**
     * Removes the folder of the app's first versions, named after the package on the shared
     * storage. Runs before the app's own folders exist.
     */
    @SuppressWarnings("deprecation")
    public static void deleteOldAppDirName() {
        Context context = getContext();
        Nix_FileUtils.deleteFile(new File(Environment.getExternalStorageDirectory(), context.getPackageName()), true);
    }
}
