/*
 * Robolectric tests of the Bluetooth helpers. Discovery is driven by broadcasts sent through the
 * application. The serial connection uses a shadow device whose socket exposes piped streams on
 * both ends. The connection tests follow a fixed order of calls: a Nix_BluetoothConnectThread
 * reports the connected socket to the delegate, and that socket is then handed to a
 * Nix_BluetoothConnectedThread that reads and writes. Every callback from those background threads
 * lands in one Conexao queue, so each assertion polls it with a timeout rather than sleeping.
 */
package com.zalrolin.nix.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.zalrolin.nix.Nix_Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Discovery on the device's adapter and a serial connection that reads and writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_BluetoothTest {

    @Test
    public void descobertaAvisaCadaAparelhoUmaVez() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Collects addresses and the finish marker in arrival order, so comparing the string
        // checks both the count and the order.
        final List<String> eventos = new ArrayList<>();
        Nix_Bluetooth bt = new Nix_Bluetooth().getInstance(new Nix_Bluetooth.Nix_BluetoothBroadcastDelegate() {
            public void onDeviceFounded(BluetoothDevice device) { eventos.add(device.getAddress()); }
            public void onDiscoveryFinished() { eventos.add("fim"); }
        }, Nix_Bluetooth.NO_CLASS_FILTER);
        assertTrue(bt.startDiscovery(true, true));

        // This intent, with the same device, is broadcast twice below, and the delegate must still
        // see the address once.
        Intent achado = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        app.sendBroadcast(achado);
        app.sendBroadcast(achado);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Broadcasts are queued on the main looper; idling delivers all three, in order, before
        // the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[00:11:22:33:44:55, fim]", eventos.toString());
        // After the finish broadcast the receiver is gone, so nothing matches the found intent any
        // more.
        assertFalse(shadowOf(app).hasReceiverForIntent(achado));

        // An enabled adapter is still asked to become discoverable.
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Nix_Bluetooth.OPN_SHOW_ACTIVITY, Nix_Bluetooth.openBluetoothDiscoverableDialog(tela, 7));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(tela).getNextStartedActivityForResult().intent.getAction());
    }

    /** Delegate that queues what the connection threads report. */
    private static class Conexao implements Nix_Bluetooth.Nix_BluetoothConnectionDelegate {
        /**
         * One queue shared by all callbacks keeps their order across threads, with each callback
         * as one element.
         */
        final BlockingQueue<Object> fila = new LinkedBlockingQueue<>();

        public void onRead(byte[] buffer) { fila.add(new String(buffer)); }
        public void onError(Exception e, int errorType) { fila.add("erro " + errorType); }
        public void onConnectionOk(BluetoothSocket socket) { fila.add(socket); }
        public void onCancel() { fila.add("cancelado"); }
        public void onCloseConnection() { fila.add("fechado"); }
    }

    @Test
    public void conexaoSerialLeAgrupaEEscreve() throws Exception {
        BluetoothDevice aparelho = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        Conexao conexao = new Conexao();
        new Nix_BluetoothConnectThread(aparelho, conexao, null).start();
        // The first element is the socket from onConnectionOk; on timeout poll gives null and the
        // next line fails.
        BluetoothSocket socket = (BluetoothSocket) conexao.fila.poll(5, TimeUnit.SECONDS);
        assertTrue(socket.isConnected());

        // With 500 as the last argument, the two chunks written 50 ms apart below reach the
        // delegate as a single onRead of ABCD.
        Nix_BluetoothConnectedThread leitor = new Nix_BluetoothConnectedThread(socket, conexao, 500);
        leitor.start();
        // flush wakes the blocked reader at once (a pipe otherwise polls once a second).
        PipedOutputStream remoto = shadowOf(socket).getInputStreamFeeder();
        remoto.write("AB".getBytes());
        remoto.flush();
        // The pause lets the reader take AB on its own before CD is written, so a single ABCD
        // shows the reads were grouped.
        Thread.sleep(50);
        remoto.write("CD".getBytes());
        remoto.flush();
        assertEquals("ABCD", conexao.fila.poll(5, TimeUnit.SECONDS));

        // The write goes to the socket's output stream, which the shadow exposes as a readable
        // sink; reading 4 bytes gets exactly ping.
        leitor.write("ping".getBytes());
        InputStream enviado = shadowOf(socket).getOutputStreamSink();
        byte[] lido = new byte[4];
        assertEquals(4, enviado.read(lido));
        assertEquals("ping", new String(lido));

        // The remote side ends the stream.
        remoto.close();
        // End of stream is reported as onError with ERROR_READ.
        assertEquals("erro " + Nix_Bluetooth.Nix_BluetoothConnectionDelegate.ERROR_READ, conexao.fila.poll(5, TimeUnit.SECONDS));

        // cancel still reports onCancel after the read error.
        leitor.cancel();
        assertEquals("cancelado", conexao.fila.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Checks that a chunk arriving while onRead is still running comes in a later call, neither
     * dropped nor merged into the one being delivered.
     */
    @Test
    public void pedacoQueChegaEnquantoAJanelaEntregaVaiNaProxima() throws Exception {
        final CountDownLatch entregou = new CountDownLatch(1), solta = new CountDownLatch(1);
        // onRead signals that AB was delivered, then holds the delivering thread for up to 5 s
        // until the test releases it.
        Conexao conexao = new Conexao() {
            public void onRead(byte[] buffer) {
                super.onRead(buffer);
                entregou.countDown();
                try { solta.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
        };
        new Nix_BluetoothConnectThread(ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"), conexao, null).start();
        BluetoothSocket socket = (BluetoothSocket) conexao.fila.poll(5, TimeUnit.SECONDS);
        Nix_BluetoothConnectedThread leitor = new Nix_BluetoothConnectedThread(socket, conexao, 50);
        leitor.start();
        PipedOutputStream remoto = shadowOf(socket).getInputStreamFeeder();
        remoto.write("AB".getBytes());
        remoto.flush();
        assertTrue(entregou.await(5, TimeUnit.SECONDS));
        // A plain poll is enough here, because the latch proves onRead already queued AB.
        assertEquals("AB", conexao.fila.poll());

        // "CD" arrives while the first window is being delivered.
        remoto.write("CD".getBytes());
        remoto.flush();
        // Polls every 5 ms, for up to 5 s, until the reader thread is BLOCKED, a state a thread
        // has only while waiting to enter a monitor, so CD is pending behind the delivery still in
        // onRead.
        for (int i = 0; i < 1000 && leitor.getState() != Thread.State.BLOCKED; i++) Thread.sleep(5);
        solta.countDown();
        // Once released, CD arrives as its own onRead.
        assertEquals("CD", conexao.fila.poll(5, TimeUnit.SECONDS));
    }

    /** A device whose socket cannot be created. */
    @Implements(BluetoothDevice.class)
    public static class AparelhoSemSocket extends ShadowBluetoothDevice {
        /**
         * Every call to create the RFCOMM socket throws, whatever UUID is asked for.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("sem socket");
        }
    }

    @Test
    @Config(shadows = AparelhoSemSocket.class)
    public void socketQueNaoSeCriaSoAvisaOErro() throws Exception {
        Conexao conexao = new Conexao();
        Nix_BluetoothConnectThread conecta = new Nix_BluetoothConnectThread(ShadowBluetoothDevice.newInstance("00:11:22:33:44:88"), conexao, null);
        final List<Throwable> falhas = new ArrayList<>();
        // Anything thrown out of run is collected here.
        conecta.setUncaughtExceptionHandler((t, e) -> falhas.add(e));
        conecta.start();
        conecta.join(5000);
        // closeConnection runs after the failed connect, when no socket exists, and must neither
        // throw nor add callbacks.
        conecta.closeConnection();
        // Exactly one element is queued: the ERROR_CONNECTION error, with no socket, cancel or
        // close.
        assertEquals("[erro " + Nix_Bluetooth.Nix_BluetoothConnectionDelegate.ERROR_CONNECTION + "]", conexao.fila.toString());
        assertEquals("[]", falhas.toString());
    }
}
