/*
 * Tests Nix_Request, Nix_WebServiceRequest and the request base activities and fragments against a
 * com.sun HttpServer that is started on a free loopback port before each test and stopped after
 * it. responde picks a reply by path. It can return fixed JSON, a JSON data error, an echo of the
 * method, content type and body, a 300000-byte body, or status 500. Two further paths block until
 * the test releases them through a latch or a semaphore. Cmd points a JSON command at that server,
 * and registro logs every delegate callback as a string in eventos, which tests compare with the
 * expected sequence. espera polls a condition while idling the Robolectric main looper so work
 * queued on it gets run.
 */
package com.zalrolin.nix.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.R;
import com.zalrolin.nix.activity.Nix_RequestBaseActivity;
import com.zalrolin.nix.activity.Nix_RequestBaseAppCompatActivity;
import com.zalrolin.nix.activity.Nix_RequestBaseFragment;
import com.zalrolin.nix.activity.Nix_WebServiceBaseActivity;
import com.zalrolin.nix.activity.Nix_WebServiceBaseAppCompatActivity;
import com.zalrolin.nix.activity.Nix_WebServiceBaseFragment;
import com.zalrolin.nix.core.Nix_Promise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Nix_Request, Nix_WebServiceRequest and the base screens against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_WebServiceRequestTest {

    /**
     * New server per test, created in sobeServidor.
     */
    private HttpServer server;
    /**
     * Base URL with trailing slash, read by Cmd at request time; one test rewrites it to a port
     * with nothing listening.
     */
    private String base;
    /**
     * Counted down when a /lento request reaches the handler, so a test knows the request is in
     * flight before cancelling it.
     */
    private final CountDownLatch chegouLento = new CountDownLatch(1);
    /**
     * Holds the /lento handler; it is also released in desceServidor so no handler thread stays
     * blocked for up to 10 seconds after a test.
     */
    private final CountDownLatch liberaLento = new CountDownLatch(1);
    /**
     * Starts with zero permits, so each /pausa request waits until cancelaPeloDialogo releases
     * one, or 10 seconds pass.
     */
    private final Semaphore pausa = new Semaphore(0);
    /**
     * Callback log filled by registro; envia clears it before each command.
     */
    private final List<String> eventos = new ArrayList<>();
    /**
     * Large download body, filled with (byte)(i*31) so its content is not uniform: i=1 gives 31,
     * i=9 gives 279, which wraps to 23.
     */
    private static final byte[] GRANDE = new byte[300_000];

    static {
        for (int i = 0; i < GRANDE.length; i++) GRANDE[i] = (byte) (i * 31);
    }

    @Before
    public void sobeServidor() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog below 1 selects the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a handler blocked on /lento or
        // /pausa does not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::responde);
        server.start();
        // The real port is only known after start, so the base URL is built from the bound
        // address.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void desceServidor() {
        // Releases a blocked /lento handler before the server is stopped.
        liberaLento.countDown();
        server.stop(0);
    }

    private void responde(HttpExchange ex) throws IOException {
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        // Reads the request body to the end before replying; /eco returns it, and the other paths
        // just drain it.
        for (int b; (b = ex.getRequestBody().read()) != -1; ) corpo.write(b);
        String path = ex.getRequestURI().getPath(), texto = "{}";
        byte[] resposta = null;
        int status = 200;
        try {
            // Fixed news JSON with a null field; /recusa returns an "erro" key that Cmd treats as
            // a data error.
            if (path.equals("/noticia")) texto = "{\"titulo\":\"Chuva\",\"autor\":null}";
            else if (path.equals("/recusa")) texto = "{\"erro\":\"sem dados\"}";
            else if (path.equals("/eco")) texto = new JSONObject().put("metodo", ex.getRequestMethod())
                    .put("tipo", ex.getRequestHeaders().getFirst("Content-Type")).put("corpo", corpo.toString("UTF-8")).toString();
            else if (path.equals("/lento")) {
                // Signals arrival, then waits up to 10 seconds for the test to release it before
                // sending an empty JSON object.
                chegouLento.countDown();
                liberaLento.await(10, TimeUnit.SECONDS);
            } else if (path.equals("/pausa")) pausa.tryAcquire(10, TimeUnit.SECONDS);
            else if (path.equals("/grande")) resposta = GRANDE;
            else {
                // Any other path, such as "nao-existe", answers 500 with the plain-text body
                // "falhou".
                status = 500;
                texto = "falhou";
            }
        } catch (Exception e) {
            // Interruption and JSON errors are wrapped so they fit the IOException that the
            // handler may throw.
            throw new IOException(e);
        }
        // Each reply except /grande is the text encoded as UTF-8.
        if (resposta == null) resposta = texto.getBytes("UTF-8");
        // "/grande" without a query is sent chunked, with no Content-Length.
        boolean semTamanho = resposta == GRANDE && ex.getRequestURI().getQuery() == null;
        // With a query, as in "grande?tamanho", the exact length of 300000 is sent, which lets a
        // client compute download progress.
        ex.sendResponseHeaders(status, semTamanho ? 0 : resposta.length);
        OutputStream out = ex.getResponseBody();
        out.write(resposta);
        // Closing the response body ends the exchange.
        out.close();
    }

    /** A JSON command on the local server; setup configures the request. */
    class Cmd extends Nix_BaseWebServiceJsonCommand {
        /**
         * Path appended to base, such as "noticia" or "eco".
         */
        final String sufixo;
        /**
         * Optional hook that sets method, parameters or files; null leaves the request as it is.
         */
        final Consumer<Nix_Request> setup;
        /**
         * Response parsed by commandProcessResult, read back by the tests once the command ends.
         */
        JSONObject json;

        Cmd(String sufixo, Consumer<Nix_Request> setup) {
            this.sufixo = sufixo;
            this.setup = setup;
        }

        @Override
        protected String getBaseURL() {
            // Reads the field on each call, so a change to base redirects the next command sent.
            return base;
        }

        @Override
        protected String getSuffixURL() {
            return sufixo;
        }

        @Override
        protected void setupRequest(Nix_Request request) {
            if (setup != null) setup.accept(request);
        }

        @Override
        public boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest ws, Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {
            // Keeps the parsed response for the test, then accepts it only when optString finds no
            // "erro" value. The /recusa body has one, and the tests then expect error code 100
            // from the delegate.
            json = request.getJsonObjectResponse();
            return optString("erro", json) == null;
        }
    }

    /** Run by registro when a command finishes OK. */
    private Consumer<Nix_WebServiceRequest> aoTerminar = r -> {};

    /**
     * Logs every callback in the order it arrives. A successful finish also runs aoTerminar, which
     * lets a test start a further command from inside the callback.
     */
    private final Nix_WebServiceRequest.Nix_WebServiceRequestDelegate registro = new Nix_WebServiceRequest.Nix_WebServiceRequestDelegate() {
        public void webServiceWillBeginRequest(Nix_WebServiceRequest r, Nix_WebServiceRequest.Nix_WebServiceRequestCommand c) { eventos.add("inicio"); }
        public void webServiceDidUpdateProgress(Nix_WebServiceRequest r, float progress) { eventos.add("progresso " + progress); }
        public void webServiceDidFinishOK(Nix_WebServiceRequest r, Nix_WebServiceRequest.Nix_WebServiceRequestCommand c) { eventos.add("ok"); aoTerminar.accept(r); }
        public void webServiceDidFinishWithError(Nix_WebServiceRequest r, int status) { eventos.add("erro " + status); }
        public void webServiceIsNoMoreCancelable(Nix_WebServiceRequest r) { eventos.add("fixo"); }
        public void webServiceDidCancel(Nix_WebServiceRequest r) { eventos.add("cancelado"); }
        public void webServiceBeginNewRequest(Nix_WebServiceRequest r) { eventos.add("nova"); }
    };

    /**
     * Polls every 5 ms for up to 10 seconds, idling the main looper each time. It returns the
     * final value of the condition so assertTrue fails on timeout.
     */
    private static boolean espera(java.util.function.BooleanSupplier fim) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10_000;
        while (!fim.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return fim.getAsBoolean();
    }

    /**
     * Sends one command with registro as delegate, waits for its promise and asserts it resolved,
     * putting the callback log in the failure message. It returns the JSON the command stored.
     */
    private JSONObject envia(Cmd cmd) throws Exception {
        eventos.clear();
        Nix_Promise p = new Nix_WebServiceRequest().sendCommand(cmd, registro);
        assertTrue(espera(p::isEnded));
        assertTrue(eventos.toString(), p.isResolved());
        return cmd.json;
    }

    @Test
    public void getJsonPostFormularioJsonEUpload() throws Exception {
        JSONObject noticia = envia(new Cmd("noticia", null));
        assertEquals("Chuva", noticia.getString("titulo"));
        // Full sequence expected for a successful command: begin, progress 1.0, no longer
        // cancelable, OK, then new request.
        assertEquals(Arrays.asList("inicio", "progresso 1.0", "fixo", "ok", "nova"), eventos);
        final List<Object> cadeia = new ArrayList<>();
        // Sent without a delegate; the first then maps the finished command to its title, and the
        // second receives that value.
        new Nix_WebServiceRequest().sendCommand(new Cmd("noticia", null))
                .then(c -> ((Cmd) c).json.optString("titulo")).then(t -> cadeia.add(t));
        assertTrue(espera(() -> !cadeia.isEmpty()));
        assertEquals("[Chuva]", cadeia.toString());

        // Form POST: the space in "x y" is expected encoded as "+", and the integer parameter as
        // "1".
        JSONObject form = envia(new Cmd("eco", r -> {
            r.setMethod(Nix_Request.METHOD_POST);
            r.addPostParameter("a", "x y");
            r.addPostParameter("b", 1);
        }));
        assertEquals("POST", form.getString("metodo"));
        assertTrue(form.getString("tipo").startsWith("application/x-www-form-urlencoded"));
        assertEquals("a=x+y&b=1", form.getString("corpo"));

        // PUT_JSON goes out as a PUT with the JSON as body, and the server decodes it as UTF-8, so
        // "São Paulo" must arrive intact.
        JSONObject json = envia(new Cmd("eco", r -> {
            r.setMethod(Nix_Request.METHOD_PUT_JSON);
            r.setJsonPostParameter(new JSONObject(Collections.singletonMap("cidade", "São Paulo")));
        }));
        assertEquals("PUT", json.getString("metodo"));
        assertEquals("{\"cidade\":\"São Paulo\"}", json.getString("corpo"));

        // A file upload must be multipart with a boundary in the content type, and the text
        // parameter and the file each appear as parts with a blank line before their content.
        JSONObject upload = envia(new Cmd("eco", r -> {
            r.setMethod(Nix_Request.METHOD_POST_FILE);
            r.addPostParameter("legenda", "praia");
            r.addFileToUpload("conteúdo".getBytes(), "foto", "a.txt", "text/plain");
        }));
        String corpo = upload.getString("corpo");
        assertTrue(upload.getString("tipo").startsWith("multipart/form-data; boundary="));
        assertTrue(corpo, corpo.contains("name=\"legenda\"") && corpo.contains("\r\n\r\npraia\r\n"));
        assertTrue(corpo, corpo.contains("name=\"foto\"; filename=\"a.txt\"") && corpo.contains("\r\n\r\nconteúdo\r\n"));
    }

    @Test
    public void errosDeHttpDeDadosEDeConexao() throws Exception {
        // One instance is reused for three failing commands in turn.
        Nix_WebServiceRequest ws = new Nix_WebServiceRequest();
        Nix_Promise p = ws.sendCommand(new Cmd("nao-existe", null), registro);
        assertTrue(espera(p::isEnded));
        assertTrue(p.isRejected());
        // After a 500 the status and body remain readable from the request, and the delegate gets
        // error code 101.
        assertEquals(500, ws.getRequest().getHttpStatus());
        assertEquals("falhou", ws.getRequest().getStringResponse());
        assertEquals("erro 101", eventos.get(eventos.size() - 1));

        eventos.clear();
        // A data error is reported as 100 and is not followed by a "nova" callback.
        p = ws.sendCommand(new Cmd("recusa", null), registro);
        assertTrue(espera(p::isEnded));
        assertTrue(eventos.contains("erro 100"));
        assertFalse(eventos.contains("nova"));

        int fechada;
        // Opening and closing a socket on port 0 yields a port that nothing is listening on at
        // that moment, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            fechada = s.getLocalPort();
        }
        eventos.clear();
        base = "http://127.0.0.1:" + fechada + "/";
        p = ws.sendCommand(new Cmd("noticia", null), registro);
        assertTrue(espera(p::isEnded));
        // A connection failure skips progress and lock-in, and records an IOException as the last
        // exception.
        assertEquals(Arrays.asList("inicio", "erro 101"), eventos);
        assertTrue(ws.getLastException() instanceof IOException);
    }

    @Test
    public void erroDeDadosComNovaRequisicaoSegueAssincrono() throws Exception {
        // With the extra true argument the promise must still be pending right after sending, and
        // "nova" is expected after the data error.
        Nix_Promise p = new Nix_WebServiceRequest().sendCommand(new Cmd("recusa", null), registro, true);
        assertFalse(p.isEnded());
        assertTrue(espera(p::isEnded));
        assertEquals(Arrays.asList("inicio", "progresso 1.0", "fixo", "erro 100", "nova"), eventos);
    }

    @Test
    public void cancelarDuranteARequisicao() throws Exception {
        Nix_WebServiceRequest ws = new Nix_WebServiceRequest();
        Nix_Promise p = ws.sendCommand(new Cmd("lento", null), registro);
        // Cancels only once the server has received /lento, so the request is really in flight.
        assertTrue(espera(() -> chegouLento.getCount() == 0));
        assertTrue(ws.isWorking());
        ws.cancel();
        assertTrue(p.isRejected());
        assertFalse(ws.isWorking());
        // Releases the server reply, then sleeps and idles the looper so a late response would
        // have been delivered; the log must still hold only begin and cancel.
        liberaLento.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("inicio", "cancelado"), eventos);
    }

    @Test
    public void segundoComandoNaMesmaInstancia() throws Exception {
        Nix_WebServiceRequest ws = new Nix_WebServiceRequest();
        // A second sendCommand on the same instance is expected to cancel the first at once, which
        // gives the "inicio", "cancelado" start of the log.
        Nix_Promise cancelado = ws.sendCommand(new Cmd("noticia", null), registro);
        Nix_Promise primeiro = ws.sendCommand(new Cmd("noticia", null), registro);
        assertTrue(cancelado.isRejected());
        Cmd eco = new Cmd("eco", null);
        final List<Nix_Promise> seguinte = new ArrayList<>();
        // On the first OK, the hook first clears itself so it runs only once, then sends the echo
        // command from inside the callback on the same instance.
        aoTerminar = r -> {
            aoTerminar = x -> {};
            seguinte.add(r.sendCommand(eco, registro));
        };
        assertTrue(espera(() -> !seguinte.isEmpty() && seguinte.get(0).isEnded()));
        assertTrue(primeiro.isResolved());
        assertTrue(seguinte.get(0).isResolved());
        assertEquals("GET", eco.json.getString("metodo"));
        // The log holds a single "nova", after the second "ok": none follows the OK whose callback
        // started another command.
        assertEquals(Arrays.asList("inicio", "cancelado", "inicio", "progresso 1.0", "fixo", "ok", "inicio",
                "progresso 1.0", "fixo", "ok", "nova"), eventos);
    }

    @Test
    public void promessaSemDelegateResolveERejeita() throws Exception {
        final List<Object> lidos = new ArrayList<>();
        // A bare Nix_Request without a delegate: its promise passes the request itself to then,
        // and a 500 rejects it.
        new Nix_Request(base + "noticia").send().then(r -> lidos.add(((Nix_Request) r).getStringResponse()));
        Nix_Promise erro = new Nix_Request(base + "nao-existe").send();
        assertTrue(espera(() -> !lidos.isEmpty() && erro.isEnded()));
        assertEquals("{\"titulo\":\"Chuva\",\"autor\":null}", lidos.get(0));
        assertTrue(erro.isRejected());

        final List<Nix_Promise> terminadas = new ArrayList<>();
        // onPromiseFinally must return the same promise it later passes to the callback, for both
        // a success and a failure.
        Nix_Promise ok = new Nix_Request(base + "noticia").send().onPromiseFinally(terminadas::add);
        Nix_Promise falha = new Nix_Request(base + "nao-existe").send().onPromiseFinally(terminadas::add);
        assertTrue(espera(() -> terminadas.size() == 2));
        assertTrue(terminadas.contains(ok) && terminadas.contains(falha));
    }

    /** Records what a Nix_Request tells its delegate. */
    private class Receptor implements Nix_Request.Nix_RequestDelegate {
        /**
         * Flags set by the delegate callbacks; espera polls them.
         */
        boolean ok, erro;
        float progresso;

        public void onRequestWillBegin(Nix_Request r) {}
        public void onRequestOK(Nix_Request r) { ok = true; }
        /**
         * Only status 200 counts as success.
         */
        public boolean onRequestIsHttpStatusOK(Nix_Request r, int status) { return status == 200; }
        public void onRequestException(Nix_Request r, int status, Exception e) { erro = true; }
        public void onRequestCanceled(Nix_Request r, int status) {}
        public void onRequestUpdate(Nix_Request r, int total, int lidos, float progress) { progresso = progress; }
    }

    @Test
    public void downloadEmMemoriaSemTamanhoEEmArquivoComProgresso() throws Exception {
        Receptor bytes = new Receptor();
        // TYPE_BYTE on "grande" with no query gets a chunked reply with no length, and all 300000
        // bytes must still arrive in memory.
        Nix_Request r = new Nix_Request(bytes, base + "grande", Nix_Request.TYPE_BYTE);
        r.send();
        assertTrue(espera(() -> bytes.ok || bytes.erro));
        assertArrayEquals(GRANDE, r.getByteResponse());

        Receptor arquivo = new Receptor();
        File destino = new File(Nix_Application.getInstance().getCacheDir(), "grande.bin");
        // TYPE_FILE on "grande?tamanho" gets a Content-Length, so progress must end at exactly 1
        // and the file must match GRANDE.
        Nix_Request f = new Nix_Request(arquivo, base + "grande?tamanho", Nix_Request.TYPE_FILE);
        f.setFileToStore(destino);
        f.send();
        assertTrue(espera(() -> arquivo.ok || arquivo.erro));
        assertEquals(1f, arquivo.progresso, 0f);
        assertArrayEquals(GRANDE, Files.readAllBytes(destino.toPath()));

        // The same request is reused: first on a failing URL, then on the good one again, after
        // which the file must again hold the whole body.
        f.setUrl(base + "nao-existe");
        f.send();
        assertTrue(espera(() -> arquivo.erro));
        // erro stays true from the failure, so ok is cleared and becomes the only flag waited on.
        arquivo.ok = false;
        f.setUrl(base + "grande?tamanho");
        f.send();
        assertTrue(espera(() -> arquivo.ok));
        assertArrayEquals(GRANDE, Files.readAllBytes(destino.toPath()));
    }

    /**
     * WebService base screen on an AppCompat theme, set before super.onCreate; it also hosts the
     * fragments tested below.
     */
    public static class Tela extends Nix_WebServiceBaseAppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void telaBaseMostraProgressoTravaRotacaoEAvisa() throws Exception {
        Tela tela = Robolectric.buildActivity(Tela.class).setup().get();
        // The screen acts as delegate: while the request runs, a progress dialog shows and the
        // orientation is locked. After the 500 the dialog is gone, the orientation is unlocked and
        // an alert shows the connection error string.
        Nix_Promise p = tela.createWebServiceRequest().sendCommand(new Cmd("nao-existe", null), tela);
        assertTrue(Nix_ActivityUtils.getLastProgressDialog().isShowing());
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tela.getRequestedOrientation());
        assertTrue(espera(p::isEnded));
        assertNull(Nix_ActivityUtils.getLastProgressDialog());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tela.getRequestedOrientation());
        Dialog alerta = ShadowDialog.getLatestDialog();
        assertEquals(tela.getString(R.string.alert_def_erroConexao),
                ((TextView) alerta.findViewById(android.R.id.message)).getText().toString());

        // Cancelling the progress dialog of a pending /lento request rejects the promise, removes
        // the dialog, unlocks the orientation and shows the toast "Ação cancelada.".
        p = tela.createWebServiceRequest().sendCommand(new Cmd("lento", null), tela);
        Nix_ActivityUtils.getLastProgressDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isRejected());
        assertNull(Nix_ActivityUtils.getLastProgressDialog());
        assertEquals("Ação cancelada.", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tela.getRequestedOrientation());
    }

    private static <T extends Activity> T abre(Class<T> tipo) {
        ActivityController<T> c = Robolectric.buildActivity(tipo);
        // The theme is set on the created activity before setup runs onCreate.
        c.get().setTheme(R.style.Theme_AppCompat_Light);
        return c.setup().get();
    }

    /** Starts a request on a base screen, cancels it from its dialog, and checks the notice and the unlock. */
    private void cancelaPeloDialogo(Activity tela, Runnable inicia) throws Exception {
        // Toast count before the request, so a new toast can be detected afterwards.
        int avisos = ShadowToast.shownToastCount();
        inicia.run();
        // Waits until the screen has shown its progress dialog, which is then cancelled as a user
        // would.
        assertTrue(espera(() -> Nix_ActivityUtils.getLastProgressDialog() != null));
        Nix_ActivityUtils.getLastProgressDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the blocked /pausa handler reply, one permit per call, so the server thread does
        // not wait out its 10 seconds.
        pausa.release();
        assertTrue(espera(() -> ShadowToast.shownToastCount() > avisos));
        assertEquals("Ação cancelada.", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tela.getRequestedOrientation());
    }

    @Test
    public void cancelarPeloDialogoAvisaEDestravaCadaTelaBase() throws Exception {
        // Every base screen goes through the same cancel check: the plain and AppCompat request
        // activities, a request fragment, the WebService activity and a WebService fragment.
        // Orientation is checked on the hosting activity.
        Nix_RequestBaseActivity pedido = abre(Nix_RequestBaseActivity.class);
        pedido.setRequest(new Nix_Request(pedido, base + "pausa", Nix_Request.TYPE_STRING));
        cancelaPeloDialogo(pedido, () -> pedido.getRequest().send());
        Nix_RequestBaseAppCompatActivity compat = abre(Nix_RequestBaseAppCompatActivity.class);
        compat.setRequest(new Nix_Request(compat, base + "pausa", Nix_Request.TYPE_STRING));
        cancelaPeloDialogo(compat, () -> compat.getRequest().send());
        Tela anfitria = abre(Tela.class);
        Nix_RequestBaseFragment fragmento = new Nix_RequestBaseFragment();
        // commitNow attaches the fragment without a container before its request is set and sent.
        anfitria.getSupportFragmentManager().beginTransaction().add(fragmento, null).commitNow();
        fragmento.setRequest(new Nix_Request(fragmento, base + "pausa", Nix_Request.TYPE_STRING));
        cancelaPeloDialogo(anfitria, () -> fragmento.getRequest().send());
        Nix_WebServiceBaseActivity ws = abre(Nix_WebServiceBaseActivity.class);
        cancelaPeloDialogo(ws, () -> ws.createWebServiceRequest().sendCommand(new Cmd("pausa", null), ws));
        Tela anfitriaWs = abre(Tela.class);
        Nix_WebServiceBaseFragment fragmentoWs = new Nix_WebServiceBaseFragment();
        anfitriaWs.getSupportFragmentManager().beginTransaction().add(fragmentoWs, null).commitNow();
        cancelaPeloDialogo(anfitriaWs, () -> fragmentoWs.createWebServiceRequest().sendCommand(new Cmd("pausa", null), fragmentoWs));
    }
}
