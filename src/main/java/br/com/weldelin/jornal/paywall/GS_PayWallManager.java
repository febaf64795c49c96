/*
 * Decides whether a news feed item may open under a monthly reading quota, then either opens it or
 * shows a paywall or premium prompt. openFeedWithPaywallCheck runs checkPaywallWarningForFeed with
 * counting on. That check reads and writes the click count and the period start in GS_Configs, and
 * keeps an in-memory, most-recent-first list of opened URLs so that reopening one costs nothing.
 * Depending on the result, the item goes to MenuFeedActivity, or an alert dialog is built, or a
 * full web view opens on the URL filled in by paywallTreatedURL when the settings enable it. The
 * singleton holds the URL list and the last dialog, which the button listeners dismiss.
 */
package br.com.weldelin.jornal.paywall;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.LoginActivity;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WebViewActivity;
import br.com.weldelin.jornal.activitys.WebViewFullActivity;
import br.com.weldelin.jornal.firebase.FBA_Helper;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.view.GS_Stds;

import com.zalrolin.nix.Nix_Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GS_PayWallManager {

    // status da verificação do paywall
    public enum PaywallCheckResult {
        /**
         * OK opens the item; the other three values choose which prompt is shown and which {tipo}
         * value goes into paywallTreatedURL.
         */
        OK,
        PAYWALL_WARNING,
        PAYWALL_LIMIT,
        PREMIUM_WARNING
    }


    /**
     * Created lazily by getInstance; the constructor is also public, and any other instance keeps
     * its own separate URL list.
     */
    private static GS_PayWallManager singleton;
    /**
     * Upper bound on the size of urlsAcessadas, enforced in addURLParaLista.
     */
    public final int LIMITE_URL_ACESSADAS = 100;

    /**
     * Most recently opened URL first; held only in memory, so it starts empty whenever an instance
     * is created.
     */
    private List<String> urlsAcessadas;

    public GS_PayWallManager() {
        urlsAcessadas = new ArrayList<>();
    }

    public static GS_PayWallManager getInstance() {

        if (singleton == null) {
            singleton = new GS_PayWallManager();
        }
        return singleton;
    }


    /**
     * With registrar false the call only evaluates. With true, an allowed new URL increments and
     * saves the click count and joins the URL list, while an already-listed URL moves to the
     * front. Checks run in this order: feed type, paywall switch and control flags, URL list,
     * monthly reset, user level.
     */
    public PaywallCheckResult checkPaywallWarningForFeed(GS_MenuFeedEntity feed, boolean registrar) {

        // somente esses tipos de feed passam pelo paywall

        switch (feed.getTipo_id()) {

            // Listed types fall through to the checks below; any other type returns OK without
            // touching the counter or the URL list.
            case 6:
            case 101:
            case 102:
            case 103:
            case 105:
                break;
            default:
                return PaywallCheckResult.OK;
        }

        // verifica se o paywall está ativo....
        // caso não esteja ativo, o item só será premium se for marcado como tal
        if (!GS_Configs.getBooleanForKey("ativo_pay_wall") && !feed.getPw_premium()) {
            // Premium items are still checked when the paywall switch is off.
            return PaywallCheckResult.OK;
        }

        if (!feed.getPw_controlar() && !feed.getPw_premium()) {
            // não controlar paywall
            return PaywallCheckResult.OK;
        }

        if (!Nix_Utils.stringIsEmpty(feed.getUrl())) {

            // This lookup precedes the monthly reset and every user-level and premium check, so a
            // URL already in the list returns OK for any level and is not counted again.
            if (urlsAcessadas.indexOf(feed.getUrl()) != -1) {

                // essa url ja foi acessada antes
                // basta somar ela de novo...

                if (registrar) {
                    addURLParaLista(feed.getUrl());
                }

                return PaywallCheckResult.OK;
            }
        }

        int clicks = GS_Configs.getIntForKey("clicks_pay_wall", 0);

        // A stored 0 means no counting period has started yet.
        Date dataInicio = new Date(GS_Configs.getLongForKey("data_pay_wall", 0l));
        if (dataInicio.getTime() > 0) {
            Date dataAgora = new Date();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dataInicio.getTime());
            Calendar cAgora = Calendar.getInstance();
            cAgora.setTimeInMillis(dataAgora.getTime());

            // The count resets whenever the stored start lies in an earlier calendar month. Start
            // in December and now in January gives a smaller year; start in March and now in May
            // of the same year gives a smaller month. Any day within the same month keeps the
            // count.
            if (c.get(Calendar.YEAR) < cAgora.get(Calendar.YEAR)
                    || (c.get(Calendar.YEAR) == cAgora.get(Calendar.YEAR)
                        && c.get(Calendar.MONTH) < cAgora.get(Calendar.MONTH))) {

                GS_Configs.setLongForKey("data_pay_wall", new Date().getTime());
                GS_Configs.setIntForKey("clicks_pay_wall", 0);
                // ok... está acessando no mes que vem...
                // vou zerar o contador....
                clicks = 0;
            }

        } else {
            // On first use the period start becomes now and counting starts from 0, but the stored
            // click count is rewritten only if this call registers.
            GS_Configs.setLongForKey("data_pay_wall", new Date().getTime());
            clicks = 0;
        }


        // Only 10 and 20 get their own branches; an absent setting defaults to 90, which falls
        // into the last branch with every other value.
        int usuarioNivel = GS_Configs.getIntForKey("usuario_nivel", 90);

        // Returns before any counting, so these readings never add clicks or URL list entries.
        if (usuarioNivel == 10) {
            // assinante
            return PaywallCheckResult.OK;
        }

        int limite;

        if (usuarioNivel == 20) {
            // cadastrado, não assinante

            // se o item for premium retornará com... premiumWarning direto
            if (feed.getPw_premium()) {
                return PaywallCheckResult.PREMIUM_WARNING;
            }

            // With the defaults, a limit of 20 and 19 clicks lets one more new item through and
            // raises the count to 20; the next new URL then returns PAYWALL_LIMIT.
            limite = GS_Configs.getIntForKey("limite_pay_wall", 20);

            if (clicks >= limite) {
                return PaywallCheckResult.PAYWALL_LIMIT;
            }

        } else {
            // não cadastrado....

            // se o item for premium retornará com... premiumWarning direto
            if (feed.getPw_premium()) {
                return PaywallCheckResult.PREMIUM_WARNING;
            }

            // Levels other than 10 and 20 use this separate, larger default limit and get
            // PAYWALL_WARNING once it is reached.
            limite = GS_Configs.getIntForKey("maximo_pay_wall", 10000);
        }

        if (clicks >= limite) {
            return PaywallCheckResult.PAYWALL_WARNING;
        }


        // A null or empty URL skipped the list lookup above, so every opening of such an item is
        // counted again.
        if (registrar) {

            clicks++;
            addURLParaLista(feed.getUrl());
            GS_Configs.setIntForKey("clicks_pay_wall", clicks);
        }

        return PaywallCheckResult.OK;
    }


    /**
     * Always registers the reading, so each call for an allowed new item uses up one click before
     * the item opens.
     */
    public void openFeedWithPaywallCheck(Context context, GS_MenuFeedEntity feed) {

        // Only level 20 sets cadastrado; subscribers and every other level leave it false, and the
        // flag picks the dialog texts and button targets.
        int usuarioNivel = GS_Configs.getIntForKey("usuario_nivel", 90);

        boolean cadastrado = false;
        if (usuarioNivel == 10) {
            // usuario assinante...
        } else {
            if (usuarioNivel == 20) {
                // usuario cadastrado
                cadastrado = true;
            }
        }


        PaywallCheckResult check = checkPaywallWarningForFeed(feed, true);
        switch (check) {

            case OK:
                doActionForItem(context, feed);
                break;
            case PAYWALL_WARNING:
            case PAYWALL_LIMIT:
                openAlertWarningPayWall(context, feed, cadastrado, check);
                break;
            case PREMIUM_WARNING:
                openAlertWarningPremium(context, feed);
                break;
        }
    }

    private void addURLParaLista(String url) {

        // Null is ignored, so the list never holds null.
        if (url == null) {
            return;
        }

        // Entries stay unique because an existing URL is moved to the front. A new URL first drops
        // the last, oldest entry when 100 are held; for example, with 100 entries, index 99 goes
        // and the new URL lands at 0, keeping the size at 100.
        if (urlsAcessadas.indexOf(url) != -1) {
            // ja existe uma acesso a essa url
            urlsAcessadas.remove(url);
        } else {
            // não existe... preciso adicionar...
            if (urlsAcessadas.size() >= LIMITE_URL_ACESSADAS) {
                urlsAcessadas.remove(urlsAcessadas.size()-1);
            }
        }

        // ja removi da lista (qualquer posicao ela esteja)
        // ou deletei o ultimo item para liberar espaço na fila
        // vou inserir no início da lista
        urlsAcessadas.add(0, url);
    }


    private String paywallTreatedURL(PaywallCheckResult check) {

        // Template from the settings holding {veiculo} and {tipo} placeholders; String.replace
        // substitutes every occurrence of each.
        String paywallURL = GS_Configs.getStringForKey("PAYWALL_URL");
        paywallURL = paywallURL.replace("{veiculo}", GS_Configs.getVeiculoSiglaInterna());

        switch (check) {

            case OK:
                // OK removes the placeholder entirely, while the three prompt results put signin,
                // block or premium in its place.
                paywallURL = paywallURL.replace("{tipo}", "");
                break;
            case PAYWALL_WARNING:
                paywallURL = paywallURL.replace("{tipo}", "signin");
                break;
            case PAYWALL_LIMIT:
                paywallURL = paywallURL.replace("{tipo}", "block");
                break;
            case PREMIUM_WARNING:
                paywallURL = paywallURL.replace("{tipo}", "premium");
                break;
        }

        return paywallURL;
    }

    private AlertDialog alertDialog;
    private void openAlertWarningPayWall(Context context, GS_MenuFeedEntity feed,
                                         boolean cadastrado, PaywallCheckResult check) {

        // When the web view setting is on, the paywall page for this result opens in a full web
        // view instead of the dialog.
        if (GS_Configs.getBooleanForKey("PAYWALL_WEBVIEW_ATIVO")) {

            FBA_Helper.sendScreenView(context.getString(R.string.pay_wall_fba));

            context.startActivity(WebViewFullActivity.intentForWebViewFull(
                    context, feed, true, paywallTreatedURL(check), "Paywall"));

            return;
        }

        // Sent on this path as well, so the screen view is logged once whichever form the prompt
        // takes.
        FBA_Helper.sendScreenView(context.getString(R.string.pay_wall_fba));

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.alert_pay_wall, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        TextView txtTitle = view.findViewById(R.id.txt_title);
        txtTitle.setTypeface(GS_Stds.getBitterRegular(context));

        // Shows the stored click count, which already reflects any monthly reset done by the
        // check.
        int quantidadeAcessos = GS_Configs.getIntForKey("clicks_pay_wall", 0);
        txtTitle.setText(context.getString(cadastrado ?
                        R.string.pay_wall_txt_info_title : R.string.pay_wall_txt_info_titleBemInformado,
                        String.valueOf(quantidadeAcessos)));

        // The defaults here are 0, unlike in the check, so with neither setting present abrirModal
        // is false.
        int maximoDeNoticias = GS_Configs.getIntForKey("maximo_pay_wall", 0);
        int limiteDeNoticias = GS_Configs.getIntForKey("limite_pay_wall", 0);
        // True when registered users get a higher limit than the one applied to other users; it
        // decides between sending the reader to sign-up or to the store.
        boolean abrirModal = (limiteDeNoticias > maximoDeNoticias);

        Button btnEntendi = view.findViewById(R.id.btn_entendi);
        btnEntendi.setTypeface(GS_Stds.getBitterBold(context));
        // This button is never shown in the paywall dialog.
        btnEntendi.setVisibility(View.GONE);

        Button btnCadastrar = view.findViewById(R.id.btn_assinente);
        btnCadastrar.setTypeface(GS_Stds.getBitterBold(context));
        btnCadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // alertDialog is read when the button is pressed, so this dismisses whichever
                // dialog either alert method created last.
                alertDialog.dismiss();

                LoginActivity.startActivityForNews(context, feed);
            }
        });

        Button btnContinuar = view.findViewById(R.id.btn_assine);
        btnContinuar.setTypeface(GS_Stds.getBitterBold(context));

        // Readings still available after registering, shown only to users who are not registered
        // while abrirModal holds. For example, a limit of 20 and 8 clicks gives 12; otherwise the
        // plain continue label is used.
        int contador = (limiteDeNoticias - quantidadeAcessos);
        if ((contador) > 0 && abrirModal && !cadastrado) {

            btnContinuar.setText(context.getString(R.string.pay_wall_btn_lerMais, String.valueOf(contador)));
        } else {

            btnContinuar.setText(R.string.pay_wall_btn_continuarLendo);
        }

        final boolean hasDiffCadastrado = abrirModal;
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                try {
                    // Users who are not registered go to sign-up when registering raises the
                    // limit; everyone else goes to the store. The dialog is already closed, and
                    // failures to start the activity are swallowed.
                    if (hasDiffCadastrado && !cadastrado) {
                        context.startActivity(WebViewActivity.intentForWebViewForPaywall(
                                context, "Cadastre-se", GS_Configs.getPaywallUrlCadastro(), feed));
                    } else {
                        context.startActivity(WebViewActivity.intentForWebViewForPaywall(
                                context, "Assine", GS_Configs.getUrlLoja(), feed));
                    }
                } catch (Exception e) {
                }
            }
        });

        Button btnClose = view.findViewById(R.id.btn_close);
        btnClose.setTypeface(GS_Stds.getBitterRegular(context));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        builder.setView(view);
        // Cancelable, so the back key closes it just as the close button does.
        builder.setCancelable(true);

        // Assigned before show, so the listeners, which can only fire once the dialog is visible,
        // find the field set.
        alertDialog = builder.create();
        alertDialog.show();
    }


    public void openAlertWarningPremium(final Context context, final GS_MenuFeedEntity feed) {
        // Without an action, the login button falls back to opening the item after login.
        openAlertWarningPremium(context, feed, null);
    }

    public void openAlertWarningPremium(final Context context, final GS_MenuFeedEntity feed,
                                        final Runnable runAction) {

        // Same web view switch as the paywall alert, with the premium URL; otherwise a dialog
        // offers login, the store, or closing.
        if (GS_Configs.getBooleanForKey("PAYWALL_WEBVIEW_ATIVO")) {

            FBA_Helper.sendScreenView(context.getString(R.string.premium_fba));

            context.startActivity(WebViewFullActivity.intentForWebViewFull(
                    context, feed, true, paywallTreatedURL(PaywallCheckResult.PREMIUM_WARNING), "Paywall"));

            return;
        }

        FBA_Helper.sendScreenView(context.getString(R.string.premium_fba));

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.alert_premium, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        TextView txtTitle = view.findViewById(R.id.txt_title);
        txtTitle.setTypeface(GS_Stds.getBitterRegular(context));

        TextView txtInfo = view.findViewById(R.id.txt_info);
        txtInfo.setTypeface(GS_Stds.getBitterRegular(context));

        Button btnCadastrar = view.findViewById(R.id.btn_assinente);
        btnCadastrar.setTypeface(GS_Stds.getBitterBold(context));
        btnCadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

                // A given action takes precedence over the feed, and the return keeps the news
                // login from starting as well.
                if (runAction != null) {

                    LoginActivity.startActivityForAction(context, runAction);
                    return;
                }

                LoginActivity.startActivityForNews(context, feed);
            }
        });

        Button btnContinuar = view.findViewById(R.id.btn_assine);
        btnContinuar.setTypeface(GS_Stds.getBitterBold(context));
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                try {
                    // The store page opens whatever the login state; a failure to start it is
                    // ignored.
                    context.startActivity(WebViewActivity.intentForWebViewForPaywall(
                            context, "Assine", GS_Configs.getUrlLoja(), feed));
                } catch (Exception e) {
                }
            }
        });

        Button btnClose = view.findViewById(R.id.btn_close);
        btnClose.setTypeface(GS_Stds.getBitterRegular(context));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        builder.setView(view);
        builder.setCancelable(true);

        alertDialog = builder.create();
        alertDialog.show();
    }


    private void doActionForItem(Context context, GS_MenuFeedEntity menu) {

        // Reached only for an OK result; MenuFeedActivity opens the item itself.
        MenuFeedActivity.doActionForFeed(menu, context, false);
    }
}
