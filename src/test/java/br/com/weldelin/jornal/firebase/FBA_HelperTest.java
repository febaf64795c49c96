/*
 * Tests the Firebase Analytics helper: screen views, click events and user properties sent through
 * FBA_Helper, and the click events recorded for taps on the toolbar, a list row and the menu. The
 * first test fails if any log line starts with the helper's error prefix, then reads the user
 * properties back from the JSON kept under fba_userProperties_json. The second test captures event
 * names with the measurement SDK's event interceptor.
 */
package br.com.weldelin.jornal.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import hospedeiro.Telefone;

/** Screen views, clicks and user properties reach FirebaseAnalytics without error. */
public class FBA_HelperTest extends JornalTeste {

    @Test
    public void telasCliquesEPropriedadesChegamAoAnalytics() throws Exception {
        // the start sends the first feed's screen view ("Feed Últimas") and the visitor's user type
        Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        FBA_Helper.sendButtonClickEvent("Rádio ao vivo");
        FBA_Helper.sendScreenView("Economia/Política");
        FBA_Helper.setUserProperty(FBA_Helper.UP_USUARIO_CIDADE, "Novo Hamburgo");
        // An empty bairro is expected to be stored as "desconhecido", as asserted below.
        FBA_Helper.setUserProperty(FBA_Helper.UP_USUARIO_BAIRRO, "");

        // Any log message starting with "FBA Send Ex" fails the test, with that message as the
        // failure text.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.startsWith("FBA Send Ex"));
        // With the default "{}", a missing key parses to an empty object, and the getString calls
        // below then throw on the missing property.
        JSONObject propriedades = new JSONObject(GS_Configs.getStringForKey("fba_userProperties_json", "{}"));
        assertEquals("VISITANTE", propriedades.getString(FBA_Helper.UP_USUARIO_TIPO));
        assertEquals("Novo Hamburgo", propriedades.getString(FBA_Helper.UP_USUARIO_CIDADE));
        assertEquals("desconhecido", propriedades.getString(FBA_Helper.UP_USUARIO_BAIRRO));
    }

    @Test
    public void toquesNaBarraNaListaENoMenuEnviamOClique() {
        // the events Analytics receives, through its SDK's interceptor
        final List<String> eventos = new CopyOnWriteArrayList<>();
        // Only the event name is recorded. The list is a CopyOnWriteArrayList, so adds from
        // whichever thread the SDK calls back on do not clash with the test reading it.
        AppMeasurementSdk.getInstance(app).setEventInterceptor((origem, nome, parametros, quando) -> eventos.add(nome));
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        principal.findViewById(R.id.groupNavMenu).findViewWithTag(0).performClick();
        Toque.noticia(principal, 1009);
        Toque.menu(principal, "Configurações");
        Telefone.esperar(() -> eventos.contains("configuracoes"));
        // With screen views removed, exactly three clicks remain, in order: the toolbar button,
        // the list row and the settings menu item.
        eventos.removeAll(Arrays.asList("feed_ultimas", "feed_null")); // screen views
        assertEquals(Arrays.asList("especiais", "especial__cinquenta_anos_de_jornalismo", "configuracoes"), eventos);
    }
}
