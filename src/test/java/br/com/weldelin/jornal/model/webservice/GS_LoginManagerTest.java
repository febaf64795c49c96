/*
 * Exercises GS_LoginManager's static access table and its two server calls, revalidation and push
 * logout, against the test server. The pending requests are private fields read by reflection; the
 * tests wait until such a field is cleared back to null. The state read and written lives in
 * GS_Configs: usuario_nivel, api_key_token, assinante_email, and assinante_data_verificacao in
 * seconds.
 */
package br.com.weldelin.jornal.model.webservice;

import static br.com.weldelin.jornal.model.webservice.GS_LoginManager.Operacao.CARTAO_ASSINANTE;
import static br.com.weldelin.jornal.model.webservice.GS_LoginManager.Operacao.EDICAO_DIGITAL_LISTA;
import static br.com.weldelin.jornal.model.webservice.GS_LoginManager.Operacao.LER_EDICAO_DIGITAL;
import static br.com.weldelin.jornal.model.webservice.GS_LoginManager.Operacao.VER_FEED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;

import java.lang.reflect.Field;

import hospedeiro.Telefone;

/** The rules under the login: the levels' access, the hourly revalidation and a logout that can't unregister. */
public class GS_LoginManagerTest extends JornalTeste {

    @Test
    public void matrizDeAcessoPorNivel() {
        // Each expected string has one digit per operation, in the order of ops, and one string
        // per NivelUsuario constant, in declaration order. p flips only the EDICAO_DIGITAL_LISTA
        // column with PURCHASE_ATIVO: a visitor gets "0000" with purchases off and "1000" with
        // them on, while "1111" is the same either way.
        GS_LoginManager.Operacao[] ops = {EDICAO_DIGITAL_LISTA, LER_EDICAO_DIGITAL, VER_FEED, CARTAO_ASSINANTE};
        GS_LoginManager.NivelUsuario[] niveis = GS_LoginManager.NivelUsuario.values();
        for (boolean compra : new boolean[] {false, true}) {
            GS_Configs.setBooleanForKey("PURCHASE_ATIVO", compra);
            String p = compra ? "1" : "0";
            String[] esperado = {p + "000", "1111", p + "010", p + "001"}; // VISITANTE, ASSINANTE, PAYWALL, CLIENTE
            for (int n = 0; n < niveis.length; n++) {
                StringBuilder obtido = new StringBuilder();
                for (GS_LoginManager.Operacao op : ops) {
                    obtido.append(GS_LoginManager.nivelUsuarioPodeAcessarOperacao(niveis[n], op) ? '1' : '0');
                }
                assertEquals(niveis[n] + " compra " + compra, esperado[n], obtido.toString());
            }
        }
        // Level code 0 maps to VISITANTE, the same 0 that nivel() returns by default.
        assertEquals(GS_LoginManager.NivelUsuario.VISITANTE, GS_LoginManager.NivelUsuario.getNivelUsuarioForNivelCodigo(0));
    }

    /**
     * Reads a private field of the singleton by reflection, so the tests depend on the field names
     * revalidarRequest and request.
     */
    private static Object pedido(String campo) throws Exception {
        Field f = GS_LoginManager.class.getDeclaredField(campo);
        f.setAccessible(true);
        return f.get(GS_LoginManager.getInstance());
    }

    /**
     * Polls until the named request field is null again.
     */
    private static void concluido(final String campo) {
        Telefone.esperar(() -> pedido(campo) == null);
    }

    private static int nivel() {
        return GS_Configs.getIntForKey("usuario_nivel", 0);
    }

    @Test
    public void revalidacaoDeHoraEmHoraGuardaNivelChaveEmailEHora() throws Exception {
        // The verification time is stored in seconds, so the test works in seconds too.
        long agora = System.currentTimeMillis() / 1000;
        GS_Configs.setStringForKey("api_key_token", "user-caio-52b9e0");
        GS_Configs.setIntForKey("usuario_nivel", 15); // the level of an hour ago
        // Checked 600 seconds ago, which is within the hour, so checkLoginIfNeeded starts no
        // request.
        GS_Configs.setLongForKey("assinante_data_verificacao", agora - 600);
        GS_LoginManager.checkLoginIfNeeded();
        assertNull(pedido("revalidarRequest"));

        // 3601 seconds is just over the hour, so a revalidation must start.
        GS_Configs.setLongForKey("assinante_data_verificacao", agora - 3601);
        GS_LoginManager.checkLoginIfNeeded();
        concluido("revalidarRequest");
        // The request carries the stored key as x-api-key. The reply sets level 20 and the email,
        // keeps the key, and stamps the current time, allowing 60 seconds of difference.
        assertEquals("user-caio-52b9e0", servidor.ultimaRequisicao("api/login/revalidar").get("x-api-key"));
        assertEquals(20, nivel());
        assertEquals("caio@leitor.example", GS_Configs.getStringForKey("assinante_email"));
        assertEquals("user-caio-52b9e0", GS_Configs.getStringForKey("api_key_token"));
        assertEquals(agora, GS_Configs.getLongForKey("assinante_data_verificacao"), 60); // seconds

        // a key the server no longer knows changes nothing
        GS_Configs.setStringForKey("api_key_token", "user-expirada");
        // The stored time was just set to now, yet a request still goes out, so checkLoginForcado
        // does not look at the hour.
        GS_LoginManager.getInstance().checkLoginForcado();
        concluido("revalidarRequest");
        assertEquals("user-expirada", servidor.ultimaRequisicao("api/login/revalidar").get("x-api-key"));
        assertEquals(20, nivel());
    }

    @Test
    public void saidaQueNaoDescadastraOPushMantemOUsuario() throws Exception {
        GS_Configs.setIntForKey("usuario_nivel", 10);
        GS_Configs.setStringForKey("api_key_token", "user-ana-7f31c2");
        GS_Configs.setBooleanForKey("dispositivo_push_registrado", true); // but the token is gone: the server refuses
        // Sends logado false with an empty token. When the server refuses, the stored level and
        // api key are kept rather than cleared.
        GS_LoginManager.getInstance().logoutPushNotifications();
        concluido("request");
        assertEquals("false", servidor.ultimaRequisicao("auth/api/push/device").get("logado"));
        assertEquals("", servidor.ultimaRequisicao("auth/api/push/device").get("token"));
        assertEquals(10, nivel());
        assertEquals("user-ana-7f31c2", GS_Configs.getStringForKey("api_key_token"));
    }
}
