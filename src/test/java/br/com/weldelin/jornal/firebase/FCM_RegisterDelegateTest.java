package br.com.weldelin.jornal.firebase;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import hospedeiro.PushStandIn;
import hospedeiro.Telefone;
import servidor.Servidor;

/** A token the phone hands over is registered with the server; failures retry five times at most, then the next start. */
public class FCM_RegisterDelegateTest extends JornalTeste {

    private static int falhas() {
        int n = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) if (l.msg.startsWith("FCM-ErrorServiceResponse")) n++;
        return n;
    }

    @Test
    public void tokenNovoERegistradoOuTentadoCincoVezes() throws Exception {
        PushStandIn.entregarToken("tok-aparelho-1");
        Telefone.esperar(() -> "tok-aparelho-1".equals(GS_Configs.getStringForKey("fcm_token", "")));
        Map<String, String> registro = servidor.dispositivosPush().get("tok-aparelho-1");
        assertEquals("fcm", registro.get("plataforma"));
        assertEquals("true", registro.get("logado"));

        // the server can't be reached: the first try and four retries, and the old token stays
        servidor.parar();
        try {
            PushStandIn.entregarToken("tok-aparelho-2");
            Telefone.esperar(() -> falhas() == 5);
            Thread.sleep(500);
            Telefone.esperarLooper();
            assertEquals(5, falhas());
            assertEquals("tok-aparelho-1", GS_Configs.getStringForKey("fcm_token", ""));
        } finally {
            Telefone.servidor = Servidor.iniciar(Uri.parse(app.getString(R.string.gs_url_prefixo_padrao)).getPort());
        }

        // the main screen's start sends the refused registration again
        Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        Telefone.esperar(() -> "tok-aparelho-2".equals(GS_Configs.getStringForKey("fcm_token", "")));
        assertEquals("true", Telefone.servidor.dispositivosPush().get("tok-aparelho-2").get("logado"));
    }
}
