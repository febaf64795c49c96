package br.com.weldelin.jornal.view.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrolin.nix.Nix_Device;

/**
 * Mirrors the left view, except a proportionally taller image uses FIT_START instead of FIT_END.
 * customizeImageView is not overridden here, so the inherited version still runs.
 */
public class GS_RemoteRightImageView extends GS_RemoteImageView {


    public GS_RemoteRightImageView(Context context) {
        super(context);
    }

    public GS_RemoteRightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GS_RemoteRightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void customizeImageViewLayout(ImageView imageView) {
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

        // se a imagem for proporcionalmente mais alta que a área, alinha ao início
        if(imageWidth/realWidth < imageHeight/realHeight){
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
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
