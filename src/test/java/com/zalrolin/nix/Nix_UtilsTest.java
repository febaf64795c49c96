/*
 * Checks the static helpers of Nix_Utils, Nix_JsonUtils, Nix_DateUtils, Nix_Graphics,
 * Nix_FileUtils and Nix_Device, plus Nix_ObjectPool and Nix_SaveRestoreStateHelper. Each test
 * stands alone on Robolectric's default application. The time zone test puts the default zone back
 * in a finally block, so later tests keep the zone they started with.
 */
package com.zalrolin.nix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.zalrolin.nix.ws.Nix_JsonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Utilities for documents, dates, assets and file sizes, JSON, pools and objects kept across screens. */
@RunWith(RobolectricTestRunner.class)
public class Nix_UtilsTest {

    @Test
    public void documentosEDatasBrasileiros() {
        // 12345678909 passes the CPF check digits. Changing the last digit breaks them. A run of
        // one repeated digit is rejected even though the check-digit formula itself accepts it.
        assertTrue(Nix_Utils.stringIsCpf("12345678909"));
        assertFalse(Nix_Utils.stringIsCpf("12345678900"));
        assertFalse(Nix_Utils.stringIsCpf("11111111111"));
        // With the second argument false, a CPF written with dots and a dash is accepted.
        assertTrue(Nix_Utils.stringIsCpf("123.456.789-09", false));
        // Same check for CNPJ: the valid number fails once its last digit changes.
        assertTrue(Nix_Utils.stringIsCnpj("11222333000181"));
        assertFalse(Nix_Utils.stringIsCnpj("11222333000182"));
        // Formatting gives a plate the check accepts from either upper or lower case letters.
        assertTrue(Nix_Utils.stringIsPlacaBR(Nix_Utils.stringFormatToPlacaBR("ABC1234")));
        assertTrue(Nix_Utils.stringIsPlacaBR(Nix_Utils.stringFormatToPlacaBR("abc1234")));
        // Integer digits are grouped in threes with dots and the comma decimal part is kept:
        // 1234567 becomes 1.234.567.
        assertEquals("1.234.567,89", Nix_Utils.stringFormatToCurrencyBR("1234567,89"));
        // 2024 is a leap year, so 29/02 is valid; 31/02 is rejected, so the day is checked against
        // the month and not just against the pattern.
        assertTrue(Nix_Utils.stringIsDateBR("29/02/2024"));
        assertFalse(Nix_Utils.stringIsDateBR("31/02/2024"));

        Calendar c = Calendar.getInstance();
        // optDateBR reads dd/MM/yyyy. Calendar months count from zero, hence Calendar.MARCH. An
        // ISO-formatted string is not parsed, so the default null comes back.
        c.setTime(Nix_JsonUtils.optDateBR("data", new JSONObject(Collections.singletonMap("data", "05/03/2021")), null));
        assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertNull(Nix_JsonUtils.optDateBR("data", new JSONObject(Collections.singletonMap("data", "2021-03-05")), null));
    }

    @Test
    public void numeroJsonQueNaoENumeroDaOPadrao() {
        // "n/d" is not numeric, so both readers return the given defaults instead of throwing.
        JSONObject json = new JSONObject(Collections.singletonMap("peso", "n/d"));
        assertEquals(2.5, Nix_JsonUtils.optDouble("peso", json, 2.5), 0);
        assertEquals(1.5f, Nix_JsonUtils.optFloat("peso", json, 1.5f), 0);
    }

