package br.com.weldelin.jornal.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_Graphics;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.view.Nix_LayoutStandards;
import com.zalrolin.nix.view.Nix_ViewUtils;

/**
 * Project-wide colors, strings and background drawables, registered once when the instance is
 * built.
 */
public class GS_Stds extends Nix_LayoutStandards {

    private static GS_Stds singleton = null;

    // ------ Keys específicas para cores ------

    public static final String KEY_MENU_COR_TITULO_ICONE = "menu_cor_titulo_icone";
    public static final String KEY_MENU_COR_BG = "menu_cor_bg";
    public static final String KEY_MENU_COR_ITEM_TEXTO = "menu_cor_item_texto";
    public static final String KEY_DEF_COR_ACTION_ICON = "def_action_icon_color";

    // ------ Valores PADRÂO COR ------
    private static final String DEF_MENU_COR_TITULO_ICONE = "003A89";
    private static final String DEF_MENU_COR_BG = "0361B6";
    private static final String DEF_MENU_COR_ITEM_TEXTO = "FFFFFF";
    private static final String DEF_ACTION_ICON_COLOR = "888888";
    private static final String DEF_FEED_COR_BG = "DDDDDD";  // cor da borda dos componentes dos feeds.
    private static final float DEF_FEED_COR_BG_PERCENT = 1.40f; // escurece um pouco a cor para focus/pressed


    // ------ Keys específicas para strings ------

    // Alerts
    public static final  String KEY_ALERT_ERRO_CONEXAO = "alert_erro_conexao";
    public static final  String KEY_ALERT_ERRO_DADOS = "alert_erro_dados";

    // Toasts
    public static final  String KEY_TOAST_CANCELADO = "toast_cancelado";
    public static final  String KEY_TOAST_CACHE = "toast_cache";
    public static final  String KEY_TOAST_DADOS_ATUALIZADOS = "toast_atualizado";

    // Dimens
    public static final int VALUE_ACTIONBAR_ICON_SIZE = 20;



    /**
     * Menu colors are read from GS_Configs only here. Later config changes are not seen by the
     * existing singleton. The action icon color is never read from config.
     */
    public GS_Stds() {

        // --- cores ---
        setInitColorDefault(KEY_MENU_COR_TITULO_ICONE, KEY_MENU_COR_TITULO_ICONE, DEF_MENU_COR_TITULO_ICONE);
        setInitColorDefault(KEY_MENU_COR_BG, KEY_MENU_COR_BG, DEF_MENU_COR_BG);
        setInitColorDefault(KEY_MENU_COR_ITEM_TEXTO, KEY_MENU_COR_ITEM_TEXTO, DEF_MENU_COR_ITEM_TEXTO);

        // --- Strings ---

        setString(KEY_ALERT_ERRO_CONEXAO, R.string.alert_erroConexao);
        setString(KEY_ALERT_ERRO_DADOS, R.string.alert_erroDados);

        // Toasts
        setString(KEY_TOAST_CANCELADO, R.string.toast_cancelado);
        setString(KEY_TOAST_CACHE, R.string.toast_cache);
        setString(KEY_TOAST_DADOS_ATUALIZADOS, R.string.toast_aplicacaoAtualizada);

        // --- Cores ---
        setColor(KEY_DEF_COR_ACTION_ICON, Color.parseColor("#" + DEF_ACTION_ICON_COLOR));
    }

    /**
     * Config values are hex without '#', so the prefix is added here. A malformed value makes
     * Color.parseColor throw IllegalArgumentException, which aborts the constructor and
     * getInstance.
     */
    private void setInitColorDefault(String configKey, String colorKey, String defValue){
        setColor(colorKey, Color.parseColor("#"+ GS_Configs.getStringForKey(configKey, defValue)));
    }


    /**
     * Lazy and unsynchronized. The first caller builds the instance and triggers the config reads.
     */
    public static GS_Stds getInstance() {
        if (singleton == null) {
            singleton = new GS_Stds();
        }
        return singleton;
    }


    public void setViewBackgroundDefaultColorDrawable(View view) {
        Nix_ViewUtils.setViewBackground(view, getBackgroundDrawable(DEF_FEED_COR_BG));
    }

    public void setViewBackgroundColorDrawable(String colorString, View view) {
        Nix_ViewUtils.setViewBackground(view, getBackgroundDrawable(colorString));
    }

    public void setViewBackgroundColorDrawable(String colorString, View view, float percentForPresseEvents) {
        Nix_ViewUtils.setViewBackground(view, getBackgroundDrawable(colorString, percentForPresseEvents));
    }

