/*
 * Robolectric tests of the library's custom views, drawables and view helpers, each built in code
 * rather than inflated. Pixel checks run in native graphics mode. Tela is a minimal AppCompat
 * activity that hosts views needing a window, a dialog or an onClick target. The remote image
 * tests run a local HTTP server on a free port and pump the main looper while waiting, since
 * loading runs off the main thread and posts its results back. The zoom test likewise pumps the
 * looper in real time until each scale animation ends.
 */
package com.zalrolin.nix.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.R;
import com.zalrolin.nix.view.fontdrawable.NixFD_IconicFontDrawable;
import com.zalrolin.nix.view.fontdrawable.fonts.NixFD_FontAwesomeIcon;
import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** Font icons, segmented buttons, centred radio image, date picker, remote images and the edit alert. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_ViewsTest {

    /**
     * Native mode makes the canvas produce real pixels to count.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconeDaFonteDesenhaOGlifoDentroDoEspaco() {
        NixFD_IconicFontDrawable icone = new NixFD_IconicFontDrawable(NixFD_FontAwesomeIcon.SHARE_ALT);
        icone.setIconPadding(4);
        icone.setIntrinsicWidth(40);
        icone.setIntrinsicHeight(40);
        icone.setIconColor(0xFFFF0000);
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icone.setBounds(0, 0, icone.getIntrinsicWidth(), icone.getIntrinsicHeight());
        icone.draw(new Canvas(bmp));

        // Counts the red glyph pixels, plus any non-transparent pixel in the outer 3-pixel strip,
        // which lies inside the 4-pixel padding.
        int vermelhos = 0, foraDoEspaco = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                int p = bmp.getPixel(x, y);
                if (p == 0xFFFF0000) vermelhos++;
                if (p != 0 && (x < 3 || y < 3 || x > 36 || y > 36)) foraDoEspaco++;
            }
        }
        // More than 150 red pixels out of 1600 shows the glyph was drawn at size.
        assertTrue("pixels of the glyph: " + vermelhos, vermelhos > 150);
        assertEquals(0, foraDoEspaco);
    }

    @Test
    public void segmentosMudamDeCorQuandoMarcados() {
        Nix_SegmentedRadioGroup grupo = new Nix_SegmentedRadioGroup(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) grupo.addView(new RadioButton(grupo.getContext()));
        // Called by hand because the buttons were added in code rather than inflated from XML.
        grupo.onFinishInflate();
        RadioButton primeiro = (RadioButton) grupo.getChildAt(0);
        // getCurrent returns the drawable for the button's present state, so its colour before and
        // after checking must differ.
        int solto = ((GradientDrawable) primeiro.getBackground().getCurrent()).getColor().getDefaultColor();
        primeiro.setChecked(true);
        int marcado = ((GradientDrawable) primeiro.getBackground().getCurrent()).getColor().getDefaultColor();
        assertNotEquals(solto, marcado);
    }

    @Test
    public void radioCentralizadoLeOBotaoDoEstilo() {
        // The button attribute points to a 48 dp drawable, which is read into image; at
        // Robolectric's default density 48 dp is 48 px.
        Nix_CenteredRadioImageButton botao = new Nix_CenteredRadioImageButton(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.button, "@drawable/ic_close_black_48dp").build());
        assertNotNull(botao.image);
        assertEquals(48, botao.image.getIntrinsicWidth());
    }

    @Test
    public void seletorDeDataViraOAno() {
        Nix_DatePicker picker = new Nix_DatePicker(RuntimeEnvironment.getApplication());
        picker.getCalendar().set(2024, Calendar.DECEMBER, 31);
        // From the last day of a year, plus rolls the day, month and year together: 1, Jan and the
        // next year.
        picker.findViewById(R.id.date_plus).performClick();
        assertEquals("1", ((TextView) picker.findViewById(R.id.date_display)).getText().toString());
        assertEquals("Jan", ((TextView) picker.findViewById(R.id.month_display)).getText().toString());
        assertEquals("2025", ((TextView) picker.findViewById(R.id.year_display)).getText().toString());
    }

    public static class Tela extends AppCompatActivity {
        int toques;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme is set before super.onCreate, which needs it for AppCompat views
            // and dialogs.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        /**
         * Public with a View parameter so android:onClick can find it by name.
         */
        public void tocou(View v) { toques++; }
    }

    @Test
    public void botoesDeEstadosChamamOCliqueDoLayout() {
        Tela tela = Robolectric.buildActivity(Tela.class).setup().get();
        AttributeSet comClique = Robolectric.buildAttributeSet().addAttribute(android.R.attr.onClick, "tocou").build();
        Nix_MultiStateButton botao = new Nix_MultiStateButton(tela, comClique);
        // Two states, both resource 0, are enough for a click to move between states.
        botao.setResIDStates(new int[2]);
        botao.performClick();
        Nix_MultiStateImageButton imagem = new Nix_MultiStateImageButton(tela, comClique);
        imagem.setResIDStates(new int[2]);
        imagem.performClick();
        // Each button forwards its click to tocou exactly once, and the image button has moved to
        // state 1.
        assertEquals(2, tela.toques);
        assertEquals(1, imagem.getState());
    }

    @Test
    public void molduraDesenhaDentroDoEspacamento() {
        ColorDrawable cor = new ColorDrawable(Color.RED);
        Nix_DrawableWrapper moldura = new Nix_DrawableWrapper(cor);
        moldura.setPadding(10);
        moldura.setBounds(0, 0, 100, 40);
        moldura.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
        // Padding 10 insets the wrapped drawable on every side, so 100 × 40 becomes (10, 10, 90,
        // 30).
        assertEquals(new Rect(10, 10, 90, 30), cor.getBounds());
    }

    @Test
    public void botaoRecortadoFicaOndeOPaiOPos() {
        Nix_ShapedImageButton botao = new Nix_ShapedImageButton(RuntimeEnvironment.getApplication());
        botao.layout(50, 30, 90, 70);
        // layout keeps the frame it is given.
        assertEquals(new Rect(50, 30, 90, 70), new Rect(botao.getLeft(), botao.getTop(), botao.getRight(), botao.getBottom()));
    }

    @Test
    public void rolagemVaiAteACampoAbaixoDeUmCabecalho() {
        Tela tela = Robolectric.buildActivity(Tela.class).setup().get();
        LinearLayout tudo = new LinearLayout(tela), conteudo = new LinearLayout(tela);
        tudo.setOrientation(LinearLayout.VERTICAL);
        conteudo.setOrientation(LinearLayout.VERTICAL);
        // A 100 px header, then a 200 px scroll view whose content is 500 px of space, the 50 px
        // field and 500 px more, so the field starts out of sight.
        tudo.addView(new View(tela), LinearLayout.LayoutParams.MATCH_PARENT, 100);
        ScrollView rolagem = new ScrollView(tela);
        tudo.addView(rolagem, LinearLayout.LayoutParams.MATCH_PARENT, 200);
        rolagem.addView(conteudo);
        conteudo.addView(new View(tela), LinearLayout.LayoutParams.MATCH_PARENT, 500);
        TextView campo = new TextView(tela);
        conteudo.addView(campo, LinearLayout.LayoutParams.MATCH_PARENT, 50);
        conteudo.addView(new View(tela), LinearLayout.LayoutParams.MATCH_PARENT, 500);
        tela.setContentView(tudo);
        shadowOf(Looper.getMainLooper()).idle();

        Nix_ViewUtils.focusOnScrollIfUnfocusable(campo);
        // Advancing the clock lets the posted scroll run; computeScroll applies the scroller's
        // last offset before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rolagem.computeScroll();
        assertEquals(490, rolagem.getScrollY());
    }

    /**
     * Down, up, down, up at one point, 60 ms apart and sharing one down time, so a gesture
     * detector sees a double tap.
     */
    private static void toqueDuplo(View v) {
        long t = SystemClock.uptimeMillis();
        int[] acoes = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, acoes[i], 10, 10, 0));
    }

    @Test
    public void zoomAnimadoParaNoMinimoENaThreadDaTela() throws Exception {
        Tela tela = Robolectric.buildActivity(Tela.class).setup().get();
        Nix_ZoomableRelativeLayout zoom = new Nix_ZoomableRelativeLayout(tela);
        final List<Float> fins = new ArrayList<>(), foraDaTela = new ArrayList<>();
        zoom.setZoomableDelegate(new Nix_ZoomableRelativeLayout.Nix_ZoomableDelegate() {
            public void onSingleTapConfirmed(Nix_ZoomableRelativeLayout l, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea a) {}
            public void onLongPressConfirmed(Nix_ZoomableRelativeLayout l, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea a) {}
            public void onDoubleTapConfirmed(Nix_ZoomableRelativeLayout l, Nix_ZoomableRelativeLayout.Nix_ZoomableTouchArea a) {}
            public boolean shouldDoubleTapScale(Nix_ZoomableRelativeLayout l) { return true; }
            public void onScale(Nix_ZoomableRelativeLayout l, float scale) {
                if (Looper.myLooper() != Looper.getMainLooper()) foraDaTela.add(scale);
            }
            public void onScaleBegin(Nix_ZoomableRelativeLayout l, float scale) {}
            public void onScaleEnd(Nix_ZoomableRelativeLayout l, float scale) { fins.add(scale); }
            public boolean isGestureEnabled(Nix_ZoomableRelativeLayout l) { return true; }
        });
        // Scale range 2 to 5; the first double tap ends at 3.
        zoom.setScaleRange(2f, 5f, 3f);
        tela.setContentView(zoom);
        shadowOf(Looper.getMainLooper()).idle();

        // The second double tap goes back toward 1, and stops at the minimum 2.
        for (int n = 1; n <= 2; n++) {
            toqueDuplo(zoom);
            // Each tap waits up to 3 s of real time, moving the looper clock and sleeping 20 ms
            // per round, until its scale-end callback arrives.
            long limite = System.currentTimeMillis() + 3000;
            while (fins.size() < n && System.currentTimeMillis() < limite) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        }
        assertEquals("[3.0, 2.0]", fins.toString());
        // No onScale call ran off the main thread.
        assertEquals("[]", foraDaTela.toString());
    }

    @Test
    public void imagemDoCacheNaoETrocadaPeloPedidoAnterior() throws Exception {
        // chegou marks the first request reaching the server, libera lets it answer, and respondeu
        // marks that it has answered.
        final CountDownLatch chegou = new CountDownLatch(1), libera = new CountDownLatch(1), respondeu = new CountDownLatch(1);
        // Port 0 asks for any free port, which is read back below.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", ex -> {
            try {
                chegou.countDown();
                libera.await(5, TimeUnit.SECONDS);
                byte[] corpo = "velha".getBytes();
                ex.sendResponseHeaders(200, corpo.length);
                ex.getResponseBody().write(corpo);
                ex.close();
            } catch (InterruptedException e) {
            } finally {
                respondeu.countDown();
            }
        });
        servidor.start();
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        final List<String> guardadas = new ArrayList<>();
        final Drawable nova = new ColorDrawable(Color.BLUE);
        Nix_RemoteImageView.Nix_RemoteImageViewDelegate cache = new Nix_RemoteImageView.Nix_RemoteImageViewDelegate() {
            public Drawable remoteImage_drawableForError(Nix_RemoteImageView v) { return null; }
            // Stores are recorded, only the URL ending in nova is in the cache, and the view makes
            // its own requests.
            public void remoteImage_storeImageToCache(Nix_RemoteImageView v, byte[] data, String url, String tipo) { guardadas.add(url); }
            public Drawable remoteImage_restoreImageFromCache(Nix_RemoteImageView v, String url) { return url.endsWith("nova") ? nova : null; }
            public boolean remoteImage_shouldUseDelegateRequest(Nix_RemoteImageView v) { return false; }
            public void remoteImage_executeManualRequest(Nix_RemoteImageView v, String url) {}
        };

        // A recycled view: the old URL is still loading when the new one is found in the cache.
        Nix_RemoteImageView imagem = new Nix_RemoteImageView(RuntimeEnvironment.getApplication());
        imagem.loadFromURLCacheFirst(base + "velha", cache);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chegou.await(5, TimeUnit.SECONDS));
        // The second load is answered from the cache while the first request is still held on the
        // server.
        imagem.loadFromURLCacheFirst(base + "nova", cache);
        libera.countDown();
        respondeu.await(5, TimeUnit.SECONDS);
        // Gives the late answer up to 25 rounds of 20 ms to be stored or shown.
        for (int i = 0; i < 25 && guardadas.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        servidor.stop(0);
        // The old response is neither stored nor shown over the cached image.
        assertEquals("[]", guardadas.toString());
        assertSame(nova, imagem.getImageView().getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagemBaixadaVoltaDoCacheSemPedido() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 × 3 PNG, so the downloaded image can be decoded.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] corpo = png.toByteArray();
        final AtomicInteger pedidos = new AtomicInteger();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", ex -> {
            pedidos.incrementAndGet();
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, corpo.length);
            ex.getResponseBody().write(corpo);
            ex.close();
        });
        servidor.start();
        String url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/capa.png";

        Nix_RemoteImageView primeira = new Nix_RemoteImageView(RuntimeEnvironment.getApplication());
        primeira.loadFromURL(url, false);
        // Waits up to 5 s for the decoded bitmap to appear.
        for (int i = 0; i < 250 && !(primeira.getImageView().getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The download was saved to the file cache under a name derived from the URL.
        assertTrue(Nix_RemoteImageView.Nix_RemoteImageViewDelegateImpl.filenameForURL(url).exists());

        Nix_RemoteImageView segunda = new Nix_RemoteImageView(RuntimeEnvironment.getApplication());
        segunda.loadFromURLCacheFirst(url);
        shadowOf(Looper.getMainLooper()).idle();
        servidor.stop(0);
        assertEquals(4, segunda.getImageView().getDrawable().getIntrinsicWidth());
        // The server counted one request, so the second view took the image from the file cache.
        assertEquals(1, pedidos.get());
    }

    @Test
    public void alertaDeEdicaoDevolveOTextoDigitado() {
        Tela tela = Robolectric.buildActivity(Tela.class).setup().get();
        final String[] digitado = {null};
        Nix_AlertUtils.showEditAlert(tela, 0, 0, "velho", new Nix_AlertUtils.OnAlertEditListener() {
            public void onEditAlertOKClick(String text) { digitado[0] = text; }
            public void onEditAlertCancelClick() { digitado[0] = "cancelado"; }
            public boolean editAlertShouldHaveCancelButton() { return true; }
        });
        AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputEditText campo = alerta.findViewById(R.id.txt_texto);
        // The alert starts with the given text, and its hint and cancel label come from the
        // library's resources.
        assertEquals("velho", campo.getText().toString());
        assertEquals("Novo valor", String.valueOf(Nix_ViewUtils.getTextLayoutFromEditText(campo).getHint()));
        assertEquals("Cancelar", alerta.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        campo.setText("novo");
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click may be delivered through the main looper, so the looper is idled before the
        // typed text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("novo", digitado[0]);
    }
}
