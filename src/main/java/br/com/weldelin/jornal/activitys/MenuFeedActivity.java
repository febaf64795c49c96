/*
 * Runs the app's main screen: it checks for a stored menu, fills the side drawer from
 * GS_MenuFeedDao, and puts the first list-type section into a FeedPagerContainerFragment. Drawer
 * clicks are handed to GS_PayWallManager. The static doActionForFeed dispatches any menu entry by
 * tipo_id, either to another screen or, for sections, to the registered instance's abrirSecao. The
 * static instance is the state these paths share. It is set only once a stored menu exists and
 * cleared only by the same object, and onStart does its work only for that object. A successful
 * web service reply delegated here rebuilds the drawer and reopens the first section.
 */
package br.com.weldelin.jornal.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.fragments.ConfiguracaoActivity;
import br.com.weldelin.jornal.activitys.fragments.FeedPagerContainerFragment;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseActivity;
import br.com.weldelin.jornal.firebase.FBA_Helper;
import br.com.weldelin.jornal.firebase.FCM_RegisterDelegate;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.GS_LoginManager;
import br.com.weldelin.jornal.paywall.GS_PayWallManager;
import br.com.weldelin.jornal.services.AudioBackgroundManager;
import br.com.weldelin.jornal.services.RadioPlayer;
import br.com.weldelin.jornal.view.GS_Stds;
import br.com.weldelin.jornal.view.components.GS_RemoteImageView;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the server's menu in a side drawer and the feed pager of the selected section.
 * It also runs what the app does on each open: the first-run choice, the "update data" screen
 * while no menu is stored, the periodic menu refresh, the login and push checks and the location
 * request.
 */
