/*
 * An ImageView whose rotation follows a stored azimuth, applied through the NineOldAndroids
 * ViewHelper.
 */
package com.zalrolin.nix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;

public class Nix_RotationalImageView extends ImageView {
    private float azimuth = 0;

    public Nix_RotationalImageView(Context context) {
        super(context);
    }

    public Nix_RotationalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Nix_RotationalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;

        // The value is applied as degrees of rotation about the view's pivot. getAzimuth returns
        // the stored field, not a value read back from the view.
        ViewHelper.setRotation(this, azimuth);
    }
}
