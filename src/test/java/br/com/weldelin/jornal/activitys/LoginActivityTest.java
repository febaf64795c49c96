/*
 * Tests login, password recovery and logout from the main screen's menu. Helpers fill the email
 * and password fields, wait for an alert or toast with a given text, read the drawer's login
 * entry, and read the user level from GS_Configs. The test runs in order: a wrong password,
 * recovery for a known and an unknown email, then a correct login. The login checks the level, the
 * API token, the push registration, the toast and the menu text. Finally the same menu entry logs
 * out.
 */
package br.com.weldelin.jornal.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.Toque;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import hospedeiro.Telefone;

/** Log in, recover the password and log out from the main screen's menu. */
public class LoginActivityTest extends JornalTeste {

    private static void digitar(LoginActivity tela, String email, String senha) {
        ((EditText) tela.findViewById(R.id.login_email)).setText(email);
        ((EditText) tela.findViewById(R.id.login_senha)).setText(senha);
    }

    private static void alertaDiz(final String mensagem) {
        // Waits for the alert's text and then dismisses it, so a later alert in the test becomes
        // the latest dialog.
        Telefone.esperar(() -> mensagem.equals(Toque.alerta()));
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static void toastDiz(final String mensagem) {
        Telefone.esperar(() -> mensagem.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the drawer's menu shows on its login/logout entry (tipo 5). */
    private static String itemDeLogin(MenuFeedActivity principal) {
        ListView menu = principal.findViewById(R.id.list_menu);
        // No end condition: it scans the adapter until it finds the item of tipo 5, which the menu
        // is expected to contain.
        for (int i = 0; ; i++) {
            // The equals form accepts items whose tipo_id is null without unboxing.
            if (Integer.valueOf(5).equals(((GS_MenuFeedEntity) menu.getAdapter().getItem(i)).getTipo_id()))
                return ((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.titulo)).getText().toString();
        }
    }

    private static int nivel() {
        // Defaults to 0 when unset. In these tests a visitor has level 90 and a logged-in
        // subscriber 10.
        return GS_Configs.getIntForKey("usuario_nivel", 0);
    }

    @Test
    public void entrarRecuperarSenhaESair() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        // The token is stored before logging in, so the login's push registration is sent under
        // it.
        GS_Configs.setStringForKey("fcm_token", "fcm-login"); // the token FCM gave this phone
        Toque.menu(principal, "Entrar");
        final LoginActivity login = Telefone.abrirProxima(LoginActivity.class);

        digitar(login, "ana@assinante.example", "errada");
        login.findViewById(R.id.btn_enviar).performClick();
        alertaDiz("E-mail ou senha inválidos.");
        // A failed login leaves the visitor level at 90.
        assertEquals(90, nivel());

        // Recovery uses the email still in the field. The password is not needed, and the
        // confirmation names the email.
        login.findViewById(R.id.btn_recuperar).performClick();
        toastDiz("Enviamos as instruções para criar uma nova senha para ana@assinante.example.");
        digitar(login, "ninguem@leitor.example", "");
        login.findViewById(R.id.btn_recuperar).performClick();
        alertaDiz("Não há cadastro para o e-mail ninguem@leitor.example.");

        digitar(login, "ana@assinante.example", "ana123");
        login.findViewById(R.id.btn_enviar).performClick();
        // A successful login finishes the login screen, and then the stored state is checked.
        Telefone.esperar(() -> login.isFinishing());
        assertEquals(10, nivel());
        assertEquals("user-ana-7f31c2", GS_Configs.getStringForKey("api_key_token"));
        // The device's push registration on the test server now carries the user's email.
        assertEquals("ana@assinante.example", servidor.dispositivosPush().get("fcm-login").get("email"));
        assertEquals(login.getString(R.string.toast_loginOK), ShadowToast.getTextOfLatestToast());
        // The drawer's tipo 5 entry now shows the logout label.
        assertEquals(login.getString(R.string.login_text_logout), itemDeLogin(principal));

        // the same entry now logs out: the device is unregistered first, then the user is a visitor
        Toque.menu(principal, "Entrar");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is done once the level is back to 90. By then the device's push registration is
        // gone and the stored token and email are cleared.
        Telefone.esperar(() -> nivel() == 90);
        assertFalse(servidor.dispositivosPush().containsKey("fcm-login"));
        assertNull(GS_Configs.getStringForKey("api_key_token"));
        assertNull(GS_Configs.getStringForKey("assinante_email"));
    }
}