public class MenuFeedActivity extends WebServiceBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The two request codes only need to differ from each other, so the welcome result and the
     * location permission answer can be told apart.
     */
    private static final int REQUEST_WELCOME = 1;
    private static final int REQUEST_LOCATION = 2;
    /** Seconds between menu refreshes, counted from last_menu_tentativa_update. */
    private static final long INTERVALO_ATUALIZAR_MENU = 3600;

    /**
     * Static callers and the logout callback reach the pager through this field and skip their
     * work while it is null. That includes the moment after onCreate has redirected to the update
     * screen, when the field is still unset.
     */
    private static MenuFeedActivity instance;

    public static MenuFeedActivity getInstance() {
        return instance;
    }

    private DrawerLayout drawer;
    private ListView listMenu;
    private FeedPagerContainerFragment feedPager;
    /**
     * Mode of the current feedPager. Its starting value of 0 does not matter, because the first
     * abrirSecao call always builds a fragment while feedPager is null.
     */
    private int modoPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a stored menu there is nothing to show: the "update data" screen loads it and
        // opens this screen again.
        if (listaMenus().isEmpty()) {
            startActivity(new Intent(this, BemVindoActivity.class));
            // finish() followed by return skips the layout setup and leaves instance untouched, so
            // onStart's guard and onDestroy's check leave any other main screen alone.
            finish();
            return;
        }

        // Registered before the drawer is filled, so doActionForFeed calls made from here on find
        // this screen.
        instance = this;
        setContentView(R.layout.activity_menufeed);
        setupHomeButton();

        drawer = findViewById(R.id.drawer);
        listMenu = findViewById(R.id.list_menu);
        listMenu.setBackgroundColor(GS_Stds.getInstance().getColor(GS_Stds.KEY_MENU_COR_BG));
        listMenu.setOnItemClickListener(this);

        // The pager gets its first section before the welcome screen may open on top of it.
        reloadAdapterSetFirst();

        // The flag is written before the welcome screen starts, so it appears at most once even if
        // the user leaves it without choosing.
        if (!GS_Configs.getBooleanForKey("welcome_was_shown", false)) {
            GS_Configs.setBooleanForKey("welcome_was_shown", true);
            startActivityForResult(new Intent(this, WelcomeActivity.class), REQUEST_WELCOME);
        }

        JornalApp.getInstance().onceOpenExecute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips the checks for an object that is not the registered main screen, such as one that
        // redirected in onCreate.
        if (instance != this) return;

        GS_LoginManager.checkLoginIfNeeded();
        GS_LoginManager.checkPushIfNeeded();
        FCM_RegisterDelegate.runUpdateRequestIfFCMTokenChanged();

        long ultimaTentativa = GS_Configs.getLongForKey("last_menu_tentativa_update", 0L);
        // Both values are in seconds, and an unset key counts as 0, so the first open always
        // fetches. Example: a last attempt at 10000 with the clock at 13700 gives 3700 > 3600, so
        // the fetch runs; at 13600 it does not.
        if (Nix_Utils.timestamp() - ultimaTentativa > INTERVALO_ATUALIZAR_MENU) {
            MenuConfiguracaoManager.getInstance().buscarMenuAndConfiguracao(this);
        }

        // The permission is asked once; once granted (now or before) the position is requested.
        if (!LocationListenerManager.canRequestPermission() || LocationListenerManager.checkPermissions(this, REQUEST_LOCATION, true)) {
            // If checkPermissions returns false, the position is not requested here;
            // onRequestPermissionsResult requests it once the user grants the permission.
            LocationListenerManager.requestLocationIfNeeded(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only while it still points here, so a newer main screen that
        // registered first keeps its registration.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the subscriber answer from the welcome screen opens login; every other result
        // leaves the feed on screen.
        if (requestCode == REQUEST_WELCOME && resultCode == WelcomeActivity.RESULT_ASSINANTE) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request arrives with an empty grantResults and counts as denied. Only the
        // first permission's answer is read.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationListenerManager.requestLocationIfNeeded(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button shown by setupHomeButton toggles the drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            if (drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
            else
                drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // drawer is null when onCreate left before setContentView. Back is handled in order: it
        // closes an open drawer, then lets the pager consume it (onBackPressChain true), and only
        // then leaves the screen.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (feedPager == null || !feedPager.onBackPressChain()) {
            super.onBackPressed();
        }
    }

    @Override
    public void webServiceDidFinishOK(Nix_WebServiceRequest request, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        super.webServiceDidFinishOK(request, command);
        // The stored menu rows may have been rebuilt by the request, so the list is recreated and
        // the first section reopened rather than reusing rows on screen.
        reloadAdapterSetFirst();
    }

    //================================================================================

    private static List<GS_MenuFeedEntity> listaMenus() {
        // A DAO failure is logged and treated as an empty menu. In onCreate that sends the user to
        // the update screen.
        try {
            return GS_MenuFeedDao.getInstance().queryMenus();
        } catch (Exception e) {
            Nlog.ex("queryMenus", e);
            return new ArrayList<>();
        }
    }

    /**
     * Reloads the menu list and the section on screen, e.g. after the user's level changed.
     */
    public void reloadAdapter() {
        listMenu.setAdapter(new MenuAdapter(this, listaMenus()));
        // Setting the current menu again with forcar true reloads the section on screen instead of
        // returning to the first one.
        if (feedPager != null && feedPager.getMenu() != null) feedPager.setMenu(feedPager.getMenu(), true);
    }

    /**
     * Reloads the menu list and shows its first section; used after the menu was rebuilt, when
     * the rows on screen are gone.
     */
    public void reloadAdapterSetFirst() {
        List<GS_MenuFeedEntity> menus = listaMenus();
        listMenu.setAdapter(new MenuAdapter(this, menus));
        for (GS_MenuFeedEntity menu : menus) {
            // tipo_id is checked for null before the comparison unboxes it. When no entry is
            // TIPO_LIST, the pager keeps whatever it showed.
            if (menu.getTipo_id() != null && menu.getTipo_id() == GS_MenuFeedEntity.TIPO_LIST) {
                abrirSecao(menu, true);
                break;
            }
        }
    }

    /**
     * Shows a section in the pager. A section that carries a highlights list (lista_destaque)
     * shows that list in highlight mode, page by page with previous/next; a mode change takes a
     * new pager.
     */
    private void abrirSecao(GS_MenuFeedEntity secao, boolean forcar) {
        GS_MenuFeedEntity destaques = secao.getLista_destaque();
        try {
            // refresh reads the highlights entity from the database. If it throws, the section
            // opens in normal mode as itself.
            if (destaques != null) GS_MenuFeedDao.getInstance().refresh(destaques);
        } catch (Exception e) {
            Nlog.ex("lista_destaque", e);
            destaques = null;
        }
        int modo = destaques != null ? FeedPagerContainerFragment.MODE_DESTAQUE : FeedPagerContainerFragment.MODE_NORMAL;
        // Example: a normal section is on screen and the user picks one with highlights, so
        // MODE_DESTAQUE differs from modoPager and a new fragment replaces the old one. commitNow
        // attaches it before setMenu runs below.
        if (feedPager == null || modo != modoPager) {
            feedPager = new FeedPagerContainerFragment();
            feedPager.setMode(modo);
            modoPager = modo;
            getSupportFragmentManager().beginTransaction().replace(R.id.feed_container, feedPager).commitNow();
        }
        feedPager.setMenu(destaques != null ? destaques : secao, forcar);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GS_MenuFeedEntity menu = (GS_MenuFeedEntity) parent.getItemAtPosition(position);
        // The adapter already disables divider rows; this check also drops any divider click that
        // still arrives.
        if (menu.getTemplate_id() != null && menu.getTemplate_id() == GS_MenuFeedEntity.TEMPLATE_MENU_ITEM_DIVIDER)
            return;
        drawer.closeDrawer(GravityCompat.START);
        // The drawer closes whether or not the paywall lets the entry open.
        GS_PayWallManager.getInstance().openFeedWithPaywallCheck(this, menu);
    }

    /**
     * Opens a menu, list or toolbar item by its tipo_id. Sections (tipo 6) open in the main
     * screen's pager; "atualizar" reloads a section already on screen.
     */
    public static void doActionForFeed(final GS_MenuFeedEntity feed, final Context context, final boolean atualizar) {
        if (feed == null || feed.getTipo_id() == null) return;
        // The click event is sent for every entry with a tipo_id, including tipos that fall to
        // default and do nothing.
        FBA_Helper.sendButtonClickEvent(feed.getTitulo());

        switch (feed.getTipo_id()) {
            case GS_MenuFeedEntity.TIPO_CONFIG:
                context.startActivity(new Intent(context, ConfiguracaoActivity.class));
                break;
            case GS_MenuFeedEntity.TIPO_MINHAS_EDICOES:
                context.startActivity(new Intent(context, MinhasEdicoesActivity.class));
                break;
            case GS_MenuFeedEntity.TIPO_EDICAO_DIGITAL:
                abrirComAcesso(context, GS_LoginManager.Operacao.EDICAO_DIGITAL_LISTA, EdicaoDigitalActivity.class);
                break;
            case GS_MenuFeedEntity.TIPO_CARTAO_ASSINANTE:
                abrirComAcesso(context, GS_LoginManager.Operacao.CARTAO_ASSINANTE, CartaoAssinanteActivity.class);
                break;
            case GS_MenuFeedEntity.TIPO_LOGIN_LOGOUT:
                // The login choice needs an Activity; a plain Context falls back to the main
                // screen, and with neither the call does nothing.
                Activity activity = context instanceof Activity ? (Activity) context : instance;
                if (activity == null) return;
                GS_LoginManager.getInstance().showLoginLogoutOptionForActivity(activity, new GS_LoginManager.OnLogoutListener() {
                    @Override
                    public void onLogoutOK() {
                        // The drawer is rebuilt so the login/logout row text and the section on
                        // screen follow the level after logout.
                        if (instance != null) instance.reloadAdapter();
                    }
                });
                break;
            case GS_MenuFeedEntity.TIPO_LIST:
                // Without a registered main screen the section request is dropped.
                if (instance != null) instance.abrirSecao(feed, atualizar);
                break;
            case GS_MenuFeedEntity.TIPO_RADIO_PLAY_PAUSE:
                // Sends the stop broadcast while the radio plays, and the start broadcast
                // otherwise.
                AudioBackgroundManager.sendPackagedAction(context, RadioPlayer.getInstance().isPlaying()
                        ? AudioBackgroundManager.BROADCAST_ACTION_STOP_RADIO : AudioBackgroundManager.BROADCAST_ACTION_START_RADIO);
                break;
            case GS_MenuFeedEntity.TIPO_WEBVIEW:
                context.startActivity(WebViewActivity.intentForWebViewFeed(context, feed));
                break;
            case GS_MenuFeedEntity.TIPO_GALERIA:
                ImagensActivity.startImagensActivityForFeedItem(context, feed);
                break;
            case GS_MenuFeedEntity.TIPO_WEBLINK:
                // The address opens in whatever app handles ACTION_VIEW, outside this app.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getUrl())));
                break;
            case GS_MenuFeedEntity.TIPO_WEBVIEW_FULL:
                context.startActivity(WebViewFullActivity.intentForWebViewFull(context, feed, false, feed.getUrl(), feed.getTitulo()));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the screen when the user's level allows the operation; otherwise login first, and the
     * screen opens after it only if the new level allows it.
     */
    private static void abrirComAcesso(final Context context, final GS_LoginManager.Operacao operacao, final Class<?> tela) {
        // Access is checked again inside the Runnable because a finished login may still leave a
        // level without the operation.
        if (GS_LoginManager.usuarioAtualPodeAcessarOperacao(operacao)) {
            context.startActivity(new Intent(context, tela));
        } else {
            LoginActivity.startActivityForAction(context, new Runnable() {
                @Override
                public void run() {
                    // If the level still does not allow the operation, the Runnable opens nothing.
                    if (GS_LoginManager.usuarioAtualPodeAcessarOperacao(operacao))
                        context.startActivity(new Intent(context, tela));
                }
            });
        }
    }

    //================================================================================

    /**
     * Menu rows: template 51 is a divider with an optional title, any other an item with its icon.
     */
    private static class MenuAdapter extends ArrayAdapter<GS_MenuFeedEntity> {

        MenuAdapter(Context context, List<GS_MenuFeedEntity> menus) {
            // Resource 0 is passed because getView inflates its own two layouts.
            super(context, 0, menus);
        }

        private boolean isDivisor(int position) {
            Integer template = getItem(position).getTemplate_id();
            return template != null && template == GS_MenuFeedEntity.TEMPLATE_MENU_ITEM_DIVIDER;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the list recycle a row only into a row of the same kind. getView
            // reuses convertView without checking its layout and depends on that.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isDivisor(position) ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isDivisor(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GS_MenuFeedEntity menu = getItem(position);
            GS_Stds stds = GS_Stds.getInstance();
            boolean divisor = isDivisor(position);
            // Inflated without a parent; the list sets the row's layout params.
            View v = convertView != null ? convertView : View.inflate(getContext(),
                    divisor ? R.layout.list_menu_divider : R.layout.list_menu_item, null);

            TextView titulo = v.findViewById(R.id.titulo);
            // The login/logout row takes its text from GS_LoginManager. Its visibility still
            // follows the server title, so an empty server title hides that row as well.
            titulo.setText(menu.getTipo_id() != null && menu.getTipo_id() == GS_MenuFeedEntity.TIPO_LOGIN_LOGOUT ? GS_LoginManager.getLoginLogoutText() : menu.getTitulo());
            titulo.setVisibility(Nix_Utils.stringIsEmpty(menu.getTitulo()) ? View.GONE : View.VISIBLE);
            titulo.setTextColor(stds.getColor(divisor ? GS_Stds.KEY_MENU_COR_TITULO_ICONE : GS_Stds.KEY_MENU_COR_ITEM_TEXTO));

            if (!divisor) {
                GS_RemoteImageView icone = v.findViewById(R.id.icone);
                // Visibility is set on every call because a recycled row may come from an item
                // that had an icon.
                icone.setVisibility(Nix_Utils.stringIsEmpty(menu.getIcon_url()) ? View.GONE : View.VISIBLE);
                if (!Nix_Utils.stringIsEmpty(menu.getIcon_url())) icone.loadFromURLCacheFirst(menu.getIcon_url());
            }
            return v;
        }
    }
}