    public void setViewColorDrawable(int color, View view) {
        Nix_ViewUtils.setViewBackground(view, getBackgroundDrawable(color));
    }

    public void setViewColorDrawable(int color, View view, float percentForPresseEvents) {
        Nix_ViewUtils.setViewBackground(view, getBackgroundDrawable(color, percentForPresseEvents));
    }


    /**
     * Retorna o objeto Drawable utilizável como background padrão dos componentes
     */
    public Drawable getBackgroundDrawable(String colorString, float percentForPresseEvents) {

        int color;
        try {
            // A null color uses the default feed border color.
            if (colorString == null) colorString = DEF_FEED_COR_BG;
            color = Nix_ViewUtils.customParseColor(colorString); // pega o parsed color
        } catch (Exception e) {
            // Any parse failure also falls back to the default, so callers always get a drawable.
            Nlog.a("== getBackground color exception -" + e.getMessage());
            color = Nix_ViewUtils.customParseColor(DEF_FEED_COR_BG);
        }
        // OR-ing in the alpha byte forces full opacity. For example, 0x00DDDDDD becomes
        // 0xFFDDDDDD, so a color without alpha never draws transparent.
        color = color | 0xFF000000; // Garante alpha

        return getBackgroundDrawable(color, percentForPresseEvents);
    }

    public Drawable getBackgroundDrawable(String colorString) {
        return getBackgroundDrawable(colorString, DEF_FEED_COR_BG_PERCENT);
    }







    /**
     * Retorna o objeto Drawable utilizável como background padrão dos componentes
     */
    public Drawable getBackgroundDrawable(int color, float percentForPresseEvents) {

        // pressedColor is used for the pressed and focused states. StateListDrawable picks the first
        // matching state, so the WILD_CARD default must be added last or it would hide the other
        // states.
        int pressedColor = Nix_Graphics.colorApplyPercent(color, percentForPresseEvents);

        // --- MARK: Concatena o drawable
        StateListDrawable listDrawable = new StateListDrawable();

        // pressed status
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // focused status
        listDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        // default status
        listDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(color));

        return listDrawable;
    }

    public Drawable getBackgroundDrawable(int color) {
        return getBackgroundDrawable(color, DEF_FEED_COR_BG_PERCENT);
    }




    // ------ Dialogs utilities -------

    /**
     * Dialog padrão para busca de dados
     */
    public static void openDefaultBuscandoProgress(Context context, DialogInterface.OnCancelListener listener) {
        // Both branches show the same message. Only the branch with a listener passes true as the
        // fifth argument, together with the listener.
        if (listener != null)
            Nix_ActivityUtils.openProgressDialog(context, 0, R.string.progress_buscandoDados, true, true, listener);
        else
            Nix_ActivityUtils.openProgressDialog(context, 0, R.string.progress_buscandoDados, true, false, null);
    }

    public static void openDefaultAtualizandoProgress(Context context, DialogInterface.OnCancelListener listener) {
        if (listener != null)
            Nix_ActivityUtils.openProgressDialog(context, 0, R.string.progress_atualizandoDados, true, true, listener);
        else
            Nix_ActivityUtils.openProgressDialog(context, 0, R.string.progress_atualizandoDados, true, false, null);
    }

    /**
     * Dialog padrão 1, para enviar mensagens ao servidor.
     * (inscrição | envio de mensagens)
     *
     * @param context
     * @param listener
     */
    public static void openDefaultEnviandoProgress(Context context, DialogInterface.OnCancelListener listener) {
        if (listener != null)
            Nix_ActivityUtils.openProgressDialog(context, 0, R.string.progress_enviandoDados, true, true, listener);
        else
            Nix_ActivityUtils.openProgressDialog(context, 0, R.string.progress_enviandoDados, true, false, null);
    }


    // -------- Estilos de fontes personalisadas --------


    /**
     * Retorna uma fonte característica, importada especificamente para este projeto.
     *
     * @param context contexto
     * @return char-map já pronto.
     */
    public static Typeface getBitterRegular(Context context){
        // The path is relative to the assets folder. createFromAsset throws RuntimeException if
        // the file is missing.
        return Typeface.createFromAsset(context.getAssets(),  "fonts/bitter/Bitter-Regular.ttf");
    }

    /**
     * Retorna uma fonte característica, importada especificamente para este projeto. A versão Bold da
     * fonte Bitter
     *
     * @param context contexto
     * @return char-map já pronto.
     */
    public static Typeface getBitterBold(Context context){
        return Typeface.createFromAsset(context.getAssets(),  "fonts/bitter/Bitter-Bold.ttf");
    }

}
