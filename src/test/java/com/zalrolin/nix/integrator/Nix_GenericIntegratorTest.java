package com.zalrolin.nix.integrator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalrolin.nix.Nix_Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

/** L10: intents for the scanner, maps, e-mail, the camera and the store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_GenericIntegratorTest {

    @After
    public void padroes() {
        Nix_GenericIntegrator.setQRDefaults(false, false, true, false, false);
    }

    @Test
    public void leituraDeCodigoChegaAoLeitorELeOResultado() {
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        Nix_GenericIntegrator.setQRDefaults(true, false, false, true, false);
        Intent scan = Nix_GenericIntegrator.intentForQRCaptureActivity(tela);
        ResolveInfo leitor = tela.getPackageManager().resolveActivity(scan, 0);
        assertEquals(CaptureActivity.class.getName(), leitor.activityInfo.name);
        ZXingLibConfig config = (ZXingLibConfig) scan.getSerializableExtra("zxingLibConfig");
        assertTrue(config.useFrontLight && config.reverseImage);
        assertFalse(config.playBeepOnDecoded || config.vibrateOnDecoded || config.copyToClipboard);

        tela.startActivityForResult(scan, 1);
        assertEquals(CaptureActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        Intent lido = new Intent().putExtra("SCAN_RESULT", "7891234567895");
        assertEquals("7891234567895", Nix_GenericIntegrator.stringFromQRCaptureActivity(Activity.RESULT_OK, lido));
        assertNull(Nix_GenericIntegrator.stringFromQRCaptureActivity(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void mapaEmailECameraMontamAsIntencoes() {
        assertEquals("geo:0,0?q=-23.5,-46.625(Casa+Nova)",
                Nix_GenericIntegrator.intentForGeoActivityForLatLng(-23.5, -46.625, "Casa Nova").getDataString());
        Intent email = Nix_GenericIntegrator.intentForEmailActivityForMessage("a@b.com", "Dúvida & sugestão", "Olá! 1+1=2 #NH");
        assertEquals("mailto:a@b.com?subject=D%C3%BAvida%20%26%20sugest%C3%A3o&body=Ol%C3%A1!%201%2B1%3D2%20%23NH",
                email.getDataString());
        assertEquals(Intent.ACTION_VIEW, email.getAction());

        Intent camera = Nix_GenericIntegrator.intentForCameraFull();
        Uri saida = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://br.com.weldelin.nhjornal.provider/nix_public/nix_camera.png", saida.toString());
        assertNull(Nix_GenericIntegrator.bitmapFromCameraFullActivityResult(Activity.RESULT_CANCELED));
        assertNull(Nix_GenericIntegrator.cameraLastFile);
    }

    @Test
    public void lojaSemAppDaLojaAbreAPaginaWeb() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new ActivityInfo();
        navegador.activityInfo.packageName = "navegador";
        navegador.activityInfo.name = "Navegador";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), navegador);

        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Nix_GenericIntegrator.openStoreInApp(tela));
        assertEquals(web, shadowOf(tela).getNextStartedActivity().getDataString());
    }
}
