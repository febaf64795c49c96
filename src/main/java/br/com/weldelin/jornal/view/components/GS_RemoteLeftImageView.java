package br.com.weldelin.jornal.view.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrolin.nix.Nix_Device;

/**
 * Uma implementação do Nix_RemoteImageView que exibe as imagens para o lado esquerto da área.
 * Extende o GS_RemoteImageView.
 * Utilizando o instance do GS_RemoteImageDelegate.
 */
public class GS_RemoteLeftImageView extends GS_RemoteImageView {


    public GS_RemoteLeftImageView(Context context) {
        super(context);
    }

    public GS_RemoteLeftImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GS_RemoteLeftImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Não altera o ImageView; o scaletype é definido em setImage, quando houver um drawable.
     *
     * @param imageView
     */
    @Override
    public void customizeImageView(ImageView imageView) {
    }


    /**
     * A imagem do lado esquerdo deve ocupar t~do o relativelayout da area (a nå ser q seja melhor que ela coloque para o lado com maior altura);
     * @param imageView
     */
    @Override
    public void customizeImageViewLayout(ImageView imageView) {
        // Filling the parent leaves the image's position to the scaleType chosen in setImage.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
    }


    /**
     * Escolhe o scaletype conforme a proporção do drawable em relação à metade da largura da tela.
     */
    private void setImageScaleTypeForDrawable(Drawable drawable) {

        // obtem a dimensão do device utilizado lá
        DisplayMetrics deviceMetrics = Nix_Device.getDisplayMetrics();

        // calcula as dimensenss da area (com float)
        float realHeight = deviceMetrics.heightPixels;
        // The area is half the screen width by the full height. Example: on a 1080x1920 screen,
        // the area is 540x1920.
        float realWidth = deviceMetrics.widthPixels/2.0f;

        float imageHeight = drawable.getIntrinsicHeight();
        float imageWidth = drawable.getIntrinsicWidth();

        // se a imagem for proporcionalmente mais alta que a área, alinha ao fim
        if(imageWidth/realWidth < imageHeight/realHeight){
            // Example: a 100x1000 image gives 100/540=0.19 < 1000/1920=0.52, so it counts as
            // proportionally taller and FIT_END is used.
            imageView.setScaleType(ImageView.ScaleType.FIT_END);
        }else{
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }


    /**
     * Ajusta o scaletype antes de exibir o drawable.
     * @param drawable
     */
    @Override
    public void setImage(Drawable drawable) {
        // A null drawable keeps the previous scaleType.
        if(drawable != null){
           setImageScaleTypeForDrawable(drawable);
        }
        super.setImage(drawable);
    }
}
