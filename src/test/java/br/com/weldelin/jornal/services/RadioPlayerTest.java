package br.com.weldelin.jornal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.MenuFeedActivity;
import br.com.weldelin.jornal.activitys.WelcomeActivity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import hospedeiro.Telefone;

/** The toolbar's radio button plays and stops the configured stream; a headset unplug (not a plug) stops it. */
public class RadioPlayerTest extends JornalTeste {

    private ViewGroup barra;

    /** The toolbar's radio button (third in the configuration); rebuilt on every radio change. */
    private ImageButton botaoRadio() {
        return (ImageButton) barra.getChildAt(2);
    }

    private int icone() {
        return Shadows.shadowOf(botaoRadio().getDrawable()).getCreatedFromResId();
    }

    /** Taps the radio button and, when the app asked for its service, runs it as the system would. */
    private ServiceController<AudioBackgroundService> tocar() {
        botaoRadio().performClick();
        Telefone.esperarLooper();
        Intent pedido;
        do {
            pedido = Shadows.shadowOf(app).getNextStartedService();
        } while (pedido != null && !pedido.getComponent().getClassName().equals(AudioBackgroundService.class.getName()));
        return pedido == null ? null : Robolectric.buildService(AudioBackgroundService.class, pedido).create().startCommand(0, 1);
    }

    @Test
    public void botaoTocaEParaARadioEODesligarDoFonePara() {
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);
        barra = principal.findViewById(R.id.groupNavMenu);
        assertEquals(R.drawable.bt_radio_play, icone());
        // the phone's last headset event (sticky): unplugged, before the radio started
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));

        ServiceController<AudioBackgroundService> servico = tocar();
        assertTrue(RadioPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.bt_radio_pause, icone());
        Notification aviso = Shadows.shadowOf(servico.get()).getLastForegroundNotification();
        assertEquals(AudioBackgroundService.CHANNEL_RADIO_ID, aviso.getChannelId());
        assertEquals(app.getString(R.string.background_audio_title), aviso.extras.getString(Notification.EXTRA_TITLE));
        // the player asks the server for the stream the configuration stored
        assertEquals(app.getString(R.string.gs_url_prefixo_padrao) + "radio", GS_Configs.getStringForKey("stream_url", null));
        Telefone.esperar(() -> servidor.ultimaRequisicao("radio") != null);
        assertFalse(Shadows.shadowOf(servico.get()).isStoppedBySelf());

        // second tap stops the player and the service
        tocar();
        assertFalse(RadioPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.bt_radio_play, icone());
        assertTrue(Shadows.shadowOf(servico.get()).isStoppedBySelf());
        servico.destroy();
        assertTrue(Shadows.shadowOf(servico.get()).isForegroundStopped());

        // playing again, a headset is plugged in, then unplugged
        servico = tocar();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Telefone.esperarLooper();
        assertTrue(RadioPlayer.getInstance().isPlaying());
        assertFalse(Shadows.shadowOf(servico.get()).isStoppedBySelf());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Telefone.esperarLooper();
        assertFalse(RadioPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.bt_radio_play, icone());
        assertTrue(Shadows.shadowOf(servico.get()).isStoppedBySelf());

        // a stream that is no audio ends playback, its wake lock and its service
        GS_Configs.setStringForKey("stream_url", app.getString(R.string.gs_url_prefixo_padrao) + "noticia/1001.html");
        ServiceController<AudioBackgroundService> falho = tocar();
        assertTrue(RadioPlayer.getInstance().isPlaying());
        Telefone.esperar(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !RadioPlayer.getInstance().isPlaying();
        });
        assertEquals(R.drawable.bt_radio_play, icone());
        assertTrue(Shadows.shadowOf(falho.get()).isStoppedBySelf());
        assertNull(ShadowPowerManager.getLatestWakeLock().isHeld() ? "wake lock held" : null);
    }
}
