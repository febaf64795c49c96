/*
 * Drives Nix_MidiasActivity and Nix_TestActivity through Robolectric with synthetic touches. The
 * helpers fire MotionEvents and then step the main looper and the pager's scroller by hand,
 * because no frames are drawn here. The gallery test pages with buttons and drags, zooms by double
 * tap, then closes and checks the result intent. Another test checks that a page loaded from a
 * local file leaves no descriptor open on it, reading Linux /proc through aberto.
 */
package com.zalrolin.nix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.R;
import com.zalrolin.nix.activity.Nix_MidiasActivity.Nix_MidiaViewPagerObject;
import com.zalrolin.nix.view.Nix_RemoteImageView;
import com.zalrolin.nix.view.gestures.Nix_ZoomableRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The media gallery screen (paging, buttons, zoom, result) and the test screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Nix_Application.class)
public class Nix_MidiasActivityTest {

    /**
     * A page backed by a color drawable, with no URL.
     */
    private static Nix_MidiaViewPagerObject imagem(String nome, int cor) {
        Nix_MidiaViewPagerObject o = new Nix_MidiaViewPagerObject();
        o.setNome(nome);
        o.setDrawable(new ColorDrawable(cor));
        return o;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void evento(View v, long inicio, long t, int acao, float x, float y) {
        // The event time is inicio plus t, so a sequence shares one down time and its offsets
        // decide timing, for example the gap that makes two taps a double tap.
        MotionEvent e = MotionEvent.obtain(inicio, inicio + t, acao, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A horizontal drag across the middle of the view, from de to ate (fractions of its width). */
    private static void arrasta(View v, float de, float ate) {
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), y = v.getHeight() / 2f;
        evento(v, t, 0, MotionEvent.ACTION_DOWN, de * w, y);
        // Ten moves 10 ms apart. From 0.1 to 0.9 each step adds 0.08 of the width, and the up
        // event follows at 110 ms.
        for (int i = 1; i <= 10; i++) evento(v, t, i * 10, MotionEvent.ACTION_MOVE, (de + (ate - de) * i / 10) * w, y);
        evento(v, t, 110, MotionEvent.ACTION_UP, ate * w, y);
        assenta(v);
    }

    /** Lets the pager's page animation end (nothing draws frames here, so its scroll is stepped). */
    private static void assenta(View pager) {
        // Nothing draws, so computeScroll is called directly to carry the pager to its scroller's
        // end position; the final idle runs whatever that posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galeriaPaginaPorBotaoEArrastoEDevolveOIndice() throws Exception {
        List<Nix_MidiaViewPagerObject> lista = new ArrayList<>();
        lista.add(imagem("Praia", 0xFF2196F3));
        // A null name hides tvNome on this second page.
        lista.add(imagem(null, 0xFF4CAF50));
        Intent intent = Nix_MidiasActivity.intentForLista(RuntimeEnvironment.getApplication(), lista, 0);
        Nix_MidiasActivity a = Robolectric.buildActivity(Nix_MidiasActivity.class, intent).setup().get();
        ViewPager pager = a.findViewById(R.id.container);

        assertEquals("1/2", texto(a, R.id.tvPaginas));
        assertEquals("Praia", texto(a, R.id.tvNome));
        // On the first page the previous button is hidden; on the last page the next button is.
        assertEquals(View.GONE, a.findViewById(R.id.ibAnterior).getVisibility());
        a.findViewById(R.id.ibProximo).performClick();
        assertEquals("2/2", texto(a, R.id.tvPaginas));
        assertEquals(View.GONE, a.findViewById(R.id.tvNome).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ibProximo).getVisibility());

        // A rightward drag goes back a page, and a leftward one goes forward.
        arrasta(pager, 0.1f, 0.9f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2", texto(a, R.id.tvPaginas));
        arrasta(pager, 0.9f, 0.1f);
        assertEquals(1, pager.getCurrentItem());
        a.findViewById(R.id.ibAnterior).performClick();
        // Back on page 0 and settled, so the zoom below acts on that page.
        assenta(pager);

        // A double tap zooms the page: the controls hide and a drag pans it instead of paging.
        Nix_ZoomableRelativeLayout pagina = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            Nix_ZoomableRelativeLayout p = (Nix_ZoomableRelativeLayout) pager.getChildAt(i);
            // The pager keeps neighbouring pages as children too, so the page for index 0 is found
            // by its custom tag.
            if (p.getCustomTag() == 0) pagina = p;
        }
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        // Two taps whose second down comes 100 ms after the first up form a double tap.
        evento(pager, t, 0, MotionEvent.ACTION_DOWN, x, y);
        evento(pager, t, 50, MotionEvent.ACTION_UP, x, y);
        evento(pager, t, 150, MotionEvent.ACTION_DOWN, x, y);
        evento(pager, t, 200, MotionEvent.ACTION_UP, x, y);
        // The loop alternates main-looper runs with real sleeps and stops after five seconds, so a
        // zoom that never reaches 3 fails at the assertion instead of hanging.
        long limite = System.currentTimeMillis() + 5000;
        // The zoom steps run on the main thread.
        while (pagina.getScaleFactor() < 3f && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3f, pagina.getScaleFactor(), 0f);
        assertEquals(View.GONE, a.findViewById(R.id.tvPaginas).getVisibility());
        // While zoomed, the leftward drag that paged forward before leaves the pager on page 0.
        arrasta(pager, 0.9f, 0.1f);
        assertEquals(0, pager.getCurrentItem());

        a.findViewById(R.id.ibFechar).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra(Nix_MidiasActivity.EXTRA_INDEX, -1));
        // -1 differs from the default 0 passed here, so the extra is actually present in the
        // result.
        assertEquals(-1, shadowOf(a).getResultIntent().getIntExtra(Nix_MidiasActivity.EXTRA_ACTION_BTN, 0));
    }

    /** Whether this process holds the file open (read from Linux's /proc). */
    public static boolean aberto(File arquivo) throws IOException {
        // Each entry of /proc/self/fd links to what it has open and is compared with the canonical
        // path. Links that cannot be read are skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(arquivo.getCanonicalFile().toPath())) return true;
            } catch (IOException e) {
            }
        }
        return false;
    }

    @Test
    public void paginaDeArquivoLocalMostraAImagemEFechaOArquivo() throws Exception {
        File foto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.png");
        // try-with-resources closes this writer, so any descriptor left on the file afterwards
        // belongs to the activity.
        try (FileOutputStream saida = new FileOutputStream(foto)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        Nix_MidiaViewPagerObject local = new Nix_MidiaViewPagerObject();
        // An absolute file path as the URL makes the page load the image from local storage.
        local.setUrl(foto.getAbsolutePath());
        Intent intent = Nix_MidiasActivity.intentForLista(RuntimeEnvironment.getApplication(), Collections.singletonList(local), 0);
        Nix_MidiasActivity a = Robolectric.buildActivity(Nix_MidiasActivity.class, intent).setup().get();
        assertNotNull(((Nix_RemoteImageView) a.findViewById(R.id.image)).getImageView().getDrawable());
        assertFalse(aberto(foto));
    }

    @Test
    public void telaDeTesteGiraOQuartoBotao() {
        Nix_TestActivity a = Robolectric.buildActivity(Nix_TestActivity.class).setup().get();
        View botao = a.findViewById(R.id.nix_botao_4);
        // Tapping the fourth button starts a 500 ms rotation animation on it.
        botao.performClick();
        assertTrue(botao.getAnimation() instanceof RotateAnimation);
        assertEquals(500, botao.getAnimation().getDuration());
    }
}
