/*
 * Tests the settings screen: the notification toggles, the do-not-disturb hours, saving them to
 * the push registration on the server, the test-mode key prompt and the data-update row. The
 * helpers linha, hora and chave address rows of the settings ListView by position, so the row
 * order listed above them must match the screen. The do-not-disturb flag is asserted false before
 * saving and true only after the server has the registration. A later token registration must send
 * the stored values.
 */
package br.com.weldelin.jornal.activitys.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import hospedeiro.PushStandIn;
import hospedeiro.Telefone;

/** The settings screen from the main menu. */
public class ConfiguracaoActivityTest extends JornalTeste {

    // rows: 0 Geral, 1 Atualizar, 2 Notificações, 3 Receber, 4 Não perturbe, 5 Das, 6 Até, 7 Avançado, 8 Modo de teste
    private static void linha(ListView lista, int pos) {
        // Clicks a row, passing a freshly built row view as the clicked view, and drains the
        // looper so the dialog or update the click posts exists before the caller reads it.
        lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, pos);
        Telefone.esperarLooper();
    }

    /**
     * Opens a time row, which shows a TimePickerDialog, sets hour and minute and confirms with the
     * positive button; for example 7 and 5 are later sent and stored as "07:05".
     */
    private static void hora(ListView lista, int pos, int h, int m) {
        linha(lista, pos);
        TimePickerDialog relogio = (TimePickerDialog) ShadowDialog.getLatestDialog();
        relogio.updateTime(h, m);
        relogio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Telefone.esperarLooper();
    }

    /** Types the key the prompt shows, as it is or as the XOR challenge wants it. */
    private static void chave(ListView lista, boolean resolvida) {
        linha(lista, 8);
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every non-digit of the prompt's message is stripped and the rest parsed as the key. With
        // resolvida false that number is typed back unchanged and must be refused; with true it is
        // XORed with 0xe8e first.
        int chave = Integer.parseInt(Toque.alerta().replaceAll("\\D", ""));
        ((EditText) pergunta.findViewById(R.id.txt_texto)).setText(String.valueOf(resolvida ? chave ^ 0xe8e : chave));
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Telefone.esperarLooper();
    }

    @Test
    public void ajustesSincronizadosModoTesteEAtualizarDados() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        GS_Configs.setStringForKey("fcm_token", "fcm-config"); // the token FCM gave this phone
        Toque.menu(principal, "Configurações");
        final ConfiguracaoActivity cfg = Telefone.abrirProxima(ConfiguracaoActivity.class);
        ListView lista = cfg.findViewById(R.id.list);

        // Row 3 turns receiving notifications off and row 4 turns do-not-disturb on; hours are
        // then set to 22:30 and 07:05.
        linha(lista, 3);
        linha(lista, 4);
        hora(lista, 5, 22, 30);
        hora(lista, 6, 7, 5);
        assertFalse(GS_Configs.getBooleanForKey("config_nao_perturbe")); // stored once the server has it
        // Options item 6 sends the settings. The registration the server keeps under this phone's
        // token must then hold receber false, nao_perturbe true and both times, and the same
        // values must be stored locally.
        shadowOf(cfg).clickMenuItem(6);
        Telefone.esperar(() -> GS_Configs.getBooleanForKey("config_nao_perturbe"));
        Map<String, String> registro = servidor.dispositivosPush().get("fcm-config");
        assertEquals("false", registro.get("receber"));
        assertEquals("true", registro.get("nao_perturbe"));
        assertEquals("22:30", registro.get("nao_perturbe_ini"));
        assertEquals("07:05", registro.get("nao_perturbe_end"));
        assertFalse(GS_Configs.getBooleanForKey("config_receber_notificacao"));
        assertEquals("07:05", GS_Configs.getStringForKey("config_nao_perturbe_ate"));
        // a later registration (a new token) sends the stored settings, not the defaults
        PushStandIn.entregarToken("fcm-novo");
        Telefone.esperar(() -> servidor.dispositivosPush().containsKey("fcm-novo"));
        registro = servidor.dispositivosPush().get("fcm-novo");
        assertEquals("false|true|22:30|07:05", registro.get("receber") + "|" + registro.get("nao_perturbe") + "|"
                + registro.get("nao_perturbe_ini") + "|" + registro.get("nao_perturbe_end"));

        // The unchanged key leaves test mode off; the XORed key turns it on.
        chave(lista, false);
        assertFalse(GS_Configs.getBooleanForKey("config_modo_teste"));
        chave(lista, true);
        assertTrue(GS_Configs.getBooleanForKey("config_modo_teste"));

        // "update data" now brings the test menu, and the main screen shows it
        linha(lista, 1);
        // The update row finishes the settings screen and shows the alert_dadosAtualizados toast;
        // the last Toque.menu call then looks for a "Teste" item on the main screen.
        Telefone.esperar(() -> cfg.isFinishing());
        assertEquals(cfg.getString(R.string.alert_dadosAtualizados), ShadowToast.getTextOfLatestToast());
        Toque.menu(principal, "Teste");
    }
}
