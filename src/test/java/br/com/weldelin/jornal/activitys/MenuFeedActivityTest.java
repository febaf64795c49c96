/*
 * Tests the main screen. The first start fills the drawer menu and the configuration, and a second
 * launch through the launcher intent goes straight to the menu. A subscriber's first choice leads
 * to login. Drawer taps swap the section in the feed pager, including a highlights pager with
 * previous and next buttons. doActionForFeed dispatches on tipo_id and user level. The items for
 * dispatch are built by item() through MenuFeedCmd.parseMenuFeedItem, so they carry the fields the
 * parser sets.
 */
package br.com.weldelin.jornal.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;
import android.widget.TextView;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.fragments.ConfiguracaoActivity;
import br.com.weldelin.jornal.activitys.fragments.FeedPagerContainerFragment;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.MenuFeedCmd;
import br.com.weldelin.jornal.services.AudioBackgroundService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import hospedeiro.Telefone;

/**
 * The first start loads menu and configuration; the next start goes straight to the menu.
 * The server's menu in the drawer, and the screen each tipo_id opens.
 */
public class MenuFeedActivityTest extends JornalTeste {

    @Test
    public void primeiraAberturaCarregaMenuEConfiguracao() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);

        ListView menu = principal.findViewById(R.id.list_menu);
        // The first menu entry's toString is its title.
        assertEquals("Notícias", menu.getAdapter().getItem(0).toString());
        // The first start marks the configuration as updated and loads the toolbar's menu list.
        assertTrue(GS_Configs.getBooleanForKey("CONFIG_WAS_UPDATED"));
        assertTrue(GS_Configs.getToolbarMenuList().length() > 0);
        assertTrue(Telefone.textos(principal).contains("Inflação desacelera e juros devem cair"));
        // Choosing visitor on the first start does not send the user to login.
        assertNull(Telefone.iniciada(LoginActivity.class));

        // A second start through the launcher intent must open the menu screen without showing
        // either welcome screen again.
        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MenuFeedActivity segunda = Telefone.abrir(lancador);
        assertFalse(segunda.isFinishing());
        assertNull(Telefone.iniciada(BemVindoActivity.class));
        assertNull(Telefone.iniciada(WelcomeActivity.class));
    }

    @Test
    public void assinanteNaPrimeiraEscolhaVaiAoLogin() {
        Telefone.abrirApp(WelcomeActivity.RESULT_ASSINANTE);
        assertNotNull(Telefone.iniciada(LoginActivity.class));
    }

    @Test
    public void toqueNoMenuAbreASecaoNoPager() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        ListView menu = principal.findViewById(R.id.list_menu);
        // The server's menu has 12 entries. Position 4 is a divider and is disabled.
        assertEquals(12, menu.getAdapter().getCount());
        assertFalse(menu.getAdapter().isEnabled(4)); // divider (template 51)
        assertEquals("Esportes", ((TextView) menu.getAdapter().getView(1, null, menu).findViewById(R.id.titulo)).getText().toString());

        // The click passes a null view, so the menu's listener acts on the position alone.
        menu.performItemClick(null, 1, 1);
        Telefone.esperar(() -> Telefone.textos(principal).contains("Time da casa vence e assume a liderança"));
        // The fragment in feed_container holds the menu entry whose section it shows.
        FeedPagerContainerFragment pager = (FeedPagerContainerFragment) principal.getSupportFragmentManager().findFragmentById(R.id.feed_container);
        assertEquals("Esportes", pager.getMenu().getTitulo());

        // Highlight mode: a section with a highlights list pages it with previous/next
        menu.performItemClick(null, 3, 3);
        Telefone.esperar(() -> Telefone.textos(principal).contains("Inflação desacelera e juros devem cair"));
        ViewPager destaques = principal.findViewById(R.id.viewPager);
        assertEquals(3, destaques.getAdapter().getCount());
        assertEquals(View.VISIBLE, principal.findViewById(R.id.btn_next).getVisibility());
        principal.findViewById(R.id.btn_next).performClick();
        assertEquals(1, destaques.getCurrentItem());
        principal.findViewById(R.id.btn_prev).performClick();
        assertEquals(0, destaques.getCurrentItem());

        // Going back to position 0 hides the highlight buttons and shows navView.
        menu.performItemClick(null, 0, 0);
        Telefone.esperarLooper();
        assertEquals(View.GONE, principal.findViewById(R.id.btn_next).getVisibility());
        assertEquals(View.VISIBLE, principal.findViewById(R.id.navView).getVisibility());
    }

    /** doActionForFeed by tipo_id, with items as the menu parser stores them. */
    @Test
    public void cadaTipoAbreSuaTela() throws Exception {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        // Each case is a user level, a tipo_id and the screen expected, or null for none. Level 90
        // is a visitor and 10 a subscriber. tipo 4 opens login for a visitor but the subscriber
        // card for a subscriber, and tipo 0 or a missing tipo_id starts nothing.
        Object[][] casos = { // nivel do usuário, tipo_id, tela aberta
                {90, 1, ConfiguracaoActivity.class}, {90, 2, MinhasEdicoesActivity.class},
                {90, 3, EdicaoDigitalActivity.class}, {90, 4, LoginActivity.class}, {90, 5, LoginActivity.class},
                {90, 101, WebViewActivity.class}, {90, 102, ImagensActivity.class}, {90, 105, WebViewFullActivity.class},
                {90, 0, null}, {90, null, null}, {10, 4, CartaoAssinanteActivity.class}, {10, 3, EdicaoDigitalActivity.class}};
        for (Object[] caso : casos) {
            GS_Configs.setIntForKey("usuario_nivel", (Integer) caso[0]);
            // getNextStartedActivity removes the intent it returns, so each case sees only the
            // start it caused, and null means no start.
            MenuFeedActivity.doActionForFeed(item(caso[1], "noticia/1001.html"), principal, false);
            Intent aberta = shadowOf(app).getNextStartedActivity();
            assertEquals("tipo " + caso[1], caso[2] == null ? null : ((Class<?>) caso[2]).getName(),
                    aberta == null ? null : aberta.getComponent().getClassName());
        }
        // An entity created empty, not through the parser, starts nothing.
        MenuFeedActivity.doActionForFeed(new GS_MenuFeedEntity(), principal, false);
        assertNull(shadowOf(app).getNextStartedActivity());

        // the digital edition's list needs a level that allows it: login first
        GS_Configs.setIntForKey("usuario_nivel", 90);
        // With PURCHASE_ATIVO false, tipo 3 for a visitor goes to login instead of the edition
        // list.
        GS_Configs.setBooleanForKey("PURCHASE_ATIVO", false);
        MenuFeedActivity.doActionForFeed(item(3, null), principal, false);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // 104: the system's browser
        MenuFeedActivity.doActionForFeed(item(104, "http://exemplo.test/loja"), principal, false);
        // tipo 104 sends an ACTION_VIEW intent with the item's url as its data.
        Intent externa = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, externa.getAction());
        assertEquals("http://exemplo.test/loja", externa.getDataString());

        // 10: the radio service starts and the start broadcast goes out
        MenuFeedActivity.doActionForFeed(item(10, "radio"), principal, false);
        // tipo 10 starts AudioBackgroundService, and the last broadcast sent has the
        // package-prefixed start-radio action.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(AudioBackgroundService.class.getName())));
        assertEquals(app.getPackageName() + ".AUDIOSERVICE_BROADCAST_ACTION_START_RADIO",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // 6: the section in the main screen's pager
        GS_MenuFeedEntity secao = item(6, null);
        // tipo 6 shows the section in the main screen's pager, which is checked by the menu id 900
        // that item() sets.
        MenuFeedActivity.doActionForFeed(secao, principal, false);
        FeedPagerContainerFragment pager = (FeedPagerContainerFragment) principal.getSupportFragmentManager().findFragmentById(R.id.feed_container);
        assertEquals(secao.getId(), pager.getMenu().getId());

        // 5 for a logged-in user: the logout confirmation
        GS_Configs.setIntForKey("usuario_nivel", 10);
        // tipo 5 for a logged-in user shows the logout confirmation and starts no activity.
        MenuFeedActivity.doActionForFeed(item(5, null), principal, false);
        Dialog confirmacao = ShadowDialog.getLatestDialog();
        assertTrue(confirmacao.isShowing());
        assertEquals(app.getString(R.string.alert_realizarLogout), ((TextView) confirmacao.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static GS_MenuFeedEntity item(Object tipo, String url) throws Exception {
        // The item has id 900, a name, the given url and a lista with one child of tipo 101, id
        // 901. When tipo is null, tipo_id is left out of the JSON, which gives the missing-tipo
        // case.
        JSONObject json = new JSONObject().put("campos", new JSONObject().put("id", 900).put("nome", "Item").put("url", url)
                .put("lista", new JSONArray().put(new JSONObject().put("tipo_id", 101).put("campos", new JSONObject().put("id", 901).put("url", "noticia/1002.html")))));
        if (tipo != null) json.put("tipo_id", tipo);
        return MenuFeedCmd.parseMenuFeedItem(json, null, 1);
    }
}