    @Test
    public void dataJavascriptComZEstaEmUtc() {
        TimeZone fuso = TimeZone.getDefault();
        // A default zone west of UTC makes a local-time formatter show a nonzero offset, so a "Z"
        // result at epoch 0 proves the conversion is done in UTC both ways.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            assertEquals("1970-01-01T00:00:00Z", Nix_JsonUtils.dateTimeToJavascriptString(new Date(0)));
            assertEquals(0, Nix_JsonUtils.javascriptStringDateTimeToDateTime("1970-01-01T00:00:00.000Z").getTime());
        } finally {
            TimeZone.setDefault(fuso);
        }
    }

    @Test
    public void dataDeDezDiasAtrasPassouDaSemana() {
        // Ten days in the past counts as beyond a week; ten days ahead does not.
        long dezDias = 10L * 24 * 60 * 60 * 1000;
        assertTrue(Nix_DateUtils.isDatePassWeek(new Date(System.currentTimeMillis() - dezDias)));
        assertFalse(Nix_DateUtils.isDatePassWeek(new Date(System.currentTimeMillis() + dezDias)));
    }

    @Test
    public void bitmapsNoTamanhoCerto() {
        // A panorama fits a landscape screen by its width.
        Bitmap panorama = Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888);
        // Scale factors are 1080/4000 = 0.27 for width and 720/1000 = 0.72 for height. The smaller
        // one fits, so 4000x1000 becomes 1080x270.
        Bitmap ajustado = Nix_Graphics.resizeBitmapToAspectFit(panorama, 1080, 720);
        assertEquals("1080x270", ajustado.getWidth() + "x" + ajustado.getHeight());

        // A ColorDrawable has no intrinsic size, so the conversion falls back to a 1x1 bitmap.
        Bitmap cor = Nix_Graphics.drawableToBitmap(new ColorDrawable(0xFF00FF00));
        assertEquals("1x1", cor.getWidth() + "x" + cor.getHeight());
    }

    @Test
    public void assetMantemAsQuebrasDeLinha() throws Exception {
        // The source asset is read from the working directory; exact string equality shows
        // readAsset keeps every line break.
        String arquivo = new String(Files.readAllBytes(Paths.get("src/main/assets/webview_script.js")), "UTF-8");
        assertEquals(arquivo, Nix_FileUtils.readAsset("webview_script.js"));
    }

    @Test
    public void tamanhoExatoTomaAUnidade() {
        // Exactly 1024 bytes already moves up to the next unit, so the unit boundary is inclusive.
        assertEquals("1.00 KB", Nix_FileUtils.byteToReadableString(1024));
        assertEquals("1.00 MB", Nix_FileUtils.byteToReadableString(1024 * 1024));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void aparelhoDeitadoPorNatureza() {
        // The result depends on both screen shape and rotation. A wide screen at rotation 0 gives
        // landscape, and a tall one at rotation 90 gives reverse portrait.
        WindowManager janela = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        shadowOf(janela.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Nix_Device.getScreenOrientation());
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        shadowOf(janela.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, Nix_Device.getScreenOrientation());
    }

    @Test
    public void redeQueSumiuTemEstadoDesconhecido() {
        // A network id the shadow connectivity manager does not know reports State.UNKNOWN.
        assertEquals(NetworkInfo.State.UNKNOWN, Nix_Device.getNetworkState(ShadowNetwork.newInstance(99)));
    }

    @Test
    public void poolReusaObjetoLiberado() {
        final List<StringBuilder> zerados = new ArrayList<>();
        // The pool's capacity is 1. create makes empty builders, and each reset is recorded in
        // zerados.
        Nix_ObjectPool<StringBuilder> pool = new Nix_ObjectPool<StringBuilder>(1) {
            public void resetObjectToReuse(StringBuilder o) { o.setLength(0); zerados.add(o); }
            protected StringBuilder create() { return new StringBuilder(); }
        };
        StringBuilder a = pool.requestObject().append("x");
        StringBuilder b = pool.requestObject();
        // Both releases run the reset, so zerados holds two entries. The free list keeps only one,
        // though, and the next request gets a back, emptied.
        pool.releaseObject(a);
        pool.releaseObject(b);
        assertEquals(1, pool.getFreeSize());
        assertEquals(0, pool.getLockedSize());
        assertSame(a, pool.requestObject());
        assertEquals(0, a.length());
        assertEquals(2, zerados.size());
    }

    @Test
    public void objetoPassaPelaIntentSemSerializar() {
        Object naoParcelavel = new Object();
        Intent i = new Intent();
        // A plain Object, neither Parcelable nor Serializable, comes back as the same instance.
        // bundleClearId then drops it, so a later lookup gives null.
        Nix_SaveRestoreStateHelper.addObject(i, "obj", naoParcelavel);
        assertSame(naoParcelavel, Nix_SaveRestoreStateHelper.getObject(i.getExtras(), "obj"));
        Nix_SaveRestoreStateHelper.bundleClearId(i.getExtras());
        assertNull(Nix_SaveRestoreStateHelper.getObject(i.getExtras(), "obj"));
    }
}
