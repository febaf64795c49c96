package br.com.weldelin.jornal.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import hospedeiro.Telefone;

/** J20: screen views, clicks and user properties reach FirebaseAnalytics, which accepts them. */
public class FBA_HelperTest extends JornalTeste {

    /** What FirebaseAnalytics logged about the events and properties it rejected, and the helper's errors. */
    private static List<String> rejeicoes() {
        List<String> r = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if ((l.tag.equals("FA") && l.type >= Log.WARN && l.msg.toLowerCase().matches(".*(name|value).*"))
                    || l.msg.startsWith("FBA Send Ex")) r.add(l.msg);
        return r;
    }

    @Test
    public void telasCliquesEPropriedadesChegamAoAnalytics() throws Exception {
        // the start sends the first feed's screen view ("Feed Últimas") and the visitor's user type
        Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        FBA_Helper.sendButtonClickEvent("Rádio ao vivo");
        FBA_Helper.sendScreenView("Economia/Política");
        FBA_Helper.setUserProperty(FBA_Helper.UP_USUARIO_CIDADE, "Novo Hamburgo");
        FBA_Helper.setUserProperty(FBA_Helper.UP_USUARIO_BAIRRO, "");
        // a name Analytics refuses, sent last: its rejection marks that the ones before were handled
        FBA_Helper.sendScreenView("2 fim");
        Telefone.esperar(() -> !rejeicoes().isEmpty());

        for (String r : rejeicoes()) assertTrue(r, r.contains("2_fim"));
        JSONObject propriedades = new JSONObject(GS_Configs.getStringForKey("fba_userProperties_json", "{}"));
        assertEquals("VISITANTE", propriedades.getString(FBA_Helper.UP_USUARIO_TIPO));
        assertEquals("Novo Hamburgo", propriedades.getString(FBA_Helper.UP_USUARIO_CIDADE));
        assertEquals("desconhecido", propriedades.getString(FBA_Helper.UP_USUARIO_BAIRRO));
    }
}
