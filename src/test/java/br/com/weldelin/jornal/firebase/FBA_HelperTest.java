package br.com.weldelin.jornal.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import hospedeiro.Telefone;

/** J20: screen views, clicks and user properties reach FirebaseAnalytics without error. */
public class FBA_HelperTest extends JornalTeste {

    @Test
    public void telasCliquesEPropriedadesChegamAoAnalytics() throws Exception {
        // the start sends the first feed's screen view ("Feed Últimas") and the visitor's user type
        Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        FBA_Helper.sendButtonClickEvent("Rádio ao vivo");
        FBA_Helper.sendScreenView("Economia/Política");
        FBA_Helper.setUserProperty(FBA_Helper.UP_USUARIO_CIDADE, "Novo Hamburgo");
        FBA_Helper.setUserProperty(FBA_Helper.UP_USUARIO_BAIRRO, "");

        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.startsWith("FBA Send Ex"));
        JSONObject propriedades = new JSONObject(GS_Configs.getStringForKey("fba_userProperties_json", "{}"));
        assertEquals("VISITANTE", propriedades.getString(FBA_Helper.UP_USUARIO_TIPO));
        assertEquals("Novo Hamburgo", propriedades.getString(FBA_Helper.UP_USUARIO_CIDADE));
        assertEquals("desconhecido", propriedades.getString(FBA_Helper.UP_USUARIO_BAIRRO));
    }
}
