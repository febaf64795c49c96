/*
 * Robolectric tests of Nix_GenericIntegrator's intent builders and result readers. The scanner
 * settings are static: setQRDefaults sets them and the scan intent carries them, so they are
 * restored after each test. The geo and mail intents are checked through their encoded data URIs.
 * The camera, database-mail and update-APK cases are checked through content URIs under
 * FileProvider roots, with read permission granted. The store case registers only a browser for
 * the web page and expects openStoreInApp to fall back to it.
 */
package com.zalrolin.nix.integrator;

import static com.zalrolin.nix.activity.Nix_MidiasActivityTest.aberto;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.Nix_Debug;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

/** Intents for the scanner, maps, e-mail, the camera, files for other apps and the store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_GenericIntegratorTest {

    @After
    public void padroes() {
        // Restores the static QR defaults so that one test's settings do not leak into the next.
        Nix_GenericIntegrator.setQRDefaults(false, false, true, false, false);
    }

    @Test
    public void leituraDeCodigoChegaAoLeitorELeOResultado() {
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        Nix_GenericIntegrator.setQRDefaults(true, false, false, true, false);
        Intent scan = Nix_GenericIntegrator.intentForQRCaptureActivity(tela);
        // Resolving through the package manager proves the scan intent reaches CaptureActivity
        // itself.
        ResolveInfo leitor = tela.getPackageManager().resolveActivity(scan, 0);
        assertEquals(CaptureActivity.class.getName(), leitor.activityInfo.name);
        // The settings travel as one serializable extra; the values set above come out as front
        // light and reversed image on, with beep, vibration and clipboard off.
        ZXingLibConfig config = (ZXingLibConfig) scan.getSerializableExtra("zxingLibConfig");
        assertTrue(config.useFrontLight && config.reverseImage);
        assertFalse(config.playBeepOnDecoded || config.vibrateOnDecoded || config.copyToClipboard);

        tela.startActivityForResult(scan, 1);
        assertEquals(CaptureActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        Intent lido = new Intent().putExtra("SCAN_RESULT", "7891234567895");
        assertEquals("7891234567895", Nix_GenericIntegrator.stringFromQRCaptureActivity(Activity.RESULT_OK, lido));
        // On cancel the result is null without reading the intent, which is null here.
        assertNull(Nix_GenericIntegrator.stringFromQRCaptureActivity(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void mapaEmailCameraEArquivosMontamAsIntencoes() throws Exception {
        // Latitude and longitude go into the q parameter as given, with the label in parentheses
        // and its space turned into a plus.
        assertEquals("geo:0,0?q=-23.5,-46.625(Casa+Nova)",
                Nix_GenericIntegrator.intentForGeoActivityForLatLng(-23.5, -46.625, "Casa Nova").getDataString());
        Intent email = Nix_GenericIntegrator.intentForEmailActivityForMessage("a@b.com", "Dúvida & sugestão", "Olá! 1+1=2 #NH");
        // Subject and body are percent-encoded as UTF-8: spaces become %20, and &, +, = and # are
        // encoded so they cannot split the query, while ! stays as it is.
        assertEquals("mailto:a@b.com?subject=D%C3%BAvida%20%26%20sugest%C3%A3o&body=Ol%C3%A1!%201%2B1%3D2%20%23NH",
                email.getDataString());
        assertEquals(Intent.ACTION_VIEW, email.getAction());

        // The file cases share one test: FileProvider keeps the roots of the first test's folders.
        Intent camera = Nix_GenericIntegrator.intentForCameraFull();
        // The photo target is nix_camera.png under the public root, handed over as a content URI.
        Uri saida = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://br.com.weldelin.nhjornal.provider/nix_public/nix_camera.png", saida.toString());
        // A cancelled capture gives no bitmap and leaves cameraLastFile null.
        assertNull(Nix_GenericIntegrator.bitmapFromCameraFullActivityResult(Activity.RESULT_CANCELED));
        assertNull(Nix_GenericIntegrator.cameraLastFile);

        File banco = RuntimeEnvironment.getApplication().getDatabasePath("nix_teste");
        banco.getParentFile().mkdirs();
        // One byte is enough for the database file to exist; the mail attaches it under the
        // external root as nix_teste.db.
        Files.write(banco.toPath(), new byte[]{1});
        Intent mail = Nix_Debug.intentForDatabaseMail("nix_teste");
        assertEquals("content://br.com.weldelin.nhjornal.provider/nix_externo/br.com.weldelin.nhjornal/nix/nix_teste.db",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The receiving app can open the attachment only because read permission is granted on the
        // intent.
        assertNotEquals(0, mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = Nix_Application.getInstance().nix_getExposedPublicFile("nix_update.apk");
        // The absolute path is turned back into a content URI under the public root before the
        // install view is started.
        assertTrue(Nix_GenericIntegrator.openUpdateAPKIntentInURL(tela, apk.getAbsolutePath()));
        Intent instala = shadowOf(tela).getNextStartedActivity();
        assertEquals("content://br.com.weldelin.nhjornal.provider/nix_public/nix_update.apk", instala.getDataString());
        assertNotEquals(0, instala.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File fonte = Nix_GenericIntegrator.fileForImageSourceBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The bitmap is written out to a non-empty file.
        assertTrue(fonte.length() > 0);
        assertFalse(aberto(fonte));
    }

    @Test
    public void lojaSemAppDaLojaAbreAPaginaWeb() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on, starting an intent that no activity resolves fails, so only the
        // web page registered below can be opened.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new ActivityInfo();
        navegador.activityInfo.packageName = "navegador";
        navegador.activityInfo.name = "Navegador";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), navegador);

        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        // No activity resolves the store-app intent, so openStoreInApp opens the web page instead
        // and still returns true.
        assertTrue(Nix_GenericIntegrator.openStoreInApp(tela));
        assertEquals(web, shadowOf(tela).getNextStartedActivity().getDataString());
    }
}
