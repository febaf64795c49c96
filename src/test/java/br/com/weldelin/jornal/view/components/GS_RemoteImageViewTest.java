package br.com.weldelin.jornal.view.components;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.helpers.ViewUtils;
import br.com.weldelin.jornal.model.db.dao.GS_CacheDao;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;

import java.util.Map;

import hospedeiro.Telefone;

/** A remote image comes from the server once, then from the local cache. */
public class GS_RemoteImageViewTest extends JornalTeste {

    private static void esperarCache(final String url) {
        Telefone.esperar(() -> GS_CacheDao.getInstance().cacheExists(url));
    }

    private static void esperarImagem(final ImageButton botao) {
        Telefone.esperar(() -> botao.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void imagemBaixadaUmaVezDepoisVemDoCache() {
        String base = GS_Configs.getUrlPrefixoPadrao();

        // an image view loads it from the server; the toolbar's icon task then finds it cached
        String foto = base + "img/cache-foto.png?w=16&h=16";
        new GS_RemoteImageView(app).loadFromURLCacheFirst(foto);
        esperarCache(foto);
        Map<String, String> pedido = servidor.ultimaRequisicao("img/cache-foto.png");
        assertNotNull(pedido);
        ImageButton botao = new ImageButton(app);
        new ViewUtils.DownloadImageTask(botao).execute(foto);
        esperarImagem(botao);
        assertSame(pedido, servidor.ultimaRequisicao("img/cache-foto.png"));

        // the icon task loads another from the server; an image view then shows it from the cache
        String icone = base + "img/cache-icone.png?w=8&h=8";
        botao = new ImageButton(app);
        new ViewUtils.DownloadImageTask(botao).execute(icone);
        esperarImagem(botao);
        esperarCache(icone);
        pedido = servidor.ultimaRequisicao("img/cache-icone.png");
        GS_RemoteImageView imagem = new GS_RemoteImageView(app);
        imagem.loadFromURLCacheFirst(icone);
        assertTrue(imagem.getImageView().getDrawable() instanceof BitmapDrawable);
        assertSame(pedido, servidor.ultimaRequisicao("img/cache-icone.png"));
    }
}
