package br.com.weldelin.jornal.view.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.model.db.dao.GS_CacheDao;

import com.zalrolin.nix.view.Nix_RemoteImageView;

/**
 * Implementação do Nix_RemoteImageView para o projeto;
 * <p/>
 */
public class GS_RemoteImageView extends Nix_RemoteImageView {


    public GS_RemoteImageView(Context context) {
        super(context);
    }

    public GS_RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GS_RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    // MARK: Mensagens de evento implementadas

    /**
     * --- Esquema das telas que contem imagens ----
     *
     * Em algumas imagens há necessidade de uma implementação customizada para carregamento/exibição de ImageView's a partir de servidores remotos.
     * As seguintes implementações são necessárias;
     *
     * 1. Toda imagem deve ter uma implementação de Nix_RemoteImageViewDelegate;
     *      Se o projeto tiver mais de uma instância de Nix_RemoteImageView que funcione com cache de forma idêntica,
     *      pode-se usar uma única GS_RemoteImageDelegate (singleton).
     *
     * 2. Toda instância de imagem dentro de uma cela é iniciada passando este delegate no loadFromURLCacheFirst
     *
     */


    // calcula a área ocupada pela imagem dentro do ImageView, conforme o scaleType
    @Override
    public Rect getImageBounds() {
        // With no image view or no drawable, an empty 0,0,0,0 rect is returned.
        Rect newBounds = new Rect(0,0,0,0);

        // verifica nulls
        if(getImageView() == null) return newBounds;
        if(getImageView().getDrawable() == null) return newBounds;



        // o bounds será calculado independente do scaletype do ImageView.

        // (1) obtem o scale fatiors da imagem (devido a matrix que pode mudar o tamanho da imagem)
        float[] values = new float[9];
        // The image matrix already includes the scaling the ImageView applies for its scaleType.
        imageView.getImageMatrix().getValues(values);

        // calcula o scalefactor relativo de conteudo da imagem
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        // obtem o tama~o especifico do drawable atual (bitmaps)
        Drawable drawable = imageView.getDrawable();
        // A drawable with no intrinsic size, such as a ColorDrawable, reports -1 here.
        int dwidth = drawable.getIntrinsicWidth();
        int dheight = drawable.getIntrinsicHeight();

        // aplica esta escala no tamanho real do drawable (numero de pixels dos bitmaps g~eneratis vs matrix)
        int actualWidth = Math.round(dwidth * scaleX);
        int actualHeight = Math.round(dheight * scaleY);

        // calcula dimens~oes delimitadoras do drawable.
        int maxW = imageView.getMeasuredWidth();
        int maxH = imageView.getMeasuredHeight();



        // --- MARK: Ajusta o scale factor para aceitar os tipos divertidos de scale
        switch(imageView.getScaleType()){
            case FIT_START:
                // The size is clamped to the measured view size, then anchored at the top-left.
                actualWidth = (actualWidth > maxW) ? maxW : actualWidth;
                actualHeight = (actualHeight > maxH) ? maxH : actualHeight;
                newBounds.set(0, 0, 0+actualWidth, 0+actualHeight);
                break;

            case FIT_END:
                actualWidth = (actualWidth > maxW) ? maxW : actualWidth;
                actualHeight = (actualHeight > maxH) ? maxH : actualHeight;
                // Anchored at the bottom-right. With a 600x400 view and a 200x150 image, the
                // result is (400,250,600,400).
                newBounds.set(maxW-actualWidth, maxH-actualHeight, maxW, maxH);
                break;


            case CENTER:
            case CENTER_INSIDE:
            case FIT_CENTER:

                actualWidth = (actualWidth > maxW) ? maxW : actualWidth;
                actualHeight = (actualHeight > maxH) ? maxH : actualHeight;
                // Centered. With a 600x400 view and a 200x150 image, the result is
                // (200,125,400,275). Integer division drops an odd leftover pixel.
                newBounds.set((maxW-actualWidth)/2,
                        (maxH-actualHeight)/2,
                        (maxW-actualWidth)/2 + actualWidth,
                        (maxH-actualHeight)/2 + actualHeight);
                break;

            case FIT_XY:
            case CENTER_CROP:
                // These types fill the whole view, so the bounds equal the view.
                newBounds.set(0,0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                break;

            default:
                // Other types, such as MATRIX, use the top-left origin without clamping.
                newBounds.set(0, 0, actualWidth, actualHeight);
                break;
        }

        return newBounds;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        getImageBounds();
    }

    /**
     * Esta classe permite que todas as instancias deste tipo de imagem remota partilhem das mesmas implementações
     * de requisição e cache.
     * <p/>
     * É necessário contruirá classe pois muitas vezes, mesmo que a implementação de DrawableReady seja pouco a&ps,
     * a implementação se torna repetitiva e desnecessária;
     * Pode-se construir n Nix_RemoteImageViewDelegate para outras versões de imagens remotas, de acordo com
     * a necessidade de cada App;
     *
     * @see br.com.weldelin.jornal.view.components.GS_RemoteImageView
     */
    public static class GS_RemoteImageDelegate implements Nix_RemoteImageViewDelegate {

        /**
         * One shared delegate serves every instance. It is lazy and unsynchronized.
         */
        private static GS_RemoteImageDelegate singleton = null;
        public static GS_RemoteImageDelegate getInstance(){
            if(singleton == null) singleton = new GS_RemoteImageDelegate();
            return singleton;
        }

        @Override
        public boolean remoteImage_shouldUseDelegateRequest(Nix_RemoteImageView remoteImageView) {
            return false;
        }

        @Override
        public Drawable remoteImage_restoreImageFromCache(Nix_RemoteImageView remoteImageView, String url) {
            // The URL is the cache key. Storing and restoring must use the same URL string.
            return GS_CacheDao.getInstance().drawableByCodigo(url);
        }

        @Override
        public void remoteImage_storeImageToCache(Nix_RemoteImageView remoteImageView, byte[] buffer, String url, String fileExtension) {
            // -- armazena o cache atualizado do buffer --
            GS_CacheDao.getInstance().storeCacheByCodigo(url, buffer);
        }

        /**
         * olhar explanação no Nix_RemoteImageViewDelegate
         */
        @Override
        public void remoteImage_executeManualRequest(Nix_RemoteImageView remoteImageView, String url) {
            return;
        }

        @Override
        public Drawable remoteImage_drawableForError(Nix_RemoteImageView remoteImageView) {
            // Resolved through the application resources with a null theme, so it does not depend
            // on the view's context.
            return ResourcesCompat.getDrawable(JornalApp.getInstance().getResources(), R.drawable.ic_con_error, null);
        }
    }

    // ---- MARK: Overrites de GS ----


    @Override
    public void loadFromURL(String url, Nix_RemoteImageViewDelegate delegate, boolean useDiskCacheFirstWhenError) {
        // A null delegate falls back to the shared delegate, so every load keeps cache handling.
        super.loadFromURL(url, (delegate != null) ? delegate : GS_RemoteImageDelegate.getInstance(), useDiskCacheFirstWhenError);
    }


    @Override
    public void loadFromURL(String url, boolean useDiskCacheFirstWhenError) {
        // Overloads without a delegate always use the shared delegate.
        super.loadFromURL(url, GS_RemoteImageDelegate.getInstance(), useDiskCacheFirstWhenError);
    }

    @Override
    public void loadFromURLCacheFirst(String url, Nix_RemoteImageViewDelegate delegate) {
        super.loadFromURLCacheFirst(url, (delegate != null) ? delegate : GS_RemoteImageDelegate.getInstance());
    }

    @Override
    public void loadFromURLCacheFirst(String url) {
        super.loadFromURLCacheFirst(url, GS_RemoteImageDelegate.getInstance());
    }
}
